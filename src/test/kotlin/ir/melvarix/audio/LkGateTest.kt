package ir.melvarix.audio

import com.livekit.reactnative.LiveKitReactNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class LkGateTest {
  /** One 10 ms buffer through LiveKit's capture; the peak that comes out. */
  private fun capture(amplitude: Float): Float {
    val buf = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
    for (i in 0 until 480) buf.putFloat(i * 4, amplitude * sin(2 * PI * 400 * i / 48000).toFloat())
    LiveKitReactNative.audioProcessingController.capture(buf, 480)
    ShadowSystemClock.advanceBy(Duration.ofMillis(10))
    return (0 until 480).maxOf { abs(buf.getFloat(it * 4)) }
  }

  @Test
  fun voicePassesQuietAndMutedBuffersAreSilencedDetachedOnesPassUntouched() {
    LkGate.controls = CallControls()
    assertTrue(LkGate.attach())
    repeat(3) { capture(10000f) }
    assertEquals(10000f, capture(10000f), 1f)
    assertEquals(true, LkGate.state()["open"])
    var out = 1f
    repeat(60) { out = capture(30f) } // past the gate's hang-over
    assertEquals(0f, out)
    assertEquals(false, LkGate.state()["open"])
    LkGate.muted = true
    repeat(4) { assertEquals(0f, capture(10000f)) }
    LkGate.muted = false
    LkGate.detach()
    assertEquals(30f, capture(30f), 0.01f)
    assertEquals(false, LkGate.state()["attached"])
  }
}
