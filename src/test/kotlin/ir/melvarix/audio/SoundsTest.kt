package ir.melvarix.audio

import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import expo.modules.kotlin.Promise
import ir.melvarix.example.PcmTrackShadow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PcmTrackShadow::class])
class SoundsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val players = ArrayList<MediaPlayer>()

  init {
    ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
  }

  private fun states() = players.map { shadowOf(it).state }

  private fun await(what: () -> Any?, want: Any?) {
    val end = System.currentTimeMillis() + 5000
    while (what() != want && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(want, what())
  }

  @Test fun logoVariantsPlayOneAtATime() {
    val file = File(app.cacheDir, "logo.ogg").apply { writeBytes(ByteArray(8)) }.path
    ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.ogg"), java.io.IOException("no file"))
    LogoSound.prepare(app, file)
    var resolved: Any? = null
    LogoSoundStartFunction()(arrayOf(2), object : Promise {
      override fun resolve(value: Any?) { resolved = value }
      override fun reject(code: String, message: String?, cause: Throwable?) { resolved = code }
    })
    assertEquals(true, resolved)
    assertEquals(ir.melvarix.audio.R.raw.necro_logo_boing, shadowOf(players[2]).sourceResId)
    assertEquals(listOf(State.PREPARED, State.PREPARED, State.STARTED, State.PREPARED), states())
    val got = ArrayList<Boolean>()
    LogoSound.start(0, got::add)
    assertEquals(listOf(State.STARTED, State.PREPARED, State.PAUSED, State.PREPARED), states())
    LogoSound.start(4, got::add)
    // A path that cannot be read leaves variant 0 out; the built-in sounds stay.
    LogoSound.prepare(app, "/missing.ogg")
    LogoSound.start(0, got::add)
    LogoSound.start(3, got::add)
    LogoSound.stop()
    LogoSound.start(3, got::add)
    assertEquals(listOf(true, false, false, true, false), got)
    assertEquals(List(8) { State.END }, states().filter { it != State.IDLE })
  }

  @Test fun cuesAndRinging() {
    Cues.play("message")
    Cues.play("mute", inCall = true)
    Cues.play("undeafen")
    Cues.play("whistle")
    await({ PcmTrackShadow.played.sorted() }, listOf("usage 2, 5760 samples", "usage 5, 10080 samples", "usage 5, 6719 samples"))

    Cues.setRinging(app, true)  // no default ringtone: nothing rings
    RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse("content://media/internal/audio/media/7"))
    app.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    Cues.setRinging(app, true)
    Cues.setRinging(app, true)
    await({ states().count { it == State.STARTED } }, 1)
    Cues.setRinging(app, false)
    await({ states().count { it == State.STARTED } }, 0)
  }
}
