// Stand-in for LiveKit React Native's audio-processing controller (outside code, not rebuilt here):
// it holds the capture post-processor, and [capture] stands in for LiveKit's microphone pipeline,
// passing each captured buffer through that processor in place.
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

class AudioProcessingController {
  @Volatile var capturePostProcessor: AudioProcessorInterface? = null
    set(value) {
      field = value
      rate = 0
    }

  private var rate = 0

  /** One captured buffer of [numFrames] mono float samples at [sampleRateHz], processed in place. */
  @Synchronized
  fun capture(buffer: ByteBuffer, numFrames: Int, sampleRateHz: Int = 48000) {
    val processor = capturePostProcessor ?: return
    if (rate != sampleRateHz) {
      if (rate == 0) processor.initializeAudioProcessing(sampleRateHz, 1) else processor.resetAudioProcessing(sampleRateHz)
      rate = sampleRateHz
    }
    if (processor.isEnabled()) processor.processAudio(1, numFrames, buffer)
  }
}
