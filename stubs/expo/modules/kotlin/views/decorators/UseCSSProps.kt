// Stand-in for the Expo runtime's UseCSSProps decorator (the host program, not rebuilt here).
package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.modules.ViewDefinitionBuilder

/** Marks the view as taking the common style props; the stand-in host only records it. */
fun ViewDefinitionBuilder<*>.UseCSSProps() {
  usesCSSProps = true
}
