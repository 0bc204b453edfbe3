package com.evrozo.game

import android.graphics.PointF

/**
 * One frame's worth of pose data.
 *
 * @param imageWidth / imageHeight size of the analyzed frame.
 */
data class PoseResult(
    val imageWidth: Int,
    val imageHeight: Int,
    val leftHand: PointF?,     // null if missing
    val rightHand: PointF?,
    val handsUp: Boolean,
    val personVisible: Boolean,
    val bodyCenter: PointF? = null   // torso center
)
