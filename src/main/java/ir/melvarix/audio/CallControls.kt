package ir.melvarix.audio

/**
 * The call's settings as JS sets them; read on the capture threads of the voice engine and of the
 * LiveKit gate, so they outlive any one engine.
 */
class CallControls {
  val typing = TypingGuardState()

  @Volatile var vadGate = true
    private set
  @Volatile var vadThresholdDb = VoiceGate.DEFAULT_DB
    private set
  @Volatile var echoCancellation = true
    private set
  @Volatile var noiseSuppression = true
    private set
  @Volatile var autoGainControl = true
    private set
  /** The app is playing its own sound beside the call (see [FocusGuard]). */
  @Volatile var ownPlayback = false
    private set

  fun setVadGate(on: Boolean) { vadGate = on }
  fun setVadThresholdDb(db: Double) { vadThresholdDb = db }
  fun setEchoCancellation(on: Boolean) { echoCancellation = on }
  fun setNoiseSuppression(on: Boolean) { noiseSuppression = on }
  fun setAutoGainControl(on: Boolean) { autoGainControl = on }
  fun setOwnPlayback(on: Boolean) { ownPlayback = on }
}
