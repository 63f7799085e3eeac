// Stand-in for the Expo / React Native runtime's host part (the host program, not rebuilt here): it
// creates modules, runs definition(), fires the lifecycle callbacks, calls a function by name with
// JS-like values converted to the lambda's parameter types, settles the promise, creates views and
// sets their props, and hands every sendEvent on to [onEvent].
package ir.melvarix.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.sharedobjects.SharedObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlin.reflect.KType

/**
 * [idle] runs the main looper's due work; the host calls it while it waits for a promise, as the
 * app's main thread would run it.
 */
class ExpoHost(context: Context, private val idle: () -> Unit = {}, packages: List<Package> = emptyList()) {
  val appContext = AppContext(context)
  private val packages = packages
  private val loaded = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private var activityListeners: List<ReactActivityLifecycleListener> = emptyList()

  /** Every event a module sends: module name, event name, body. */
  @Volatile var onEvent: (String, String, Map<String, Any?>?) -> Unit = { _, _, _ -> }

  init {
    appContext.onEvent = { module, name, body -> onEvent(nameOf(module), name, body) }
  }

  /** The activity the modules see as currentActivity; the packages' listeners are made for it. */
  var activity: Activity?
    get() = appContext.currentActivity
    set(value) {
      appContext.currentActivity = value
      activityListeners = packages.flatMap { it.createReactActivityLifecycleListeners(value) }
    }

  private fun nameOf(module: Module) = loaded.entries.firstOrNull { it.value.first === module }?.key
    ?: module.javaClass.simpleName

  /** Creates the module's definition and fires its OnCreate. */
  fun load(module: Module): ModuleDefinitionData {
    module.appContext = appContext
    val definition = module.definition()
    loaded[definition.name] = module to definition
    definition.onCreate.forEach { it() }
    return definition
  }

  fun definition(name: String): ModuleDefinitionData =
    loaded[name]?.second ?: throw IllegalArgumentException("No module named $name")

  /** Fires OnDestroy and forgets the module. */
  fun destroy(name: String) {
    val definition = definition(name)
    loaded.remove(name)
    definition.onDestroy.forEach { it() }
  }

  /** What the activity does with a new intent: it keeps it, tells the packages' listeners, then the modules. */
  fun newIntent(intent: Intent) {
    activity?.intent = intent
    activityListeners.forEach { it.onNewIntent(intent) }
    loaded.values.forEach { (_, definition) -> definition.onNewIntent.forEach { it(intent) } }
  }

  fun activityEntersForeground() {
    loaded.values.forEach { (_, definition) -> definition.onActivityEntersForeground.forEach { it() } }
  }

  /** The outcome of one call: a value, or a rejection's code and message. */
  class Outcome(val value: Any?, val code: String? = null, val message: String? = null) {
    val rejected get() = code != null
  }

  private class HostPromise : Promise {
    val done = CountDownLatch(1)
    @Volatile var outcome: Outcome? = null

    private fun settle(o: Outcome) = synchronized(this) {
      if (outcome == null) {
        outcome = o
        done.countDown()
      }
    }

    override fun resolve(value: Any?) = settle(Outcome(value))

    override fun reject(code: String, message: String?, cause: Throwable?) = settle(Outcome(null, code, message))
  }

  /**
   * Calls [function] of [module] with [args] (numbers, strings, booleans, null, lists, maps, byte
   * arrays, shared objects) and waits up to [timeoutMs] for its promise.
   */
  fun call(module: String, function: String, args: List<Any?> = emptyList(), timeoutMs: Long = 10_000): Outcome {
    val fn = definition(module).functions[function]
      ?: return Outcome(null, "ERR_FUNCTION_NOT_FOUND", "$module has no function $function")
    val promise = HostPromise()
    val takesPromise = fn.types.any { it.classifier == Promise::class }
    try {
      var next = 0
      val values = fn.types.map { type ->
        if (type.classifier == Promise::class) promise else convert(args.getOrNull(next++), type, "argument ${next - 1}")
      }
      if (next < args.size) throw CodedException("ERR_ARGUMENTS", "$function takes $next arguments, got ${args.size}", null)
      val result = fn.body(values.toTypedArray())
      if (!takesPromise) promise.resolve(result.takeUnless { it is Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject("ERR_UNEXPECTED", "${e.javaClass.simpleName}: ${e.message}", e)
    }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (promise.outcome == null && System.currentTimeMillis() < deadline) {
      idle()
      promise.done.await(5, TimeUnit.MILLISECONDS)
    }
    idle()
    return promise.outcome ?: Outcome(null, "ERR_TIMEOUT", "$module.$function did not settle in $timeoutMs ms")
  }

  /** Creates a view of [viewClass] from [module]'s View definitions, shown in the current activity. */
  fun <T : View> createView(module: String, viewClass: KClass<T>): T {
    definition(module).views.firstOrNull { it.viewClass == viewClass }
      ?: throw IllegalArgumentException("$module has no view ${viewClass.simpleName}")
    val view = viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(activity ?: appContext.reactContext, appContext)
    activity?.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    return view
  }

  /** Sets a prop the way JS does: converted to the Prop lambda's type. */
  fun setProp(module: String, view: View, name: String, value: Any?) {
    val definition = definition(module).views.firstOrNull { it.viewClass.isInstance(view) }
      ?: throw IllegalArgumentException("$module has no view for ${view.javaClass.simpleName}")
    val prop = definition.props[name] ?: throw IllegalArgumentException("${view.javaClass.simpleName} has no prop $name")
    prop.body(view, convert(value, prop.types[0], "prop $name"))
  }

  /** Removes a view from its window, as React Native does when it unmounts it. */
  fun removeView(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
  }

  private fun convert(value: Any?, type: KType, what: String): Any? {
    val cls = (type.classifier as? KClass<*>)?.java ?: return value
    return convert(value, cls, type.isMarkedNullable, type.arguments.map { it.type }, what)
  }

  private fun convert(value: Any?, cls: Class<*>, nullable: Boolean, args: List<KType?>, what: String): Any? {
    if (value == null) {
      if (nullable) return null
      throw CodedException("ERR_ARGUMENT_CAST", "Cannot use null for $what of type ${cls.simpleName}", null)
    }
    fun fail(): Nothing =
      throw CodedException("ERR_ARGUMENT_CAST", "Cannot use ${value.javaClass.simpleName} for $what of type ${cls.simpleName}", null)
    return when {
      cls == Int::class.javaPrimitiveType || cls == Int::class.javaObjectType -> (value as? Number ?: fail()).toInt()
      cls == Long::class.javaPrimitiveType || cls == Long::class.javaObjectType -> (value as? Number ?: fail()).toLong()
      cls == Double::class.javaPrimitiveType || cls == Double::class.javaObjectType -> (value as? Number ?: fail()).toDouble()
      cls == Float::class.javaPrimitiveType || cls == Float::class.javaObjectType -> (value as? Number ?: fail()).toFloat()
      cls == Boolean::class.javaPrimitiveType || cls == Boolean::class.javaObjectType -> value as? Boolean ?: fail()
      cls == String::class.java -> value as? String ?: fail()
      cls == ByteArray::class.java -> when (value) {
        is ByteArray -> value
        is String -> Base64.decode(value, Base64.DEFAULT)
        is List<*> -> ByteArray(value.size) { (value[it] as? Number ?: fail()).toByte() }
        else -> fail()
      }
      Record::class.java.isAssignableFrom(cls) -> record(value as? Map<*, *> ?: fail(), cls, what)
      SharedObject::class.java.isAssignableFrom(cls) -> value.takeIf { cls.isInstance(it) } ?: fail()
      List::class.java.isAssignableFrom(cls) -> (value as? List<*> ?: fail()).map { item ->
        args.firstOrNull()?.let { convert(item, it, what) } ?: item
      }
      cls.isInstance(value) -> value
      else -> fail()
    }
  }

  private fun record(map: Map<*, *>, cls: Class<*>, what: String): Any {
    val record = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    var c: Class<*>? = cls
    while (c != null && c != Any::class.java) {
      for (field in c.declaredFields) {
        val key = field.getAnnotation(Field::class.java)?.key?.ifEmpty { field.name } ?: continue
        if (!map.containsKey(key)) continue
        field.isAccessible = true
        field.set(record, convert(map[key], field.type, !field.type.isPrimitive, emptyList(), "$what.$key"))
      }
      c = c.superclass
    }
    return record
  }
}
