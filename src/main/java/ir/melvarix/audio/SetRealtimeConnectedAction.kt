package ir.melvarix.audio

/**
 * Only it[0] is read; a null or non-Boolean value throws.
 */
class SetRealtimeConnectedAction : Function1<Array<Any?>, Any> { override fun invoke(it: Array<Any?>): Any { NecroPush.setRealtimeConnected(it[0] as Boolean); return Unit } }
