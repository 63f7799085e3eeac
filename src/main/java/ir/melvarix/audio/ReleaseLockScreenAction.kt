package ir.melvarix.audio

/**
 * Throws on an empty array, or when it[0] is null or non-Boolean.
 */
class ReleaseLockScreenAction : Function1<Array<Any?>, Any> { override fun invoke(it: Array<Any?>): Any { IncomingCallNotifier.releaseLockScreen(it[0] as Boolean); return Unit } }
