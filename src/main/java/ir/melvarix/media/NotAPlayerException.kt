/*
 * Coded error ERR_NOT_A_PLAYER with a fixed message and no cause.
 */
package ir.melvarix.media

import expo.modules.kotlin.exception.CodedException

class NotAPlayerException :
    CodedException("ERR_NOT_A_PLAYER", "Expected an expo-audio player", null)
