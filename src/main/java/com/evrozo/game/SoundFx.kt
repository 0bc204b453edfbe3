package com.evrozo.game

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Friendly synthesized sound effects. Each effect is a short sequence of bell
 * notes with soft fade edges (no click) and light harmonics (richer than a
 * pure sine). Samples are generated once and played via static AudioTracks.
 */
class SoundFx {
    /**
     * Sample rate in Hz. It sets note length in samples, the attack ramp and the phase step, and
     * it is the rate the tracks play at.
     */
    private val rate = 22050

    private val catchSound = build(tone(doubleArrayOf(988.0, 1319.0), 0.07))                  // cheerful 2-note
    private val starSound = build(tone(doubleArrayOf(1047.0, 1319.0, 1568.0, 2093.0), 0.07))  // rising chime
    private val missSound = build(tone(doubleArrayOf(392.0, 330.0), 0.07, 0.25))              // soft, descending
    private val beepSound = build(tone(doubleArrayOf(660.0), 0.18))                           // single beep
    private val goSound = build(tone(doubleArrayOf(1047.0), 0.4))                             // long high note
    private val ringSound = build(tone(doubleArrayOf(784.0, 1047.0, 1568.0), 0.06))           // quick rising ring
    private val selectSound = build(tone(doubleArrayOf(659.0, 988.0), 0.09))                  // short 2-note
    // Rising fanfare
    private val endSound = build(tone(doubleArrayOf(523.0, 659.0, 784.0, 1047.0, 784.0, 1047.0), 0.13))

    fun playCatch() = play(catchSound)
    fun playStar() = play(starSound)
    fun playMiss() = play(missSound)
    fun playBeep() = play(beepSound)
    fun playGo() = play(goSound)
    fun playEnd() = play(endSound)
    fun playRing() = play(ringSound)
    fun playSelect() = play(selectSound)

    fun release() {
        // Errors are swallowed so one failing track does not keep the rest from being released.
        listOf(catchSound, starSound, missSound, beepSound, goSound, endSound, ringSound, selectSound)
            .forEach { t -> if (t != null) try { t.release() } catch (e: Exception) { } }
    }

    /** Bell-ish tone: root + 2nd harmonic + faint 3rd, soft attack, long decay. */
    private fun tone(freqs: DoubleArray, noteSec: Double, vol: Double = 0.5): ShortArray {
        // Samples per note, with notes back to back in out. At 0.07 s that is 1543 (22050 × 0.07 =
        // 1543.5, truncated).
        val per = (rate * noteSec).toInt()
        val out = ShortArray(per * freqs.size)
        // Phase carries over from note to note instead of restarting at zero for each one.
        var phase = 0.0
        for ((k, f) in freqs.withIndex()) {
            for (i in 0 until per) {
                val t = i.toDouble()
                val attack = min(1.0, t / (rate * 0.004))          // ~4ms soft attack
                // t / per stays below 1, so decay falls from 1 toward 0 and every note ends near
                // silence.
                val decay = (1.0 - t / per).pow(1.6)               // bell/marimba decay
                val env = attack * decay
                phase += 2.0 * PI * f / rate
                // Harmonic weights sum to 1.0, so with env and vol at most 1 the sample fits in a
                // Short without wrapping.
                val s = 0.75 * sin(phase) + 0.20 * sin(2.0 * phase) + 0.05 * sin(3.0 * phase)
                out[k * per + i] = (s * env * vol * Short.MAX_VALUE).toInt().toShort()
            }
        }
        return out
    }

    /**
     * Any failure yields null; play() and release() then skip that effect.
     */
    private fun build(data: ShortArray): AudioTrack? = try {
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(data.size * 2)
            .build()
            .apply { write(data, 0, data.size) }
    } catch (e: Exception) { null }

    private fun play(t: AudioTrack?) {
        if (t == null) return
        try {
            // Stopping first lets a retrigger cut the sound short and restart it from the first
            // sample.
            if (t.playState == AudioTrack.PLAYSTATE_PLAYING) t.stop()
            t.reloadStaticData()
            t.play()
        } catch (e: Exception) { /* ignore */ }
    }
}
