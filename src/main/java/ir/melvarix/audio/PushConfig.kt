package ir.melvarix.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The Firebase app config that pushConfigure takes from JS.
 */
class PushConfig : Record {
  @Field val appId: String = ""
  @Field val apiKey: String = ""
  @Field val projectId: String = ""
  @Field val senderId: String = ""
}
