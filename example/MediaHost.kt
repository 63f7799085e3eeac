package ir.melvarix.example

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.sharedobjects.SharedRef
import ir.melvarix.media.MediaHub
import ir.melvarix.media.NecroMediaService
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The host's part around NecroMedia: the expo-audio player (an ExoPlayer on a silent WAV, wrapped in a
 * SharedRef), an artwork server on 127.0.0.1, and a media controller such as the lock screen or a
 * headset connects to the session through NecroMediaService.
 */
object MediaHost {
  private var controller: MediaController? = null

  fun calls(app: Application): Map<String, (List<Any?>) -> Any?> {
    // Android creates a declared service when it is bound; Robolectric does so only when asked.
    System.setProperty("robolectric.bindRealServices", "true")
    // Android grants the manifest's normal permissions at install; Robolectric only when asked.
    shadowOf(app).grantPermissions(android.Manifest.permission.WAKE_LOCK)
    return mapOf(
      // An expo-audio player loaded with [seconds] of silence, prepared and paused.
      "mediaPlayer" to { args -> SharedRef(player(app, (args[0] as Number).toInt())) },
      // JS plays the player itself.
      "mediaPlay" to { args -> ((args[0] as SharedRef<*>).ref as Player).play(); null },
      // An expo-audio shared object that is not a player (a recorder).
      "mediaRecorder" to { _ -> SharedRef(MediaRecorder(app)) },
      // Serves a [size]-pixel PNG cover on 127.0.0.1 and returns its URL.
      "mediaArtwork" to { args -> artworkUrl((args[0] as Number).toInt()) },
      // What a controller sees: metadata, commands, buttons, and the notification and channel.
      "mediaSession" to { _ -> state(app) },
      // A controller command: play, pause, stop, next, previous, seekTo ms, or a button's name.
      "mediaCommand" to { args -> command(app, args[0] as String, args.getOrNull(1) as Number?) },
    )
  }

  /** Runs the main looper while the clock moves on, until [done] or [ms] of that clock pass. */
  private fun settle(ms: Long = 3000, done: () -> Boolean = { false }) {
    var left = ms
    while (!done() && left > 0) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
      left -= 10
    }
  }

  private fun <T> await(future: ListenableFuture<T>): T {
    settle { future.isDone }
    return future.get()
  }

  private fun player(app: Application, seconds: Int): ExoPlayer {
    val rate = 8000
    val data = rate * 2 * seconds
    val wav = File(app.cacheDir, "silence.wav")
    wav.outputStream().use { out ->
      val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
      header.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data)
      out.write(header.array())
      out.write(ByteArray(data))
    }
    val exo = ExoPlayer.Builder(app).build()
    exo.setMediaItem(MediaItem.fromUri(wav.toURI().toString()))
    exo.prepare()
    settle(10_000) { exo.playbackState == Player.STATE_READY }
    return exo
  }

  private fun artworkUrl(size: Int): String {
    val png = ByteArrayOutputStream().also {
      ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/cover.png") { ex ->
      ex.responseHeaders.add("Content-Type", "image/png")
      ex.sendResponseHeaders(200, png.size.toLong())
      ex.responseBody.use { it.write(png) }
    }
    server.start()
    return "http://127.0.0.1:${server.address.port}/cover.png"
  }

  /** The connected controller, connecting one through the service's token when there is none. */
  private fun controller(app: Application): MediaController {
    controller?.takeIf { it.isConnected }?.let { return it }
    val token = SessionToken(app, ComponentName(app, NecroMediaService::class.java))
    return await(MediaController.Builder(app, token).buildAsync()).also { controller = it }
  }

  private fun command(app: Application, name: String, ms: Number?): Any? {
    val c = controller(app)
    val button = c.mediaButtonPreferences.firstOrNull { it.displayName.toString() == name }
    when {
      button != null -> await(c.sendCustomCommand(button.sessionCommand!!, Bundle.EMPTY))
      name == "play" -> c.play()
      name == "pause" -> c.pause()
      name == "stop" -> c.stop()
      name == "next" -> c.seekToNext()
      name == "previous" -> c.seekToPrevious()
      name == "seekTo" -> c.seekTo(ms!!.toLong())
      else -> error("no command or button $name")
    }
    settle(200)
    val base = (MediaHub.session?.player as? androidx.media3.common.ForwardingPlayer)?.wrappedPlayer
    return mapOf("position" to base?.currentPosition, "playWhenReady" to base?.playWhenReady)
  }

  private fun state(app: Application): Map<String, Any?> {
    settle(500)
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val channel = nm.getNotificationChannel(MediaHub.CHANNEL_ID)
    val notes = shadowOf(nm).allNotifications.map { n ->
      mapOf(
        "channel" to n.channelId,
        "title" to n.extras.getCharSequence("android.title")?.toString(),
        "text" to n.extras.getCharSequence("android.text")?.toString(),
        "actions" to n.actions?.map { it.title.toString() },
        "artwork" to (n.getLargeIcon() != null),
      )
    }
    val service = MediaHub.service
    val base = mapOf(
      "channelName" to channel?.name?.toString(),
      "notifications" to notes,
      "service" to service?.let { mapOf("sessions" to it.sessions.size, "foreground" to (shadowOf(it).lastForegroundNotification != null && !shadowOf(it).isForegroundStopped)) },
    )
    if (MediaHub.session == null) {
      controller = null
      return base + ("session" to null)
    }
    val c = controller(app)
    val m = c.mediaMetadata
    val commands = c.availableCommands
    val names = mapOf(
      Player.COMMAND_PLAY_PAUSE to "playPause", Player.COMMAND_STOP to "stop",
      Player.COMMAND_SEEK_TO_PREVIOUS to "previous", Player.COMMAND_SEEK_TO_NEXT to "next",
      Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM to "seek", Player.COMMAND_SET_SPEED_AND_PITCH to "speed",
      Player.COMMAND_SET_VOLUME to "volume", Player.COMMAND_CHANGE_MEDIA_ITEMS to "changeItems",
    )
    return base + mapOf(
      "session" to MediaHub.session?.id,
      "playing" to c.isPlaying,
      "title" to m.title?.toString(), "artist" to m.artist?.toString(), "album" to m.albumTitle?.toString(),
      "artworkUri" to m.artworkUri?.toString(),
      "commands" to names.filterKeys { commands.contains(it) }.values.toList(),
      "sessionCommands" to c.availableSessionCommands.commands.mapNotNull { it.customAction.takeIf { a -> a.isNotEmpty() } },
      "buttons" to c.mediaButtonPreferences.map { it.displayName.toString() },
    )
  }
}
