/*
 * Supplies the KType of non-null ByteArray whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ByteArrayType33 : Function0<KType> { override fun invoke(): KType = typeOf<ByteArray>() }
