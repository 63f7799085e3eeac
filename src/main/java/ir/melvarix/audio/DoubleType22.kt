/*
 * Supplies the KType of non-null Double whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object DoubleType22 : Function0<KType> { override fun invoke(): KType = typeOf<Double>() }
