package ir.melvarix.audio

/**
 * Ignores its arguments; returns whatever LkGate.attach yields, possibly null.
 */
class LkGateAttachAction : Function1<Array<Any?>, Any?> { override fun invoke(it: Array<Any?>): Any? = LkGate.attach() }
