// Stand-in for the Expo runtime's CodedException (the host program, not rebuilt here).
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
