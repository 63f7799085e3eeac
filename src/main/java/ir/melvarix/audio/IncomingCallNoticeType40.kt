/*
 * Supplies the KType of non-null IncomingCallNotice whenever invoked; no arguments.
 */
package ir.melvarix.audio

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IncomingCallNoticeType40 : Function0<KType> { override fun invoke(): KType = typeOf<IncomingCallNotice>() }
