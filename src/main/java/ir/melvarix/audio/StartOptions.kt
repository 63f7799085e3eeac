package ir.melvarix.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Expo record of options for starting a call, covering audio encoding, gain, speaker routing,
 * capture and notification labels. Each field keeps its default when the caller leaves it out.
 */
class StartOptions : Record {
  @Field
  val bitrate: Int = 32000

  @Field
  val complexity: Int = 10

  @Field
  val masterGain: Double = 1.4

  @Field
  val speaker: Boolean = true

  @Field
  val notificationTitle: String = "Necro"

  @Field
  val notificationText: String = ""

  @Field
  val hangupLabel: String = "Hang up"

  @Field
  val notificationChannel: String = "Calls"

  @Field
  val capture: Boolean = true
}
