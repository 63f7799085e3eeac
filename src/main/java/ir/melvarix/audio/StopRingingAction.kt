/*
 * Ignores its arguments; calls IncomingCallNotifier.stopRinging, then returns Unit.
 */
package ir.melvarix.audio

class StopRingingAction : Function1<Array<Any?>, Any> { override fun invoke(args: Array<Any?>): Any { IncomingCallNotifier.stopRinging(); return Unit } }
