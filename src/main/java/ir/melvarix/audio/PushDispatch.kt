/*
 * Routes one push payload to the notifier that matches its "type" field, after working out which
 * account it targets. A payload is dropped when that account is not positive or not registered on
 * this device.
 */
package ir.melvarix.audio

import android.content.Context

object PushDispatch {
  fun handle(context: Context, data: Map<String, String>) {
    val signed = NecroPush.signedInUser(context)
    val targetAccount = data["to"]?.trim().orEmpty()
      .let { if (it.isEmpty()) signed else it.toIntOrNull() ?: 0 }
    if (targetAccount <= 0 || !NecroPush.isRegisteredFor(context, targetAccount)) return
    // True only for the signed-in account while the app is in the foreground
    fun foreground() = targetAccount == signed && NecroPush.isForeground(context)
    when (data["type"]) {
      "call" -> PushRing.from(data, targetAccount)?.let { IncomingCallNotifier.ringFromPush(context, it) }
      "call_end" -> data["conversationId"]?.toIntOrNull()?.let {
        IncomingCallNotifier.endFromPush(context, it, data["callKey"], targetAccount)
      }
      "msg" -> if (!foreground()) MessageData.fromPush(data, targetAccount)?.let {
        MessageNotifier.show(context, it)
      }
      "contact_joined" -> if (!foreground()) {
        val userId = data["userId"]?.toIntOrNull() ?: return
        ContactJoinedNotifier.show(context, targetAccount, userId, data["name"].orEmpty())
      }
      "read" -> data["conversationId"]?.toIntOrNull()?.let {
        MessageNotifier.cancel(context, it, targetAccount)
      }
    }
  }
}
