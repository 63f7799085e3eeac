package ir.melvarix.audio

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

/**
 * The package that hands the host this module's activity listener, so intents delivered to the
 * running activity reach [LaunchActions].
 */
class NecroAudioPackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context?): List<ReactActivityLifecycleListener> =
    listOf(LaunchIntentListener(activityContext))
}
