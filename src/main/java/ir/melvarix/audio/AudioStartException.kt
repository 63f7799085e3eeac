package ir.melvarix.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Expo error coded ERR_AUDIO_START; cause carries what stopped the voice engine from starting.
 */
class AudioStartException(message: String, cause: Throwable?) :
  CodedException("ERR_AUDIO_START", message, cause)
