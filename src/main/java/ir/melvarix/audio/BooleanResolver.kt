/*
 * Adapts a Boolean callback by resolving the wrapped promise with its value.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class BooleanResolver(
  private val promise: Promise
) : (Boolean) -> Unit {
  override fun invoke(ok: Boolean) {
    promise.resolve(ok)
  }
}
