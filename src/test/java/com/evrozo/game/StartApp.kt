package com.evrozo.game

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command's host, not a test: it launches MainActivity as the launcher does on the
 * 1920x1080 landscape screen of robolectric.properties, runs the game loop for three seconds by
 * drawing frames and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val screen = launch().get().window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        repeat(180) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            screen.draw(Canvas(bitmap))
        }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
