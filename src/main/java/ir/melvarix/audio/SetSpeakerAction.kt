/*
 * Switches the speaker on the running engine unless the module's route ticket has moved past the
 * one captured here; resolves with superseded, applied false without an engine, or the engine's
 * applied, speaker and device result.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class SetSpeakerAction(
  private val module: NecroAudioModule,
  private val ticket: Int,
  private val promise: Promise,
  private val on: Boolean
) : () -> Unit {
  override fun invoke() {
    val voiceEngine = module.engine
    // Checked before the null engine test, so a stale request reports superseded even with no
    // engine.
    if (ticket != module.routeTicket.get()) {
      promise.resolve(mapOf<String, Any?>("superseded" to true))
      return
    }
    if (voiceEngine == null) {
      promise.resolve(mapOf<String, Any?>("applied" to false))
      return
    }
    val res = voiceEngine.setSpeaker(on)
    promise.resolve(
      mapOf<String, Any?>(
        "applied" to res.applied,
        "speaker" to res.speaker,
        "device" to res.device
      )
    )
  }
}
