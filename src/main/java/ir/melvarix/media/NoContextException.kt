/*
 * Coded error ERR_NO_CONTEXT with a fixed message and no cause.
 */
package ir.melvarix.media

import expo.modules.kotlin.exception.CodedException

class NoContextException : CodedException("ERR_NO_CONTEXT", "The React context is gone", null)
