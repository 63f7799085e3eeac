package ir.melvarix.audio

import android.app.Activity
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class NecroAudioModule : Module() {

  @Volatile
  internal var engine: VoiceEngine? = null

  // Single-thread executor: engine control ops are serialized off the native bridge thread and
  // never run in parallel.
  private val control: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "necro-audio-control").apply { isDaemon = true }
  }

  // Looper backing tickHandler; only started once something needs it.
  private val tickLooper: Lazy<Looper> = lazy {
    HandlerThread("necro-audio-tick").apply { start() }.looper
  }

  // Periodic engine tick, posted on tickHandler.
  private val tick = object : Runnable {
    override fun run() {}
  }

  private fun onControl(promise: Promise, block: () -> Unit) {
    try {
      control.execute {
        // A CodedException is rejected as is; any other Throwable is wrapped in
        // AudioControlException.
        try { block() } catch (e: CodedException) { promise.reject(e) }
        catch (t: Throwable) { promise.reject(AudioControlException(t.message ?: "Audio control failed", t)) }
      }
    } catch (e: RejectedExecutionException) {
      promise.reject(AudioControlException("Audio module is shutting down", e))
    }
  }

  /**
   * Returns null for unknown, not applicable or no context, so callers can tell it apart from a
   * real false.
   */
  private fun miuiPopupsAllowed(): Boolean? {
    val ctx = appContext.reactContext ?: return null
    if (!isXiaomiFamily()) return null  // not applicable on non-Xiaomi
    return try {
      val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
      val check = AppOpsManager::class.java.getMethod(
        "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
      )
      val uid = android.os.Process.myUid()
      fun p(op: Int): Boolean {
        val r = check.invoke(ops, op, uid, ctx.packageName) as Int
        return r == AppOpsManager.MODE_ALLOWED
      }
      // Both ops must be allowed; if the first is denied, the second is never queried.
      p(10021) && p(10020)   // background start + show on lock screen
    } catch (_: Throwable) {
      null  // AppOps op or reflection unsupported → unknown
    }
  }

  // OEM detection for the popup-permission step (Xiaomi only). Not a UI string.
  private fun isXiaomiFamily(): Boolean =
    listOf(Build.MANUFACTURER, Build.BRAND).any {
      // A null value counts as empty, and matching ignores case and surrounding spaces.
      val s = (it ?: "").trim().lowercase()
      s == "xiaomi" || s == "redmi" || s == "poco"
    }

  private fun openAutostartSettings(): Boolean {
    val ctx = appContext.currentActivity ?: appContext.reactContext ?: return false
    val intents = listOf(
      Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
      Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
      Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)),
    )
    // Intents are tried in order and the first that starts wins; app details settings comes last
    // as the generic fallback.
    for (it in intents) {
      try {
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        if (ctx !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(it); return true
      } catch (_: Exception) { /* try next */ }
    }
    return false
  }

  private fun openMiuiPermissions(): Boolean {
    val ctx = appContext.currentActivity ?: appContext.reactContext ?: return false
    val pkg = ctx.packageName
    val intents = listOf(
      Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
        "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity",
      ).putExtra("extra_pkgname", pkg),
      Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
        "com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
      ).putExtra("extra_pkgname", pkg),
      Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg),
      Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)),
    )
    for (it in intents) {
      try {
        if (ctx !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(it); return true
      } catch (_: Exception) { /* try next */ }
    }
    return false
  }

  // Stop a call and clear all native call state. The engine stop is skipped if no call is running.
  internal fun stopEngineNow(ctx: Context? = appContext.reactContext) {
    // Snapshot the engine and clear the field before stopping it, so other threads see null at
    // once and a repeated call skips the stop.
    val e = engine
    engine = null
    // The isInitialized check keeps a stop from starting the tick HandlerThread only to remove
    // callbacks.
    if (tickLooper.isInitialized()) tickHandler.removeCallbacks(tick)
    e?.stop()
    CallService.setOnHangup(null)
    if (ctx != null) CallService.stop(ctx)
  }

  private companion object
}
