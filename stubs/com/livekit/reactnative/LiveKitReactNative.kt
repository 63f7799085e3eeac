// Stand-in for LiveKit React Native's Android entry object (outside code, not rebuilt here): what
// NecroAudio's LkGate looks up by name, INSTANCE and its audio-processing controller.
package com.livekit.reactnative

import com.livekit.reactnative.audio.processing.AudioProcessingController

object LiveKitReactNative {
  val audioProcessingController = AudioProcessingController()
}
