package ir.melvarix.audio

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import ir.melvarix.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

internal val app: Application get() = RuntimeEnvironment.getApplication()

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the services the app started, as Android does; returns their class names. */
internal fun runServices(): List<String> {
  val ran = ArrayList<String>()
  while (true) {
    val intent = shadowOf(app).nextStartedService ?: break
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<Service>
    Robolectric.buildService(cls, intent).create().startCommand(0, ran.size + 1)
    ran += cls.simpleName
  }
  idle()
  return ran
}

internal fun card(): Notification? =
  app.getSystemService(NotificationManager::class.java)!!.activeNotifications.firstOrNull { it.id == 4111 }?.notification

internal fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val events = ArrayList<String>()

  @Before
  fun setUp() {
    IncomingCallNotifier.cancel(app)
    runServices()
    IncomingCallNotifier.onAction = { action, conversation, account -> events += "$action:$conversation:$account" }
  }

  private fun notice(vararg fields: Pair<String, Any>) = IncomingCallNotice().apply {
    fields.forEach { (name, value) -> javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value) }
  }

  private fun push(conversation: Int, key: String, vararg more: Pair<String, String>) =
    PushRing.from(mapOf("conversationId" to "$conversation", "callKey" to key, "callerName" to "Sara") + more, 7)!!

  @Test
  fun pushedCallRingsAndItsDeclineReachesTheServerWithTheTicket() {
    val bodies = LinkedBlockingQueue<String>()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/calls/decline") { ex ->
        bodies += "${ex.requestMethod} ${ex.requestBody.readBytes().decodeToString()}"
        ex.sendResponseHeaders(204, -1)
        ex.close()
      }
      start()
    }
    try {
      NecroPush.setSession(app, "http://127.0.0.1:${server.address.port}/", 7)
      IncomingCallNotifier.ringFromPush(app, push(5, "k1", "declineTicket" to "T-1", "video" to "1"))
      assertEquals(listOf("RingService"), runServices())
      val card = card()!!
      assertEquals("Sara", card.text(Notification.EXTRA_TITLE))
      assertEquals("Incoming video call", card.text(Notification.EXTRA_TEXT))
      assertEquals(listOf("Decline", "Answer"), card.actions.map { it.title.toString() })

      card.actions[0].actionIntent.send()
      idle()
      assertEquals("POST {\"ticket\":\"T-1\"}", bodies.poll(5, TimeUnit.SECONDS))
      assertEquals(listOf("decline:5:7"), events)
      idle()
      assertNull(card())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun silenceStopsTheRingAndTheLockScreenFollowsAnswerAndRelease() {
    IncomingCallNotifier.show(app, notice("conversationId" to 3, "title" to "Ali", "text" to "Voice", "ring" to false))
    assertEquals(emptyList<String>(), runServices())
    assertEquals("Ali", card()!!.text(Notification.EXTRA_TITLE))

    IncomingCallNotifier.show(app, notice("conversationId" to 4, "account" to 2, "title" to "Reza"))
    runServices()
    card()!!.deleteIntent.send()
    idle()
    assertEquals(listOf("silence:4:2"), events)
    assertNull(card())

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    IncomingCallNotifier.activity = { activity }
    IncomingCallNotifier.answeredFromNotification(app, 4, 2)
    assertTrue(shadowOf(activity).showWhenLocked)
    IncomingCallNotifier.releaseLockScreen(true)
    assertFalse(shadowOf(activity).showWhenLocked)
    IncomingCallNotifier.activity = null
  }

  @Test
  fun notedExpiredAndRepeatedPushesDoNotRingAndAStoppedRingKeepsOnlyAWantedCard() {
    IncomingCallNotifier.noteRing(app, 9, 5)
    IncomingCallNotifier.ringFromPush(app, push(5, "n1"))
    IncomingCallNotifier.ringFromPush(app, push(6, "n2", "expiresAt" to "1"))
    IncomingCallNotifier.noteRing(app, 0)
    IncomingCallNotifier.ringFromPush(app, push(5, "n1"))
    assertEquals(emptyList<String>(), runServices())

    IncomingCallNotifier.ringFromPush(app, push(5, "n3"))
    runServices()
    IncomingCallNotifier.stopRinging()
    idle()
    assertEquals("Sara", card()!!.text(Notification.EXTRA_TITLE))
    IncomingCallNotifier.cancel(app)
    idle()
    assertNull(card())

    IncomingCallNotifier.startRinging(app, 0, 0)
    assertEquals(listOf("RingService"), runServices())
    assertEquals("Incoming voice call", card()!!.text(Notification.EXTRA_TITLE))
    IncomingCallNotifier.stopRinging()
    idle()
    assertNull(card())
  }
}
