/*
 * Checks NecroAudio's device-facing helpers and its teardown under Robolectric, with
 * PcmTrackShadow recording the PCM that is played. installSourceAndMiui switches notifyHost's
 * installer and xiaomi hooks, then reads which activities the module started through started().
 * destroyEndsItsCallAndClearsOnlyItsOwnSinks loads a second module and then runs the first one's
 * OnDestroy by hand, in the order a reload uses. It then checks the static sinks, the named worker
 * threads and the call service.
 */
package ir.melvarix.audio

import android.os.Looper
import ir.melvarix.app.ExpoHost
import ir.melvarix.example.EngineHost
import ir.melvarix.example.PcmTrackShadow
import ir.melvarix.example.notifyHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PcmTrackShadow::class])
class NotifyModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app, idle = { shadowOf(Looper.getMainLooper()).idle() })
  private val device = notifyHost(app) { host }
  private fun call(name: String, vararg args: Any?) = host.call("NecroAudio", name, args.toList()).value
  /**
   * The shadow's queue is drained, so each call sees only new launches; the assertion below shows
   * it returns the newest first, and reversing gives call order, naming a launch by its action
   * when it has no component.
   */
  private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className ?: it.action }.toList().reversed()

  private fun eventually(want: Any?, got: () -> Any?) {
    val end = System.currentTimeMillis() + 5000
    while (got() != want && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(want, got())
  }

  @Test fun installSourceAndMiui() {
    host.load(NecroAudioModule())
    // Before the installer hook is set, installSource returns null.
    assertEquals(null, call("installSource"))
    device.getValue("installer")(listOf("com.android.vending"))
    assertEquals("com.android.vending", call("installSource"))

    device.getValue("xiaomi")(listOf(false))
    // Off Xiaomi, the popup check returns null and both openers still return true, falling back to
    // the app's details settings.
    assertEquals(listOf(null, true, true), listOf(call("miuiPopupsAllowed"), call("openAutostartSettings"), call("openMiuiPermissions")))
    assertEquals(List(2) { "android.settings.APPLICATION_DETAILS_SETTINGS" }, started())
    // On Xiaomi, the second value decides the popup check: 0 gives true here and 1 gives false
    // below.
    device.getValue("xiaomi")(listOf(true, 0))
    assertEquals(listOf(true, true, true), listOf(call("miuiPopupsAllowed"), call("openAutostartSettings"), call("openMiuiPermissions")))
    assertEquals(listOf("com.miui.permcenter.autostart.AutoStartManagementActivity", "com.miui.permcenter.permissions.PermissionsEditorActivity"), started())
    device.getValue("xiaomi")(listOf(true, 1))
    assertEquals(false, call("miuiPopupsAllowed"))
  }

  /** A reload creates the new module before the old one's OnDestroy: that ends the old call and leaves the new sinks. */
  @Test fun destroyEndsItsCallAndClearsOnlyItsOwnSinks() {
    val engine = EngineHost.calls(app) { host }
    engine.getValue("opusCodec")(listOf(true))
    engine.getValue("microphone")(listOf(0))
    // Each entry tells whether one of the three static handlers is set.
    fun sinks() = listOf(IncomingCallNotifier.onAction, LaunchActions.onPending, NecroPush.onToken).map { it != null }
    fun threads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.matches(Regex("necro-(audio|call).*")) }.map { it.name }.sorted()
    fun callService() = engine.getValue("callService")(emptyList()) as Map<*, *>
    val first = host.load(NecroAudioModule())
    assertEquals(false, host.call("NecroAudio", "start", listOf(emptyMap<String, Any>())).rejected)
    assertEquals(listOf(true, true), listOf(callService()["running"], "necro-call-tick" in threads()))
    // A cue in a call plays as voice communication.
    call("playCue", "unmute")
    // The unmute cue shows up as 5760 samples played with usage 2.
    eventually(true) { "usage 2, 5760 samples" in PcmTrackShadow.played }

    host.load(NecroAudioModule())
    // Run after the second load, this OnDestroy must stop the first module's threads and call
    // service but leave the sinks the second module set.
    first.onDestroy.forEach { it() }
    assertEquals(listOf(true, true, true), sinks())
    eventually(emptyList<String>()) { threads() }
    assertEquals(mapOf("running" to false, "card" to null), callService())
    host.destroy("NecroAudio")
    // Destroying the module that is loaded now clears all three sinks.
    assertEquals(listOf(false, false, false), sinks())
  }
}
