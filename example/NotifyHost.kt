package ir.melvarix.example

import android.app.Application
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.sun.net.httpserver.HttpServer
import ir.melvarix.app.ExpoHost
import ir.melvarix.audio.IncomingCallNotifier
import ir.melvarix.audio.LaunchActions
import ir.melvarix.audio.NecroAudioModule
import ir.melvarix.audio.NecroPush
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO

/**
 * The device's speaker for short-sample PCM: Robolectric's ShadowAudioTrack takes byte writes only, so
 * this one also takes a short[] write and notes each track that plays (its usage and samples).
 */
@Implements(AudioTrack::class)
class PcmTrackShadow : ShadowAudioTrack() {
  @field:RealObject private lateinit var track: AudioTrack
  private var samples = 0

  @Implementation
  protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
    samples += size
    return size
  }

  @Implementation
  override fun play() {
    super.play()
    played.add("usage ${track.audioAttributes.usage}, $samples samples")
  }

  companion object {
    val played: MutableList<String> = Collections.synchronizedList(ArrayList())
  }
}

/**
 * The notify area's host part: an avatar server on 127.0.0.1, the notification shade, the speaker and
 * media players, the default ringtone, the installer, a Xiaomi or another build, the module's lifecycle.
 */
fun notifyHost(app: Application, host: () -> ExpoHost): Map<String, (List<Any?>) -> Any?> {
  val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val players = Collections.synchronizedList(ArrayList<MediaPlayer>())
  ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
  // Every resource and content sound lasts [ms]; a file only when it is on disk.
  fun sounds(ms: Int) = ShadowMediaPlayer.setMediaInfoProvider { source ->
    val name = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
    if (name.startsWith("/") && !File(name).exists()) null else ShadowMediaPlayer.MediaInfo(ms, 0)
  }
  sounds(400)
  var origin = ""
  fun started(): List<String> = generateSequence { shadowOf(app).nextStartedActivity }
    .map { listOfNotNull(it.action, it.component?.className, it.data?.toString()).joinToString(" ") }.toList().reversed()
  return mapOf(
    // Serves a [size]-pixel square PNG at /avatar/<name>, printing each fetch; gives the server's origin.
    "avatarServer" to { args ->
      val size = (args.getOrNull(0) as? Number)?.toInt() ?: 300
      val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
      val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      server.createContext("/avatar/") { ex ->
        println("server: GET ${ex.requestURI}")
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.use { it.write(png) }
      }
      server.start()
      "http://127.0.0.1:${server.address.port}".also { origin = it }
    },
    // The avatar server's URL of photo [name].
    "avatarUrl" to { args -> "$origin/avatar/${args[0]}.png" },
    "notificationsEnabled" to { args -> shadowOf(nm).setNotificationsEnabled(args[0] as Boolean); null },
    // The shade's cards: tag, title, text, the stacked lines and whether a line has a photo.
    "messageCards" to { _ ->
      nm.activeNotifications.map { sb ->
        val n = sb.notification
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        mapOf(
          "tag" to sb.tag, "id" to sb.id, "channel" to n.channelId,
          "title" to n.extras.getCharSequence("android.title")?.toString(),
          "text" to n.extras.getCharSequence("android.text")?.toString(),
          "lines" to style?.messages?.map { "${it.person?.name}: ${it.text}" + if (it.person?.icon != null) " [photo]" else "" },
        )
      }
    },
    // Tracks played on the speaker since the last call.
    "playedTracks" to { _ -> synchronized(PcmTrackShadow.played) { PcmTrackShadow.played.toList().also { PcmTrackShadow.played.clear() } } },
    // Sounds last [ms] from now on.
    "soundLength" to { args -> sounds((args[0] as Number).toInt()); null },
    // Writes a sound file for the logo and gives its path.
    "soundFile" to { _ -> File(app.cacheDir, "logo.ogg").apply { writeBytes(ByteArray(64)) }.path },
    // Media players made since the last call: their source and state.
    "mediaPlayers" to { _ ->
      synchronized(players) {
        players.map { p ->
          val s = shadowOf(p)
          val source = if (s.sourceResId != 0) app.resources.getResourceEntryName(s.sourceResId)
            else s.sourceUri?.toString() ?: "file"
          "$source ${s.state}"
        }.also { players.removeAll { shadowOf(it).state == ShadowMediaPlayer.State.END } }
      }
    },
    // The phone's default ringtone [uri or null] and its ring volume [0..7].
    "ringtone" to { args ->
      RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, (args[0] as String?)?.let(Uri::parse))
      app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, (args[1] as Number).toInt(), 0); null
    },
    "installer" to { args -> shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, args[0] as String, args[0] as String); null },
    // A Xiaomi build with MIUI's security center (true), or another build (false); activities that
    // no app handles fail to start, as on a device. [appOpsMode] sets both MIUI pop-up ops.
    "xiaomi" to { args ->
      val xiaomi = args[0] as Boolean
      ShadowBuild.setManufacturer(if (xiaomi) "Xiaomi" else "Google")
      ShadowBuild.setBrand(if (xiaomi) "Redmi" else "google")
      shadowOf(app).checkActivities(true)
      val pm = shadowOf(app.packageManager)
      val settings = ComponentName("com.android.settings", "com.android.settings.AppDetails")
      pm.addActivityIfNotPresent(settings)
      fun filter(action: String) = IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) }
      pm.addIntentFilterForActivity(settings, filter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addDataScheme("package") })
      if (xiaomi) {
        pm.addActivityIfNotPresent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"))
        val editor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        pm.addActivityIfNotPresent(editor)
        pm.addIntentFilterForActivity(editor, filter("miui.intent.action.APP_PERM_EDITOR"))
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
        val mode = (args.getOrNull(1) as? Number)?.toInt() ?: AppOpsManager.MODE_ALLOWED
        listOf(10021, 10020).forEach { ops.setMode(it, android.os.Process.myUid(), app.packageName, mode) }
      }
      "${Build.MANUFACTURER}/${Build.BRAND}"
    },
    // Activities started since the last call, in order: action, component, data.
    "startedActivities" to { _ -> started() },
    "destroy" to { args -> host().destroy(args[0] as String); null },
    "loadAudio" to { _ -> host().load(NecroAudioModule()); null },
    // A JS reload: the new module is created before the old one's OnDestroy runs.
    "reload" to { _ ->
      val old = host().definition("NecroAudio")
      host().load(NecroAudioModule())
      old.onDestroy.forEach { it() }; null
    },
    // Which process-wide sinks are set, and the module's threads that are alive.
    "sinks" to { _ ->
      mapOf(
        "incomingAction" to (IncomingCallNotifier.onAction != null),
        "launchPending" to (LaunchActions.onPending != null),
        "pushToken" to (NecroPush.onToken != null),
        "threads" to Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("necro") }.map { it.name }.sorted(),
      )
    },
  )
}
