// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging; FCM needs Google Play
// services and Google's servers, which no machine here has): it issues a registration token for the
// configured sender, keeps it until it is deleted, and tells the app's messaging service of a new one.
package com.google.firebase.messaging

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.security.SecureRandom

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
  val token: Task<String>
    get() {
      val sender = app.options.gcmSenderId
        ?: return Tasks.forException(IllegalStateException("No sender id in the Firebase options"))
      FcmStandIn.tokenOf(app.applicationContext, sender)?.let { return Tasks.forResult(it) }
      val bytes = ByteArray(96).also { SecureRandom().nextBytes(it) }
      val b64 = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
      val issued = "${b64.take(22)}:${b64.drop(22)}"
      FcmStandIn.issue(app.applicationContext, sender, issued)
      return Tasks.forResult(issued)
    }

  fun deleteToken(): Task<Void?> {
    val sender = app.options.gcmSenderId
      ?: return Tasks.forException(IllegalStateException("No sender id in the Firebase options"))
    FcmStandIn.issue(app.applicationContext, sender, null)
    return Tasks.forResult(null)
  }

  companion object {
    fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance())
  }
}
