package ir.melvarix.audio

import expo.modules.kotlin.Promise

/**
 * Resolves the available routes and the current device of the running
 * engine; without an engine the list is empty and the current device
 * is "none".
 */
internal class RoutesQuery(
  private val module: NecroAudioModule,
  private val promise: Promise
) : () -> Unit {
  /**
   * Engine is read once so routes and current device come from one instance.
   */
  override fun invoke() {
    val voiceEngine = module.engine
    if (voiceEngine == null) {
      promise.resolve(
        mapOf<String, Any?>(
          "routes" to emptyList<Any?>(),
          "current" to VoiceEngine.NONE
        )
      )
      return
    }
    // Both values are read from the engine at resolve time.
    promise.resolve(
      mapOf<String, Any?>(
        "routes" to voiceEngine.routes(),
        "current" to voiceEngine.currentDevice()
      )
    )
  }
}
