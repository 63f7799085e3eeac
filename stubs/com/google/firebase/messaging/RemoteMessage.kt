// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging; FCM needs Google Play
// services and Google's servers, which no machine here has): a push's data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
  /** The push's data pairs. */
  val data: Map<String, String>
    get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
