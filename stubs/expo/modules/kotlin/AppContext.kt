// Stand-in for the Expo runtime's AppContext (the host program, not rebuilt here): the React context,
// the current activity and the permissions service, as the host hands them to every module.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module

class AppContext(
  @Volatile var reactContext: Context?,
  @Volatile var currentActivity: Activity? = null,
  @Volatile var permissions: Permissions? = null,
) {
  /** Where the host receives what a module sends with sendEvent. */
  @Volatile var onEvent: (Module, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }
}
