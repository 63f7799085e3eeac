package ir.melvarix.audio

import expo.modules.kotlin.Promise

/**
 * Applies the route [kind] on the running engine.
 *
 * Guarded by the route ticket: a request that has been superseded by a
 * newer one resolves with "superseded" instead of being applied.
 */
internal class SetRouteAction(
  private val module: NecroAudioModule,
  private val ticket: Int,
  private val promise: Promise,
  private val kind: String
) : () -> Unit {
  override fun invoke() {
    val voiceEngine = module.engine
    // The ticket is checked first, so a stale request reports superseded even with no engine.
    if (ticket != module.routeTicket.get()) {
      promise.resolve(mapOf<String, Any?>("superseded" to true))
      return
    }
    if (voiceEngine == null) {
      promise.resolve(mapOf<String, Any?>("applied" to false))
      return
    }
    // Result keys match SetSpeakerAction, so callers can read both results alike.
    val res = voiceEngine.setRoute(kind)
    promise.resolve(
      mapOf<String, Any?>(
        "applied" to res.applied,
        "speaker" to res.speaker,
        "device" to res.device
      )
    )
  }
}
