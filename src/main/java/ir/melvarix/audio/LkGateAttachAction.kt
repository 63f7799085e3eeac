package ir.melvarix.audio

/**
 * Ignores its arguments; returns whatever LkGate.attach yields.
 */
class LkGateAttachAction : Function1<Array<Any?>, Any?> { override fun invoke(args: Array<Any?>): Any? = LkGate.attach() }
