// Stand-in for the Expo runtime's activity lifecycle hooks (the host program, not rebuilt here).
package expo.modules.core.interfaces

import android.content.Intent

interface ReactActivityLifecycleListener {
  /** True when the listener consumed the intent. */
  fun onNewIntent(intent: Intent?): Boolean = false
}
