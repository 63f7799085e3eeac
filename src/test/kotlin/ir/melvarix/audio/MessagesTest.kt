/*
 * Drives the NecroAudio module's message notifications through ExpoHost and checks what reaches
 * the NotificationManager. Every check reads the whole shade through shade(), which maps each
 * active notification's tag to its title, text and MessagingStyle lines. eventually() polls that
 * map for up to five seconds, because a card can land after the call returns. pushSetSession sets
 * the account that untagged messages and cancelConversationNotification use, so the order of
 * session switches and cancels decides which cards stay. pushFields checks MessageData.fromPush on
 * a string map directly, without the host.
 */
package ir.melvarix.audio

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import ir.melvarix.app.ExpoHost
import ir.melvarix.example.notifyHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val host = ExpoHost(app).apply { load(NecroAudioModule()) }
  private val device = notifyHost(app) { host }
  private fun call(name: String, vararg args: Any?) = host.call("NecroAudio", name, args.toList()).value
  private fun show(conv: Int, id: String, text: String, vararg more: Pair<String, Any>) = call("showMessageNotification",
    mapOf("conversationId" to conv, "messageId" to id, "senderId" to "9", "senderName" to "Ana", "preview" to text) + more)

  /** Each card's tag to its title, text and stacked lines ("[photo]" where the sender's photo shows); the summary as "summary". */
  private fun shade() = nm.activeNotifications.associate { sb ->
    val n = sb.notification
    (sb.tag ?: "summary") to listOf(n.extras.getCharSequence("android.title").toString(), n.extras.getCharSequence("android.text").toString()) +
      NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)?.messages.orEmpty()
        .map { "${it.person?.name}: ${it.text}" + if (it.person?.icon != null) " [photo]" else "" }
  }

  /**
   * The whole map is compared, so an extra or a missing card fails as surely as wrong text; the
   * last assert shows the difference once time runs out.
   */
  private fun eventually(want: Any?) {
    val end = System.currentTimeMillis() + 5000
    while (shade() != want && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(want, shade())
  }

  @Test fun cardsStackPerConversationAndAccountUntilCancelled() {
    // The origin from the avatarServer hook goes to pushSetSession, and an avatar URL under it is
    // what puts " [photo]" on Ana's lines in conversation 3.
    val origin = device.getValue("avatarServer")(listOf(40))
    call("pushSetSession", origin, 5)
    // The summary card has the title "Necro" and no text, and the null text reads as "null"
    // through toString.
    val summary = "summary" to listOf("Necro", "null")
    show(3, "m1", "hi", "senderAvatar" to "$origin/avatar/ana.png")
    // The 250-character preview is cut to the 200 characters built on the next lines, and the
    // later "m2" with the same id adds no third line.
    show(3, "m2", "p".repeat(250))
    show(3, "m2", "repeat")
    // A group card's title joins the group and sender names, and an image message with an empty
    // preview shows as "🖼 Photo".
    show(4, "g1", "", "isGroup" to true, "groupName" to "Crew", "kind" to "image")
    show(3, "m1", "other account", "account" to 6)
    // Conversation 0 is not a conversation, so no card appears for it.
    show(0, "m0", "no conversation")
    val p = "p".repeat(200)
    eventually(mapOf(summary, "necro-conv-5-3" to listOf("Ana", p, "Ana: hi [photo]", "Ana: $p [photo]"),
      "necro-conv-5-4" to listOf("Crew: Ana", "🖼 Photo", "Ana: 🖼 Photo"),
      "necro-conv-6-3" to listOf("Ana", "other account", "Ana: other account")))

    // A card goes with its conversation; the summary stays while another card is left.
    call("cancelConversationNotification", 4)
    // With 5-3 and 5-4 gone, the summary stays because the account-6 card is still up.
    call("cancelConversationNotification", 3)
    eventually(mapOf(summary, "necro-conv-6-3" to listOf("Ana", "other account", "Ana: other account")))
    // A message while the shade is off is not posted, and not taken as seen.
    device.getValue("notificationsEnabled")(listOf(false))
    assertEquals(false, call("areNotificationsEnabled"))
    // While notifications are off, the message must leave the shade unchanged even after a pause.
    show(4, "m5", "while off")
    Thread.sleep(300)
    eventually(mapOf(summary, "necro-conv-6-3" to listOf("Ana", "other account", "Ana: other account")))
    device.getValue("notificationsEnabled")(listOf(true))
    // Re-sending the same id "m5" now posts it, which shows the refused message was not recorded
    // as seen, as the duplicate "m2" was.
    show(4, "m5", "while off")
    eventually(mapOf(summary, "necro-conv-6-3" to listOf("Ana", "other account", "Ana: other account"),
      "necro-conv-5-4" to listOf("Ana", "while off", "Ana: while off")))
    call("cancelConversationNotification", 4)
    // Under account 6, cancelling conversation 3 removes the last card, and the summary goes with
    // it.
    call("pushSetSession", origin, 6)
    call("cancelConversationNotification", 3)
    eventually(emptyMap<String, Any>())
  }

  /** A "msg" push's fields are strings: only a positive number is a conversation, "1" is true. */
  @Test fun pushFields() {
    for (bad in listOf("", "x", "0", "-4")) assertNull(MessageData.fromPush(mapOf("conversationId" to bad), 5))
    assertNull(MessageData.fromPush(emptyMap(), 5))
    // "true" is not "1", so isGroup stays false; "sentAt" that is not a number gives 0; the
    // account comes from the second argument.
    val d = MessageData.fromPush(mapOf("conversationId" to "7", "isGroup" to "true", "silent" to "1", "sentAt" to "soon", "preview" to "p".repeat(300)), 2)!!
    assertEquals(listOf(2, 7, false, true, "text", 0L, 200), listOf(d.account, d.conversationId, d.isGroup, d.silent, d.kind, d.sentAt, d.preview.length))
  }
}
