/*
 * Runs the voice engine through NecroAudio as ExpoHost loads it, setting the device state through
 * EngineHost's hooks with dev(). Every event the module sends is appended to events, so tests read
 * frames, levels, ticks and routes afterwards through seen(). live() lets app time pass by a
 * number of milliseconds, and until() steps it 10 ms at a time. Each test therefore sets a device
 * state, lets time pass and then checks the events. load() registers the sink, loads the module
 * and sets a working Opus codec with two outputs; unload() destroys the module and reads the call
 * service.
 */
package ir.melvarix.audio

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import ir.melvarix.app.ExpoHost
import ir.melvarix.example.EngineHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/** The voice engine's jobs through NecroAudio as the host loads it; the device as in example/engine.jsonl. */
@RunWith(RobolectricTestRunner::class)
class NecroAudioEngineTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  /**
   * The main looper is idled only when the host calls from the main thread; from any other thread
   * idle does nothing.
   */
  private val host = ExpoHost(app, idle = { if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle() })
  private val device = EngineHost.calls(app) { host }
  /**
   * A copy-on-write list lets seen() iterate while new events are still being appended.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()

  private fun call(name: String, vararg args: Any?) = host.call("NecroAudio", name, args.toList())
  private fun dev(name: String, vararg args: Any?) = device.getValue(name)(args.toList())
  private fun seen(name: String) = events.filter { it.first == name }.map { it.second }
  /**
   * Gives null until the first onLevels event arrives, so a check for false only passes once the
   * engine has reported a closed gate.
   */
  private fun open() = seen("onLevels").lastOrNull()?.get("open")
  private fun frames() = seen("onFrame").size
  private fun live(ms: Int) = dev("live", ms)
  private fun speaker() = dev("speaker") as Map<*, *>
  private fun stats() = call("getStats").value as Map<*, *>

  /** Lets the app's time pass until [done], at most 6 s. */
  private fun until(done: () -> Boolean) {
    // 600 steps of 10 ms bound the wait at 6 s, and it returns as soon as done() holds.
    repeat(600) { if (done()) return; live(10) }
    assertTrue(done())
  }

  @Before fun load() {
    // The sink is set before load so events raised while loading are recorded too.
    host.onEvent = { _, name, body -> events += name to body.orEmpty() }
    host.load(NecroAudioModule())
    dev("opusCodec", true)
    dev("outputDevices", "earpiece", "speaker")
  }

  @After fun unload() {
    host.destroy("NecroAudio")
    dev("callService")
  }

  @Test fun voicedFramesUntilTheGateClosesTicksAndHangUp() {
    dev("opusCodec", false)
    assertEquals(false, call("isOpusEncoderAvailable").value)
    // Without an Opus encoder, start fails with ERR_AUDIO_START.
    assertEquals("ERR_AUDIO_START", call("start", mapOf<String, Any>()).code)
    // The service started for the refused call goes to the foreground and ends at once.
    assertEquals(mapOf("running" to false, "card" to null), dev("callService"))
    dev("opusCodec", true)
    assertEquals(true, call("isOpusEncoderAvailable").value)

    dev("microphone", 12000)
    val started = call("start", mapOf("speaker" to false, "notificationTitle" to "Call with Sara", "hangupLabel" to "End call"))
    assertEquals(mapOf("codec" to "c2.android.opus.encoder", "speaker" to false), started.value)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    val card = mapOf("title" to "Call with Sara", "text" to "", "actions" to listOf("End call"), "shown" to true)
    assertEquals(mapOf("running" to true, "card" to card), dev("callService"))
    until { frames() >= 5 && open() == true }
    dev("microphone", 0)
    // Silencing the microphone must close the gate, and a tick must follow.
    until { open() == false && seen("onTick").isNotEmpty() }
    val sent = seen("onFrame")
    live(200)
    // No frame follows the close, even after 200 ms more.
    assertEquals(sent.size, frames())
    // Only the final frame sent before the close carries last = true.
    assertEquals(sent.size - 1, sent.indexOfFirst { it["last"] == true })
    assertEquals(emptyMap<String, Any?>(), seen("onTick")[0])

    // The hang-up action only raises onHangupRequested once; stop is still needed to end the
    // service and put the audio mode back to MODE_NORMAL.
    dev("hangUp")
    assertEquals(1, seen("onHangupRequested").size)
    call("stop")
    assertEquals(mapOf("running" to false, "card" to null), dev("callService"))
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
  }

  @Test fun routesPreferAHeadsetRefuseAMissingOneAndTheLatestRequestWins() {
    dev("outputDevices", "earpiece", "wired", "speaker")
    // Before start there is no call to route, so the request is not applied.
    assertEquals(mapOf("applied" to false), call("setRoute", "speaker").value)
    call("start", mapOf("speaker" to false, "capture" to false))
    // With a wired headset present it becomes the current route, even though start asked for no
    // speaker.
    assertEquals(mapOf("routes" to listOf("earpiece", "wired", "speaker"), "current" to "wired"), call("callRoutes").value)
    assertEquals(mapOf("applied" to true, "speaker" to true, "device" to "speaker"), call("setSpeaker", true).value)
    assertEquals(mapOf("applied" to true, "speaker" to false, "device" to "earpiece"), call("setRoute", "earpiece").value)
    // Bluetooth is not among the devices, so it is refused and the earpiece stays.
    assertEquals(mapOf("applied" to false, "speaker" to false, "device" to "earpiece"), call("setRoute", "bluetooth").value)
    // Each applied route raises one onRoute, and the refused bluetooth request raises none.
    assertEquals(listOf("wired", "speaker", "earpiece"), seen("onRoute").map { it["device"] })

    // A route request queued behind a slow start is superseded by the one sent after it.
    dev("opusCodec", true, 300)
    // send queues a call without waiting for it, so start is still running when the next two
    // requests come in.
    val restart = dev("send", "NecroAudio", "start", listOf(mapOf("capture" to false))) as EngineHost.Sent
    val first = dev("send", "NecroAudio", "setSpeaker", listOf(false)) as EngineHost.Sent
    assertEquals(mapOf("applied" to true, "speaker" to false, "device" to "earpiece"), call("setRoute", "earpiece").value)
    // The queued setSpeaker settles as superseded because setRoute was sent after it.
    assertEquals(mapOf("superseded" to true), dev("settle", first))
    assertEquals(true, (dev("settle", restart) as Map<*, *>)["speaker"])
  }

  @Test fun muteCaptureAndTheGateSettingsDecideWhatIsSent() {
    dev("microphone", 0)
    call("start", mapOf<String, Any>())
    call("setMuted", true)
    dev("microphone", 12000)
    // The gate still opens while muted, but the next check shows that no frame is sent.
    until { open() == true }
    live(200)
    assertEquals(0, frames())
    call("setMuted", false)
    until { frames() > 0 }
    // With capture off, no more onLevels events arrive, as the count taken next shows.
    call("setCapture", false)
    val levels = seen("onLevels").size
    live(300)
    assertEquals(levels, seen("onLevels").size)

    // -5 dB is taken as -20 dB: a voice at -30 dB leaves the gate shut, one at -18 dB opens it,
    // and one at -21 dB (within 6 dB under) keeps it open past the hang-over.
    call("setVadThreshold", -5)
    dev("microphone", 1500)
    call("setCapture", true)
    // Three level reports give the gate time to decide; it must still be shut.
    until { seen("onLevels").size >= levels + 3 }
    assertEquals(false, open())
    dev("microphone", 6000)
    until { open() == true }
    dev("microphone", 4000)
    // 700 ms at the lower level must not close the gate, since the level stays within the
    // hang-over margin.
    live(700)
    assertEquals(true, open())
    dev("microphone", 0)
    until { open() == false }
    // The low threshold and the open gate just below make frames flow from a silent microphone;
    // turning the gate back on stops the flow.
    call("setVadThreshold", -45)
    var sent = frames()
    call("setVadGate", false)
    until { frames() > sent + 3 }
    call("setVadGate", true)
    live(100)

    // Typing, a key click does not open the gate; a second after the last key it does.
    sent = frames()
    // A noted keystroke followed by a short loud burst must send nothing for the next 300 ms.
    call("noteKeystroke")
    dev("microphone", 12000, 40)
    live(300)
    assertEquals(sent, frames())
    // Once more than a second has passed since the key, the same burst gets through.
    live(800)
    dev("microphone", 12000, 40)
    until { frames() > sent }
    live(600)
    until { open() == false }
    sent = frames()
    // With the typing guard on, the same short burst sends nothing even though no keystroke was
    // noted.
    call("setTypingGuard", true)
    live(1100)
    dev("microphone", 12000, 40)
    live(300)
    assertEquals(sent, frames())
  }

  @Test fun aFocusLossInterruptsUnlessTheAppsOwnSoundCausedIt() {
    call("start", mapOf("capture" to false))
    // The first loss reports interrupted true and the gain after it reports false; the loss during
    // the app's own playback reports nothing.
    dev("focusChange", -2)
    dev("focusChange", 1)
    call("setOwnPlayback", true)
    live(50)
    dev("focusChange", -1)
    call("setOwnPlayback", false)
    live(50)
    // This loss comes 50 ms after own playback ends, so it is held, and the list stays at two
    // entries.
    dev("focusChange", -1)
    assertEquals(listOf(true, false), seen("onInterruption").map { it["interrupted"] })
    // Past the grace period the focus is asked for again; refused, the loss is an interruption.
    shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
    // After 1600 ms the focus is asked for again, and the refusal turns the held loss into a third
    // interruption.
    live(1600)
    assertEquals(listOf(true, false, true), seen("onInterruption").map { it["interrupted"] })
  }

  @Test fun peersAreMixedAtTheirVolumeAndNotHeardWhileDeafened() {
    val opus = dev("opusFrame", 10000)
    val pcm = dev("pcmFrame", 10000)
    // Before start, the frame is dropped rather than rejected.
    assertFalse(call("pushOpus", 1, opus).rejected) // no call: dropped
    call("start", mapOf("capture" to false))
    call("setPeerVolume", 2, 0.25)
    speaker()
    repeat(3) { call("pushPcm", 2, pcm) }
    live(200)
    // Peer 2 at volume 0.25: 10000 × 0.25 × 1.4 = 3500.
    assertEquals(3500.0, (speaker()["peak"] as Int).toDouble(), 20.0) // × masterGain 1.4
    repeat(3) { call("pushOpus", 1, opus) }
    live(200)
    // Peer 1 at full volume: 10000 × 1.4 = 14000.
    assertEquals(14000.0, (speaker()["peak"] as Int).toDouble(), 100.0)
    // A peer counts once it has sent audio, whether as Opus or as PCM.
    assertEquals(2, stats()["peers"])
    call("removePeer", 1)
    assertEquals(1, stats()["peers"])

    call("setDeafened", true)
    call("pushOpus", 1, opus)
    call("pushPcm", 2, pcm)
    live(200)
    // While deafened, frames from both peers leave the speaker silent.
    assertEquals(0, speaker()["peak"])
  }

  @Test fun soundboardWavsPlayOnceOrLoopUntilRemoved() {
    // The header's byte rate is 24000 × 4 = 96000 and its data is 2400 samples × 4 bytes = 9600;
    // with masterGain 2.0 the mono 6000 peaks at 12000.
    call("start", mapOf("capture" to false, "masterGain" to 2.0))
    // 0.1 s at 24 kHz, stereo (8000, 4000): five frames of 6000 at 48 kHz mono.
    val wav = ByteBuffer.allocate(44 + 9600).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 9600)
      .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(2).putInt(24000).putInt(96000).putShort(4)
      .putShort(16).put("data".toByteArray()).putInt(9600)
    repeat(2400) { wav.putShort(8000).putShort(4000) }
    // speaker() reports what played since the previous read, so this read clears what came before
    // the push.
    speaker()
    call("pushSoundboard", 1, wav.array(), false)
    live(400)
    assertEquals(listOf(5, 12000), speaker().let { listOf(it["soundFrames"], it["peak"]) })
    // Looping for 400 ms must yield at least three times the five frames of one pass.
    call("pushSoundboard", 1, wav.array(), true)
    live(400)
    assertTrue(speaker()["soundFrames"] as Int >= 15)
    call("removeSoundboard", 1)
    live(100)
    // This read takes up what played in the 100 ms after removal, so the next 200 ms must hold no
    // sound frames.
    speaker()
    live(200)
    assertEquals(0, speaker()["soundFrames"])
    // 64 bytes with no WAV header are refused with ERR_AUDIO_CONTROL.
    assertEquals("ERR_AUDIO_CONTROL", call("pushSoundboard", 2, ByteArray(64), false).code)
  }

  @Test fun statsCountWhatWasCapturedSentAndReceived() {
    // Before any call, getStats has no entries at all.
    assertEquals(emptyMap<String, Any>(), stats())
    dev("microphone", 12000)
    call("start", mapOf<String, Any>())
    until { frames() >= 3 }
    call("setCapture", false)
    call("pushPcm", 1, dev("pcmFrame", 100))
    call("pushOpus", 2, dev("opusFrame", 100))
    val sent = seen("onFrame")
    val stats = stats()
    // Every captured frame was sent, bytesSent is the sum of the onFrame payloads, and one PCM and
    // one Opus push give two packets from two peers.
    assertEquals(listOf(sent.size, sent.size, sent.sumOf { (it["data"] as ByteArray).size }, 2, 2),
      listOf("framesCaptured", "framesSent", "bytesSent", "packetsReceived", "peers").map { stats[it] })
  }

  @Test fun denoiseNeedsTheRnnoiseLibrary() {
    assertEquals(false, call("denoiseAvailable").value)
  }

  @Test fun theLiveKitGatePassesVoiceSilencesQuietAndMutedBuffersUntilDetached() {
    // lkCapture feeds buffers at an amplitude through the attached gate and reports the output
    // amplitude as "out".
    fun out(amplitude: Int, buffers: Int) = (dev("lkCapture", amplitude, buffers) as Map<*, *>)["out"]
    fun state() = call("lkGateState").value as Map<*, *>
    assertEquals(true, call("lkGateAttach").value)
    assertEquals(12000.0, out(12000, 4))
    assertEquals(true, state()["open"])
    // Sixty quiet buffers close the gate, and its output drops to silence.
    assertEquals(0.0, out(30, 60))
    assertEquals(false, state()["open"])
    call("setMuted", true)
    // Mute silences even loud buffers while the gate is attached.
    assertEquals(0.0, out(12000, 4))
    call("setMuted", false)
    call("lkGateDetach")
    // After detach, quiet input passes unchanged and the state reports attached false.
    assertEquals(30.0, out(30, 2))
    assertEquals(false, state()["attached"])
  }
}
