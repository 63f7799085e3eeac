package ir.melvarix.audio

/**
 * Throws on an empty array, or when args[0] is null or non-Boolean.
 */
class ReleaseLockScreenAction : Function1<Array<Any?>, Any> { override fun invoke(args: Array<Any?>): Any { IncomingCallNotifier.releaseLockScreen(args[0] as Boolean); return Unit } }
