/*
 * Holds one incoming message notice as an Expo record whose annotated properties are set from
 * matching keys of the passed JS object, keeping the defaults below for any key left out.
 */
package ir.melvarix.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Incoming message notice record, filled field by field from a JS object.
 */
class MessageNotice : Record {
  /**
   * An omitted id stays 0, so a real 0 looks the same as a missing one.
   */
  @Field var account: Int = 0
    private set
  @Field var conversationId: Int = 0
    private set
  @Field var isGroup: Boolean = false
    private set
  @Field val groupName: String = ""
  @Field val senderId: String = ""
  @Field val senderName: String = ""
  @Field val senderAvatar: String = ""
  @Field val messageId: String = ""
  /**
   * Without a kind key, the notice counts as text.
   */
  @Field val kind: String = "text"
  @Field val preview: String = ""
  @Field var sentAt: Double = 0.0
    private set
  @Field var silent: Boolean = false
    private set
}
