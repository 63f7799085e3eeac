package ir.melvarix.audio

import android.app.Notification
import android.content.Intent
import ir.melvarix.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActionsTest {
  @Test
  fun cardIntentsReachLaunchActionsThroughThePackageListenerOnce() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val listener = NecroAudioPackage().createReactActivityLifecycleListeners(activity).single()
    val events = ArrayList<String>()
    IncomingCallNotifier.onAction = { action, conversation, account -> events += "$action:$conversation:$account" }
    IncomingCallNotifier.activity = { activity }
    LaunchActions.takePending()

    IncomingCallNotifier.ringFromPush(app, PushRing.from(mapOf("conversationId" to "6", "callKey" to "a6"), 3)!!)
    runServices()
    val answer = shadowOf(card()!!.actions[1].actionIntent).savedIntent
    val again = Intent(answer)
    listener.onNewIntent(answer)
    assertEquals(mapOf("action" to "answer", "conversationId" to 6, "callKey" to "a6", "account" to 3), LaunchActions.takePending())
    assertEquals(listOf("answer:6:3"), events)
    assertTrue(shadowOf(activity).showWhenLocked)
    idle()
    assertNull(card())

    // The same stamped intent a second time, one relaunched from recents, and a stale answer are refused.
    listener.onNewIntent(again)
    listener.onNewIntent(Intent(again).putExtra(LaunchActions.EXTRA_AT, 1L))
    listener.onNewIntent(Intent(again).putExtra(LaunchActions.EXTRA_AT, System.currentTimeMillis())
      .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
    assertNull(LaunchActions.takePending())

    listener.onNewIntent(Intent(LaunchActions.ACTION_CHAT).putExtra("ir.melvarix.audio.conversationId", 8)
      .putExtra(LaunchActions.EXTRA_AT, 1L))
    assertEquals("chat", LaunchActions.takePending()!!["action"])

    NecroPush.setNotifyPrefs(app, true, true, true, true)
    ContactJoinedNotifier.show(app, 3, 44, "Mina")
    val contact = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)!!).allNotifications
      .single { it.channelId == "necro_contacts" }
    assertEquals("Mina joined Necro", contact.text(Notification.EXTRA_TITLE))
    listener.onNewIntent(shadowOf(contact.contentIntent).savedIntent)
    assertEquals(mapOf("action" to "contacts", "conversationId" to 0, "callKey" to null, "account" to 3), LaunchActions.takePending())
    IncomingCallNotifier.releaseLockScreen(true)
    IncomingCallNotifier.activity = null
  }
}
