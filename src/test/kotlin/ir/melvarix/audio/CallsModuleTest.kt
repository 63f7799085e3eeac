/*
 * Drives the NecroAudio module through a Robolectric host that also loads the package's activity
 * listener, and checks incoming call cards, ringing, push delivery and launch actions. Each test
 * starts with a freshly loaded module, a session for account 7, pushes registered for 7, and
 * accounts 7 and 8 labelled "Me" and "Work"; tearDown destroys the module. call() reaches the
 * module, dev() reaches device-side helpers such as notifications, service runs, taps and intents,
 * and module events collect in a list until events() reads it. Tests run queued services with
 * runServices before reading the cards they post.
 */
package ir.melvarix.audio

import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FcmStandIn
import ir.melvarix.app.ExpoHost
import ir.melvarix.app.MainActivity
import ir.melvarix.example.callsHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Incoming calls, push and launch actions through NecroAudio as the host loads it, with the package's activity listener. */
@RunWith(RobolectricTestRunner::class)
class CallsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * The idle hook drains Robolectric's main looper, so the host can run main-thread work the
   * module has posted.
   */
  private val host = ExpoHost(app, idle = { shadowOf(Looper.getMainLooper()).idle() }, packages = listOf(NecroAudioPackage()))
  private val device = callsHost({ app }, { host })
  private val events = ArrayList<String>()

  /**
   * Arguments go to the module as a list; only the result's value is returned.
   */
  private fun call(name: String, vararg args: Any?) = host.call("NecroAudio", name, args.toList()).value
  private fun dev(name: String, vararg args: Any?) = device.getValue(name)(args.toList())
  /**
   * Each notification reads as "title | text"; a missing text prints as "null", as in "Incoming
   * voice call | null".
   */
  private fun cards(vararg what: String) = (dev("notifications", *what) as List<*>).map { (it as Map<*, *>).let { c -> "${c["title"]} | ${c["text"]}" } }
  private fun locked() = (dev("lockScreen") as Map<*, *>)["showWhenLocked"]
  /**
   * The pending launch action's values in order, for example answer, 6, null, 7, or null when
   * nothing is pending.
   */
  private fun taken() = (call("takeLaunchAction") as Map<*, *>?)?.values?.toList()
  /**
   * Returns a snapshot and clears the list, so each assertion sees only the events since the last
   * read.
   */
  private fun events() = events.toList().also { events.clear() }

  /** A push as Play services hands it to the app's messaging service; returns the services that ran. */
  private fun push(vararg data: Pair<String, String>): Any? {
    // Every pair becomes a string extra on a message intent sent to the app's messaging service.
    app.startService(Intent(FcmStandIn.ACTION_MESSAGE).setClass(app, NecroMessagingService::class.java).apply {
      data.forEach { putExtra(it.first, it.second) }
    })
    return dev("runServices")
  }

  /**
   * The extras in more are added after the defaults, so a repeated key replaces the default value.
   */
  private fun ring(conv: Int, key: String, vararg more: Pair<String, String>) =
    push("type" to "call", "conversationId" to "$conv", "callKey" to key, "callerName" to "Omid", *more)

  @Before fun setUp() {
    host.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Records each event as its name plus its body's values, for example "onIncomingAction
    // [silence, 21, 7]".
    host.onEvent = { _, name, body -> events += "$name ${body?.values}" }
    host.load(NecroAudioModule())
    call("pushSetSession", null, 7)
    call("pushSetRegistered", 7)
    // The labels in this JSON show up in card text, as in "Voice call · for Me".
    call("pushSetAccounts", """{"7": "Me", "8": "Work"}""")
  }

  @After fun tearDown() = host.destroy("NecroAudio")

  @Test fun incomingCallCardRingsAndItsActionsComeBack() {
    call("showIncomingCall", mapOf("conversationId" to 21, "account" to 7, "title" to "Sara", "text" to "Voice call"))
    assertEquals(listOf("RingService"), dev("runServices"))
    assertEquals(listOf("Sara | Voice call · for Me"), cards("call"))
    // Dismissing the ringing card sends a silence action carrying its conversation 21 and account
    // 7.
    dev("tap", "call", "delete")
    assertEquals(listOf("onIncomingAction [silence, 21, 7]"), events())

    // With ring false the card shows but no RingService runs until startRinging asks for it.
    call("showIncomingCall", mapOf("conversationId" to 22, "title" to "Ali", "ring" to false))
    assertEquals(emptyList<String>(), dev("runServices"))
    call("startRinging", 31, 22)
    assertEquals(listOf("RingService"), dev("runServices"))
    call("stopRinging")
    assertEquals(listOf("Ali | "), cards("call"))
    call("cancelIncomingCall")
    assertEquals(emptyList<String>(), cards("call"))

    // Ringing with no card shows a placeholder, which goes with the ring.
    call("startRinging", null, null)
    dev("runServices")
    assertEquals(listOf("Incoming voice call | null"), cards("call"))
    call("stopRinging")
    assertEquals(emptyList<String>(), cards("call"))

    call("showIncomingCall", mapOf("conversationId" to 23, "title" to "Reza"))
    dev("runServices")
    dev("tap", "call", "Decline")
    // A card shown without an account reports account 0.
    assertEquals(listOf("onIncomingAction [decline, 23, 0]"), events())
    assertEquals(emptyList<String>(), cards("call"))
  }

  @Test fun pushSetUpGivesATokenAndShapesWhatPushesShow() {
    // A blank apiKey gives no token; the next configure, with a real key, does.
    call("pushConfigure", mapOf("appId" to "1:2:android:3", "apiKey" to " ", "projectId" to "p", "senderId" to "42"))
    assertEquals(null, call("pushGetToken"))
    call("pushConfigure", mapOf("appId" to "1:2:android:3", "apiKey" to "k", "projectId" to "p", "senderId" to "42"))
    val token = call("pushGetToken") as String
    assertEquals(listOf("NecroMessagingService"), dev("runServices"))
    assertEquals(listOf("onPushToken [$token]"), events())

    call("pushSetRegistered", 8)
    call("setLanguage", "fa-IR")
    // With these prefs, realtime connected and the fa-IR language, only the call to account 8
    // posts a card, and its account label is wrapped in Unicode isolate marks.
    call("setNotifyPrefs", true, true, false, false)
    call("setRealtimeConnected", true)
    fun send(vararg data: Pair<String, String>) = (dev("push", token, mapOf(*data)) as Map<*, *>)["delivered"]
    send("type" to "msg", "conversationId" to "11", "messageId" to "a", "preview" to "hi")
    send("type" to "contact_joined", "to" to "8", "userId" to "5", "name" to "Sam")
    send("type" to "call", "to" to "8", "conversationId" to "12", "callKey" to "k", "callerName" to "Omid")
    assertEquals(listOf("Omid | تماس صوتی ورودی · برای \u2068Work\u2069"), cards())

    // An account dropped from the list no longer gets pushes; a deleted token reaches nobody.
    call("pushSetAccounts", """{"7": "Me"}""")
    // Account 8 has been dropped, so this call_end no longer removes its card.
    send("type" to "call_end", "to" to "8", "conversationId" to "12", "callKey" to "k")
    assertEquals(1, cards("call").size)
    assertEquals(true, call("pushDeleteToken"))
    // Once the token is deleted, sending to it delivers nothing.
    assertEquals(false, send("type" to "read", "conversationId" to "11"))
  }

  @Test fun receivedPushesGoToTheirNotifiers() {
    val server = dev("declineServer")
    // The decline server stands behind the session, so declining a call can post its ticket.
    call("pushSetSession", server, 7)
    push("type" to "msg", "conversationId" to "11", "senderName" to "Sara", "messageId" to "m1", "kind" to "voice", "sentAt" to "1700000000000")
    push("type" to "contact_joined", "userId" to "53", "name" to "Nima")
    // Message cards are tagged by account and conversation, so the read push for conversation 11
    // removes exactly this card.
    assertEquals(listOf("\u2068Sara\u2069 · \u2068Me\u2069: Sara | 🎤 Voice message"), cards("necro-conv-7-11"))
    assertEquals(listOf("Nima joined Necro | null"), cards("necro_contacts"))
    push("type" to "read", "conversationId" to "11")
    assertEquals(emptyList<String>(), cards("necro-conv-7-11"))

    assertEquals(listOf("NecroMessagingService", "RingService"), ring(12, "k12", "video" to "1"))
    assertEquals(listOf("Omid | Incoming video call · for Me"), cards("call"))
    push("type" to "call_end", "conversationId" to "12", "callKey" to "k12")
    assertEquals(emptyList<String>(), cards("call"))

    ring(13, "k13", "declineTicket" to "tk-13")
    dev("tap", "call", "Decline")
    // The decline request is sent asynchronously, so the test waits for it before reading the
    // server's log.
    Thread.sleep(300)
    assertEquals(listOf("POST /calls/decline {\"ticket\":\"tk-13\"}"), dev("declineRequests"))
    assertEquals(listOf("onIncomingAction [decline, 13, 7]"), events())
  }

  @Test fun launchActionsReachTheAppOnceFromNewIntentsAndTheForeground() {
    call("showIncomingCall", mapOf("conversationId" to 6, "account" to 7))
    dev("runServices")
    dev("tap", "call", "Answer")
    // Answering emits both events, shows the app over the lock screen and leaves one action for
    // takeLaunchAction.
    assertEquals(listOf("onIncomingAction [answer, 6, 7]", "onLaunchAction []"), events())
    assertEquals(true, locked())
    assertEquals(listOf("answer", 6, null, 7), taken())
    // Delivering the same intent again leaves no new action.
    dev("repeatIntent")
    assertEquals(null, taken())

    dev("launchIntent", LaunchActions.ACTION_CHAT, mapOf("ir.melvarix.audio.conversationId" to 14, LaunchActions.EXTRA_AT to 1))
    host.activityEntersForeground()
    assertEquals(listOf("onLaunchAction []"), events())
    // A chat intent whose extras name no account reports account 0.
    assertEquals(listOf("chat", 14, null, 0), taken())
    assertEquals(true, locked())
    call("releaseLockScreen", true)
    assertEquals(false, locked())
  }

  @Test fun pushesForOtherAccountsAndNotedRingsDoNotShow() {
    // None of these ring: one goes to the unregistered account 8, one has a non-numeric target,
    // one expired long ago, and conversation 20 was noted as ringing.
    ring(19, "k19", "to" to "8")
    ring(19, "k19b", "to" to "x")
    ring(19, "k19c", "expiresAt" to "1")
    call("noteRing", 9, 20)
    ring(20, "k20")
    assertEquals(emptyList<String>(), cards("call"))
    call("noteRing", 0)
    assertEquals(listOf("NecroMessagingService", "RingService"), ring(20, "k20b"))
    // A call_end with the wrong key, or one sent to another account, leaves the card in place.
    push("type" to "call_end", "conversationId" to "20", "callKey" to "other")
    push("type" to "call_end", "to" to "8", "conversationId" to "20", "callKey" to "k20b")
    assertEquals(1, cards("call").size)
    // A call that expires unanswered stops ringing by itself; signed out, no push rings.
    ring(21, "k21", "expiresAt" to "${System.currentTimeMillis() + 5000}")
    // Six seconds pass the five-second expiry, so the card goes away without an answer.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
    assertEquals(emptyList<String>(), cards("call"))
    call("pushSetSession", null, 0)
    // Signed out, the push still runs the messaging service but starts no RingService.
    assertEquals(listOf("NecroMessagingService"), ring(22, "k22"))
  }

  @Test fun staleRecentAndRepeatedLaunchIntentsAreNotTaken() {
    fun deliver(action: String, conv: Int, at: Long, flags: Int = 0) = host.newIntent(Intent(action).addFlags(flags)
      .putExtra("ir.melvarix.audio.conversationId", conv).putExtra(LaunchActions.EXTRA_AT, at))
    val now = System.currentTimeMillis()
    // An intent older than 121 seconds, one with conversation 0 and one relaunched from history
    // are all dropped.
    deliver("ir.melvarix.audio.ANSWER_CALL", 5, now - 121_000)
    deliver("ir.melvarix.audio.ANSWER_CALL", 0, now)
    deliver(LaunchActions.ACTION_CHAT, 5, now, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
    assertEquals(null, taken())
    deliver(LaunchActions.ACTION_CHAT, 5, 1)
    // The same chat intent delivered twice gives a single action.
    deliver(LaunchActions.ACTION_CHAT, 5, 1)
    assertEquals(listOf("chat", 5, null, 0), taken())
    assertEquals(null, taken())
    deliver(LaunchActions.ACTION_CONTACTS, 0, 2)
    assertEquals("contacts", taken()!![0])
  }
}
