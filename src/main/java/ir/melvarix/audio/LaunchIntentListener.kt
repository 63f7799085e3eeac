package ir.melvarix.audio

import android.content.Context
import android.content.Intent
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * Passes intents delivered to the running activity on to [LaunchActions].
 */
class LaunchIntentListener(private val activity: Context?) : ReactActivityLifecycleListener {

  override fun onNewIntent(intent: Intent?): Boolean {
    try {
      // Errors are swallowed so a bad intent cannot break the activity's intent delivery.
      activity?.applicationContext?.let { LaunchActions.take(it, intent) }
    } catch (_: Throwable) {}
    // False reports the intent as not consumed.
    return false
  }
}
