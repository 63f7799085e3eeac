package ir.melvarix.audio

/** The voice engine's callbacks as the module's JS events. */
internal class NecroAudioListener(private val module: NecroAudioModule) : VoiceEngine.Listener {
  override fun onFrame(data: ByteArray, last: Boolean) =
    module.sendEvent("onFrame", mapOf("data" to data, "last" to last))

  override fun onLevels(level: Double, open: Boolean) =
    module.sendEvent("onLevels", mapOf("level" to level, "open" to open))

  override fun onInterruption(interrupted: Boolean) =
    module.sendEvent("onInterruption", mapOf("interrupted" to interrupted))

  override fun onError(message: String) = module.sendEvent("onError", mapOf("message" to message))

  override fun onRoute(device: String, speaker: Boolean) =
    module.sendEvent("onRoute", mapOf("device" to device, "speaker" to speaker))
}
