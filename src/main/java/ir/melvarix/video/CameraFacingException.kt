/*
 * Expo coded error with code ERR_CAMERA_FACING, wrapping a message and optional cause.
 */
package ir.melvarix.video

import expo.modules.kotlin.exception.CodedException

class CameraFacingException(message: String, cause: Throwable?) :
  CodedException("ERR_CAMERA_FACING", message, cause)
