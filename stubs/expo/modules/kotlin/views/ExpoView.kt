// Stand-in for the Expo runtime's ExpoView (the host program, not rebuilt here): the base of a native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when the view lays out its children with Android's own layout pass. */
  open fun getShouldUseAndroidLayout(): Boolean = false
}
