package ir.melvarix.audio

/**
 * Ignores its arguments; passes Denoiser.available through, which may be null.
 */
class DenoiserAvailableCheck : Function1<Array<Any?>, Any?> { override fun invoke(it: Array<Any?>): Any? = Denoiser.available }
