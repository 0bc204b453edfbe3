package com.evrozo.game

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.media.AudioTrack
import android.view.MotionEvent
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

// Drives the app as a player does: the launcher's start, what the camera sees, taps, and time
// passing by drawn frames. The screen is 1920x1080 (robolectric.properties).

val CATCH_CARD = PointF(575f, 660f)
val WHALE_CARD = PointF(1344f, 660f)
val BACK_BUTTON = PointF(100f, 185f)

fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()

val MainActivity.game: GameView get() = findViewById<GameView>(R.id.gameView)!!

/** A private field of the game's own code. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

fun Any.setField(name: String, value: Any?) =
    javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)

val GameView.state get() = field<Any>("state").toString()

/** Lets [seconds] pass in 50 ms frames; [seen] is what the camera sees before each frame. */
fun GameView.play(seconds: Float, seen: (() -> PoseResult)? = null) {
    val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    repeat(Math.round(seconds * 20)) {
        seen?.let { onPose(it()) }
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        draw(canvas)
    }
}

/** A pose in the view's own pixels, as a front camera with the view's size would report it. */
fun GameView.pose(left: PointF? = null, right: PointF? = null, up: Boolean = false, body: PointF? = null): PoseResult {
    fun image(p: PointF?) = p?.let { PointF(if (mirror) width - it.x else it.x, it.y) }
    return PoseResult(width, height, image(left), image(right), up, true, image(body))
}

fun GameView.tap(p: PointF) {
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, p.x, p.y, 0))
    }
}

/** The named SoundFx tones that were played, in order. */
fun GameView.sounds(): List<String> = PlayedTracks.played.map { track ->
    SoundFx::class.java.declaredFields.first { it.type == AudioTrack::class.java && sound!!.field<Any?>(it.name) === track }.name
}

/** Robolectric cannot play a static AudioTrack; this records each track that is played. */
@Implements(AudioTrack::class)
class PlayedTracks : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack

    @Implementation
    override fun play() { played += track }

    companion object { val played = mutableListOf<AudioTrack>() }
}
