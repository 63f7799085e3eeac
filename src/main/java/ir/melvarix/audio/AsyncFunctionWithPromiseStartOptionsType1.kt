/*
 * Returns the reflected KType of StartOptions, wrapped as a function object.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionWithPromiseStartOptionsType1 : () -> KType {
  override fun invoke(): KType = typeOf<StartOptions>()
}
