package ir.melvarix.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceEngineTest {
  private val audio get() = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
  @Volatile private var loud = 0.0
  @Volatile private var click = 0 // frames of a key click still to come
  private val frames = CopyOnWriteArrayList<Boolean>() // each onFrame's last flag
  private val levels = CopyOnWriteArrayList<Boolean>() // each onLevels' open flag
  private val events = CopyOnWriteArrayList<String>()
  private val peaks = CopyOnWriteArrayList<Int>() // each speaker frame's peak
  private var engine: VoiceEngine? = null

  private val listener = object : VoiceEngine.Listener {
    override fun onFrame(data: ByteArray, last: Boolean) { frames.add(last) }
    override fun onLevels(level: Double, open: Boolean) { levels.add(open) }
    override fun onInterruption(interrupted: Boolean) { events.add("interrupted $interrupted") }
    override fun onError(message: String) { events.add("error $message") }
    override fun onRoute(device: String, speaker: Boolean) { events.add("route $device $speaker") }
  }

  @Before
  fun device() {
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
          val amplitude = if (click > 0) 12000.0.also { click-- } else loud
          for (i in 0 until size) data[offset + i] = tone(amplitude, i)
          Thread.sleep(20)
          return size
        }
      }
    }
    opusCodec()
    shadowOf(audio).setAvailableCommunicationDevices(
      listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
    ShadowAudioTrack.addAudioDataListener { _, data, _ ->
      val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      peaks.add((0 until pcm.limit()).maxOf { abs(pcm.get(it).toInt()) })
    }
  }

  @After
  fun release() { engine?.stop() }

  private fun opusCodec() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_OPUS) }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("opus.enc").setIsEncoder(true)
      .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build())
      .build())
    // The stand-in codec passes PCM through both ways.
    ShadowMediaCodec.addEncoder("opus.enc", ShadowMediaCodec.CodecConfig(1920, 1920) { i, o -> o.put(i) })
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(1920, 1920) { i, o -> o.put(i) })
  }

  private fun tone(amplitude: Double, n: Int) = (amplitude * sin(2 * PI * 400 * n / 48000)).toInt().toShort()

  private fun pcm(amplitude: Double) =
    ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN).apply { for (n in 0 until 960) putShort(tone(amplitude, n)) }.array()

  private fun start(vararg fields: Pair<String, Any>): VoiceEngine {
    val options = StartOptions()
    for ((name, value) in fields) StartOptions::class.java.getDeclaredField(name).apply { isAccessible = true }.set(options, value)
    return VoiceEngine(RuntimeEnvironment.getApplication(), options, CallControls(), listener).also { engine = it; it.start() }
  }

  /** Lets device time pass with real time until [done]. */
  private fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < end) {
      Thread.sleep(10)
      ShadowSystemClock.advanceBy(Duration.ofMillis(10))
      shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(done())
  }

  @Test
  fun startNeedsAnOpusEncoderForTheBitrate() {
    assertEquals("opus.enc", OpusSupport.encoderName(48000, 32000))
    assertNull(OpusSupport.encoderName(48000, 1_000_000))
    ShadowMediaCodecList.reset()
    assertNull(OpusSupport.encoderName(48000, 32000))
    val failed = runCatching { start() }.exceptionOrNull()
    assertTrue(failed is IllegalStateException)
  }

  @Test
  fun voicedFramesAreSentUntilTheGateClosesAndMuteAndCaptureStopThem() {
    loud = 12000.0
    val e = start()
    until { frames.size >= 5 && levels.isNotEmpty() }
    assertTrue(levels.last())
    loud = 0.0
    until { frames.lastOrNull() == true } // the frame that closes the gate
    val sent = frames.size
    until { levels.size >= 8 && !levels.last() }
    assertEquals(sent, frames.size)
    assertEquals(sent, e.stats()["framesSent"])

    e.setMuted(true)
    loud = 12000.0
    val heard = levels.size
    until { levels.size >= heard + 3 && levels.last() }
    assertEquals(sent, frames.size)
    e.setMuted(false)
    until { frames.size > sent }

    e.setCapture(false)
    val captured = e.stats()["framesCaptured"] as Int
    Thread.sleep(200)
    assertEquals(captured, e.stats()["framesCaptured"])
    e.setCapture(true)
    until { e.stats()["framesCaptured"] as Int > captured }
  }

  @Test
  fun theGateIsSkippedWhenOffAndHeldShutWhileTyping() {
    val controls = CallControls()
    controls.setVadGate(false)
    engine = VoiceEngine(RuntimeEnvironment.getApplication(), StartOptions(), controls, listener).apply { start() }
    until { frames.size >= 3 } // silence is sent with the gate off
    controls.setVadGate(true)
    controls.typing.set(true, SystemClock.elapsedRealtime())
    until { levels.size >= 2 && !levels.last() }
    val sent = frames.size
    click = 2
    until { click == 0 && levels.size >= 6 }
    assertEquals(sent, frames.size) // a key click does not open the gate while typing
    controls.typing.set(false, SystemClock.elapsedRealtime())
    until { !controls.typing.isOn(SystemClock.elapsedRealtime()) }
    click = 2
    until { frames.size > sent }
  }

  @Test
  fun peersAndSoundboardAreMixedWithVolumeGainAndDeafen() {
    val e = start("capture" to false, "masterGain" to 2.0)
    e.setPeerVolume(2, 0.25f)
    repeat(3) { e.pushPcm(2, pcm(10000.0)) }
    until { peaks.any { it > 0 } }
    until { peaks.last() == 0 }
    assertEquals(5000.0, peaks.max().toDouble(), 60.0)
    peaks.clear()
    repeat(3) { e.pushOpus(1, pcm(10000.0)) }
    until { peaks.any { it > 0 } && peaks.last() == 0 }
    assertEquals(20000.0, peaks.max().toDouble(), 60.0)
    assertEquals(2, e.stats()["peers"])
    e.removePeer(1)
    assertEquals(1, e.stats()["peers"])

    e.setDeafened(true)
    peaks.clear()
    e.pushPcm(2, pcm(10000.0))
    until { peaks.size > 5 }
    assertEquals(0, peaks.max())
    e.setDeafened(false)

    // 0.1 s at 24 kHz, stereo: once, then again and again until removed.
    val wav = ByteBuffer.allocate(44 + 9600).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 9600)
      .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(24000).putInt(96000).putShort(4)
      .putShort(16).put("data".toByteArray()).putInt(9600)
    repeat(2400) { wav.putShort(8000).putShort(4000) }
    peaks.clear()
    e.pushSoundboard(1, wav.array(), false)
    until { peaks.size > 12 }
    assertEquals(5, peaks.count { it > 0 })
    assertEquals(12000, peaks.max())
    peaks.clear()
    e.pushSoundboard(1, wav.array(), true)
    until { peaks.size > 25 }
    e.removeSoundboard(1)
    until { peaks.last() == 0 }
    assertTrue(peaks.count { it > 0 } > 20)
    assertTrue(runCatching { e.pushSoundboard(2, pcm(1.0), false) }.exceptionOrNull() is AudioControlException)
  }

  @Test
  fun routesAndAudioFocus() {
    val e = start("speaker" to false, "capture" to false)
    assertEquals(listOf("earpiece", "speaker"), e.routes())
    assertEquals("earpiece", e.currentDevice())
    val r = e.setSpeaker(true)
    assertTrue(r.applied && r.speaker && r.device == "speaker" && e.speakerOn)
    val missing = e.setRoute("bluetooth")
    assertFalse(missing.applied)
    assertEquals("speaker", missing.device)
    assertEquals(listOf("route earpiece false", "route speaker true"), events)

    events.clear()
    val focus = shadowOf(audio).lastAudioFocusRequest.listener
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
    assertEquals(listOf("interrupted true", "interrupted false"), events)
    // A loss while the app plays its own sound, or just after, is no interruption unless it outlasts the grace period.
    e.setOwnPlayback(true)
    shadowOf(Looper.getMainLooper()).idle()
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    e.setOwnPlayback(false)
    shadowOf(Looper.getMainLooper()).idle()
    focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    assertEquals(2, events.size)
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    until { events.size == 3 }
    assertEquals("interrupted true", events.last())

    e.stop()
    assertEquals("none", e.currentDevice())
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }
}
