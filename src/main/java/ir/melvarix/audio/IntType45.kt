/*
 * Supplies the KType of non-null Int whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntType45 : Function0<KType> { override fun invoke(): KType = typeOf<Int>() }
