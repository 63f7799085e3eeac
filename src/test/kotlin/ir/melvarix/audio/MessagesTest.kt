package ir.melvarix.audio

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @Before fun clear() = MessageNotifier.forgetAll(app)

  private fun push(conv: String, id: String, text: String, account: Int = 5, vararg more: Pair<String, String>) =
    MessageData.fromPush(mapOf("conversationId" to conv, "messageId" to id, "senderId" to "9", "senderName" to "Ana",
      "preview" to text, "sentAt" to "1700000000000") + more, account)!!

  /** Each card's tag to its title, text and stacked lines. */
  private fun cards() = nm.activeNotifications.filter { it.tag != null }.associate { sb ->
    val n = sb.notification
    sb.tag to listOf(n.extras.getCharSequence("android.title").toString(), n.extras.getCharSequence("android.text").toString()) +
      NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { "${it.person?.name}: ${it.text}" }
  }

  @Test fun pushAndNoticeRules() {
    for (bad in listOf(null, "", "x", "0", "-4")) assertNull(MessageData.fromPush(mapOf("conversationId" to bad).filterValues { it != null } as Map<String, String>, 5))
    val d = MessageData.fromPush(mapOf("conversationId" to "7", "isGroup" to "1", "silent" to "0", "sentAt" to "soon", "preview" to "p".repeat(300)), 2)!!
    assertEquals(listOf(2, 7, true, false, "text", 0L, 200), listOf(d.account, d.conversationId, d.isGroup, d.silent, d.kind, d.sentAt, d.preview.length))

    fun notice(vararg fields: Pair<String, Any>) = MessageNotice().also { n ->
      fields.forEach { (k, v) -> MessageNotice::class.java.getDeclaredField(k).apply { isAccessible = true }.set(n, v) }
    }
    assertNull(MessageData.from(notice("conversationId" to 0, "preview" to "hi")))
    val m = MessageData.from(notice("conversationId" to 3, "sentAt" to 1.7000000000125E12, "preview" to "q".repeat(250), "kind" to "voice"))!!
    assertEquals(listOf(3, 1700000000012L, 200, "voice"), listOf(m.conversationId, m.sentAt, m.preview.length, m.kind))
  }

  @Test fun cardsStackPerConversationAndAccount() {
    MessageNotifier.show(app, push("3", "m1", "hi"))
    MessageNotifier.show(app, push("3", "m2", "there"))
    MessageNotifier.show(app, push("3", "m2", "there"))
    MessageNotifier.show(app, push("4", "g1", "yo", 5, "isGroup" to "1", "groupName" to "Crew"))
    MessageNotifier.show(app, push("3", "m1", "other account", 6))
    assertEquals(mapOf(
      "necro-conv-5-3" to listOf("Ana", "there", "Ana: hi", "Ana: there"),
      "necro-conv-5-4" to listOf("Crew: Ana", "yo", "Ana: yo"),
      "necro-conv-6-3" to listOf("Ana", "other account", "Ana: other account"),
    ), cards())
    assertEquals(4, nm.activeNotifications.size)
  }

  @Test fun disabledShadePostsNothingAndForgetsNothing() {
    shadowOf(nm).setNotificationsEnabled(false)
    MessageNotifier.show(app, push("3", "m1", "hi"))
    assertEquals(0, nm.activeNotifications.size)
    shadowOf(nm).setNotificationsEnabled(true)
    MessageNotifier.show(app, push("3", "m1", "hi"))
    assertEquals(listOf("necro-conv-5-3"), cards().keys.toList())
  }

  @Test fun cancelKeepsTheSummaryUntilTheLastCard() {
    MessageNotifier.show(app, push("3", "m1", "hi"))
    MessageNotifier.show(app, push("4", "m2", "yo"))
    MessageNotifier.cancel(app, 3, 5)
    assertEquals(listOf("necro-conv-5-4"), cards().keys.toList())
    assertEquals(2, nm.activeNotifications.size)
    MessageNotifier.cancel(app, 4, 5)
    assertEquals(0, nm.activeNotifications.size)
    // A new message after the cancel starts a fresh stack.
    MessageNotifier.show(app, push("3", "m3", "again"))
    assertEquals(listOf("Ana", "again", "Ana: again"), cards()["necro-conv-5-3"])
  }
}
