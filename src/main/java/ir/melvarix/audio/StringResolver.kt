/*
 * Adapts a String callback by resolving the wrapped promise with it.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise

internal class StringResolver(
  private val promise: Promise
) : (String) -> Unit {
  override fun invoke(id: String) {
    promise.resolve(id)
  }
}
