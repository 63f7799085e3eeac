package ir.melvarix.audio

import android.media.MediaCodecList
import android.media.MediaFormat

/** Which of the device's codecs can encode the call's Opus. */
object OpusSupport {
  const val MIME = MediaFormat.MIMETYPE_AUDIO_OPUS

  /** The name of a mono `audio/opus` encoder that takes [rate] Hz at [bitrate] bit/s, or null. */
  fun encoderName(rate: Int, bitrate: Int): String? = try {
    val format = MediaFormat.createAudioFormat(MIME, rate, 1)
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
    MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
  } catch (_: Exception) {
    null
  }
}
