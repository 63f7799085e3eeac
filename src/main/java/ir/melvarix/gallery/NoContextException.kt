/*
 * Supplies one coded error for a missing React context.
 */
package ir.melvarix.gallery

import expo.modules.kotlin.exception.CodedException

/**
 * Takes no arguments, so code and message never vary.
 */
class NoContextException :
  CodedException("ERR_NO_CONTEXT", "The React context is gone", null)
