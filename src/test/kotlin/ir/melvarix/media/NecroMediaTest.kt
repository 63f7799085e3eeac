/*
 * Drives the NecroMedia module through an ExpoHost, with a real ExoPlayer playing generated
 * silence, and connects a MediaController to NecroMediaService to check what the session shows and
 * does. Each module event is recorded only as its "command" string, so forwarded commands can be
 * compared as a list. Each test activates the session with the player and a map of track info,
 * then checks metadata, available commands, the notification, the seek buttons, updates and
 * labels. tearDown deactivates and releases the player, even if the test already deactivated.
 */
package ir.melvarix.media

import android.app.NotificationManager
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import expo.modules.kotlin.sharedobjects.SharedRef
import ir.melvarix.app.ExpoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NecroMediaTest {
  /**
   * These are getters, so each use fetches the current application and its notification manager.
   */
  private val app get() = RuntimeEnvironment.getApplication()
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!
  private val events = mutableListOf<String>()
  private lateinit var host: ExpoHost
  private lateinit var exo: ExoPlayer

  @Before
  fun setUp() {
    // Android creates a bound service that the manifest declares.
    System.setProperty("robolectric.bindRealServices", "true")
    host = ExpoHost(app, idle = { shadowOf(Looper.getMainLooper()).idle() })
    // Every event must have a body with a String "command"; otherwise this throws.
    host.onEvent = { _, _, body -> events += body!!["command"] as String }
    host.load(NecroMediaModule())
    exo = ExoPlayer.Builder(app).build()
    // SilenceMediaSource takes microseconds, so this is 60 seconds of silence.
    exo.setMediaSource(SilenceMediaSource(60_000_000L))
    exo.prepare()
    settle(300) { exo.playbackState == Player.STATE_READY }
  }

  @After
  fun tearDown() {
    call("deactivate")
    settle()
    exo.release()
  }

  private fun call(function: String, vararg args: Any?) = host.call("NecroMedia", function, args.toList()).code

  /**
   * Each step advances the main looper by 10 ms and sleeps 2 ms, stopping early once until is
   * true. With the default condition all 30 steps run, and it never fails by itself, so callers
   * assert afterwards.
   */
  private fun settle(steps: Int = 30, until: () -> Boolean = { false }) {
    repeat(steps) {
      if (until()) return
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(2)
    }
  }

  private fun <T> await(future: ListenableFuture<T>): T {
    // If the future is still not done after 300 steps, get blocks until it is.
    settle(300) { future.isDone }
    return future.get()
  }

  private fun activate(info: Map<String, Any?>): MediaController {
    // Activation must succeed before the controller connects to the service's component.
    assertNull(call("activate", SharedRef(exo), info))
    val token = SessionToken(app, ComponentName(app, NecroMediaService::class.java))
    return await(MediaController.Builder(app, token).buildAsync())
  }

  @Test
  fun activateServesCommandsUpdatesAndDeactivates() {
    // A shared object that is not a player is rejected with ERR_NOT_A_PLAYER.
    assertEquals("ERR_NOT_A_PLAYER", call("activate", SharedRef("recorder"), mapOf("title" to "A")))
    val c = activate(
      mapOf("title" to "Night", "artist" to "Nova", "album" to "Roads", "artworkUrl" to "http://127.0.0.1:9/a.png", "hasNext" to true),
    )
    val m = c.mediaMetadata
    assertEquals(listOf("Night", "Nova", "Roads", "http://127.0.0.1:9/a.png"), listOf(m.title, m.artist, m.albumTitle, m.artworkUri).map { it.toString() })
    // hasNext true offers skip to next, and speed changes are not offered.
    assertTrue(c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
    assertFalse(c.isCommandAvailable(Player.COMMAND_SET_SPEED_AND_PITCH))
    settle(300) { shadowOf(nm).allNotifications.isNotEmpty() }
    val note = shadowOf(nm).allNotifications.single()
    assertEquals(MediaHub.CHANNEL_ID, note.channelId)
    assertEquals("Night", note.extras.getCharSequence("android.title").toString())
    exo.play()
    settle(300) { c.isPlaying }
    assertTrue(c.isPlaying)

    c.play(); c.pause(); c.seekToNext(); c.seekToPrevious(); c.stop()
    settle()
    assertEquals(listOf("play", "pause", "next", "previous", "stop"), events)
    assertFalse(exo.playWhenReady)

    // The session offers exactly two button preferences: back first, then forward.
    val (back, forward) = c.mediaButtonPreferences.map { it.sessionCommand!! }
    // Forward from 55 s lands at 59.5 s, inside the 60 s track, not at 65 s. Back from 4 s stops
    // at 0.
    for ((from, command, to) in listOf(Triple(55_000L, forward, 59_500L), Triple(4_000L, back, 0L))) {
      c.seekTo(from)
      settle()
      await(c.sendCustomCommand(command, Bundle.EMPTY))
      settle()
      assertEquals(to, exo.currentPosition)
    }

    assertNull(call("update", mapOf("title" to "Morning", "artworkUrl" to "content://cover", "hasNext" to false)))
    settle()
    assertEquals("Morning", c.mediaMetadata.title.toString())
    assertNull(c.mediaMetadata.artworkUri)
    assertFalse(c.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))

    call("deactivate")
    settle()
    // Deactivation clears both of MediaHub's references and removes the notification.
    assertNull(MediaHub.session)
    assertNull(MediaHub.service)
    assertTrue(shadowOf(nm).allNotifications.isEmpty())
  }

  @Test
  fun setLabelsRenamesChannelAndButtons() {
    // Labels set before activation apply to the channel and buttons it creates. The missing
    // seekForward keeps "Forward 10 s".
    call("setLabels", mapOf("channelName" to "Music", "seekBack" to "Rewind"))
    val c = activate(mapOf("title" to "A"))
    assertEquals("Music", nm.getNotificationChannel(MediaHub.CHANNEL_ID).name)
    assertEquals(listOf("Rewind", "Forward 10 s"), c.mediaButtonPreferences.map { it.displayName })

    // A blank seekBack falls back to "Back 10 s". New labels reach the live channel, buttons and
    // notification action.
    call("setLabels", mapOf("channelName" to "Tunes", "seekBack" to " ", "seekForward" to "Skip"))
    settle()
    assertEquals("Tunes", nm.getNotificationChannel(MediaHub.CHANNEL_ID).name)
    assertEquals(listOf("Back 10 s", "Skip"), c.mediaButtonPreferences.map { it.displayName })
    settle(300) { shadowOf(nm).allNotifications.isNotEmpty() }
    assertTrue(shadowOf(nm).allNotifications.single().actions.any { it.title == "Skip" })
  }
}
