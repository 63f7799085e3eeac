package ir.melvarix.audio

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Decides, per PCM16 frame of [QUARTERS] quarters, whether the mic is
 * speaking.
 *
 * Unguarded, the gate opens when the frame level reaches the threshold and
 * stays open while it stays within [HYST_DB] below it, closing
 * [HANGOVER_MS] after the level drops. Guarded, it only opens after
 * [SUSTAIN_FRAMES] consecutive frames with at least [MIN_LOUD_QUARTERS]
 * loud quarters, and an open that was never sustained closes at once.
 *
 * Pure JVM step logic; the hangover clock is a parameter.
 */
class VoiceGate {
    var open = false
        private set
    var last = false
        private set

    private var loudRun = 0 // consecutive >=MIN_LOUD_QUARTERS frames at the open threshold
    private var stayRun = 0 // consecutive >=MIN_LOUD_QUARTERS frames at the close threshold
    private var sustained = false
    private var until = 0L

    /**
     * Step with one frame's [QUARTERS] quarter mean-square levels.
     * Returns true while the gate is open, and on the frame that closes it
     * ([last]).
     */
    fun step(quarters: DoubleArray, nowMs: Long, guarded: Boolean, thresholdDb: Double = DEFAULT_DB): Boolean {
        val frameDb = rmsToDb(frameRms(quarters))
        val closeDb = thresholdDb - HYST_DB
        // Example: threshold -45 dB gives closeDb -51, so any quarter counted for loudRun also
        // counts for stayRun.
        loudRun = if (loudQuarters(quarters, thresholdDb) >= MIN_LOUD_QUARTERS) loudRun + 1 else 0
        stayRun = if (loudQuarters(quarters, closeDb) >= MIN_LOUD_QUARTERS) stayRun + 1 else 0
        // Cleared every step, so last is true only on the frame that closes the gate.
        last = false
        when {
            open -> {
                if (stayRun >= SUSTAIN_FRAMES) sustained = true
                when {
                    // A guarded gate drops an open that no stayRun of SUSTAIN_FRAMES has
                    // confirmed, such as one opened unguarded by a single frame.
                    guarded && !sustained -> {
                        open = false
                        last = true
                    }
                    // Refreshes the hangover: guarded needs a run of quarter-loud frames,
                    // unguarded just a frame level at or above closeDb.
                    if (guarded) stayRun >= SUSTAIN_FRAMES else frameDb >= closeDb -> until = nowMs + HANGOVER_MS
                    nowMs >= until -> {
                        open = false
                        last = true
                    }
                }
            }
            if (guarded) loudRun >= SUSTAIN_FRAMES else frameDb >= thresholdDb -> {
                open = true
                // stayRun is never below loudRun, so a guarded open always starts sustained; only
                // an unguarded open can start unsustained.
                sustained = stayRun >= SUSTAIN_FRAMES
                until = nowMs + HANGOVER_MS
            }
        }
        return open || last
    }

    fun reset() {
        open = false
        last = false
        until = 0L
        loudRun = 0
        stayRun = 0
        sustained = false
    }

    companion object {
        const val DEFAULT_DB = -45.0
        const val HYST_DB = 6.0
        const val HANGOVER_MS = 450L
        const val SUSTAIN_FRAMES = 3
        const val MIN_LOUD_QUARTERS = 3 // 3-of-4
        const val QUARTERS = 4

        /**
         * The 1e-9 floor keeps silence finite: zero RMS gives -180 dB instead of negative
         * infinity.
         */
        fun rmsToDb(rms: Double): Double = 20.0 * log10(rms + 1e-9)

        /** Four quarter mean-square levels (240 samples each) of a frame into [out]. */
        fun quarterMeanSquares(frame: ShortArray, out: DoubleArray) {
            val stride = 240
            for (k in 0 until QUARTERS) {
                var sq = 0.0
                // Needs frame.size >= 960 and out.size >= QUARTERS.
                for (i in k * stride until (k + 1) * stride) {
                    val x = frame[i] / 32768.0
                    sq += x * x
                }
                out[k] = sq / stride
            }
        }

        fun frameRms(quarters: DoubleArray): Double {
            var sum = 0.0
            for (q in quarters) sum += q
            // Quarters are equal length, so their mean is the whole frame's mean square; an empty
            // array gives NaN.
            return sqrt(sum / quarters.size)
        }

        private fun loudQuarters(quarters: DoubleArray, thresholdDb: Double): Int {
            var loud = 0
            for (q in quarters) if (rmsToDb(sqrt(q)) >= thresholdDb) loud++
            return loud
        }
    }
}
