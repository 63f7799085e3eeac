// Stand-in for the Expo runtime's Module (the host program, not rebuilt here): the base of a native
// module. The host sets appContext, runs definition() and receives what sendEvent sends.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(this, name, body)
  }
}
