package ir.melvarix.audio

/**
 * Remembers what the gate decided for each captured frame, keyed by presentation time.
 * A bounded ring: when it is full it starts over and counts that in [resyncs].
 */
class GateDecisions(private val capacity: Int = 64) {
  private val pts = LongArray(capacity)
  private val flags = IntArray(capacity)
  private var head = 0
  private var size = 0
  var resyncs = 0
    private set

  fun push(ptsUs: Long, voiced: Boolean, last: Boolean) {
    // A full ring is emptied rather than overwriting its oldest entry.
    if (size == capacity) { head = 0; size = 0; resyncs += 1 }
    val i = (head + size) % capacity
    pts[i] = ptsUs
    flags[i] = (if (voiced) VOICED else 0) or (if (last) LAST else 0)
    size += 1
  }

  /**
   * Forgets the entry [push] just stored, if it is the one for [ptsUs].
   */
  fun dropNewest(ptsUs: Long) {
    // Only the newest entry can be dropped, and only when its time matches.
    if (size != 0 && pts[(head + size - 1) % capacity] == ptsUs) size -= 1
  }

  /**
   * The decision for [ptsUs], discarding it and every older one; without a match the oldest
   * entry is taken instead, and [VOICED] when there is none left.
   */
  fun take(ptsUs: Long): Int {
    for (i in 0 until size) {
      val at = (head + i) % capacity
      if (pts[at] == ptsUs) {
        // Drops the match and everything older: a match at the third entry removes three.
        head = (at + 1) % capacity
        size -= i + 1
        return flags[at]
      }
    }
    // With nothing recorded, the frame is treated as voiced.
    if (size == 0) return VOICED
    val flag = flags[head]
    head = (head + 1) % capacity
    size -= 1
    return flag
  }

  fun clear() { head = 0; size = 0 }

  companion object {
    const val VOICED = 1
    const val LAST = 2
  }
}
