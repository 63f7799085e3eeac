package ir.melvarix.audio

/**
 * Sends onTick with the engine's stats every [NecroAudioModule.TICK_MS] on the module's tick thread,
 * as long as an engine runs.
 */
internal class NecroAudioTick(private val module: NecroAudioModule) : Runnable {
  override fun run() {
    val engine = module.engine ?: return
    module.sendEvent("onTick", engine.stats())
    module.tickHandler.postDelayed(this, NecroAudioModule.TICK_MS)
  }
}
