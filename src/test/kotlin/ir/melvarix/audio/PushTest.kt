package ir.melvarix.audio

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import com.google.firebase.messaging.FcmStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!

  private fun contacts() = shadowOf(nm).allNotifications.filter { it.channelId == "necro_contacts" }.map { it.text(Notification.EXTRA_TITLE) }

  @Test
  fun tokenAndPushesReachTheAppThroughItsMessagingService() {
    assertFalse(NecroPush.configure(app, "1:2:android:3", " ", "necro", "42"))
    assertTrue(NecroPush.configure(app, "1:2:android:3", "key", "necro", "42"))
    val tokens = ArrayList<String>()
    NecroPush.onToken = { tokens += it }
    var token: String? = null
    NecroPush.getToken(app) { token = it }
    assertEquals(listOf("NecroMessagingService"), runServices())
    assertEquals(listOf(token!!), tokens)

    NecroPush.setSession(app, "http://127.0.0.1:9", 7)
    NecroPush.setRegistered(app, 7)
    NecroPush.setRegistered(app, 8)
    NecroPush.setAccounts(app, """{"7": "Me", "8": "Work"}""")
    NecroPush.setLanguage(app, "fa-IR")
    NecroPush.setRealtimeConnected(true)
    fun send(vararg data: Pair<String, String>) {
      assertTrue(FcmStandIn.send(app, token!!, mapOf(*data)))
      runServices()
    }

    // Foreground with the realtime connection up: the signed-in account's contact card is left to the app.
    send("type" to "contact_joined", "userId" to "50", "name" to "Mina")
    send("type" to "contact_joined", "to" to "8", "userId" to "51", "name" to "Sam")
    send("type" to "contact_joined", "to" to "9", "userId" to "52", "name" to "Eve")
    assertEquals(listOf("\u2068Sam\u2069 به نکرو اومد"), contacts())
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply {
      pid = Process.myPid()
      importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    }))
    send("type" to "contact_joined", "userId" to "53", "name" to "")
    assertEquals(setOf("\u2068Sam\u2069 به نکرو اومد", "یکی از مخاطبینت به نکرو اومد"), contacts().toSet())

    send("type" to "call", "to" to "8", "conversationId" to "12", "callKey" to "c12", "callerName" to "Ali")
    assertEquals("تماس صوتی ورودی · برای \u2068Work\u2069", card()!!.text(Notification.EXTRA_TEXT))
    send("type" to "call_end", "to" to "7", "conversationId" to "12", "callKey" to "c12")
    assertEquals("Ali", card()!!.text(Notification.EXTRA_TITLE))
    send("type" to "call_end", "to" to "8", "conversationId" to "12", "callKey" to "c12")
    assertNull(card())

    // An account that is no longer listed loses its registration.
    NecroPush.setAccounts(app, """{"7": "Me"}""")
    assertFalse(NecroPush.isRegisteredFor(app, 8))
    assertTrue(NecroPush.isRegisteredFor(app, 7))
    NecroPush.setAccounts(app, "not json")
    assertEquals("Me", NecroPush.accountLabel(app, 7))

    var deleted = false
    NecroPush.deleteToken(app) { deleted = it }
    assertTrue(deleted)
    assertFalse(FcmStandIn.send(app, token!!, mapOf("type" to "read")))
    NecroPush.setRealtimeConnected(false)
    NecroPush.setLanguage(app, "en")
  }
}
