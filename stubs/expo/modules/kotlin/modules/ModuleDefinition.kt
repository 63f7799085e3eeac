// Stand-in for the Expo runtime's module definition DSL (the host program, not rebuilt here): the
// builder that definition() runs, and the data the host reads from it.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Intent
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** One JS-callable function: its parameter types (a Promise among them is handed in by the host). */
class FunctionDefinition(
  val name: String,
  val async: Boolean,
  val types: List<KType>,
  val body: (Array<Any?>) -> Any?,
)

class PropDefinition(val types: List<KType>, val body: (android.view.View, Any?) -> Unit)

class ViewDefinition(val viewClass: KClass<out android.view.View>, val props: Map<String, PropDefinition>, val usesCSSProps: Boolean)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val views: List<ViewDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onNewIntent: List<(Intent) -> Unit>,
  val onActivityEntersForeground: List<() -> Unit>,
)

class ViewDefinitionBuilder<T : android.view.View>(val viewClass: KClass<T>) {
  val props = LinkedHashMap<String, PropDefinition>()
  var usesCSSProps = false

  inline fun <reified ViewType : android.view.View, reified PropType> Prop(
    name: String,
    noinline body: (view: ViewType, prop: PropType) -> Unit,
  ) {
    props[name] = PropDefinition(listOf(typeOf<PropType>())) { view, value -> body(view as ViewType, value as PropType) }
  }
}

class ModuleDefinitionBuilder(val module: Module) {
  var name: String = module.javaClass.simpleName
  val events = ArrayList<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  val views = ArrayList<ViewDefinition>()
  val onCreate = ArrayList<() -> Unit>()
  val onDestroy = ArrayList<() -> Unit>()
  val onNewIntent = ArrayList<(Intent) -> Unit>()
  val onActivityEntersForeground = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate.add(body)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy.add(body)
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent.add(body)
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onActivityEntersForeground.add(body)
  }

  fun addFunction(name: String, async: Boolean, types: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(name, async, types, body)
  }

  inline fun Function(name: String, crossinline body: () -> Any?) =
    addFunction(name, false, listOf()) { body() }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    addFunction(name, false, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    addFunction(name, false, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    addFunction(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    addFunction(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> Function(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    addFunction(name, false, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  /**
   * Only marks the function as async: its body is stored just as Function stores it. In Expo, an
   * AsyncFunction's body runs on a background queue and JS gets a promise back.
   */
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) =
    addFunction(name, true, listOf()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    addFunction(name, true, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    addFunction(name, true, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    addFunction(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) =
    addFunction(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) =
    addFunction(name, true, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }

  inline fun <reified T : android.view.View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    val builder = ViewDefinitionBuilder(viewClass).apply(block)
    views.add(ViewDefinition(viewClass, builder.props, builder.usesCSSProps))
  }

  fun build() = ModuleDefinitionData(
    name, events, functions, views, onCreate, onDestroy, onNewIntent, onActivityEntersForeground,
  )
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).build()
