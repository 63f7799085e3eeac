/*
 * Returns the reflected KType of PushConfig, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPushConfigType8 : () -> KType {
  override fun invoke(): KType = typeOf<PushConfig>()
}
