/*
 * Expo coded error with code ERR_CAMERA_START, wrapping a message and optional cause.
 */
package ir.melvarix.video

import expo.modules.kotlin.exception.CodedException

class CameraStartException(message: String, cause: Throwable?) :
  CodedException("ERR_CAMERA_START", message, cause)
