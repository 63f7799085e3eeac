package ir.melvarix.audio

/**
 * Sends onTick, with an empty body, every [NecroAudioModule.TICK_MS] on the module's tick thread,
 * as long as an engine runs.
 */
internal class NecroAudioTick(private val module: NecroAudioModule) : Runnable {
  override fun run() {
    if (module.engine == null) return
    module.sendEvent("onTick", emptyMap<String, Any>())
    module.tickHandler.postDelayed(this, NecroAudioModule.TICK_MS)
  }
}
