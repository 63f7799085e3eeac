/*
 * Synthesizes short PCM cues in memory and plays them, and also starts and stops the system
 * ringtone for incoming calls. play, setRinging and stopRing only queue work. Message, poke and
 * every ringtone start or stop run in order on one single-thread executor, and mute/deafen cues
 * run on a separate scheduled executor. Each cue is rendered into a ShortArray on first use and
 * cached in a field that only its own executor's thread touches. Tracks are static 48 kHz mono
 * 16-bit: the cue executor blocks for the cue's length, while the voice executor schedules the
 * stop so that a later voice cue can cut in.
 */
package ir.melvarix.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/** Sound cues for events that are not incoming audio: own mute/deafen state,
 *  text message, poke and the incoming-call ringtone.
 *
 *  Cue shapes are synthesized once, cached and played on static AudioTracks.
 *  Message, poke and ringtone run on one single-thread worker; the voice cues
 *  ("mute"/"unmute"/"deafen"/"undeafen") run on their own scheduled worker,
 *  which also stops each voice track once it has played out. */
object Cues {
    /**
     * Shared by synthesis and playback, so every sample count and millisecond figure below derives
     * from it; for example, 0.21 s × 48000 = 10080 samples.
     */
    private const val RATE = 48000
    private const val TAIL_MS = 80L  // device slack before stopping, so the cue's own tail isn't clipped

    /**
     * Runs one task at a time, and playStatic sleeps through its cue, so a second cue queued here
     * waits until the first has finished.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "necro-cues")
    }
    /**
     * Cached on first use and read and written only on worker, so no locking is used.
     */
    private var pokePcm: ShortArray? = null
    private var messagePcm: ShortArray? = null
    private val voiceWorker = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "necro-voice-cues")
    }
    /**
     * The cache per kind and the track now sounding are touched only on voiceWorker, including by
     * the scheduled stop.
     */
    private val voicePcm = HashMap<String, ShortArray>()
    private var voiceTrack: AudioTrack? = null
    /**
     * Set only after play() starts it and cleared on stop; startRingNow uses it to skip a second
     * start while one is playing.
     */
    private var ringtone: Ringtone? = null

    /**
     * Only the six listed kinds do anything, and any other string is ignored. inCall affects only
     * voice cues, choosing voice-communication usage instead of notification usage.
     */
    fun play(kind: String, inCall: Boolean = false) {
        when (kind) {
            "message" -> onCueThread { playMessageNow() }
            "poke" -> onCueThread { playPokeNow() }
            "mute", "unmute", "deafen", "undeafen" -> onVoiceThread {
                playVoiceNow(kind, inCall)
            }
        }
    }

    /** Start or stop the incoming-call ringtone. Starting plays the default
     *  ringtone, looping where the platform supports it; a missing context
     *  leaves everything as it is. */
    fun setRinging(context: Context?, on: Boolean) {
        // Stopping needs no context, so it is queued even when context is null.
        if (!on) {
            stopRing()
            return
        }
        if (context == null) return
        onCueThread { startRingNow(context) }
    }

    /** Stop the incoming-call ringtone, routed through the cue worker like
     *  every ring operation. */
    fun stopRing() = onCueThread { stopRingNow() }

    /**
     * An exception inside the block is logged and dropped so that the worker goes on serving. A
     * task the executor rejects is dropped without a log.
     */
    private fun onCueThread(block: () -> Unit) {
        try {
            worker.execute {
                try {
                    block()
                } catch (e: Exception) {
                    Log.w(TAG, "cue failed: ${e.message}")
                }
            }
        } catch (ignored: RejectedExecutionException) {
        }
    }

    private fun playMessageNow() {
        val cue = messagePcm ?: messagePop().also { messagePcm = it }
        playStatic(cue, AudioAttributes.USAGE_NOTIFICATION)
    }

    /**
     * A static track must hold the whole clip, so the buffer is the sample count times 2 bytes per
     * 16-bit mono sample.
     */
    private fun staticTrack(pcm: ShortArray, usage: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(pcm.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
    }

    private fun playStatic(pcm: ShortArray, usage: Int) {
        val track = staticTrack(pcm, usage)
        try {
            // A write result of zero or less (no samples, or an error code) means there is nothing
            // to play; the finally block still releases the track.
            if (track.write(pcm, 0, pcm.size) <= 0) return
            track.play()
            // Blocks the worker for the clip plus TAIL_MS: the 10080-sample message cue gives
            // 10080 × 1000 / 48000 = 210 ms, plus 80 = 290 ms.
            Thread.sleep(pcm.size * 1_000L / RATE + TAIL_MS)
            track.stop()
        } finally {
            track.release()
        }
    }

    /**
     * Holds the triangle-or-sine choice, start pitch f, glide target to (0 or below keeps the
     * pitch fixed), start offset at, duration dur in seconds, and peak before PHONE_GAIN.
     */
    private class Note(
        val triangle: Boolean, val f: Double, val to: Double,
        val at: Double, val dur: Double, val peak: Double,
    )

    /**
     * A second-order filter in transposed direct form II. z1 and z2 carry state between calls, so
     * each instance must filter one continuous signal from its first sample.
     */
    private class Biquad(
        private val b0: Double,
        private val b1: Double,
        private val b2: Double,
        private val a1: Double,
        private val a2: Double,
    ) {
        private var z1 = 0.0
        private var z2 = 0.0

        fun step(x: Double): Double {
            val y = b0 * x + z1
            z1 = b1 * x - a1 * y + z2
            z2 = b2 * x - a2 * y
            return y
        }

        companion object {
            /**
             * Coefficients are already divided by a0, so step needs no normalization; with b1 = 0
             * this band-pass has unity gain at freq.
             */
            fun bandpass(freq: Double, q: Double): Biquad {
                val w = 2 * PI * freq / RATE
                val alpha = sin(w) / (2 * q)
                val a0 = 1 + alpha
                return Biquad(alpha / a0, 0.0, -alpha / a0, -2 * cos(w) / a0, (1 - alpha) / a0)
            }

            /**
             * DC gain is 1: the numerator sums to 2(1 − cos w)/a0, and 1 + a1 + a2 works out to
             * the same value.
             */
            fun lowpass(freq: Double, q: Double): Biquad {
                val w = 2 * PI * freq / RATE
                val alpha = sin(w) / (2 * q)
                val cosW = cos(w)
                val a0 = 1 + alpha
                val b1 = 1 - cosW
                return Biquad(b1 / 2 / a0, b1 / a0, b1 / 2 / a0, -2 * cosW / a0, (1 - alpha) / a0)
            }
        }
    }

    private fun messagePop(): ShortArray {
        // The 210 ms buffer holds both tones. The second runs from 0.07 s to 0.19 s and overlaps
        // the first, which runs from 0 to 0.09 s.
        val buffer = DoubleArray((RATE * 0.21).toInt())
        // The first tone glides from 880 to 1320 Hz; at mid-duration (0.045 s), 880 × 1.5^0.5 ≈
        // 1078 Hz.
        tone(buffer, 880.0, 0.09, 0.36, 1_320.0, 0.0)
        tone(buffer, 1_320.0, 0.12, 0.27, 0.0, 0.07)
        // The summed tones are clamped to ±1 before scaling to 16 bits, so their overlap cannot
        // wrap around.
        return ShortArray(buffer.size) { i ->
            (buffer[i].coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
    }

    private fun tone(
        out: DoubleArray, freq: Double, durationS: Double,
        peak: Double, slideTo: Double, atS: Double,
    ) {
        val attackS = 0.01
        val start = (atS * RATE).toInt()
        val n = (durationS * RATE).toInt()
        var phase = 0.0
        for (i in 0 until n) {
            val index = start + i
            // Samples past the end of out are dropped, so a tone may be cut short but never
            // overruns the buffer.
            if (index >= out.size) break
            val time = i / RATE.toDouble()
            val env = if (time < attackS) {
                // The ramp starts from FLOOR rather than zero, because an exponential from zero
                // never rises.
                FLOOR * (peak / FLOOR).pow(time / attackS)
            } else {
                // The decay falls from peak to FLOOR exactly at durationS. durationS must exceed
                // the 10 ms attack, or the exponent's divisor becomes zero or negative.
                peak * (FLOOR / peak).pow((time - attackS) / (durationS - attackS))
            }
            out[index] += sin(phase) * env
            // The glide multiplies the frequency by a constant ratio per unit time and reaches
            // slideTo at the end; a slideTo of 0 keeps the pitch fixed.
            val hz = if (slideTo > 0) freq * (slideTo / freq).pow(time / durationS) else freq
            phase += 2 * PI * hz / RATE
        }
    }

    /**
     * Equals −80 dB of full scale; every envelope starts or ends at this level.
     */
    private const val FLOOR = 0.0001
    /**
     * Multiplies each voice note's peak, so the mute triangle's 0.12 becomes 0.36.
     */
    private const val PHONE_GAIN = 3.0
    /**
     * The poke mix is normalized to this level after both honks are summed.
     */
    private const val POKE_PEAK = 0.7

    /** Own mute/deafen cue notes, rendered once per cue key and cached. */
    private val VOICE_CUES = mapOf(
        "mute" to arrayOf(
            Note(true, 660.0, 440.0, 0.0, 0.1, 0.12),
            Note(false, 1_320.0, 880.0, 0.0, 0.07, 0.02),
        ),
        "unmute" to arrayOf(
            Note(true, 440.0, 660.0, 0.0, 0.1, 0.12),
            Note(false, 880.0, 1_320.0, 0.0, 0.07, 0.02),
        ),
        "deafen" to arrayOf(
            Note(true, 523.0, 0.0, 0.0, 0.055, 0.12),
            Note(true, 349.0, 0.0, 0.06, 0.06, 0.13),
        ),
        "undeafen" to arrayOf(
            Note(true, 349.0, 0.0, 0.0, 0.055, 0.12),
            Note(true, 523.0, 0.0, 0.06, 0.06, 0.12),
        ),
    )

    private fun voiceSound(notes: Array<Note>): ShortArray {
        var lengthS = 0.0
        // Length covers the latest-ending note plus 20 ms; for deafen, 0.06 + 0.06 + 0.02 = 0.14
        // s, or 6720 samples.
        for (note in notes) lengthS = maxOf(lengthS, note.at + note.dur + 0.02)
        val n = (lengthS * RATE).toInt()
        val mix = DoubleArray(n)
        for (note in notes) voiceNote(mix, note)
        return ShortArray(n) { i ->
            (mix[i].coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
    }

    // One note: fast attack, hold until 40% of the duration, then an
    // exponential decay; the pitch glides towards `to` over 80% of the note.
    private fun voiceNote(out: DoubleArray, note: Note) {
        val start = (note.at * RATE).toInt()
        val n = (note.dur * RATE).toInt()
        val peak = note.peak * PHONE_GAIN
        val holdS = note.dur * 0.4
        val glideS = note.dur * 0.8
        var phase = 0.0
        for (i in 0 until n) {
            val index = start + i
            if (index >= out.size) break
            val time = i / RATE.toDouble()
            val env = when {
                time < 0.006 -> FLOOR * (peak / FLOOR).pow(time / 0.006)
                // For the 0.1 s mute note, the hold ends at 40 ms and the decay spans the
                // remaining 60 ms.
                time < holdS -> peak
                else -> peak * (FLOOR / peak).pow((time - holdS) / (note.dur - holdS))
            }
            // Phase is in cycles [0,1). The triangle rises from 0 to 1 by 0.25, falls to −1 at
            // 0.75 and returns to 0 at 1, matching the sine's zero crossings.
            val wave = if (note.triangle) {
                when {
                    phase < 0.25 -> 4.0 * phase
                    phase < 0.75 -> 2.0 - 4.0 * phase
                    else -> 4.0 * phase - 4.0
                }
            } else {
                sin(2 * PI * phase)
            }
            out[index] += env * wave
            val hz = when {
                note.to <= 0.0 -> note.f
                // For the mute triangle, at 40 ms of its 80 ms glide the pitch is 660 ×
                // (440/660)^0.5 ≈ 539 Hz, and after 80 ms it holds at 440.
                time < glideS -> note.f * (note.to / note.f).pow(time / glideS)
                else -> note.to
            }
            phase += hz / RATE
            // Wrapping keeps phase inside the ranges that the triangle branches assume.
            if (phase >= 1.0) phase -= 1.0
        }
    }

    private fun playPokeNow() {
        val cue = pokePcm ?: pokeHonk().also { pokePcm = it }
        playStatic(cue, AudioAttributes.USAGE_VOICE_COMMUNICATION)
    }

    private fun pokeHonk(): ShortArray {
        // The second honk starts after the first plus a 60 ms gap, at 0.23 s, and ends at 0.45 s;
        // its 20 ms tail reaches 0.47 s, inside the 0.49 s buffer.
        val first = .17; val gap = .06; val second = .22
        val n = (0.49 * RATE).toInt()
        val mix = DoubleArray(n)
        honk(mix, 0.0, 392.0, first)
        honk(mix, first + gap, 440.0, second)
        var peak = 0.0
        for (sample in mix) peak = maxOf(peak, abs(sample))
        // Scales the loudest sample to POKE_PEAK; the guard skips the division for an all-silent
        // mix.
        if (peak > 0) for (index in mix.indices) mix[index] *= POKE_PEAK / peak
        return ShortArray(mix.size) { i ->
            (mix[i].coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
    }

    // Two band-limited oscillators (a sawtooth and a slightly detuned square),
    // shaped by a band-pass body and a low-pass brightness filter.
    private fun honk(out: DoubleArray, atS: Double, freq: Double, durationS: Double) {
        val start = (atS * RATE).toInt()
        // The extra 20 ms lets the filters ring out, and honkPitch and honkGain each have a case
        // for time past durationS.
        val n = ((durationS + 0.02) * RATE).toInt()
        val source = DoubleArray(n)
        // Each triple is (isSquare, detune, scale). The false entry is a sawtooth; the true entry is
        // a square detuned by 0.6% at half the level.
        for ((isSquare, detune, scale) in listOf(
            Triple(false, 1.0, 0.9),
            Triple(true, 1.006, 0.45),
        )) {
            var phase = 0.0
            for (i in source.indices) {
                val phaseStep = honkPitch(freq * detune, i / RATE.toDouble(), durationS)
                val dt = phaseStep / RATE
                val wave = if (isSquare) {
                    (if (phase < 0.5) 1.0 else -1.0) + blep(phase, dt) - blep((phase + 0.5) % 1.0, dt)
                } else {
                    // A sawtooth from −1 to 1, with the correction subtracted at the wrap, where
                    // the wave drops by 2.
                    2.0 * phase - 1.0 - blep(phase, dt)
                }
                source[i] += wave * scale
                phase += dt
                if (phase >= 1.0) phase -= 1.0
            }
        }
        // New filters for each honk stop state from the previous honk leaking in; the band-pass
        // runs first and the low-pass second.
        val body = Biquad.bandpass(1_150.0, 1.6)
        // A Q of 10^0.05 ≈ 1.12.
        val brightness = Biquad.lowpass(3_400.0, 10.0.pow(0.05))
        for (i in source.indices) {
            val index = start + i
            if (index >= out.size) break
            out[index] += brightness.step(body.step(source[i])) *
                honkGain(i / RATE.toDouble(), durationS)
        }
    }

    private fun honkPitch(freq: Double, timeS: Double, durationS: Double): Double {
        return when {
            // Starts at 0.8 × freq and rises 1.25-fold over 35 ms back to freq; for 392 Hz, that
            // is 313.6 → 392.
            timeS < 0.035 -> freq * 0.8 * (1.25).pow(timeS / 0.035)
            timeS < durationS * 0.6 -> freq
            // Over the last 40% the pitch sags to 0.9 × freq (352.8 Hz for 392), and the tail
            // stays there.
            timeS < durationS -> freq * 0.9.pow(
                (timeS - durationS * 0.6) / (durationS * 0.4)
            )
            else -> freq * 0.9
        }
    }

    private fun honkGain(timeS: Double, durationS: Double): Double = when {
        // FLOOR × 10000 = 1, so the 12 ms attack ends exactly at unity gain.
        timeS < 0.012 -> FLOOR * (10_000.0).pow(timeS / 0.012)
        timeS < durationS * 0.65 -> 1.0
        // The curve gives 1 at 65% of the duration and FLOOR at its end, so it joins both
        // neighbouring cases without a jump.
        timeS < durationS -> FLOOR.pow(
            (timeS - durationS * 0.65) / (durationS * 0.35)
        )
        else -> FLOOR
    }

    private fun startRingNow(context: Context) {
        // A repeated start request while the ringtone plays does nothing.
        if (ringtone?.isPlaying == true) return
        // No ringing when no default ringtone is set.
        if (RingtoneManager.getActualDefaultRingtoneUri(
                context, RingtoneManager.TYPE_RINGTONE,
            ) == null
        ) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val tone = RingtoneManager.getRingtone(context, uri) ?: return
        tone.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Looping exists only from API 28; on older versions the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) tone.isLooping = true
        tone.play()
        ringtone = tone
    }

    private fun stopRingNow() {
        val tone = ringtone ?: return
        // The field is cleared before stop, so a later start is not blocked even if stop throws.
        ringtone = null
        tone.stop()
    }

    // PolyBLEP correction that smooths the oscillator discontinuities.
    private fun blep(t: Double, dt: Double): Double {
        // Within one step after the wrap, x runs from 0 to 1 and the correction 2x − x² − 1 goes
        // from −1 to 0.
        if (t < dt) {
            val x = t / dt
            return x + x - x * x - 1.0
        }
        // Within one step before the wrap, x runs from −1 to 0 and x² + 2x + 1 goes from 0 to 1;
        // everywhere else there is no correction.
        if (t > 1.0 - dt) {
            val x = (t - 1.0) / dt
            return x * x + x + x + 1.0
        }
        return 0.0
    }

    /**
     * Uses the same logging and rejection handling as onCueThread, but on the voice executor.
     */
    private fun onVoiceThread(block: () -> Unit) {
        try {
            voiceWorker.execute {
                try {
                    block()
                } catch (e: Exception) {
                    Log.w(TAG, "voice cue failed: ${e.message}")
                }
            }
        } catch (ignored: RejectedExecutionException) {
        }
    }

    /** Stop the live voice cue track: mute and stop it, then release it. */
    private fun stopVoiceTrack() {
        val track = voiceTrack ?: return
        // Clearing the field first makes the scheduled check in playVoiceNow see that this track
        // is no longer current.
        voiceTrack = null
        try {
            // Setting volume to zero before stop silences any buffered remainder; errors are
            // ignored so that release still runs.
            track.setVolume(0f)
            track.stop()
        } catch (ignored: Exception) {}
        track.release()
    }

    private fun playVoiceNow(kind: String, inCall: Boolean) {
        // A new voice cue cuts off any cue still playing, even when kind turns out to be unknown.
        stopVoiceTrack()
        val notes = VOICE_CUES[kind] ?: return
        val cue = voicePcm[kind] ?: voiceSound(notes).also { voicePcm[kind] = it }
        val track = staticTrack(
            cue,
            if (inCall) AudioAttributes.USAGE_VOICE_COMMUNICATION
            else AudioAttributes.USAGE_NOTIFICATION,
        )
        // On a failed write the unused track is released and voiceTrack stays null.
        if (track.write(cue, 0, cue.size) <= 0) {
            track.release()
            return
        }
        voiceTrack = track
        track.play()
        try {
            // The stop runs on this same executor after the clip plus TAIL_MS: mute's 0.12 s (5760
            // samples) gives 120 + 80 = 200 ms. The identity check keeps a stale timer from
            // stopping a newer cue.
            voiceWorker.schedule({
                if (voiceTrack === track) stopVoiceTrack()
            }, cue.size * 1_000L / RATE + TAIL_MS, TimeUnit.MILLISECONDS)
        } catch (ignored: RejectedExecutionException) {
        }
    }

    /**
     * Log tag for the failure messages from both executors.
     */
    private const val TAG = "NecroCues"
}
