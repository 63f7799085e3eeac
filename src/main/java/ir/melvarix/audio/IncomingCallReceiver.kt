package ir.melvarix.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles the incoming-call notification's silence and decline actions. Declining runs
 * asynchronously, so it gets a goAsync() window that is finished when it is done.
 */
class IncomingCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // Missing extras read as 0.
    val account = intent.getIntExtra("ir.melvarix.audio.account", 0)
    if (intent.action == "ir.melvarix.audio.SILENCE_CALL") {
      // Silencing runs synchronously, without a goAsync() window.
      IncomingCallNotifier.silencedFromNotification(intent.getIntExtra("ir.melvarix.audio.conversationId", 0), account)
      return
    }
    if (intent.action != "ir.melvarix.audio.DECLINE_CALL") return
    // The broadcast stays alive until finish() is called in the completion callback.
    val pending = goAsync()
    IncomingCallNotifier.declinedFromNotification(
      context,
      intent.getIntExtra("ir.melvarix.audio.conversationId", 0),
      intent.getStringExtra("ir.melvarix.audio.declineTicket"),
      account
    ) {
      // A failing finish() is swallowed so the callback cannot throw.
      try {
        pending.finish()
      } catch (_: Exception) {}
    }
  }
}
