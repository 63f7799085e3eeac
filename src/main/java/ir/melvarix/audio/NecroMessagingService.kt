package ir.melvarix.audio

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's Firebase messaging service: a received push goes to [PushDispatch], a new
 * registration token to [NecroPush.onToken].
 */
class NecroMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    PushDispatch.handle(applicationContext, message.data)
  }

  override fun onNewToken(token: String) {
    try {
      NecroPush.onToken?.invoke(token)
    } catch (_: Throwable) {}
  }
}
