// Stand-in for the React Native host app's launch activity (the host program, not rebuilt here): a
// LifecycleOwner activity that the host hands to the modules as currentActivity.
package ir.melvarix.app

import androidx.core.app.ComponentActivity

class MainActivity : ComponentActivity()
