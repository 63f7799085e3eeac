/*
 * Replaces any running engine: stops the old one, registers the hangup event, starts the call
 * service, starts a new VoiceEngine, then stores it and schedules the tick.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class StartEngineAction(
  private val module: NecroAudioModule,
  private val options: StartOptions,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    module.stopEngineNow()
    CallService.setOnHangup { module.sendEvent("onHangupRequested", mapOf<String, Any?>()) }
    CallService.start(
      module.context, options.notificationTitle, options.notificationText,
      options.hangupLabel, options.notificationChannel
    )
    val engine = VoiceEngine(module.context, options, module.controls, module.listener)
    try {
      engine.start()
    } catch (e: Exception) {
      engine.stop()
      CallService.stop(module.context)
      CallService.setOnHangup(null)
      throw AudioStartException(e.message ?: "Audio could not start", e)
    }
    module.engine = engine
    // Removing first leaves at most one pending tick after repeated starts.
    module.tickHandler.removeCallbacks(module.tick)
    module.tickHandler.postDelayed(module.tick, NecroAudioModule.TICK_MS)
    promise.resolve(
      mapOf<String, Any?>("codec" to engine.codec, "speaker" to engine.speakerOn)
    )
  }
}
