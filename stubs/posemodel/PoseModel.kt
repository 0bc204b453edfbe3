/*
 * Stand-in for the on-device pose model: no registry here serves one that runs on these machines.
 * It runs no model. A run places a person on it (named landmark points, as fractions of the
 * upright frame), and it returns them for every frame that it is given; with nobody placed it
 * finds no body.
 */
package posemodel

import android.graphics.PointF

/** The body points that the game reads. */
enum class Landmark { NOSE, LEFT_WRIST, RIGHT_WRIST, LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_HIP, RIGHT_HIP }

class PoseModel {
    /**
     * The landmarks found in an NV21 [frame] of [width] x [height], as fractions of the frame
     * turned upright by [rotation] degrees; empty when no body is found.
     */
    @Suppress("UNUSED_PARAMETER")
    fun detect(frame: ByteArray, width: Int, height: Int, rotation: Int): Map<Landmark, PointF> = person

    companion object {
        /** The person in front of the camera; empty for nobody. */
        @Volatile var person: Map<Landmark, PointF> = emptyMap()
    }
}
