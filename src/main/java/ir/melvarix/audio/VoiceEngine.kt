package ir.melvarix.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The call's audio. The microphone is read in 20 ms frames of 48 kHz mono PCM16; each frame is
 * cleaned by RNNoise while noise suppression is on, passes the [VoiceGate], and every frame of an
 * unmuted microphone goes through the device's Opus encoder, its gate decision kept in
 * [GateDecisions] by presentation time so that only voiced packets reach [Listener.onFrame].
 * The peers' Opus (decoded by the device) and PCM and the soundboard's WAVs are mixed into one
 * [AudioTrack]. Audio focus goes through [FocusGuard], the output route through [AudioManager].
 */
class VoiceEngine(
  context: Context,
  private val options: StartOptions,
  private val controls: CallControls,
  private val listener: Listener,
) {
  /** What the engine reports; called on its own threads. */
  interface Listener {
    /** One Opus packet of voiced microphone audio; [last] marks the packet that closes the gate. */
    fun onFrame(data: ByteArray, last: Boolean)

    /** The microphone's loudest RMS (0..1) of the last 100 ms, and whether the gate is open. */
    fun onLevels(level: Double, open: Boolean)

    fun onInterruption(interrupted: Boolean)

    fun onError(message: String)

    fun onRoute(device: String, speaker: Boolean)
  }

  /** What a route request did, and the speaker and device in use after it. */
  class RouteResult(val applied: Boolean, val speaker: Boolean, val device: String)

  private val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val main = Handler(Looper.getMainLooper())
  private val attributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

  @Volatile private var running = false
  @Volatile private var muted = false
  @Volatile private var deafened = false
  private var tookAudio = false

  /** The name of the Opus encoder in use. */
  var codec = ""
    private set
  /** Whether the call plays on the loudspeaker, as the last applied route left it. */
  @Volatile var speakerOn = false
    private set

  // ── microphone (the frame state is used on the capture thread only) ──
  private val captureLock = Any()
  private var recorder: AudioRecord? = null
  private var captureThread: Thread? = null
  @Volatile private var capturing = false
  private var encoder: MediaCodec? = null
  private val decisions = GateDecisions()
  private val gate = VoiceGate()
  private var denoiser: Denoiser? = null
  private var denoiserTried = false
  @Volatile private var denoised = false
  private var echo: AudioEffect? = null
  private var gainControl: AudioEffect? = null
  private var frameIndex = 0L

  // ── speaker ──
  private var track: AudioTrack? = null
  private var playThread: Thread? = null
  private val peers = ConcurrentHashMap<Int, Peer>()
  private val sounds = ConcurrentHashMap<Int, Sound>()

  private val captured = AtomicInteger()
  private val sent = AtomicInteger()
  private val bytesSent = AtomicInteger()
  private val received = AtomicInteger()
  private val played = AtomicInteger()

  // ── focus and route (focus is handled on the main thread) ──
  private val focus = FocusGuard()
  private var focusRequest: AudioFocusRequest? = null
  private val focusListener = AudioManager.OnAudioFocusChangeListener { onFocusChange(it) }
  private val checkFocus = Runnable {
    if (running && focus.check(SystemClock.elapsedRealtime())) show(focus.reclaimed(requestFocus()))
  }
  private var routeListener: Any? = null
  private var lastRoute: String? = null

  /** Opens the encoder, the speaker and (if [StartOptions.capture]) the microphone; throws if one fails. */
  fun start() {
    val name = OpusSupport.encoderName(RATE, options.bitrate)
      ?: throw IllegalStateException("No Opus encoder for $RATE Hz at ${options.bitrate} bit/s")
    val enc = MediaCodec.createByCodecName(name)
    encoder = enc
    val format = MediaFormat.createAudioFormat(OpusSupport.MIME, RATE, 1)
    format.setInteger(MediaFormat.KEY_BIT_RATE, options.bitrate)
    format.setInteger(MediaFormat.KEY_COMPLEXITY, options.complexity)
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES)
    enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    enc.start()
    codec = name
    running = true

    tookAudio = true
    audio.mode = AudioManager.MODE_IN_COMMUNICATION
    if (!requestFocus()) main.post { onFocusChange(AudioManager.AUDIOFOCUS_LOSS) }
    if (controls.ownPlayback) setOwnPlayback(true)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val deviceListener = AudioManager.OnCommunicationDeviceChangedListener { device ->
        val kind = device?.let { kindOf(it) } ?: NONE
        speakerOn = kind == SPEAKER
        routeChanged(kind)
      }
      audio.addOnCommunicationDeviceChangedListener({ it.run() }, deviceListener)
      routeListener = deviceListener
    }
    setSpeaker(options.speaker)

    val out = AudioTrack.Builder()
      .setAudioAttributes(attributes)
      .setAudioFormat(AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(maxOf(FRAME_BYTES * 4, AudioTrack.getMinBufferSize(
        RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .build()
    track = out
    if (out.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("The speaker could not be opened")
    out.play()
    playThread = Thread({ play(out) }, "necro-audio-play").apply { start() }

    if (options.capture) startCapture()
  }

  /** Releases everything [start] took, also after a start that failed half-way; a second stop does nothing. */
  fun stop() {
    running = false
    stopCapture()
    playThread?.join(JOIN_MS)
    playThread = null
    track?.let { runCatching { it.stop() }; it.release() }
    track = null
    encoder?.let { runCatching { it.stop() }; it.release() }
    encoder = null
    peers.values.forEach { it.release() }
    peers.clear()
    sounds.clear()
    denoiser?.close()
    denoiser = null
    main.removeCallbacks(checkFocus)
    if (!tookAudio) return
    tookAudio = false
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focusRequest?.let { audio.abandonAudioFocusRequest(it) }
    else @Suppress("DEPRECATION") audio.abandonAudioFocus(focusListener)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      (routeListener as? AudioManager.OnCommunicationDeviceChangedListener)
        ?.let { audio.removeOnCommunicationDeviceChangedListener(it) }
      audio.clearCommunicationDevice()
    }
    audio.mode = AudioManager.MODE_NORMAL
  }

  fun setMuted(on: Boolean) { muted = on }

  fun setDeafened(on: Boolean) { deafened = on }

  /** Opens or releases the microphone while the call goes on. */
  fun setCapture(on: Boolean) {
    if (!on) stopCapture() else if (running) startCapture()
  }

  /** The app starts or stops playing its own sound: a focus loss it causes is no interruption. */
  fun setOwnPlayback(on: Boolean) {
    main.post {
      if (!running) return@post
      if (focus.setOwnPlayback(on, SystemClock.elapsedRealtime())) show(focus.reclaimed(requestFocus()))
    }
  }

  // ── peers and soundboard ──

  fun setPeerVolume(id: Int, volume: Float) { peer(id).volume = volume }

  /** One Opus packet of [id], decoded by the device's Opus decoder. */
  fun pushOpus(id: Int, data: ByteArray) {
    received.incrementAndGet()
    val peer = peer(id)
    try {
      peer.decode(data)
    } catch (e: Exception) {
      peer.release()
      listener.onError("Opus from peer $id could not be decoded: ${e.message}")
    }
  }

  /** 48 kHz mono PCM16 (little-endian) of [id]. */
  fun pushPcm(id: Int, data: ByteArray) {
    received.incrementAndGet()
    val pcm = ShortArray(data.size / 2)
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
    peer(id).queue.write(pcm, pcm.size)
  }

  fun removePeer(id: Int) { peers.remove(id)?.release() }

  /** Plays a 16-bit PCM WAV under [id], replacing what played there; [loop] repeats it until removed. */
  fun pushSoundboard(id: Int, wav: ByteArray, loop: Boolean) {
    val pcm = decodeWav(wav) ?: throw AudioControlException("Soundboard sound $id is not a 16-bit PCM WAV", null)
    sounds[id] = Sound(pcm, loop)
  }

  fun removeSoundboard(id: Int) { sounds.remove(id) }

  fun stats(): Map<String, Any?> = mapOf(
    "codec" to codec,
    "framesCaptured" to captured.get(),
    "framesSent" to sent.get(),
    "bytesSent" to bytesSent.get(),
    "packetsReceived" to received.get(),
    "framesPlayed" to played.get(),
    "peers" to peers.size,
    "resyncs" to decisions.resyncs,
    "rnnoise" to denoised,
  )

  // ── routes ──

  /** The kinds of output the call can use now: earpiece, speaker, wired, bluetooth, usb. */
  fun routes(): List<String> =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audio.availableCommunicationDevices.mapNotNull { kindOf(it) }.distinct()
    } else listOf(EARPIECE, SPEAKER)

  fun currentDevice(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.communicationDevice?.let { kindOf(it) } ?: NONE
    else @Suppress("DEPRECATION") if (audio.isSpeakerphoneOn) SPEAKER else EARPIECE

  /** The speaker, or else the first of a headset and the earpiece that is there. */
  fun setSpeaker(on: Boolean): RouteResult =
    setRoute(if (on) SPEAKER else routes().let { r -> PRIVATE_ROUTES.firstOrNull { it in r } } ?: EARPIECE)

  @Synchronized
  fun setRoute(kind: String): RouteResult {
    val applied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val device = audio.availableCommunicationDevices.firstOrNull { kindOf(it) == kind }
      device != null && audio.setCommunicationDevice(device)
    } else if (kind == SPEAKER || kind == EARPIECE) {
      @Suppress("DEPRECATION")
      audio.isSpeakerphoneOn = kind == SPEAKER
      true
    } else false
    if (applied) speakerOn = kind == SPEAKER
    val device = currentDevice()
    routeChanged(device)
    return RouteResult(applied, speakerOn, device)
  }

  @Synchronized
  private fun routeChanged(device: String) {
    if (device == lastRoute) return
    lastRoute = device
    listener.onRoute(device, speakerOn)
  }

  // ── focus ──

  private fun requestFocus(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(focusListener, main)
        .build().also { focusRequest = it }
      audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      @Suppress("DEPRECATION")
      audio.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) ==
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

  private fun onFocusChange(change: Int) {
    if (!running) return
    when (change) {
      AudioManager.AUDIOFOCUS_GAIN -> show(focus.onGain())
      AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        val shown = focus.onLoss(SystemClock.elapsedRealtime())
        // Null: the loss may be our own playback's; it is looked at again after the grace period.
        if (shown == null) main.postDelayed(checkFocus, FocusGuard.OWN_GRACE_MS) else show(shown)
      }
    }
  }

  private fun show(interrupted: Boolean?) {
    if (interrupted != null) listener.onInterruption(interrupted)
  }

  // ── capture ──

  private fun startCapture() = synchronized(captureLock) {
    if (captureThread != null) return
    val rec = AudioRecord(
      MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      maxOf(FRAME_BYTES * 4, AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)),
    )
    if (rec.state != AudioRecord.STATE_INITIALIZED) {
      rec.release()
      throw IllegalStateException("The microphone could not be opened")
    }
    if (AcousticEchoCanceler.isAvailable()) echo = AcousticEchoCanceler.create(rec.audioSessionId)
    if (AutomaticGainControl.isAvailable()) gainControl = AutomaticGainControl.create(rec.audioSessionId)
    rec.startRecording()
    recorder = rec
    gate.reset()
    decisions.clear()
    capturing = true
    captureThread = Thread({ capture(rec) }, "necro-audio-capture").apply { start() }
  }

  private fun stopCapture() = synchronized(captureLock) {
    val thread = captureThread ?: return
    capturing = false
    runCatching { recorder?.stop() }
    thread.join(JOIN_MS)
    recorder?.release()
    recorder = null
    captureThread = null
    echo?.release()
    gainControl?.release()
    echo = null
    gainControl = null
  }

  private fun capture(rec: AudioRecord) {
    val frame = ShortArray(FRAME)
    val quarters = DoubleArray(VoiceGate.QUARTERS)
    var loudest = 0.0
    var frames = 0
    try {
      while (capturing) {
        var got = 0
        while (got < FRAME && capturing) {
          val n = rec.read(frame, got, FRAME - got)
          if (n < 0) {
            if (capturing) listener.onError("The microphone stopped ($n)")
            return
          }
          got += n
        }
        if (got < FRAME) return
        captured.incrementAndGet()
        val open = process(frame, quarters)
        loudest = maxOf(loudest, VoiceGate.frameRms(quarters))
        if (++frames == LEVEL_FRAMES) {
          listener.onLevels(loudest, open)
          loudest = 0.0
          frames = 0
        }
      }
    } catch (e: Exception) {
      if (capturing) listener.onError("The microphone failed: ${e.message}")
    }
  }

  /** Cleans, gates and encodes one frame; true while the gate is open. */
  private fun process(frame: ShortArray, quarters: DoubleArray): Boolean {
    val ctl = controls
    follow(echo, ctl.echoCancellation)
    follow(gainControl, ctl.autoGainControl)
    val wantDenoise = ctl.noiseSuppression && !muted
    if (wantDenoise && !denoiserTried) {
      denoiserTried = true
      denoiser = Denoiser.create("the call's microphone")
    }
    denoised = wantDenoise &&
      denoiser?.processShorts(frame, FRAME / Denoiser.FRAME, Denoiser.restFloor(ctl.vadThresholdDb)) ?: false
    VoiceGate.quarterMeanSquares(frame, quarters)
    val now = SystemClock.elapsedRealtime()
    val voiced = if (ctl.vadGate) gate.step(quarters, now, ctl.typing.isOn(now), ctl.vadThresholdDb) else true
    val pts = frameIndex++ * FRAME_US
    if (!muted) encoder?.let { encode(it, frame, pts, voiced, ctl.vadGate && gate.last) }
    return voiced
  }

  private fun follow(effect: AudioEffect?, on: Boolean) {
    if (effect != null && effect.enabled != on) effect.enabled = on
  }

  private fun encode(enc: MediaCodec, frame: ShortArray, pts: Long, voiced: Boolean, last: Boolean) {
    decisions.push(pts, voiced, last)
    val i = enc.dequeueInputBuffer(WAIT_US)
    if (i < 0) {
      decisions.dropNewest(pts)
    } else {
      val input = enc.getInputBuffer(i) ?: return
      input.clear()
      input.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(frame)
      enc.queueInputBuffer(i, 0, FRAME_BYTES, pts, 0)
    }
    val info = MediaCodec.BufferInfo()
    while (true) {
      val o = enc.dequeueOutputBuffer(info, 0)
      if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return
      if (o < 0) continue
      val out = enc.getOutputBuffer(o)
      if (out != null && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
        val flag = decisions.take(info.presentationTimeUs)
        if (flag and GateDecisions.VOICED != 0) {
          val data = ByteArray(info.size)
          out.limit(info.offset + info.size).position(info.offset)
          out.get(data)
          sent.incrementAndGet()
          bytesSent.addAndGet(data.size)
          listener.onFrame(data, flag and GateDecisions.LAST != 0)
        }
      }
      enc.releaseOutputBuffer(o, false)
    }
  }

  // ── playback ──

  private fun play(out: AudioTrack) {
    val mix = FloatArray(FRAME)
    val part = ShortArray(FRAME)
    val bytes = ByteArray(FRAME_BYTES)
    val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var due = System.nanoTime()
    try {
      while (running) {
        mix.fill(0f)
        var heard = false
        for (peer in peers.values) {
          val n = peer.queue.read(part, FRAME)
          val v = peer.volume
          for (i in 0 until n) mix[i] += part[i] * v
          heard = heard || n > 0
        }
        for ((id, sound) in sounds) {
          val n = sound.read(part)
          for (i in 0 until n) mix[i] += part[i].toFloat()
          heard = heard || n > 0
          if (sound.done) sounds.remove(id, sound)
        }
        // Deafened, what came in is still taken, so it does not pile up, but not played.
        val gain = if (deafened) 0f else options.masterGain.toFloat()
        for (i in 0 until FRAME) pcm.putShort(i * 2, (mix[i] * gain).roundToInt().coerceIn(-32768, 32767).toShort())
        if (heard && !deafened) played.incrementAndGet()
        val w = out.write(bytes, 0, FRAME_BYTES)
        if (w < 0) {
          listener.onError("The speaker stopped ($w)")
          return
        }
        // A blocking write paces a device; the clock paces the rest, and a long stall starts it anew.
        due += FRAME_NS
        val ahead = due - System.nanoTime()
        if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
        else if (ahead < -LATE_NS) due = System.nanoTime()
      }
    } catch (e: Exception) {
      if (running) listener.onError("The speaker failed: ${e.message}")
    }
  }

  private fun peer(id: Int): Peer = peers.computeIfAbsent(id) { Peer() }

  private class Peer {
    @Volatile var volume = 1f
    val queue = PcmQueue(MAX_QUEUE)
    private var decoder: MediaCodec? = null
    private var pts = 0L

    @Synchronized
    fun decode(packet: ByteArray) {
      val dec = decoder ?: opusDecoder().also { decoder = it }
      val i = dec.dequeueInputBuffer(WAIT_US)
      if (i < 0) return
      val input = dec.getInputBuffer(i) ?: return
      input.clear()
      input.put(packet)
      dec.queueInputBuffer(i, 0, packet.size, pts, 0)
      pts += FRAME_US
      val info = MediaCodec.BufferInfo()
      while (true) {
        val o = dec.dequeueOutputBuffer(info, 0)
        if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return
        if (o < 0) continue
        val out = dec.getOutputBuffer(o)
        if (out != null && info.size > 0) {
          out.limit(info.offset + info.size).position(info.offset)
          val pcm = ShortArray(info.size / 2)
          out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm)
          queue.write(pcm, pcm.size)
        }
        dec.releaseOutputBuffer(o, false)
      }
    }

    @Synchronized
    fun release() {
      decoder?.let { runCatching { it.stop() }; it.release() }
      decoder = null
    }
  }

  /** A peer's PCM waiting to be played; when full, the oldest samples make room. */
  private class PcmQueue(capacity: Int) {
    private val buf = ShortArray(capacity)
    private var head = 0
    private var size = 0

    @Synchronized
    fun write(src: ShortArray, n: Int) {
      for (i in 0 until n) {
        if (size == buf.size) { head = (head + 1) % buf.size; size-- }
        buf[(head + size) % buf.size] = src[i]
        size++
      }
    }

    @Synchronized
    fun read(dst: ShortArray, n: Int): Int {
      val m = minOf(n, size)
      for (i in 0 until m) dst[i] = buf[(head + i) % buf.size]
      head = (head + m) % buf.size
      size -= m
      return m
    }
  }

  /** A soundboard sound at 48 kHz mono, read on the playback thread. */
  private class Sound(private val pcm: ShortArray, private val loop: Boolean) {
    private var at = 0
    val done: Boolean get() = !loop && at >= pcm.size

    fun read(dst: ShortArray): Int {
      var n = 0
      while (n < dst.size && pcm.isNotEmpty()) {
        if (at == pcm.size) { if (!loop) break; at = 0 }
        val m = minOf(dst.size - n, pcm.size - at)
        System.arraycopy(pcm, at, dst, n, m)
        at += m
        n += m
      }
      return n
    }
  }

  companion object {
    const val RATE = 48000
    const val FRAME = 960 // 20 ms
    const val FRAME_BYTES = FRAME * 2
    private const val FRAME_US = 20_000L
    private const val FRAME_NS = 20_000_000L
    private const val LATE_NS = 200_000_000L
    private const val LEVEL_FRAMES = 5
    private const val WAIT_US = 10_000L
    private const val JOIN_MS = 1000L
    private const val MAX_QUEUE = RATE / 2
    private const val SEEK_PREROLL_NS = 80_000_000L

    const val EARPIECE = "earpiece"
    const val SPEAKER = "speaker"
    const val NONE = "none"
    private val PRIVATE_ROUTES = listOf("bluetooth", "wired", "usb", EARPIECE)

    private fun kindOf(device: AudioDeviceInfo): String? = when (device.type) {
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> EARPIECE
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> SPEAKER
      AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_HEARING_AID -> "bluetooth"
      AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
      else -> null
    }

    /** A decoder for the peers' mono 48 kHz Opus packets (no pre-skip, 80 ms seek pre-roll). */
    private fun opusDecoder(): MediaCodec {
      val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
        .put("OpusHead".toByteArray()).put(1).put(1).putShort(0).putInt(RATE).putShort(0).put(0)
      head.flip()
      val format = MediaFormat.createAudioFormat(OpusSupport.MIME, RATE, 1)
      format.setByteBuffer("csd-0", head)
      format.setByteBuffer("csd-1", nanos(0))
      format.setByteBuffer("csd-2", nanos(SEEK_PREROLL_NS))
      val codec = MediaCodec.createDecoderByType(OpusSupport.MIME)
      try {
        codec.configure(format, null, null, 0)
        codec.start()
      } catch (e: Exception) {
        codec.release()
        throw e
      }
      return codec
    }

    private fun nanos(value: Long): ByteBuffer =
      ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).apply { flip() }

    /** A 16-bit PCM WAV as 48 kHz mono (channels averaged, rate changed linearly), or null. */
    private fun decodeWav(wav: ByteArray): ShortArray? {
      val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
      if (wav.size < 12 || b.getInt(0) != RIFF || b.getInt(8) != WAVE) return null
      var channels = 0
      var rate = 0
      var pcm16 = false
      var at = 12
      while (at + 8 <= wav.size) {
        val id = b.getInt(at)
        val len = b.getInt(at + 4)
        val body = at + 8
        if (len < 0) return null
        if (id == FMT && body + 16 <= wav.size) {
          pcm16 = b.getShort(body).toInt() == 1 && b.getShort(body + 14).toInt() == 16
          channels = b.getShort(body + 2).toInt()
          rate = b.getInt(body + 4)
        } else if (id == DATA) {
          if (!pcm16 || channels < 1 || rate <= 0) return null
          val frames = minOf(len, wav.size - body) / (2 * channels)
          val mono = FloatArray(frames) { f ->
            var sum = 0f
            for (c in 0 until channels) sum += b.getShort(body + (f * channels + c) * 2)
            sum / channels
          }
          val outLen = (frames.toLong() * RATE / rate).toInt()
          return ShortArray(outLen) { j ->
            val x = j.toDouble() * rate / RATE
            val k = x.toInt()
            val next = if (k + 1 < frames) mono[k + 1] else mono[k]
            (mono[k] + (next - mono[k]) * (x - k)).roundToInt().toShort()
          }
        }
        at = body + len + (len and 1)
      }
      return null
    }

    private const val RIFF = 0x46464952
    private const val WAVE = 0x45564157
    private const val FMT = 0x20746d66
    private const val DATA = 0x61746164
  }
}
