/*
 * Supplies the KType of Int?, so its isMarkedNullable is true.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableIntType42 : Function0<KType> { override fun invoke(): KType = typeOf<Int?>() }
