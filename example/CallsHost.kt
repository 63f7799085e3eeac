package ir.melvarix.example

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.google.firebase.messaging.FcmStandIn
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import ir.melvarix.app.ExpoHost
import ir.melvarix.audio.NecroPush
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The host's part around calls and push: Android starting the app's services, Google's servers
 * sending a push, the app's server taking declines on 127.0.0.1, the user tapping a notification,
 * and the system handing an intent to the activity.
 */
fun callsHost(app: () -> Application, host: () -> ExpoHost): Map<String, (List<Any?>) -> Any?> {
  val requests = CopyOnWriteArrayList<String>()
  var lastIntent: Intent? = null
  val idle = { shadowOf(Looper.getMainLooper()).idle() }
  val nm = { app().getSystemService(NotificationManager::class.java)!! }

  // Runs every service the app started (RingService, the messaging service), as Android does.
  fun runServices(): List<String> {
    val ran = ArrayList<String>()
    while (true) {
      val intent = shadowOf(app()).nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      val cls = Class.forName(intent.component!!.className) as Class<Service>
      Robolectric.buildService(cls, intent).create().startCommand(0, ran.size + 1)
      ran += cls.simpleName
    }
    idle()
    return ran
  }

  fun matches(sbn: StatusBarNotification, what: Any?) =
    if (what == "call") sbn.id == 4111 else sbn.notification.channelId == what || sbn.tag == what

  fun describe(n: Notification, tag: String?, id: Int) = mapOf(
    "id" to id, "tag" to tag, "channel" to n.channelId,
    "title" to n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
    "text" to n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
    "subText" to n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString(),
    "actions" to n.actions?.map { it.title.toString() }.orEmpty(),
    "fullScreen" to (n.fullScreenIntent != null),
  )

  // Hands an intent to the running activity, as the system does for a singleTask activity.
  fun deliver(intent: Intent): String? {
    lastIntent = Intent(intent)
    val action = intent.action
    host().newIntent(intent)
    idle()
    return action
  }

  // [action, extras, flags?] as an intent; "at" extras are longs.
  fun intentOf(args: List<Any?>): Intent {
    val intent = Intent(args[0] as String)
    @Suppress("UNCHECKED_CAST")
    (args.getOrNull(1) as? Map<String, Any?>)?.forEach { (key, value) ->
      when {
        value is String -> intent.putExtra(key, value)
        key.endsWith(".at") -> intent.putExtra(key, (value as Number).toLong())
        value is Number -> intent.putExtra(key, value.toInt())
      }
    }
    (args.getOrNull(2) as? Number)?.let { intent.addFlags(it.toInt()) }
    return intent
  }

  // Fires a PendingIntent: a broadcast goes to its receiver, an activity start to the activity.
  fun fire(pi: PendingIntent): String? {
    pi.send()
    idle()
    val started = shadowOf(app()).nextStartedActivity ?: run {
      Thread.sleep(300)
      idle()
      return shadowOf(pi).savedIntent.action
    }
    return deliver(started)
  }

  return mapOf(
    "runServices" to { _ -> runServices() },
    // The app's live registration token, as Google's side knows it.
    "fcmToken" to { _ -> FirebaseMessaging.getInstance().token.result },
    // [token, data]: Google's servers send a data push to the token; false when it is not live.
    "push" to { args ->
      @Suppress("UNCHECKED_CAST")
      val data = (args[1] as Map<String, Any?>).mapValues { it.value.toString() }
      val sent = FcmStandIn.send(app(), args[0] as String, data)
      mapOf("delivered" to sent, "services" to runServices())
    },
    // The app's server on 127.0.0.1, taking declines; returns its URL.
    "declineServer" to { _ ->
      val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      server.createContext("/") { ex ->
        requests += "${ex.requestMethod} ${ex.requestURI} ${ex.requestBody.readBytes().decodeToString()}"
        ex.sendResponseHeaders(204, -1)
        ex.close()
      }
      server.start()
      "http://127.0.0.1:${server.address.port}"
    },
    "declineRequests" to { _ -> requests.toList() },
    // [channel, tag or "call"]?: the shade's cards, all or those that match.
    "notifications" to { args -> nm().activeNotifications.filter { args.isEmpty() || matches(it, args[0]) }.map { describe(it.notification, it.tag, it.id) } },
    // [channel, tag or "call", what]: taps an action by its title, "content", or swipes the card away ("delete").
    "tap" to { args ->
      val sbn = nm().activeNotifications.first { matches(it, args[0]) }
      val n = sbn.notification
      fire(when (val what = args[1]) {
        "content" -> n.contentIntent
        "delete" -> n.deleteIntent.also { nm().cancel(sbn.tag, sbn.id) }
        else -> n.actions.first { it.title.toString() == what }.actionIntent
      })
    },
    // [action, extras, flags?]: hands a new intent to the activity; "at" extras are longs.
    "intent" to { args -> deliver(intentOf(args)) },
    // [action, extras]: the intent the system started the activity with (the app was not running).
    "launchIntent" to { args -> host().activity!!.intent = intentOf(args); args[0] },
    // The last intent handed to the activity, once more.
    "repeatIntent" to { _ -> lastIntent?.let { deliver(Intent(it)) } },
    "foreground" to { _ -> host().activityEntersForeground(); idle(); null },
    // [true|false]: whether the app's process is in the foreground.
    "processForeground" to { args ->
      shadowOf(app().getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        ActivityManager.RunningAppProcessInfo().apply {
          pid = Process.myPid()
          importance = if (args[0] == true) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }
      ))
      null
    },
    "lockScreen" to { _ ->
      host().activity?.let { mapOf("showWhenLocked" to shadowOf(it).showWhenLocked, "turnScreenOn" to shadowOf(it).turnScreenOn) }
    },
    "pushPrefs" to { _ -> NecroPush.prefs(app()).all.toSortedMap() },
  )
}
