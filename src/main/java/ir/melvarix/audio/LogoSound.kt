package ir.melvarix.audio

import android.content.Context
import android.media.MediaPlayer

/**
 * The sound under the logo animation. Variant 0 is the sound file at the path that prepare() is
 * handed; 1, 2 and 3 are the built-in bloop, boing and kalimba. Players are prepared ahead so
 * that start() sounds at once; stop() ends the sound and releases them.
 */
object LogoSound {
  private val RAW = intArrayOf(R.raw.necro_logo_bloop, R.raw.necro_logo_boing, R.raw.necro_logo_kalimba)

  private val players = HashMap<Int, MediaPlayer>()

  /** Prepares every variant that loads; a blank or unreadable path leaves variant 0 out. */
  @Synchronized
  fun prepare(context: Context, path: String) {
    release()
    if (path.isNotBlank()) {
      val own = MediaPlayer()
      try {
        own.setDataSource(path)
        own.prepare()
        players[0] = own
      } catch (e: Exception) {
        own.release()
      }
    }
    RAW.forEachIndexed { i, id -> MediaPlayer.create(context, id)?.let { players[i + 1] = it } }
  }

  /** Plays [variant] from its start, alone; done gets whether it began to play. */
  @Synchronized
  fun start(variant: Int, done: (Boolean) -> Unit) {
    val player = players[variant]
    if (player == null) {
      done(false)
      return
    }
    val ok = try {
      players.values.forEach { if (it.isPlaying) it.pause() }
      player.seekTo(0)
      player.start()
      true
    } catch (e: Exception) {
      false
    }
    done(ok)
  }

  @Synchronized
  fun stop() = release()

  private fun release() {
    players.values.forEach {
      try {
        if (it.isPlaying) it.stop()
      } catch (e: Exception) {
      }
      it.release()
    }
    players.clear()
  }
}
