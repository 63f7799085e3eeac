package ir.melvarix.audio

import android.os.SystemClock
import android.util.Log
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.sqrt

/** NecroAudio beside LiveKit: a voice gate installed as LiveKit's capture post-processor.
 *
 *  LiveKit keeps its own microphone; this module only sees the captured buffers.  Each buffer
 *  may be cleaned by RNNoise, passes the voice gate, and is faded to silence while the gate is
 *  closed, the call is muted or on hold.
 *
 *  Seam: `getAudioProcessingController()` and its `setCapturePostProcessor`.  Everything is looked
 *  up by name; if the names are missing, `attach` reports failure and the call is left as it was. */
object LkGate {
    private const val TAG = "NecroAudio"
    private const val LK = "com.livekit.reactnative.LiveKitReactNative"
    private const val PROCESSOR = "com.livekit.reactnative.audio.processing.AudioProcessorInterface"
    // 32768², the Q15 scale squared
    private const val SCALE2 = 32768.0 * 32768.0

    @Volatile private var installed = false
    @Volatile var active = false
        private set

    private val gate = VoiceGate()
    /** Settings for the gate, read on the capture thread. */
    @Volatile var controls: CallControls? = null
    @Volatile var muted = false
    @Volatile var held = false
    /** RNNoise for this microphone: created lazily on the capture thread, run only when it takes
     *  the buffer size, the call is neither muted nor held, and noise suppression is on. */
    private var denoiser: Denoiser? = null
    private var denoiserTried = false
    @Volatile private var denoised = false
    private var sizeSaid = false
    private val quarters = DoubleArray(VoiceGate.QUARTERS)
    private var count = 0L
    private var gain = 0.0
    private var verdict = false
    private val lock = Object()

    // telemetry
    @Volatile var open = false; private set
    @Volatile var level = 0f; private set
    private val frames = AtomicLong()
    @Volatile private var peak = 0f

    /** Install the gate.  False means LiveKit's processing controller or its setter could not be
     *  reached, and the call continues ungated. */
    fun attach(): Boolean {
        // Already installed: the proxy stays with LiveKit, so only the state is cleared and
        // reactivated.
        if (installed) { reset(); active = true; return true }
        return try {
            val lk = Class.forName(LK)
            val api = lk.getField("INSTANCE").get(null)
            val controller = lk.getMethod("getAudioProcessingController").invoke(api) ?: return false
            val iface = Class.forName(PROCESSOR)
            val proxy = Proxy.newProxyInstance(
                iface.classLoader, arrayOf(iface), Handler)
            // the first one-argument form of the setter
            val setter = controller.javaClass.methods.firstOrNull {
                it.name == "setCapturePostProcessor" && it.parameterTypes.size == 1 }
                ?: return false
            // Cleared before the setter so the first buffer starts from a closed gate.
            reset()
            setter.invoke(controller, proxy)
            installed = true; active = true
            true
        } catch (e: Throwable) {
            Log.w(TAG, "LiveKit gate not attached: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * The processor stays installed; with active false, process returns at once and buffers pass
     * through unchanged.
     */
    fun detach() { active = false; open = false; level = 0f }

    fun state(): Map<String, Any?> = mapOf("attached" to (installed && active), "open" to open,
        "level" to level.toDouble(), "held" to held, "muted" to muted,
        "frames" to frames.get().toDouble(), "peak" to peak.toDouble(),
        "rnnoise" to denoised)

    private fun reset() {
        synchronized(lock) {
            gate.reset(); quarters.fill(0.0); count = 0; gain = 0.0; verdict = false
            open = false; level = 0f; peak = 0f; frames.set(0)
        }
    }

    private object Handler : InvocationHandler {
        /**
         * Proxy routes toString, hashCode and equals here too; a null for hashCode or equals would
         * fail when unboxed, so each gets a real answer.
         */
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "isEnabled" -> true
            "getName" -> "necro-lk-gate"
            "initializeAudioProcessing", "resetAudioProcessing" -> { reset(); null }
            "processAudio" -> {
                try {
                    val numFrames = (args?.getOrNull(1) as? Number)?.toInt() ?: 0
                    val buf = (args?.getOrNull(2) as? ByteBuffer)
                    process(numFrames, buf)
                } catch (e: Throwable) { Log.w(TAG, "LiveKit gate: ${e.javaClass.simpleName}") }
                null
            }
            "toString" -> "necro-lk-gate"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.getOrNull(0)
            else -> null
        }
    }

    private fun process(numFrames: Int, buf: ByteBuffer?) {
        if (!active || buf == null) return
        // A duplicate keeps the caller's position and byte order untouched while reading
        // native-order floats.
        val fb = buf.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
        val capacity = fb.capacity()
        val n = minOf(numFrames, capacity)
        if (n <= 0) return
        synchronized(lock) {
            val wantDenoise = Denoiser.takes(n) && !muted && !held && (controls?.noiseSuppression ?: true)
            if (!sizeSaid) {
                sizeSaid = true
                Log.i(TAG, "LiveKit capture: $n samples per 10 ms buffer")
            }
            // Creation is tried once; if it yields null, RNNoise is never tried again.
            if (wantDenoise && !denoiserTried) {
                denoiserTried = true
                denoiser = Denoiser.create("LiveKit's capture")
            }
            val cleaned = wantDenoise && denoiser?.let { d ->
                d.processFloats(buf, n, Denoiser.restFloor(controls?.vadThresholdDb ?: VoiceGate.DEFAULT_DB))
            } ?: false
            // Logged only when the state changes, not per buffer.
            if (cleaned != denoised) {
                denoised = cleaned
                Log.i(TAG, if (cleaned) "RNNoise is cleaning LiveKit's microphone"
                           else "RNNoise rests on LiveKit's microphone (muted, on hold, switched off or a rate RNNoise is not run on)")
            }
            val half = n shr 1
            var e1 = 0.0; var p1 = 0f
            var i = 0
            while (i < half) {
                val s = fb[i]; e1 += s * s; val a = abs(s); if (a > p1) p1 = a
                i++
            }
            var e2 = 0.0; var p2 = 0f
            while (i < half * 2) {
                val s = fb[i]; e2 += s * s; val a = abs(s); if (a > p2) p2 = a
                i++
            }
            // With n = 1, half is 0 and both sums stay 0; this keeps the division defined.
            val half2 = if (half > 0) half else 1
            // Samples are on the ±32768 scale, so each half's mean square falls in 0..1; for half
            // = 240, scale is 240 × 32768².
            val scale = half2 * SCALE2
            val r1 = e1 / scale
            val r2 = e2 / scale
            val ctl = controls
            val vadOn = ctl?.vadGate ?: true
            // Two buffers make four quarters; the gate steps once per pair, and the odd buffer
            // between reuses the last verdict.
            val secondOfPair = (count++ and 1L) == 1L
            if (!secondOfPair) {
                quarters[0] = r1; quarters[1] = r2
            } else {
                quarters[2] = r1; quarters[3] = r2
                if (vadOn) {
                    val now = SystemClock.elapsedRealtime()
                    verdict = gate.step(quarters, now, ctl?.typing?.isOn(now) ?: false,
                        ctl?.vadThresholdDb ?: VoiceGate.DEFAULT_DB)
                }
            }
            val open = if (vadOn) verdict else true
            this.level = sqrt((r1 + r2) / 2).toFloat()
            this.open = open
            // Peak holds the loudest sample since the last reset.
            this.peak = maxOf(this.peak, p1)
            this.peak = maxOf(this.peak, p2)
            frames.incrementAndGet()
            val target = if (open && !muted && !held) 1.0 else 0.0
            val last = gain; gain = target
            if (last == 0.0 && target == 0.0) {
                // Both ends closed: the whole capacity is zeroed, not only the first n samples.
                for (j in 0 until capacity) fb.put(j, 0f); return
            }
            // Gain is only ever 0 or 1, so an unchanged open gate leaves the buffer as captured.
            if (last == target) return
            // Linear ramp over one buffer, reaching the target on the last sample; opening with n
            // = 480 scales sample j by (j + 1) / 480.
            for (j in 0 until n) fb.put(j, (fb.get(j) * (last + (target - last) * (j + 1) / n)).toFloat())
        }
    }
}
