package ir.melvarix.audio

import ir.melvarix.app.ExpoHost
import ir.melvarix.example.notifyHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app)
  private val device = notifyHost(app) { host }
  private fun call(name: String) = host.call("NecroAudio", name).value
  private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action }.toList().reversed()

  @Test fun installSourceAndMiui() {
    host.load(NecroAudioModule())
    assertEquals(null, call("installSource"))
    device.getValue("installer")(listOf("com.android.vending"))
    assertEquals("com.android.vending", call("installSource"))

    device.getValue("xiaomi")(listOf(false))
    assertEquals(listOf(null, true, true), listOf(call("miuiPopupsAllowed"), call("openAutostartSettings"), call("openMiuiPermissions")))
    assertEquals(List(2) { "android.settings.APPLICATION_DETAILS_SETTINGS" }, started())
    device.getValue("xiaomi")(listOf(true, 0))
    assertEquals(listOf(true, true, true), listOf(call("miuiPopupsAllowed"), call("openAutostartSettings"), call("openMiuiPermissions")))
    assertEquals(listOf("com.miui.permcenter.autostart.AutoStartManagementActivity", "com.miui.permcenter.permissions.PermissionsEditorActivity"), started())
    device.getValue("xiaomi")(listOf(true, 1))
    assertEquals(false, call("miuiPopupsAllowed"))
  }

  @Test fun destroyClearsOnlyItsOwnSinks() {
    fun sinks() = listOf(IncomingCallNotifier.onAction, LaunchActions.onPending, NecroPush.onToken).map { it != null }
    val first = host.load(NecroAudioModule())
    host.load(NecroAudioModule())
    first.onDestroy.forEach { it() }
    assertEquals(listOf(true, true, true), sinks())
    host.destroy("NecroAudio")
    assertEquals(listOf(false, false, false), sinks())
  }
}
