// Stand-in for Google's FCM servers and Play services' delivery (no machine here has them): it keeps
// the token issued to the app and, when the example or a test sends a push to that token, starts the
// app's messaging service (the service whose intent filter takes com.google.firebase.MESSAGING_EVENT)
// with the push's data, as Play services does. The host runs the started service.
package com.google.firebase.messaging

import android.content.ComponentName
import android.content.Context
import android.content.Intent

object FcmStandIn {
  const val ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT"
  const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
  const val EXTRA_TOKEN = "token"
  private const val PREFS = "fcm_stand_in"

  internal fun tokenOf(context: Context, sender: String): String? =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(sender, null)

  /** Keeps [token] as the sender's live token (null deletes it); a new one goes to the app. */
  internal fun issue(context: Context, sender: String, token: String?) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(sender, token).commit()
    if (token != null) start(context, Intent(ACTION_NEW_TOKEN).putExtra(EXTRA_TOKEN, token))
  }

  /**
   * Sends a data push to [token]. False, as FCM answers for an unregistered token, when it is not a
   * live token of this app, or when the app declares no messaging service.
   */
  fun send(context: Context, token: String, data: Map<String, String>): Boolean {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (token.isEmpty() || token !in prefs.all.values) return false
    val intent = Intent(ACTION_MESSAGE)
    data.forEach { (key, value) -> intent.putExtra(key, value) }
    return start(context, intent)
  }

  private fun start(context: Context, intent: Intent): Boolean {
    val service = context.packageManager
      .queryIntentServices(Intent(ACTION_MESSAGE).setPackage(context.packageName), 0)
      .firstOrNull()?.serviceInfo ?: return false
    context.startService(intent.setComponent(ComponentName(service.packageName, service.name)))
    return true
  }
}
