/*
 * Starts LogoSound with the first argument truncated to Int (2.7 becomes 2); its Boolean callback
 * resolves the promise.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

class LogoSoundStartFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    val variant: Int = (args[0] as Number).toInt()
    LogoSound.start(variant, BooleanResolver(promise))
  }
}
