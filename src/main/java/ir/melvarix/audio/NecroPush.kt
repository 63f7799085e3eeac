package ir.melvarix.audio

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.util.Locale

/**
 * Push (FCM) set-up and the state that the push, call and message code reads: the session, the
 * accounts this device is registered for, their labels, the language and the notification prefs.
 */
object NecroPush {
  private const val PREFS = "necro_push"
  private const val K_SERVER = "server"
  private const val K_USER = "user_id"
  /** Accounts the token is registered for, joined by ','. */
  private const val K_REGISTERED = "registered"
  /** The accounts of this device with their labels, as pushSetAccounts gave them. */
  private const val K_ACCOUNTS = "accounts"
  private const val K_LANGUAGE = "language"
  private const val K_MESSAGES = "notify_messages"
  private const val K_MENTIONS = "notify_mentions"
  private const val K_THREADS = "notify_threads"
  private const val K_CONTACTS = "notify_contacts"

  /** Receives every new registration token (the messaging service's onNewToken). */
  @Volatile var onToken: ((String) -> Unit)? = null

  /** Whether the app's realtime connection is up, so it gets messages itself. */
  @Volatile private var realtime = false

  /** Sets up Firebase with the app's config; false when a field is blank or set-up fails. */
  fun configure(context: Context, appId: String, apiKey: String, projectId: String, senderId: String): Boolean {
    if (listOf(appId, apiKey, projectId, senderId).any { it.isBlank() }) return false
    val app = context.applicationContext ?: context
    return try {
      if (FirebaseApp.getApps(app).isEmpty()) {
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
          .setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId).setGcmSenderId(senderId).build())
      }
      true
    } catch (_: Exception) {
      false
    }
  }

  /** The registration token, or null when Firebase is not set up or the fetch fails. */
  fun getToken(context: Context, done: (String?) -> Unit) {
    try {
      FirebaseMessaging.getInstance().token.addOnCompleteListener { done(if (it.isSuccessful) it.result else null) }
    } catch (_: Exception) {
      done(null)
    }
  }

  fun deleteToken(context: Context, done: (Boolean) -> Unit) {
    try {
      FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener { done(it.isSuccessful) }
    } catch (_: Exception) {
      done(false)
    }
  }

  /**
   * The server URL and the signed-in user. A user of 0 or less signs out of everyone: the
   * registrations, the accounts and every message card go.
   */
  fun setSession(context: Context, server: String?, userId: Int) {
    val edit = prefs(context).edit().putString(K_SERVER, server?.trim()?.ifEmpty { null }).putInt(K_USER, userId)
    if (userId <= 0) edit.remove(K_REGISTERED).remove(K_ACCOUNTS)
    edit.apply()
    if (userId <= 0) MessageNotifier.forgetAll(context)
  }

  /** Marks the token as registered on the server for this account; 0 or less clears them all. */
  fun setRegistered(context: Context, account: Int) {
    val p = prefs(context)
    val value = if (account <= 0) null else (registered(p) + account).joinToString(",")
    p.edit().putString(K_REGISTERED, value).apply()
  }

  /**
   * The accounts of this device as a JSON object from account id to label, e.g.
   * {"12": "Work", "34": "Home"}. An account that is no longer listed loses its registration and
   * its message cards. A string that is not such an object is ignored.
   */
  fun setAccounts(context: Context, accounts: String) {
    val given = runCatching { JSONObject(accounts) }.getOrNull() ?: return
    val p = prefs(context)
    val before = accountsOf(p)
    val gone = before.keys().asSequence().mapNotNull { it.toIntOrNull() }
      .filter { !given.has(it.toString()) }.toList()
    p.edit()
      .putString(K_ACCOUNTS, given.toString())
      .putString(K_REGISTERED, (registered(p) - gone.toSet()).joinToString(",").ifEmpty { null })
      .apply()
    gone.forEach { MessageNotifier.forgetAccount(context, it) }
  }

  fun setRealtimeConnected(on: Boolean) {
    realtime = on
  }

  /** Keeps the primary language subtag ("fa-IR" → "fa") and renames the message channels. */
  fun setLanguage(context: Context, tag: String) {
    val language = tag.trim().substringBefore('-').substringBefore('_').lowercase(Locale.ROOT)
    prefs(context).edit().putString(K_LANGUAGE, language.ifEmpty { null }).apply()
    MessageNotifier.renameChannels(context)
  }

  fun setNotifyPrefs(context: Context, messages: Boolean, mentions: Boolean, threads: Boolean, contacts: Boolean) {
    prefs(context).edit()
      .putBoolean(K_MESSAGES, messages)
      .putBoolean(K_MENTIONS, mentions)
      .putBoolean(K_THREADS, threads)
      .putBoolean(K_CONTACTS, contacts)
      .apply()
  }

  fun prefs(context: Context): SharedPreferences =
    (context.applicationContext ?: context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun signedInUser(context: Context): Int = prefs(context).getInt(K_USER, 0)

  fun isRegisteredFor(context: Context, account: Int): Boolean = account > 0 && account in registered(prefs(context))

  /** The app is in the foreground and its realtime connection is up, so it shows messages itself. */
  fun isForeground(context: Context): Boolean {
    if (!realtime) return false
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /** With message notifications turned off, message cards come silently (no sound, no vibration). */
  fun messageSound(context: Context): Boolean = prefs(context).getBoolean(K_MESSAGES, true)

  fun messageVibrate(context: Context): Boolean = prefs(context).getBoolean(K_MESSAGES, true)

  /** Whether contact-joined cards are shown. */
  internal fun contactsNotified(context: Context): Boolean = prefs(context).getBoolean(K_CONTACTS, true)

  /** The account's label from pushSetAccounts, or null when it has none. */
  fun accountLabel(context: Context, account: Int): String? =
    accountsOf(prefs(context)).optString(account.toString()).trim().ifEmpty { null }

  fun serverUrl(context: Context): String? = prefs(context).getString(K_SERVER, null)

  /** The language set by setLanguage, else the device's. */
  fun language(context: Context): String =
    prefs(context).getString(K_LANGUAGE, null) ?: Locale.getDefault().language

  private fun registered(p: SharedPreferences): Set<Int> =
    (p.getString(K_REGISTERED, null) ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()

  private fun accountsOf(p: SharedPreferences): JSONObject =
    runCatching { JSONObject(p.getString(K_ACCOUNTS, null) ?: "{}") }.getOrDefault(JSONObject())
}
