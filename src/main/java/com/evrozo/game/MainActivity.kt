// android.hardware.Camera, the camera API that Robolectric shadows, and the back and display calls
// that serve every SDK from 26 are deprecated.
@file:Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")

package com.evrozo.game

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * 启动页：摄像头预览在后，GameView 在前。每一帧交给姿态分析，结果回到主线程的 GameView。
 */
class MainActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var gameView: GameView
    private lateinit var previewView: SurfaceView
    private lateinit var sound: SoundFx

    private val analyzer = PoseAnalyzer()
    private val analysis = HandlerThread("pose").apply { start() }
    private val analysisHandler = Handler(analysis.looper)
    /** A frame that comes while the last one is still analyzed is dropped. */
    @Volatile private var analyzing = false

    private var camera: Camera? = null
    private var facing = Camera.CameraInfo.CAMERA_FACING_FRONT
    private var surfaceReady = false
    private var frameWidth = 0
    private var frameHeight = 0
    private var frameRotation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        gameView = findViewById<GameView>(R.id.gameView)!!
        sound = SoundFx()
        gameView.sound = sound
        previewView = findViewById<SurfaceView>(R.id.previewView)!!
        previewView.holder.addCallback(this)
        // The screen's size is known only once it is laid out, which may come after the camera opens.
        (previewView.parent as View).addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) fitPreview()
        }
        findViewById<View>(R.id.switchCamera)!!.setOnClickListener { switchCamera() }
        if (!cameraAllowed()) requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once allowed, the camera opens in onResume, which follows this call.
        if (requestCode == REQUEST_CAMERA && grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) {
            gameView.statusMessage = "需要打开摄像头才能用身体玩哦～（也可以点屏幕玩）"
        }
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onPause() {
        closeCamera()
        super.onPause()
    }

    override fun onDestroy() {
        analysis.quitSafely()
        sound.release()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (!gameView.onBack()) super.onBackPressed()
    }

    private fun cameraAllowed() =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun switchCamera() {
        facing = if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) Camera.CameraInfo.CAMERA_FACING_BACK
            else Camera.CameraInfo.CAMERA_FACING_FRONT
        closeCamera()
        openCamera()
    }

    /** Opens the camera of the chosen facing, or any camera when the device has none of it. */
    private fun openCamera() {
        if (!cameraAllowed()) return
        val info = Camera.CameraInfo()
        val ids = 0 until Camera.getNumberOfCameras()
        val id = ids.firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing } ?: ids.firstOrNull()
        val camera = id?.let { try { Camera.open(it) } catch (e: RuntimeException) { null } }
        if (id == null || camera == null) {
            gameView.statusMessage = CAMERA_FAILED
            return
        }
        Camera.getCameraInfo(id, info)
        val front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
        val display = when (windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Frames come as the sensor sees them; this turn makes them upright on the display.
        frameRotation = if (front) (info.orientation + display) % 360 else (info.orientation - display + 360) % 360
        // The system mirrors the front preview, so its display turn runs the other way.
        camera.setDisplayOrientation(if (front) (360 - frameRotation) % 360 else frameRotation)
        val size = camera.parameters.previewSize
        frameWidth = size.width
        frameHeight = size.height
        fitPreview()
        camera.setPreviewCallback(this)
        this.camera = camera
        gameView.mirror = front
        gameView.statusMessage = null
        startPreview()
    }

    /**
     * Lays previewView on the screen as GameView.onPose maps a frame: the upright frame scaled by the
     * larger ratio to cover the screen, centred (layout_gravity), the overflow cut off by the screen.
     */
    private fun fitPreview() {
        val screen = previewView.parent as View
        if (screen.width == 0 || frameWidth == 0) return
        val (w, h) = uprightSize(frameWidth, frameHeight, frameRotation)
        val scale = max(screen.width.toFloat() / w, screen.height.toFloat() / h)
        previewView.layoutParams = previewView.layoutParams.apply {
            width = (w * scale).roundToInt()
            height = (h * scale).roundToInt()
        }
    }

    private fun startPreview() {
        val camera = camera ?: return
        if (!surfaceReady) return
        try {
            camera.setPreviewDisplay(previewView.holder)
            camera.startPreview()
        } catch (e: IOException) {
            gameView.statusMessage = CAMERA_FAILED
        }
    }

    private fun closeCamera() {
        camera?.apply { setPreviewCallback(null); stopPreview(); release() }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        if (analyzing) return
        analyzing = true
        val w = frameWidth
        val h = frameHeight
        val rotation = frameRotation
        analysisHandler.post {
            val pose = analyzer.analyze(data, w, h, rotation)
            analyzing = false
            gameView.post { gameView.onPose(pose) }
        }
    }

    private companion object {
        const val REQUEST_CAMERA = 1
        const val CAMERA_FAILED = "摄像头打不开，请检查一下～"
    }
}
