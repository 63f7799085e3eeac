/*
 * Supplies the KType of non-null Boolean whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanType64 : Function0<KType> { override fun invoke(): KType = typeOf<Boolean>() }
