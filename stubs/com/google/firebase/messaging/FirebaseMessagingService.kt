// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging; FCM needs
// Google Play services and Google's servers, which no machine here has): the service that the app
// extends, started by FcmStandIn for a push or a new token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

open class FirebaseMessagingService : Service() {
  open fun onMessageReceived(message: RemoteMessage) {}

  open fun onNewToken(token: String) {}

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      FcmStandIn.ACTION_MESSAGE -> onMessageReceived(RemoteMessage(intent.extras ?: Bundle()))
      FcmStandIn.ACTION_NEW_TOKEN -> intent.getStringExtra(FcmStandIn.EXTRA_TOKEN)?.let { onNewToken(it) }
    }
    stopSelf(startId)
    return START_NOT_STICKY
  }
}
