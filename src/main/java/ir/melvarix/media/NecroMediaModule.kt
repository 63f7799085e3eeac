/*
 * Exposes an Expo module that hands a Media3 player and track metadata to MediaHub and relays its
 * commands back to JavaScript. Calls convert MediaInfo to TrackInfo on the calling thread, then
 * post activation, updates, labels and deactivation to the main looper. Creation registers the
 * command listener, and destruction removes it and deactivates MediaHub.
 */
package ir.melvarix.media

import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.sharedobjects.SharedObject
import expo.modules.kotlin.sharedobjects.SharedRef

class NecroMediaModule : Module() {
  private val main = Handler(Looper.getMainLooper())

  private val commandListener = MediaHub.CommandListener { command ->
    sendEvent("onCommand", mapOf("command" to command))
  }

  override fun definition() = ModuleDefinition {
    Name("NecroMedia")

    Events("onCommand")

    OnCreate {
      MediaHub.listener = commandListener
    }

    Function("activate") { player: SharedObject, info: MediaInfo ->
      val base = (player as? SharedRef<*>)?.ref as? Player ?: throw NotAPlayerException()
      val context = appContext.reactContext?.applicationContext ?: throw NoContextException()
      val track = trackInfo(info)
      main.post {
        MediaHub.activate(context, base, track, this@NecroMediaModule)
      }
      Unit
    }

    Function("update") { info: MediaInfo ->
      val track = trackInfo(info)
      main.post { MediaHub.update(track) }
      Unit
    }

    Function("setLabels") { record: MediaLabelsRecord ->
      val context = appContext.reactContext?.applicationContext
      val labels = MediaLabels(record.channelName, record.seekBack, record.seekForward)
      main.post { MediaHub.setLabels(context, labels) }
      Unit
    }

    Function("deactivate") {
      main.post { MediaHub.deactivate(null) }
      Unit
    }

    OnDestroy {
      // The listener is cleared only while it is still this module's, so a listener set later is
      // kept.
      if (MediaHub.listener == commandListener) MediaHub.listener = null
      main.post { MediaHub.deactivate(this@NecroMediaModule) }
    }
  }

  // Artwork is only kept for http(s) URLs.
  private fun trackInfo(info: MediaInfo): TrackInfo = TrackInfo(
    title = info.title,
    artist = info.artist,
    album = info.album,
    artworkUri = info.artworkUrl?.takeIf { it.startsWith("https://") || it.startsWith("http://") }?.let { Uri.parse(it) },
    hasNext = info.hasNext,
  )
}
