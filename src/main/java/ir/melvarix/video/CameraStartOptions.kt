/*
 * Expo record holding the requested camera facing, which defaults to front.
 */
package ir.melvarix.video

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class CameraStartOptions : Record {
  @Field val facing: String = "front"
}
