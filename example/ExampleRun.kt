package ir.melvarix.example

import android.app.Application
import android.os.Looper
import expo.modules.kotlin.modules.Module
import ir.melvarix.app.ExpoHost
import ir.melvarix.audio.NecroAudioModule
import ir.melvarix.app.HostPermissions
import ir.melvarix.app.MainActivity
import ir.melvarix.gallery.NecroGalleryModule
import ir.melvarix.audio.NecroAudioPackage
import ir.melvarix.media.NecroMediaModule
import ir.melvarix.video.NecroVideoModule
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The example start: loads the modules through the Expo host stand-in and runs the calls of a
 * JSON-lines file, one call a line: {"module": "NecroMedia", "function": "setLabels", "args": [..]}.
 * Module "host" does the host's own part (see [hostCalls]). An argument {"$bytes": "base64"} is a byte
 * array, {"$ref": "name"} an object that a host call made. Prints each result, rejection and event.
 *
 *   mvn -q test -Dtest=ExampleRun -Dcalls=example/calls.jsonl
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [PcmTrackShadow::class])
class ExampleRun {
  private val app: Application get() = RuntimeEnvironment.getApplication()
  private val refs = HashMap<String, Any?>()
  private lateinit var host: ExpoHost

  /** The host's own part: what the app, the device or a server does around the modules. */
  private val hostCalls: Map<String, (List<Any?>) -> Any?> = mapOf<String, (List<Any?>) -> Any?>(
    // Waits [ms] while the main looper runs, as time passes in the app.
    "wait" to { args -> pause((args[0] as Number).toLong()); null },
    // Answers the next permission dialogs: true grants, false refuses.
    "permissionAnswer" to { args -> (host.appContext.permissions as HostPermissions).answer = { args[0] as Boolean }; null },
  ) + galleryHost { host } + VideoHost.calls(RuntimeEnvironment.getApplication()) { host } +
    MediaHost.calls(RuntimeEnvironment.getApplication()) +
    EngineHost.calls(app) { host } +
    callsHost({ app }, { host }) +
    notifyHost(app) { host }

  private fun pause(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  @Test
  fun run() {
    val file = File(System.getProperty("calls") ?: "example/calls.jsonl")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Calls sent from other threads (EngineHost's "send") leave the main looper to the main thread.
    host = ExpoHost(app, idle = { if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle() }, packages = listOf(NecroAudioPackage()))
    host.appContext.permissions = HostPermissions(app, grant = { shadowOf(app).grantPermissions(it) })
    host.activity = activity
    host.onEvent = { module, name, body -> println("event $module.$name ${show(body)}") }
    listOf<Module>(NecroMediaModule(), NecroVideoModule(), NecroGalleryModule(), NecroAudioModule()).forEach { host.load(it) }
    file.readLines().filter { it.isNotBlank() && !it.trimStart().startsWith("//") }.forEach { line ->
      val call = JSONObject(line)
      val module = call.getString("module")
      val function = call.getString("function")
      val args = plain(call.optJSONArray("args") ?: JSONArray()) as List<Any?>
      if (module == "host") {
        val made = (hostCalls[function] ?: error("no host call $function"))(args)
        call.optString("as").takeIf { it.isNotEmpty() }?.let { refs[it] = made }
        println("host.$function -> ${show(made)}")
        return@forEach
      }
      val outcome = host.call(module, function, args)
      call.optString("as").takeIf { it.isNotEmpty() }?.let { refs[it] = outcome.value }
      if (outcome.rejected) println("$module.$function !! ${outcome.code}: ${outcome.message}")
      else println("$module.$function -> ${show(outcome.value)}")
    }
    pause(200)
  }

  /** JSON → the plain values JS hands to a module. */
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
    is JSONObject -> when {
      value.has("\$bytes") -> android.util.Base64.decode(value.getString("\$bytes"), android.util.Base64.DEFAULT)
      value.has("\$ref") -> refs[value.getString("\$ref")]
      else -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    }
    else -> value
  }

  private fun show(value: Any?): String = when (value) {
    null -> "null"
    is ByteArray -> "<${value.size} bytes>"
    is String -> JSONObject.quote(value)
    is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}: ${show(it.value)}" }
    is Collection<*> -> value.joinToString(", ", "[", "]") { show(it) }
    else -> value.toString()
  }
}
