package ir.melvarix.audio

import kotlin.math.max

/**
 * Latched "is the user typing right now?" flag with a linger window.
 *
 * Typing is treated as still active for [LINGER_MS] after the flag is
 * cleared and after the last keystroke, so a stray un-guard can't disarm
 * the gate while hands are on the keys.
 */
class TypingGuardState {
    /**
     * Only an on-to-off change starts the linger, and max never shortens a later keystroke
     * deadline.
     */
    @Volatile private var active = false
    @Volatile private var lingerUntilMs = 0L

    fun set(on: Boolean, nowMs: Long) {
        if (!on && active) lingerUntilMs = max(lingerUntilMs, nowMs + LINGER_MS)
        active = on
    }

    fun keystroke(nowMs: Long) {
        lingerUntilMs = max(lingerUntilMs, nowMs + LINGER_MS)
    }

    /**
     * Reports off only once active is false and the deadline has passed.
     */
    fun isOn(nowMs: Long): Boolean = active || nowMs < lingerUntilMs

    companion object {
        const val LINGER_MS = 1000L
    }
}
