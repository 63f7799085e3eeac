/*
 * Turns a call push payload into a ring description. It returns null unless the conversation id is
 * positive and the call key is not blank.
 */
package ir.melvarix.audio

class PushRing(
  val conversationId: Int,
  val callKey: String,
  val isGroup: Boolean,
  val callerName: String,
  val groupName: String,
  val video: Boolean,
  val sentAt: Long,
  val expiresAt: Long,
  val declineTicket: String,
  val account: Int = 0
) {
  companion object {
    fun from(d: Map<String, String>, account: Int = 0): PushRing? {
      val conversationId = d["conversationId"]?.toIntOrNull() ?: return null
      val callKey = d["callKey"].orEmpty()
      if (conversationId <= 0 || callKey.isBlank()) return null
      // The flags are true only for the exact string "1". A missing or unparsable timestamp
      // becomes 0L, and a negative account is raised to 0.
      return PushRing(
        conversationId = conversationId,
        callKey = callKey,
        isGroup = d["isGroup"] == "1",
        callerName = d["callerName"].orEmpty().ifBlank { "Necro" },
        groupName = d["groupName"].orEmpty(),
        video = d["video"] == "1",
        sentAt = d["sentAt"]?.toLongOrNull() ?: 0L,
        expiresAt = d["expiresAt"]?.toLongOrNull() ?: 0L,
        declineTicket = d["declineTicket"].orEmpty(),
        account = account.coerceAtLeast(0)
      )
    }
  }
}
