/*
 * Checks the path from camera to game: which camera MainActivity opens and when, how the preview
 * and mirroring follow a switch, and how PoseAnalyzer turns landmarks into a PoseResult.
 * ShadowCamera supplies the two cameras, and each test sets PoseModel.person to the landmarks that
 * the pose model then reports, as fractions of the upright frame. film carries frames to the game
 * in a fixed order: it invokes the preview callback, runs the analysis queued on the "pose"
 * thread, then lets one game frame deliver the posted onPose on the main looper.
 */
@file:Suppress("DEPRECATION")

package com.evrozo.game

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.PointF
import android.hardware.Camera
import android.os.Looper
import android.view.SurfaceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import posemodel.Landmark
import posemodel.PoseModel

@RunWith(RobolectricTestRunner::class)
class CameraPoseTest {
    @Before
    fun device() {
        // PoseModel.person belongs to the class, so it is reset here; otherwise landmarks from an
        // earlier test would carry over.
        PoseModel.person = emptyMap()
        // Registers id BACK (0) as a back sensor at 90 degrees and FRONT (1) as a front one at
        // 270. If the display reports rotation 0, the turn is (90 - 0 + 360) % 360 = 90 for the
        // back camera and (270 + 0) % 360 = 270 for the front, so either way a 640x480 frame is
        // 480x640 upright.
        ShadowCamera.addCameraInfo(BACK, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        ShadowCamera.addCameraInfo(FRONT, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT; orientation = 270 })
    }

    /**
     * cameraAllowed checks the permission each time openCamera runs, so granting it here takes
     * effect at the next onResume.
     */
    private fun allow() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

    /**
     * Read through Play.kt's reflective field; it is null until openCamera succeeds and again
     * after closeCamera.
     */
    private val MainActivity.camera get() = field<Camera?>("camera")

    /** A person facing the camera, at [x] across the frame, wrists at [wristY] (the nose is at 0.3). */
    private fun person(x: Float = 0.5f, wristY: Float = 0.6f) = mapOf(
        Landmark.NOSE to PointF(x, 0.3f),
        Landmark.LEFT_WRIST to PointF(x + 0.15f, wristY), Landmark.RIGHT_WRIST to PointF(x - 0.15f, wristY),
        Landmark.LEFT_SHOULDER to PointF(x + 0.1f, 0.45f), Landmark.RIGHT_SHOULDER to PointF(x - 0.1f, 0.45f),
        Landmark.LEFT_HIP to PointF(x + 0.1f, 0.75f), Landmark.RIGHT_HIP to PointF(x - 0.1f, 0.75f),
    )

    /** Lets [seconds] pass, the camera sending a frame before each game frame. */
    private fun MainActivity.film(seconds: Float) = repeat(Math.round(seconds * 20)) {
        // 640 * 480 * 3 / 2 bytes, a 640x480 frame at 12 bits per pixel. onPreviewFrame drops the
        // frame if an analysis is still pending.
        shadowOf(camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        // Idling every looper except the main one runs the posted analysis. That clears analyzing,
        // so the next frame is not dropped, and posts onPose to the game view.
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        // One 50 ms game frame idles the main looper, which delivers that onPose before drawing.
        // film(0.1f) is therefore two camera frames and two game frames.
        game.play(0.05f)
    }

    @Test
    fun theCameraStartsOnceAllowedAndIsNeededWhenRefused() {
        // Without the permission, onCreate requests CAMERA and openCamera returns early.
        val controller = launch()
        val activity = controller.get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertNull(activity.camera)
        allow()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Calling the result by hand brings no onResume of its own, so pausing and resuming runs
        // openCamera.
        controller.pause().resume()
        // facing starts as front, so FRONT (id 1) opens first.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId())
        PoseModel.person = person()
        activity.film(0.1f)
        assertTrue(activity.game.field("personVisible"))
        assertNull(activity.game.statusMessage)

        // The camera is let go while the activity is paused and opened again when it resumes.
        val first = activity.camera!!
        controller.pause()
        assertTrue(shadowOf(first).isReleased)
        controller.resume()
        assertNotNull(activity.camera)

        // A second activity, launched with the permission already granted. The denied result is
        // passed by hand, so this checks only the message.
        val refused = launch().get()
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.game.statusMessage!!.contains("摄像头"))
        // Touch still plays without the camera: a tap on the catch card gives READY.
        refused.game.tap(CATCH_CARD)
        assertEquals("READY", refused.game.state)
    }

    @Test
    fun aCameraThatCannotOpenIsSaid() {
        // With no camera registered, openCamera finds no id and shows CAMERA_FAILED, matched here
        // by part of its text.
        ShadowCamera.clearCameraInfo()
        allow()
        assertTrue(launch().get().game.statusMessage!!.contains("打不开"))
    }

    @Test
    fun thePlayersBodyDrivesTheGame() {
        allow()
        val activity = launch().get()
        val game = activity.game
        activity.film(0.5f)
        assertFalse(game.field<Boolean>("personVisible"))

        game.tap(WHALE_CARD)
        // Wrists at y 0.1 are above the nose at 0.3, so every pose has handsUp.
        PoseModel.person = person(wristY = 0.1f)
        activity.film(1f)
        // After 1 s the hold is past half but still READY, and 0.3 s more completes it, so the
        // hold takes between 1 and 1.3 s.
        assertEquals("READY", game.state)
        assertTrue(game.field<Float>("holdProgress") > 0.5f)
        assertTrue(game.field<Array<Any>>("hands").all { it.field("visible") })
        activity.film(0.3f)
        assertEquals("COUNTDOWN", game.state)

        activity.film(3.8f)
        assertEquals("PLAYING", game.state)
        val whale = game.field<Any>("whale")
        PoseModel.person = person(x = 0.3f)
        activity.film(1f)
        val atThird = whale.field<Float>("x")
        // The body centre moves from 0.3 to 0.6 of the frame's width.
        PoseModel.person = person(x = 0.6f)
        activity.film(1f)
        // The front camera's picture is mirrored: the player steps to their right, the whale goes left.
        assertTrue(whale.field<Float>("x") < atThird - 200f)
    }

    @Test
    fun theSwitchOpensTheOtherCameraAndItsPreview() {
        allow()
        val activity = launch().get()
        val preview = activity.findViewById<SurfaceView>(R.id.previewView)!!
        val holder = shadowOf(preview).fakeSurfaceHolder
        // The test calls surfaceCreated itself. That sets surfaceReady, and startPreview attaches
        // the holder to the open camera.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        val front = activity.camera!!
        assertSame(holder, shadowOf(front).previewDisplay)
        assertTrue(shadowOf(front).isPreviewing)
        assertTrue(activity.game.mirror)

        // switchCamera flips facing, releases the front camera and opens BACK. surfaceReady is
        // still true, so startPreview attaches the same holder.
        activity.findViewById<android.view.View>(R.id.switchCamera)!!.performClick()
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(front).isReleased)
        assertSame(holder, shadowOf(activity.camera).previewDisplay)
        assertFalse(activity.game.mirror)

        activity.findViewById<android.view.View>(R.id.switchCamera)!!.performClick()
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId())
        assertTrue(activity.game.mirror)
    }

    @Test
    fun thePreviewShowsTheWristWhereTheGameDrawsTheHand() {
        allow()
        val activity = launch().get()
        val preview = activity.findViewById<SurfaceView>(R.id.previewView)!!
        val hand = activity.game.field<Array<Any>>("hands")[0]
        // Only a left wrist, at (0.2, 0.6). fitPreview scales the preview to cover the screen and
        // centres it, so its left or top may be negative.
        PoseModel.person = mapOf(Landmark.LEFT_WRIST to PointF(0.2f, 0.6f))
        for (front in listOf(true, false)) {
            // Two frames after each switch, so the pose uses the new camera's rotation.
            activity.film(0.1f)
            // The system mirrors the front camera's picture.
            val across = if (front) 0.8f else 0.2f
            assertEquals(preview.left + across * preview.width, hand.field("x"), 1f)
            assertEquals(preview.top + 0.6f * preview.height, hand.field("y"), 1f)
            activity.findViewById<android.view.View>(R.id.switchCamera)!!.performClick()
        }
    }

    @Test
    fun landmarksBecomeTheGamesPose() {
        val analyzer = PoseAnalyzer()
        // An empty frame is enough here, since the landmarks come from PoseModel.person.
        val frame = ByteArray(0)
        PoseModel.person = person(wristY = 0.1f)
        // A frame turned a quarter is upright the other way round.
        val up = analyzer.analyze(frame, 640, 480, 90)
        assertEquals(480 to 640, up.imageWidth to up.imageHeight)
        assertTrue(up.handsUp && up.personVisible)
        assertEquals(PointF(0.65f * 480, 0.1f * 640), up.leftHand)
        // The torso is both shoulders and both hips. Their x averages 0.5 of 480 = 240, and their
        // y averages (0.45 + 0.45 + 0.75 + 0.75) / 4 = 0.6 of 640 = 384.
        assertEquals(PointF(240f, 0.6f * 640), up.bodyCenter)
        assertEquals(640 to 480, analyzer.analyze(frame, 640, 480, 180).let { it.imageWidth to it.imageHeight })

        // One wrist below the nose (0.6 > 0.3) is enough to make handsUp false.
        PoseModel.person = person(wristY = 0.1f) + (Landmark.RIGHT_WRIST to PointF(0.35f, 0.6f))
        assertFalse(analyzer.analyze(frame, 640, 480, 0).handsUp)
        // handsUp needs both wrists, so losing one makes it false and leaves rightHand null.
        PoseModel.person = person(wristY = 0.1f) - Landmark.RIGHT_WRIST
        analyzer.analyze(frame, 640, 480, 0).let {
            assertNull(it.rightHand)
            assertFalse(it.handsUp)
        }
        // With no landmarks, personVisible is false, and with no torso point bodyCenter is null.
        PoseModel.person = emptyMap()
        analyzer.analyze(frame, 640, 480, 0).let {
            assertFalse(it.personVisible)
            assertNull(it.leftHand)
            assertNull(it.bodyCenter)
        }
    }

    private companion object {
        /**
         * The ids registered in device(). openCamera searches ids from 0 up to the camera count
         * for the wanted facing.
         */
        const val BACK = 0
        const val FRONT = 1
    }
}
