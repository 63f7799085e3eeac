/*
 * Turns launch intents for answer, open, chat and contacts into one pending map, which the app
 * collects through takePending. take reads the extras, strips them with markUsed so the intent
 * cannot act twice, and checks freshness. Stamped actions are also checked against keys kept in
 * shared preferences before the action is stored and onPending is called.
 */
package ir.melvarix.audio

import android.content.Context
import android.content.Intent

object LaunchActions {
  private var pending: Map<String, Any?>? = null

  fun take(context: Context, intent: Intent?) {
    if (intent == null) return
    val action = actionOf(intent) ?: return

    val conversationId = intent.getIntExtra("ir.melvarix.audio.conversationId", 0)
    val callKey = intent.getStringExtra("ir.melvarix.audio.callKey")
    val account = intent.getIntExtra("ir.melvarix.audio.account", 0)
    val at = intent.getLongExtra(EXTRA_AT, 0)
    // The extras are read first because markUsed removes them. It runs even when a later check
    // rejects the action.
    markUsed(intent)

    // An intent relaunched from recents must not trigger the action again.
    if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
    // Every action but contacts needs a conversation id.
    if (conversationId <= 0 && action != "contacts") return
    // Call actions go stale, and a stamped action is taken only once.
    if (at > 0 && action != "chat" && action != "contacts" &&
      System.currentTimeMillis() - at > RING_ACTION_MAX_MS
    ) return
    // Example key: answer:42:5000; the same stamp seen again is dropped.
    if (at > 0 && !firstTake(context, "$action:$conversationId:$at")) return
    if (action == "answer")
      // The answer is reported to the notifier before the pending map is stored.
      IncomingCallNotifier.answeredFromNotification(context, conversationId, account)

    synchronized(this) {
      pending = mapOf(
        "action" to action,
        "conversationId" to conversationId,
        "callKey" to callKey,
        "account" to account
      )
    }
    // Listener exceptions are swallowed so take itself never fails because of them.
    try {
      onPending?.invoke()
    } catch (_: Throwable) {}
  }

  /**
   * Marks a launch intent as used without acting on it.
   */
  fun discard(intent: Intent?) {
    if (intent != null && actionOf(intent) != null) markUsed(intent)
  }

  /**
   * Null for any other action, which take and discard then ignore.
   */
  private fun actionOf(intent: Intent): String? =
    when (intent.action) {
      "ir.melvarix.audio.ANSWER_CALL" -> "answer"
      "ir.melvarix.audio.SHOW_CALL" -> "open"
      ACTION_CHAT -> "chat"
      ACTION_CONTACTS -> "contacts"
      else -> null
    }

  private fun markUsed(intent: Intent) {
    // With ACTION_MAIN, actionOf returns null if the same intent is delivered again.
    intent.action = Intent.ACTION_MAIN
    intent.removeExtra("ir.melvarix.audio.conversationId")
    intent.removeExtra("ir.melvarix.audio.callKey")
    intent.removeExtra("ir.melvarix.audio.account")
    intent.removeExtra(EXTRA_AT)
  }

  @Synchronized
  fun takePending(): Map<String, Any?>? {
    val value = pending
    pending = null
    return value
  }

  @Synchronized
  private fun firstTake(context: Context, key: String): Boolean {
    val p = NecroPush.prefs(context)
    // Keys are stored as one '|'-joined string, and empty pieces are skipped.
    val seen = (p.getString(K_TAKEN, null) ?: "")
      .split('|').filter { it.isNotEmpty() }
    if (key in seen) return false
    // Keeps only the newest TAKEN_KEEP keys.
    p.edit()
      .putString(K_TAKEN, (seen + key).takeLast(TAKEN_KEEP).joinToString("|"))
      .apply()
    return true
  }

  /**
   * Called after a new pending action has been stored.
   */
  @Volatile var onPending: (() -> Unit)? = null

  const val ACTION_CHAT = "ir.melvarix.audio.OPEN_CHAT"
  const val ACTION_CONTACTS = "ir.melvarix.audio.OPEN_CONTACTS"
  const val EXTRA_AT = "ir.melvarix.audio.at"
  /**
   * Answer and open intents older than 120 s are ignored.
   */
  private const val RING_ACTION_MAX_MS = 120_000L
  private const val K_TAKEN = "launch_taken"
  private const val TAKEN_KEEP = 24
}
