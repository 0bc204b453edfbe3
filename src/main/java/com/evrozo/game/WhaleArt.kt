package com.evrozo.game

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The whale with its tall spout and the school of rings stacked above its head,
 * plus the sea waves drawn behind and in front of it. Everything is drawn as vectors.
 */
class WhaleArt {

    companion object {
        const val FRONT_SEA = 0.865f   // front sea baseline, fraction of the height
        const val BACK_SEA = 0.830f    // back sea baseline (slightly higher)
        const val SPOUT_TOP = 1.6f     // tall geyser, far above the body
        // Each school ring is an ellipse wider than tall (1.0 : 0.32).
        const val STACK_ASPECT = 0.32f
        // Max rings the school can hold.
        const val STACK_MAX = 5
        const val HALF_ALL = 0; const val HALF_BACK = 1; const val HALF_FRONT = 2

        // Foreground colors
        private val BODY = Color.parseColor("#5AB0FF"); private val BODY_DARK = Color.parseColor("#3E95F0")
        private val OUTLINE = Color.parseColor("#2A6FC9"); private val BELLY = Color.parseColor("#DDF2FF")
        private val INK = Color.parseColor("#24304A"); private val BLUSH = Color.argb(150, 255, 150, 185)
        private val WATER = Color.parseColor("#A8E3FF")
        // Sea colors
        private val SEA_BACK = Color.argb(200, 110, 195, 255)
        private val SEA_FRONT = Color.argb(225, 58, 150, 245)

        // school slot positions, rising above the head
        fun slotY(i: Int): Float = -(0.82f + i * 0.17f)
    }

    /**
     * Paints, paths and rect are shared by every draw call and overwritten in each, so calls must
     * not interleave.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val body = Path(); private val tail = Path(); private val spout = Path(); private val wave = Path(); private val crest = Path()
    private val rect = RectF()
    /**
     * Scale the cached paths were built for. -1 never matches a real scale, so the first draw
     * builds them.
     */
    private var builtFor = -1f

    /** Draw the facing whale + geyser at (x,y), tilted (degrees), facing ±1, plus the school. */
    fun drawWhale(
        c: Canvas, x: Float, y: Float, s: Float, facing: Float, tilt: Float,
        t: Float, stack: List<Int>, stackRingR: Float,
    ) {
        // Paths are in pixels for scale s and are rebuilt only when s changes.
        buildPaths(s)
        c.save(); c.translate(x, y); c.rotate(tilt)
        // Only the whale is mirrored. The school and spout are drawn after the matching restore,
        // so they are not flipped but still follow the tilt.
        c.save(); c.scale(facing, 1f)   // flip horizontally

        val sw = 0.06f * s
        // --- tail flukes (drawn behind the body) ---
        c.save(); c.translate(-0.98f * s, -0.12f * s); c.rotate(sin(t * 4f) * 9f)
        fill.color = BODY_DARK; c.drawPath(tail, fill)
        stroke.color = OUTLINE; stroke.strokeWidth = sw; c.drawPath(tail, stroke)
        c.restore()
        // --- body ---
        fill.color = BODY; c.drawPath(body, fill)
        // Clipping keeps the belly and highlight ovals inside the body. The outline is stroked
        // after restore so it lies on top.
        c.save(); c.clipPath(body)
        fill.color = BELLY; rect.set(-1.15f * s, 0.14f * s, 1.35f * s, 1.05f * s); c.drawOval(rect, fill)
        fill.color = Color.argb(70, 255, 255, 255); rect.set(-0.5f * s, -0.68f * s, 0.6f * s, -0.38f * s); c.drawOval(rect, fill)
        c.restore()
        stroke.color = OUTLINE; stroke.strokeWidth = sw; c.drawPath(body, stroke)
        // --- side flipper ---
        c.save(); c.translate(0.05f * s, 0.4f * s); c.rotate(25f + sin(t * 5f) * 12f)
        rect.set(-0.30f * s, -0.10f * s, 0.10f * s, 0.12f * s)
        fill.color = BODY_DARK; c.drawOval(rect, fill); c.drawOval(rect, stroke)
        c.restore()
        // --- face ---
        fill.color = INK; c.drawCircle(0.56f * s, -0.14f * s, 0.11f * s, fill)
        fill.color = Color.WHITE; c.drawCircle(0.60f * s, -0.18f * s, 0.04f * s, fill)
        fill.color = BLUSH; c.drawCircle(0.60f * s, 0.12f * s, 0.10f * s, fill)
        stroke.color = INK; stroke.strokeWidth = 0.05f * s
        rect.set(0.74f * s, -0.06f * s, 1.0f * s, 0.18f * s); c.drawArc(rect, 20f, 120f, false, stroke)
        c.restore() // scaleX

        // --- the school: back halves first, behind the spout ---
        stack.forEachIndexed { i, col -> drawRing(c, 0f, slotY(i) * s, stackRingR, STACK_ASPECT, col, HALF_BACK) }
        // --- spout: tall half-geyser at the whale's TOP (-y = up) ---
        drawSpout(c, s, t)
        // front HALF paints OVER the spout, so the rising column passes BEHIND your school
        stack.forEachIndexed { i, col -> drawRing(c, 0f, slotY(i) * s, stackRingR, STACK_ASPECT, col, HALF_FRONT) }

        c.restore() // translate/rotate
    }

    private fun drawSpout(c: Canvas, s: Float, phase: Float) {
        val topY = -SPOUT_TOP * s
        val baseY = -0.66f * s   // just above the head
        val sway = sin(phase * 8f) * 0.02f * s
        // column from the head up to just below the top knots, with a white outline
        spout.reset(); spout.moveTo(-0.07f * s, baseY)
        spout.lineTo(-0.11f * s + sway, topY + 0.12f * s)
        spout.lineTo(0.11f * s + sway, topY + 0.12f * s)
        spout.lineTo(0.07f * s, baseY); spout.close()
        // Stroking before filling lets the fill cover the inner half of the white line, leaving
        // only an outer rim.
        stroke.color = Color.WHITE; stroke.strokeWidth = 0.05f * s; c.drawPath(spout, stroke)
        fill.color = WATER; c.drawPath(spout, fill)
        // three bobbing knots at the top of the column
        val bob = sin(phase * 6f) * 0.04f * s
        // Triples of x, y, radius. x and radius are in units of s, while y is already in pixels
        // because topY includes s.
        val knots = floatArrayOf(
            0f, topY + bob, 0.15f,
            -0.17f, topY + 0.09f * s - 0.5f * bob, 0.10f,
            0.17f, topY + 0.09f * s + 0.5f * bob, 0.10f,
        )
        stroke.strokeWidth = 0.05f * s
        // All outlines go down before any fill, so where knots overlap no white line shows between
        // them.
        for (i in 0..8 step 3) c.drawCircle(knots[i] * s, knots[i + 1], knots[i + 2] * s, stroke)
        for (i in 0..8 step 3) c.drawCircle(knots[i] * s, knots[i + 1], knots[i + 2] * s, fill)
        // bubbles dropping outward from the top of the column, fading as they go
        repeat(4) { i ->
            val f = (phase * 1.1f + i * 0.25f) % 1f
            val bx = if (i % 2 == 0) -1f else 1f
            // f cycles from 0 toward 1, a quarter apart per bubble. Alpha fades from 255 to 0
            // while f squared makes the drop speed up.
            fill.color = Color.argb(((1f - f) * 255).toInt(), 168, 227, 255)
            c.drawCircle(bx * (0.20f + 0.30f * f) * s, topY + 0.05f * s + f * f * 0.55f * s, 0.05f * s, fill)
        }
        // white crowning bubble at the peak
        fill.color = Color.argb(220, 255, 255, 255); c.drawCircle(-0.05f * s, topY - 0.05f * s + bob, 0.05f * s, fill)
    }

    /** Draw one school ring. half: HALF_ALL, HALF_BACK or HALF_FRONT. */
    fun drawRing(c: Canvas, x: Float, y: Float, r: Float, aspect: Float, color: Int, half: Int = HALF_ALL) {
        // Ellipse half-height: r = 100 with aspect 0.32 gives h = 32.
        val h = r * aspect
        rect.set(x - r, y - h, x + r, y + h)
        val innerW = r * 0.26f
        // back half is the upper arc (180..360), front half the lower arc (0..180)
        val startBase = when (half) { HALF_BACK -> 180f; else -> 0f }
        val sweep = when (half) { HALF_BACK, HALF_FRONT -> 180f; else -> 360f }
        // The white band is r × 0.12 wider than the color band, leaving 0.06r of rim each side. At
        // r = 100 that is 38 px under 26 px.
        stroke.color = Color.WHITE; stroke.strokeWidth = r * 0.12f + innerW   // bubble white rim
        c.drawArc(rect, startBase, sweep, false, stroke)
        stroke.color = color; stroke.strokeWidth = innerW
        c.drawArc(rect, startBase, sweep, false, stroke)
        stroke.color = Color.argb(170, 255, 255, 255); stroke.strokeWidth = innerW * 0.30f
        // The back half gets no highlight stroke; only the full ring and the front half do.
        when (half) {
            HALF_ALL -> c.drawArc(rect, 200f, 45f, false, stroke)        // small upper-left glance
            HALF_FRONT -> c.drawArc(rect, 115f, 40f, false, stroke)
        }
    }

    /** One sea band: filled below a scrolling wave crest, with a white crest line. */
    fun drawSea(c: Canvas, w: Float, h: Float, t: Float, front: Boolean) {
        val base = h * (if (front) FRONT_SEA else BACK_SEA)
        val amp = h * (if (front) 0.013f else 0.011f)
        // About 4.5 crests span the width in front and 3.5 behind. Opposite speed signs scroll the
        // two bands in opposite directions.
        val wavelen = w / (if (front) 4.5f else 3.5f)
        val speed = if (front) 1.8f else -1.3f
        // At least 8 px per segment, otherwise about 80 segments across the width.
        val step = max(8f, w / 80f)
        crest.reset()
        var x = 0f
        while (true) {
            val yy = base + sin((x / wavelen) * 2f * PI.toFloat() + t * speed) * amp
            if (x == 0f) crest.moveTo(x, yy) else crest.lineTo(x, yy)
            if (x >= w) break
            // Clamping lands the last point exactly on w, and the loop breaks once it is emitted.
            // With w of zero or less only the first point is added.
            x = min(w, x + step)
        }
        // wave closes down to the bottom corners for the fill, while crest stays open so the
        // stroke traces only the top line.
        wave.set(crest); wave.lineTo(w, h); wave.lineTo(0f, h); wave.close()
        fill.color = if (front) SEA_FRONT else SEA_BACK
        c.drawPath(wave, fill)
        // bold white crest on top of every wave
        stroke.color = Color.argb(220, 255, 255, 255)
        stroke.strokeWidth = h * 0.007f
        c.drawPath(crest, stroke)
    }

    private fun buildPaths(s: Float) {
        // Exact float comparison, so any change in s rebuilds both paths.
        if (s == builtFor) return
        builtFor = s
        // body blob (flattened arc), slight asymmetry
        body.reset()
        body.moveTo(1.10f * s, 0.05f * s)
        body.cubicTo(1.10f * s, -0.72f * s, 0.25f * s, -0.80f * s, -0.30f * s, -0.66f * s)
        body.cubicTo(-0.75f * s, -0.55f * s, -1.00f * s, -0.28f * s, -1.12f * s, -0.04f * s)
        body.cubicTo(-0.95f * s, 0.38f * s, -0.55f * s, 0.62f * s, 0.05f * s, 0.62f * s)
        body.cubicTo(0.75f * s, 0.62f * s, 1.10f * s, 0.42f * s, 1.10f * s, 0.05f * s)
        body.close()
        // forked fluke (a deep notch)
        tail.reset()
        tail.moveTo(0.12f * s, 0.08f * s)
        tail.quadTo(-0.28f * s, 0.02f * s, -0.40f * s, -0.42f * s)
        tail.cubicTo(-0.75f * s, -0.48f * s, -0.88f * s, -0.78f * s, -0.74f * s, -0.90f * s)
        tail.quadTo(-0.56f * s, -0.72f * s, -0.42f * s, -0.66f * s)
        tail.quadTo(-0.34f * s, -0.92f * s, -0.10f * s, -0.96f * s)
        tail.cubicTo(-0.06f * s, -0.74f * s, -0.16f * s, -0.56f * s, -0.30f * s, -0.42f * s)
        tail.quadTo(-0.18f * s, -0.14f * s, 0.12f * s, -0.14f * s)
        tail.close()
    }
}
