/*
 * Ignores its arguments; true only when encoderName(VoiceEngine.RATE, 32000) is non-null.
 */
package ir.melvarix.audio

class EncoderNameCheck : Function1<Array<Any?>, Any> { override fun invoke(args: Array<Any?>): Any = OpusSupport.encoderName(VoiceEngine.RATE, 32000) != null }
