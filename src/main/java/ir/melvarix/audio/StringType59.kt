/*
 * Supplies the KType of non-null String whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType59 : Function0<KType> { override fun invoke(): KType = typeOf<String>() }
