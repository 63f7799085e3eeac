/*
 * Supplies the KType of non-null MessageNotice whenever invoked; takes no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MessageNoticeType66 : Function0<KType> { override fun invoke(): KType = typeOf<MessageNotice>() }
