/*
 * Sets capture on the current engine if one exists, then resolves the promise without a value
 * either way.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class SetCaptureAction(
  private val module: NecroAudioModule,
  private val on: Boolean,
  private val promise: Promise
) : () -> Unit {
  override fun invoke() {
    module.engine?.setCapture(on)
    promise.resolve()
  }
}
