// Stand-in for LiveKit React Native's audio processor interface (outside code, not rebuilt here):
// a processor that LiveKit's capture pipeline runs over each 10 ms buffer of float samples.
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

interface AudioProcessorInterface {
  fun isEnabled(): Boolean

  fun getName(): String

  fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)

  fun resetAudioProcessing(newRate: Int)

  fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}
