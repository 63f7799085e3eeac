package ir.melvarix.audio

import expo.modules.kotlin.exception.CodedException

/**
 * Expo error coded ERR_AUDIO_CONTROL; cause carries the failure of a call control.
 */
class AudioControlException(message: String, cause: Throwable?) :
  CodedException("ERR_AUDIO_CONTROL", message, cause)
