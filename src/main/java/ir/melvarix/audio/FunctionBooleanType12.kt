/*
 * Returns the reflected KType of Boolean, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType12 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
