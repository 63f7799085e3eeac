package ir.melvarix.audio

import ir.melvarix.audio.GateDecisions.Companion.LAST
import ir.melvarix.audio.GateDecisions.Companion.VOICED
import org.junit.Assert.assertEquals
import org.junit.Test

/** A device's encoder may lag, skip an input or run ahead; the stand-in encoder never does, so the module never reaches this. */
class GateDecisionsTest {
  @Test fun eachPacketGetsTheDecisionOfItsFrameWhateverTheEncoderDoes() {
    val d = GateDecisions(capacity = 4)
    assertEquals(VOICED, d.take(0)) // nothing recorded
    d.push(0, false, false)
    d.push(20, true, false)
    d.push(40, true, true)
    assertEquals(VOICED or LAST, d.take(40)) // 0 and 20 were skipped by the encoder
    assertEquals(VOICED, d.take(60))
    d.push(60, false, false)
    d.push(80, true, true)
    d.dropNewest(60) // not the newest: kept
    d.dropNewest(80) // no input buffer for 80
    assertEquals(listOf(0, VOICED), listOf(d.take(100), d.take(120))) // an unknown time takes the oldest
    repeat(5) { d.push(it * 20L, it == 4, false) } // the fifth starts the full ring over
    assertEquals(1, d.resyncs)
    assertEquals(VOICED, d.take(100))
  }
}
