package ir.melvarix.audio

/**
 * Ignores its arguments; passes Denoiser.available through.
 */
class DenoiserAvailableCheck : Function1<Array<Any?>, Any?> { override fun invoke(args: Array<Any?>): Any? = Denoiser.available }
