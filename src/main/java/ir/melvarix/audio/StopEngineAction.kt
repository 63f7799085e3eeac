/*
 * Stops the engine at once through the module, then resolves the promise with no value.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class StopEngineAction(
  private val module: NecroAudioModule,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    module.stopEngineNow()
    promise.resolve()
  }
}
