package ir.melvarix.example

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Looper
import com.livekit.reactnative.LiveKitReactNative
import ir.melvarix.app.ExpoHost
import ir.melvarix.audio.CallService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The host's part around NecroAudio's voice engine: the device's microphone, Opus
 * codec, speaker, output devices and audio focus (Robolectric's shadows), the call's foreground
 * service as Android runs it, test sounds, LiveKit's microphone, and JS calls sent before the
 * earlier ones settle.
 */
object EngineHost {
  const val RATE = 48000
  private const val FRAME = 960
  private const val OPUS_ENCODER = "c2.android.opus.encoder"

  @Volatile private var micAmplitude = 0.0
  @Volatile private var micSamplesLeft = -1L
  @Volatile private var codecConfigureMs = 0L
  private var service: ServiceController<CallService>? = null
  private val speaker = IntArray(3) // frames, frames with sound, peak

  fun calls(app: Application, host: () -> ExpoHost): Map<String, (List<Any?>) -> Any?> {
    ShadowAudioTrack.addAudioDataListener { _, data, _ ->
      val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      var peak = 0
      while (pcm.hasRemaining()) peak = maxOf(peak, abs(pcm.get().toInt()))
      synchronized(speaker) {
        speaker[0]++
        if (peak > 0) speaker[1]++
        speaker[2] = maxOf(speaker[2], peak)
      }
    }
    val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return mapOf(
      // The microphone hears a 440 Hz tone of [amplitude] (0: silence), in real time; for [ms] only if given.
      "microphone" to { args -> microphone((args[0] as Number).toDouble(), (args.getOrNull(1) as? Number)?.toLong()) },
      // The device's Opus codec: present or not; [configureMs] is how long the encoder takes to configure.
      "opusCodec" to { args -> opusCodec(args[0] as Boolean, (args.getOrNull(1) as? Number)?.toLong() ?: 0) },
      // The outputs a call can use: earpiece, speaker, wired, bluetooth, usb.
      "outputDevices" to { args ->
        shadowOf(audio).setAvailableCommunicationDevices(args.map { deviceOf(it as String) })
        args
      },
      // What the speaker played since the last look.
      "speaker" to { _ ->
        synchronized(speaker) {
          mapOf("frames" to speaker[0], "soundFrames" to speaker[1], "peak" to speaker[2]).also { speaker.fill(0) }
        }
      },
      // Another app takes (-1, -2) or gives back (1) the audio focus.
      "focusChange" to { args ->
        val request = shadowOf(audio).lastAudioFocusRequest ?: error("no audio focus was requested")
        request.listener.onAudioFocusChange((args[0] as Number).toInt())
        args[0]
      },
      // Lets [ms] pass for the device clock too (timers, the gate's hang-over), as time passes in the app.
      "live" to { args ->
        val ms = (args[0] as Number).toLong()
        val start = System.currentTimeMillis()
        var passed = 0L
        while (passed < ms) {
          Thread.sleep(10)
          val step = minOf(System.currentTimeMillis() - start, ms) - passed
          ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
          passed += step
        }
        null
      },
      // 20 ms of a tone, as a peer's Opus packet (through the same stand-in codec) and as its PCM.
      "opusFrame" to { args -> encode(tone((args[0] as Number).toDouble())) },
      "pcmFrame" to { args -> pcmBytes(tone((args[0] as Number).toDouble())) },
      "file" to { args -> File(args[0] as String).readBytes() },
      // Android runs the services the app started and stopped; answers the call service's state and card.
      "callService" to { _ -> runServices(app) },
      // The user taps the call card's hang-up action.
      "hangUp" to { _ ->
        (callCard(app) ?: error("no call card")).actions[0].actionIntent.send()
        runServices(app)
      },
      // LiveKit's microphone captures [count] 10 ms buffers of a tone of [amplitude]; answers the
      // peak of the last buffer before and after LiveKit's capture processing.
      "lkCapture" to { args -> lkCapture((args[0] as Number).toDouble(), (args[1] as Number).toInt()) },
      // JS sends a call without waiting for it; "settle" waits for its outcome.
      "send" to { args ->
        var outcome: ExpoHost.Outcome? = null
        @Suppress("UNCHECKED_CAST")
        val thread = Thread { outcome = host().call(args[0] as String, args[1] as String, args.getOrNull(2) as? List<Any?> ?: emptyList()) }
        thread.start()
        // The call has reached the module (and queued its work) by the time the next line runs.
        Thread.sleep(50)
        Sent("${args[0]}.${args[1]}") { thread.join(); outcome!! }
      },
      "settle" to { args ->
        val outcome = (args[0] as Sent).settle()
        if (outcome.rejected) "!! ${outcome.code}: ${outcome.message}" else outcome.value
      },
    )
  }

  class Sent(private val label: String, val settle: () -> ExpoHost.Outcome) {
    override fun toString() = "sent $label"
  }

  private fun microphone(amplitude: Double, ms: Long?): Double {
    micAmplitude = amplitude
    micSamplesLeft = ms?.let { it * RATE / 1000 } ?: -1
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        var phase = 0L
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
          for (i in 0 until sizeInShorts) {
            val left = micSamplesLeft
            if (left > 0) micSamplesLeft = left - 1
            audioData[offsetInShorts + i] = sample(if (left == 0L) 0.0 else micAmplitude, phase++)
          }
          Thread.sleep(sizeInShorts * 1000L / RATE)
          return sizeInShorts
        }
      }
    }
    return amplitude
  }

  private fun opusCodec(present: Boolean, configureMs: Long): String? {
    ShadowMediaCodecList.reset()
    ShadowMediaCodec.clearCodecs()
    if (!present) return null
    codecConfigureMs = configureMs
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_OPUS) }
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder().setName(OPUS_ENCODER).setIsEncoder(true).setCapabilities(
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true).build()
      ).build()
    )
    ShadowMediaCodec.addEncoder(OPUS_ENCODER, ShadowMediaCodec.CodecConfig(FRAME * 2, FRAME * 2, object : ShadowMediaCodec.CodecConfig.Codec {
      override fun process(input: ByteBuffer, output: ByteBuffer) {
        val pcm = ShortArray(input.remaining() / 2)
        input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
        output.put(encode(pcm))
      }

      override fun onConfigured(format: MediaFormat?, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
        Thread.sleep(codecConfigureMs)
      }
    }))
    ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(FRAME * 2, FRAME * 2) { input, output ->
      output.order(ByteOrder.LITTLE_ENDIAN)
      while (input.hasRemaining()) {
        val s = (input.get().toInt() shl 8).toShort()
        repeat(8) { output.putShort(s) }
      }
    })
    return OPUS_ENCODER
  }

  /** The stand-in Opus: one byte (the high byte of the mean) for every 8 samples. */
  private fun encode(pcm: ShortArray): ByteArray =
    ByteArray(pcm.size / 8) { k -> ((k * 8 until k * 8 + 8).sumOf { pcm[it].toInt() } / 8 shr 8).toByte() }

  private fun sample(amplitude: Double, n: Long): Short = (amplitude * sin(2 * PI * 440 * n / RATE)).roundToInt().toShort()

  private fun tone(amplitude: Double) = ShortArray(FRAME) { sample(amplitude, it.toLong()) }

  private fun pcmBytes(pcm: ShortArray): ByteArray =
    ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array()

  private fun deviceOf(kind: String): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(
    when (kind) {
      "earpiece" -> AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
      "speaker" -> AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
      "wired" -> AudioDeviceInfo.TYPE_WIRED_HEADSET
      "bluetooth" -> AudioDeviceInfo.TYPE_BLUETOOTH_SCO
      else -> AudioDeviceInfo.TYPE_USB_HEADSET
    }
  ).build()

  private fun runServices(app: Application): Map<String, Any?> {
    val shadow = shadowOf(app)
    while (true) {
      val intent: Intent = shadow.nextStartedService ?: break
      if (intent.component?.className != CallService::class.java.name) continue
      val controller = service ?: Robolectric.buildService(CallService::class.java, intent).create().also { service = it }
      controller.withIntent(intent).startCommand(0, 1)
    }
    shadowOf(Looper.getMainLooper()).idle()
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let { it.destroy(); service = null }
    val card = callCard(app)
    return mapOf(
      "running" to CallService.running,
      "card" to card?.let {
        mapOf(
          "title" to it.extras.getString("android.title"),
          "text" to it.extras.getString("android.text"),
          "actions" to it.actions?.map { a -> a.title.toString() },
          "shown" to (service != null),
        )
      },
    )
  }

  private fun callCard(app: Application): Notification? =
    shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .allNotifications.lastOrNull { it.channelId == "necro_call" }

  private fun lkCapture(amplitude: Double, count: Int): Map<String, Any?> {
    val controller = LiveKitReactNative.audioProcessingController
    var before = 0.0
    var after = 0.0
    repeat(count) {
      val buffer = ByteBuffer.allocateDirect(480 * 4).order(ByteOrder.nativeOrder())
      for (i in 0 until 480) buffer.putFloat(i * 4, sample(amplitude, i.toLong()).toFloat())
      before = (0 until 480).maxOf { abs(buffer.getFloat(it * 4).toDouble()) }
      controller.capture(buffer, 480)
      after = (0 until 480).maxOf { abs(buffer.getFloat(it * 4).toDouble()) }
      // Each buffer is 10 ms of the device's time.
      ShadowSystemClock.advanceBy(Duration.ofMillis(10))
    }
    return mapOf("in" to before, "out" to after)
  }
}
