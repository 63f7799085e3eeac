/*
 * Returns the reflected KType of Int, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseIntType9 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
