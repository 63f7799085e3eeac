/*
 * Returns the reflected KType of Boolean, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionBooleanType1 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
