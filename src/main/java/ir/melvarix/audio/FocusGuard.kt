package ir.melvarix.audio

class FocusGuard(private val graceMs: Long = OWN_GRACE_MS) {
  private var ownPlayback = false
  /**
   * Half of MIN_VALUE keeps now - ownEndedAt from overflowing and puts the first loss outside the
   * grace period.
   */
  private var ownEndedAt = Long.MIN_VALUE / 2
  private var lost = false
  private var lostToOwn = false
  private var shown = false

  /**
   * True means the caller should reclaim focus right away.
   */
  fun setOwnPlayback(active: Boolean, now: Long): Boolean {
    if (active == ownPlayback) return false
    ownPlayback = active
    if (active) return false
    ownEndedAt = now
    // Only a loss that began during or just after our own playback asks for an immediate reclaim.
    return lost && lostToOwn
  }

  /**
   * The new interrupted state when it changes; null while the loss may still be caused by
   * our own playback.
   */
  fun onLoss(now: Long): Boolean? {
    lost = true
    // A loss within graceMs of our playback ending is still put down to it.
    if (ownPlayback || now - ownEndedAt < graceMs) {
      lostToOwn = true
      return null
    }
    lostToOwn = false
    return show(true)
  }

  fun onGain(): Boolean? {
    lost = false
    lostToOwn = false
    return show(false)
  }

  /**
   * True once a loss put down to our own playback is still there after the grace period.
   */
  fun check(now: Long): Boolean =
    !ownPlayback && lost && lostToOwn && now - ownEndedAt >= graceMs

  /**
   * Settles the loss after an attempt to regain focus.
   */
  fun reclaimed(granted: Boolean): Boolean? {
    lostToOwn = false
    if (granted) {
      lost = false
      return show(false)
    }
    return show(true)
  }

  private fun show(interrupted: Boolean): Boolean? {
    // Null when nothing changed, so callers act only on transitions.
    if (interrupted == shown) return null
    shown = interrupted
    return interrupted
  }

  companion object {
    const val OWN_GRACE_MS = 1500L
  }
}
