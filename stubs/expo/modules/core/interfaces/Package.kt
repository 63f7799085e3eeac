// Stand-in for the Expo runtime's Package (the host program, not rebuilt here): what a native package
// hands to the host, here its activity lifecycle listeners.
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context?): List<ReactActivityLifecycleListener> = emptyList()
}
