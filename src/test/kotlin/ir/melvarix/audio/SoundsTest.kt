/*
 * Plays the module's ringtone, cues and logo sounds under Robolectric. ShadowMediaPlayer's create
 * listener records every MediaPlayer the module makes, and PcmTrackShadow records the PCM cues.
 * states() lists each player's shadow state in creation order, so assertions follow how many
 * players the module made and which are live. eventually() polls for up to five seconds for
 * results that land after the call returns.
 */
package ir.melvarix.audio

import android.media.MediaPlayer
import ir.melvarix.app.ExpoHost
import ir.melvarix.example.PcmTrackShadow
import ir.melvarix.example.notifyHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PcmTrackShadow::class])
class SoundsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host = ExpoHost(app).apply { load(NecroAudioModule()) }
  private val device = notifyHost(app) { host }
  private val players = ArrayList<MediaPlayer>()
  private fun call(name: String, vararg args: Any?) = host.call("NecroAudio", name, args.toList()).value
  /**
   * This takes the same lock as the create listener that adds to players.
   */
  private fun states() = synchronized(players) { players.map { shadowOf(it).state } }

  init {
    ShadowMediaPlayer.setCreateListener { p, _ -> synchronized(players) { players.add(p) } }
  }

  private fun eventually(want: Any?, got: () -> Any?) {
    val end = System.currentTimeMillis() + 5000
    while (got() != want && System.currentTimeMillis() < end) Thread.sleep(20)
    assertEquals(want, got())
  }

  @Test fun ringingAndCues() {
    device.getValue("ringtone")(listOf("content://media/internal/audio/media/7", 5))
    call("setRinging", true)
    call("setRinging", true)  // a ringtone that plays is left alone
    // The second setRinging makes no further player: of the two, the first has ended and the
    // second is playing.
    eventually(listOf(State.END, State.STARTED)) { states() }
    call("setRinging", false)
    eventually(listOf(State.END, State.END)) { states() }

    PcmTrackShadow.played.clear()
    // Five cue names give four recorded lines, and sorting makes the check independent of the
    // order in which they finish.
    for (cue in listOf("message", "poke", "mute", "undeafen", "whistle")) call("playCue", cue)
    eventually(listOf("usage 2, 23520 samples", "usage 5, 10080 samples", "usage 5, 5760 samples", "usage 5, 6719 samples")) {
      PcmTrackShadow.played.sorted()
    }
  }

  @Test fun logoVariantsPlayOneAtATime() {
    call("logoSoundPrepare", device.getValue("soundFile")(emptyList()))
    // Variant 2 is the third player created and plays the boing resource, while the other three
    // stay prepared.
    assertEquals(true, call("logoSoundStart", 2))
    assertEquals(R.raw.necro_logo_boing, shadowOf(players[2]).sourceResId)
    assertEquals(listOf(State.PREPARED, State.PREPARED, State.STARTED, State.PREPARED), states())
    assertEquals(true, call("logoSoundStart", 0))
    // Starting variant 0 pauses variant 2, so only one plays at a time.
    assertEquals(listOf(State.STARTED, State.PREPARED, State.PAUSED, State.PREPARED), states())
    // There is no variant 4, so it returns false.
    assertEquals(false, call("logoSoundStart", 4))
    // A path that cannot be read leaves variant 0 out; the built-in sounds stay until stop.
    call("logoSoundPrepare", "/sdcard/missing.ogg")
    // An unreadable path refuses variant 0, while built-in variant 3 still starts.
    assertEquals(listOf(false, true), listOf(call("logoSoundStart", 0), call("logoSoundStart", 3)))
    call("logoSoundStop")
    assertEquals(false, call("logoSoundStart", 3))
    // After stop, every player that left the idle state has been released.
    assertEquals(List(8) { State.END }, states().filter { it != State.IDLE })
  }
}
