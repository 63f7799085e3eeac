package ir.melvarix.audio

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import expo.modules.kotlin.modules.Module
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class NecroAudioModule : Module() {

    private companion object {
        const val DESTROY_WAIT_MS = 2000L
        const val MIUI_OP_BACKGROUND_START = 10021
        const val MIUI_OP_SHOW_WHEN_LOCKED = 10020
        const val TICK_MS = 1000L
    }

    /** The live voice engine, if any; read and written from more than one thread. */
    @Volatile private var engine: VoiceEngine? = null

    internal val controls = CallControls()

    /** Single-thread executor that serialises call control work. */
    private val control: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "necro-audio-control") }

    /** Ticket counter for audio re-route tasks. */
    private val routeTicket = AtomicInteger()

    // The tick thread and its handler are only created on first use.
    private val tickLooper: Looper by lazy {
        // start() must come before reading looper, because a HandlerThread hands back a null
        // looper until its thread is alive.
        HandlerThread("necro-call-tick").apply { start() }.looper
    }
    /**
     * Work posted here runs on the tick thread, not the main looper.
     */
    private val tickHandler by lazy { Handler(tickLooper) }

    private val tick = NecroAudioTick(this)

    // ── callbacks → JS events ────────────────────────────────────────────────────────────

    private val incomingAction: (String, Int, Int) -> Unit = { event, conversationId, account ->
        sendEvent("onIncomingAction", mapOf(
            "action" to event,
            "conversationId" to conversationId,
            "account" to account,
        ))
    }

    /**
     * Read fresh on every call, so it gives null whenever no activity is current.
     */
    private val appActivity: () -> Activity? = { appContext.currentActivity }
    private val launchPoke: () -> Unit = { sendEvent("onLaunchAction", emptyMap<String, Any>()) }
    private val tokenEvent: (String) -> Unit = { token ->
        sendEvent("onPushToken", mapOf("token" to token))
    }

    private val listener = NecroAudioListener(this)

    /**
     * Checked again on every read, and throws IllegalArgumentException when the React context is
     * gone.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext) { "React context is not available" }

}
