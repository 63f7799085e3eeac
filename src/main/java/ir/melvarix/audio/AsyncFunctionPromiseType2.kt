/*
 * Returns the reflected KType of Expo's Promise as a function object.
 */
package ir.melvarix.audio

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object AsyncFunctionPromiseType2 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
