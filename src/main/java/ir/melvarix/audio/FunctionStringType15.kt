/*
 * Returns the reflected KType of String, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FunctionStringType15 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
