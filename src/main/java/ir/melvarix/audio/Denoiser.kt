/*
 * Wraps a native noise-filter handle that exists only if the library loads and creation returns a
 * nonzero handle. Each process call first measures the buffer's mean-square level against 16-bit
 * full scale and passes it to restsOn, which builds up quiet time shared by the short and float
 * paths. While resting, the buffer is zeroed in place and the native filter is skipped. After
 * close the handle is zero, so every later process call returns false.
 */
package ir.melvarix.audio

import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * RNNoise over 480-sample frames. Once the input has stayed under a floor level for
 * [REST_AFTER_MS], the filter rests and zeroes the input instead of running.
 */
class Denoiser private constructor(private var handle: Long) {

  /**
   * Volatile so other threads can poll it, but only restsOn writes it.
   */
  @Volatile var resting = false
    private set
  private var quietMs = 0
  private var loggedAt = 0L

  /**
   * Adds [ms] to the quiet time while the level stays under [floorDb], and resets it otherwise.
   * Returns true once the quiet time reaches [REST_AFTER_MS]. [NO_REST] turns resting off.
   */
  private fun restsOn(meanSquare: Double, ms: Int, floorDb: Double): Boolean {
    if (floorDb == NO_REST) { quietMs = 0; resting = false; return false }
    // The 1e-12 keeps log10 finite on digital silence, bottoming out near -120 dBFS.
    val quiet = 10.0 * Math.log10(meanSquare + 1e-12) < floorDb
    // Capped at REST_AFTER_MS so it cannot overflow; with 10 ms per frame, 50 quiet frames in a
    // row reach 500 and start resting.
    quietMs = if (quiet) minOf(quietMs + ms, REST_AFTER_MS) else 0
    val rest = quietMs >= REST_AFTER_MS
    if (rest != resting) {
      val now = android.os.SystemClock.elapsedRealtime()
      // Transitions are logged at most once per 10 s, so flapping input cannot flood the log.
      if (now - loggedAt >= 10_000L) {
        loggedAt = now
        Log.i(TAG, if (rest) "RNNoise rests (quiet input under ${floorDb.toInt()} dBFS)"
                   else "RNNoise wakes")
      }
    }
    resting = rest
    return resting
  }

  fun processShorts(pcm: ShortArray, frames: Int, floorDb: Double = NO_REST): Boolean {
    // pcm must hold frames × 480 samples, e.g. 960 for two frames.
    if (handle == 0L || frames <= 0 || pcm.size < frames * FRAME) return false
    if (floorDb == NO_REST) {
      restsOn(0.0, 0, NO_REST)
    } else {
      var ss = 0.0
      for (i in 0 until frames * FRAME) { val d = pcm[i].toDouble(); ss += d * d }
      // Each 480-sample frame counts as 10 ms of quiet time.
      if (restsOn(ss / (frames * FRAME) / SCALE2, frames * 10, floorDb)) {
        pcm.fill(0, 0, frames * FRAME); return true
      }
    }
    // A negative native result is reported as false.
    return nativeProcessShorts(handle, pcm, frames) >= 0f
  }

  fun processFloats(buffer: ByteBuffer, n: Int, floorDb: Double = NO_REST): Boolean {
    if (handle == 0L || !buffer.isDirect || !takes(n)) return false
    if (floorDb == NO_REST) {
      restsOn(0.0, 0, NO_REST)
    } else {
      // A duplicate leaves the caller's position and byte order untouched.
      val floats = buffer.duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer()
      var ss = 0.0
      // The floats are divided by the same 16-bit full scale, so the level is in dBFS only if they
      // use that range.
      for (i in 0 until n) { val d = floats.get(i).toDouble(); ss += d * d }
      if (restsOn(ss / n / SCALE2, 10, floorDb)) {
        for (i in 0 until n) floats.put(i, 0f); return true
      }
    }
    return nativeProcessFloats(handle, buffer, n) >= 0f
  }

  fun close() {
    val h = handle
    // Cleared before destroying, so a second close does nothing.
    handle = 0L
    if (h != 0L) nativeDestroy(h)
  }

  companion object {
    private const val TAG = "NecroAudio"
    const val FRAME = 480

    const val NO_REST = Double.NEGATIVE_INFINITY

    const val REST_AFTER_MS = 500

    // Full scale of 16-bit samples, squared.
    private const val SCALE2 = 32768.0 * 32768.0

    /**
     * Accepts 480, 320, 160 or 80 samples.
     */
    fun takes(n: Int) = n == FRAME || n == FRAME * 2 / 3 || n == FRAME * 2 / 6 || n == FRAME * 2 / 12

    /**
     * At least 8 dB under the VAD threshold and never above -50: -40 gives -50, -60 gives -68.
     */
    fun restFloor(vadThresholdDb: Double) = minOf(vadThresholdDb - 8.0, -50.0)

    /**
     * Evaluated once, so a load failure stays false for the process's lifetime.
     */
    val available: Boolean by lazy {
      try { System.loadLibrary("necrodenoise"); true }
      catch (t: Throwable) { Log.w(TAG, "RNNoise not available: ${t.javaClass.simpleName}"); false }
    }

    /**
     * Null when the library is missing, creation returns 0, or creation throws.
     */
    fun create(where: String = ""): Denoiser? {
      if (!available) return null
      return try {
        val handle = nativeCreate()
        if (handle != 0L) Log.i(TAG, "RNNoise on ($where)")
        if (handle != 0L) Denoiser(handle) else null
      } catch (t: Throwable) {
        Log.w(TAG, "RNNoise could not start: ${t.javaClass.simpleName}"); null
      }
    }

    @JvmStatic private external fun nativeCreate(): Long
    @JvmStatic private external fun nativeDestroy(handle: Long)
    @JvmStatic private external fun nativeProcessShorts(handle: Long, pcm: ShortArray, frames: Int): Float
    @JvmStatic private external fun nativeProcessFloats(handle: Long, buffer: ByteBuffer, n: Int): Float
  }
}
