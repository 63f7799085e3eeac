package ir.melvarix.audio

/**
 * One message for MessageNotifier, from a JS notice or a "msg" push. sentAt is in milliseconds;
 * the preview is cut to MessageNotifier.PREVIEW_MAX characters.
 */
class MessageData(
  val account: Int,
  val conversationId: Int,
  val isGroup: Boolean,
  val groupName: String,
  val senderId: String,
  val senderName: String,
  val senderAvatar: String,
  val messageId: String,
  val kind: String,
  val preview: String,
  val sentAt: Long,
  val silent: Boolean
) {
  companion object {
    /** Null unless conversationId is positive. */
    fun from(n: MessageNotice): MessageData? {
      if (n.conversationId <= 0) return null
      return MessageData(
        account = n.account,
        conversationId = n.conversationId,
        isGroup = n.isGroup,
        groupName = n.groupName,
        senderId = n.senderId,
        senderName = n.senderName,
        senderAvatar = n.senderAvatar,
        messageId = n.messageId,
        kind = n.kind,
        preview = n.preview.take(MessageNotifier.PREVIEW_MAX),
        sentAt = n.sentAt.toLong(),
        silent = n.silent
      )
    }

    /**
     * Null unless conversationId is a positive integer. Flags are "1" for true; a missing kind
     * reads as "text" and a missing time as 0.
     */
    fun fromPush(d: Map<String, String>, account: Int): MessageData? {
      val conversationId = d["conversationId"]?.toIntOrNull() ?: return null
      if (conversationId <= 0) return null
      return MessageData(
        account = account,
        conversationId = conversationId,
        isGroup = d["isGroup"] == "1",
        groupName = d["groupName"].orEmpty(),
        senderId = d["senderId"].orEmpty(),
        senderName = d["senderName"].orEmpty(),
        senderAvatar = d["senderAvatar"].orEmpty(),
        messageId = d["messageId"].orEmpty(),
        kind = d["kind"] ?: "text",
        preview = d["preview"].orEmpty().take(MessageNotifier.PREVIEW_MAX),
        sentAt = d["sentAt"]?.toLongOrNull() ?: 0L,
        silent = d["silent"] == "1"
      )
    }
  }
}
