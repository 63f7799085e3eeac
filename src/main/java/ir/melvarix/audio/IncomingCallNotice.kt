/*
 * Carries an incoming-call notice through Expo's record conversion. The id, account and video
 * fields cannot be set by Kotlin callers, and the text fields keep the defaults shown unless
 * values are supplied.
 */
package ir.melvarix.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class IncomingCallNotice : Record {
  @Field var conversationId: Int = 0
    private set
  @Field var account: Int = 0
    private set
  @Field var video: Boolean = false
    private set

  @Field val title: String = "Necro"
  @Field val text: String = ""
  @Field val ring: Boolean = true
  @Field val fullScreen: Boolean = true

  @Field val answerLabel: String = "Answer"
  @Field val declineLabel: String = "Decline"
  @Field val channelName: String = "Incoming calls"
}
