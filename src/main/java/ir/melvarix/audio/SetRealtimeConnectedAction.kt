package ir.melvarix.audio

/**
 * Only args[0] is read; a null or non-Boolean value throws.
 */
class SetRealtimeConnectedAction : Function1<Array<Any?>, Any> { override fun invoke(args: Array<Any?>): Any { NecroPush.setRealtimeConnected(args[0] as Boolean); return Unit } }
