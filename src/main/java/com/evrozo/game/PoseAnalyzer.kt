package com.evrozo.game

import android.graphics.PointF
import posemodel.Landmark
import posemodel.PoseModel

/**
 * Turns one camera frame into a PoseResult: the pose model finds the body's landmarks in the
 * upright frame, and they become the hands, the raised hands and the body center.
 */
class PoseAnalyzer {
    private val model = PoseModel()

    /** [rotation] (0, 90, 180 or 270 degrees) turns the [width] x [height] frame upright. */
    fun analyze(frame: ByteArray, width: Int, height: Int, rotation: Int): PoseResult {
        val (w, h) = uprightSize(width, height, rotation)
        // The model gives fractions of the upright frame; the game maps that frame's pixels.
        val marks = model.detect(frame, width, height, rotation)
            .mapValues { (_, p) -> PointF(p.x * w, p.y * h) }
        val nose = marks[Landmark.NOSE]
        val left = marks[Landmark.LEFT_WRIST]
        val right = marks[Landmark.RIGHT_WRIST]
        val torso = listOfNotNull(marks[Landmark.LEFT_SHOULDER], marks[Landmark.RIGHT_SHOULDER],
            marks[Landmark.LEFT_HIP], marks[Landmark.RIGHT_HIP])
        return PoseResult(
            imageWidth = w, imageHeight = h,
            leftHand = left, rightHand = right,
            // y grows downward, so a wrist above the nose has the smaller y.
            handsUp = nose != null && left != null && right != null && left.y < nose.y && right.y < nose.y,
            personVisible = marks.isNotEmpty(),
            bodyCenter = if (torso.isEmpty()) null
                else PointF(torso.map { it.x }.average().toFloat(), torso.map { it.y }.average().toFloat()),
        )
    }
}

/** The size of a [width] x [height] frame once [rotation] (0, 90, 180 or 270 degrees) turns it upright. */
fun uprightSize(width: Int, height: Int, rotation: Int) =
    if (rotation % 180 == 0) width to height else height to width
