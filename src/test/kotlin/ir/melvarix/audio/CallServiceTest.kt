package ir.melvarix.audio

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallServiceTest {
  private val app get() = RuntimeEnvironment.getApplication()

  /** Android runs the service for the next intent the app started. */
  private fun startedService() =
    Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

  @Test
  fun runsInTheForegroundWithAHangUpActionUntilStopped() {
    var hangups = 0
    CallService.setOnHangup { hangups++ }
    CallService.start(app, "Call with Sara", "Voice call", "End call", "Calls")
    val service = startedService()
    assertTrue(CallService.running)
    val card = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Call with Sara", card.extras.getString(Notification.EXTRA_TITLE))
    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    assertEquals("Calls", manager.getNotificationChannel(card.channelId).name)
    assertEquals("End call", card.actions[0].title)
    card.actions[0].actionIntent.send()
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertEquals(1, hangups)

    CallService.stop(app)
    assertFalse(CallService.running)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
  }

  @Test
  fun aCallStoppedBeforeItsServiceRanEndsItOnceInTheForeground() {
    CallService.start(app, "Call", "", "Hang up", "Calls")
    CallService.stop(app)
    shadowOf(Looper.getMainLooper()).idle()
    val service = startedService()
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertFalse(CallService.running)
    service.destroy()
  }
}
