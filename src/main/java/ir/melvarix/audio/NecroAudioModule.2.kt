package ir.melvarix.audio

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Expo module that bridges the JS layer to the voice engine, call notifications, push and launch
 * actions. Engine lifecycle and route work run one at a time on the control thread.
 */
class NecroAudioModule : Module() {
    private companion object

    /** The one running engine. [Volatile] so reads off the [control] thread are not stale. */
    @Volatile
    private var engine: VoiceEngine? = null

    /** Also handed to [LkGate] while this module is alive. */
    private val controls = CallControls()

    /**
     * A single thread, so queued start, stop, route and capture tasks run one at a time in the
     * order they were submitted.
     */
    private val control: ExecutorService = Executors.newSingleThreadExecutor()

    // Incremented for every route request before it is queued.
    private val routeTicket = AtomicInteger()

    /**
     * Lazy, so the tick thread is started only on first use. OnDestroy checks isInitialized so
     * that it never starts a thread just to quit it.
     */
    private val tickLooper: Lazy<Looper> = lazy {
        HandlerThread("NecroAudioTick").apply { start() }.looper
    }

    private val tick = object : Runnable {
        override fun run() {
            sendEvent("onTick", emptyMap<String, Any>())
        }
    }

    // Process-wide sinks installed in OnCreate; OnDestroy clears them only if they are still these.
    private val incomingAction: (String, Int, Int) -> Unit = { name: String, id: Int, sub: Int ->
        sendEvent("onIncomingAction", mapOf("action" to name, "id" to id, "sub" to sub))
    }
    /**
     * This reads the current activity each time it is called, not once when installed.
     */
    private val appActivity: () -> Activity? = { appContext.currentActivity }
    private val launchPoke: () -> Unit = { sendEvent("onLaunchAction", emptyMap<String, Any>()) }
    private val tokenEvent: (String) -> Unit = { token: String ->
        sendEvent("onPushToken", mapOf("token" to token))
    }

    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("NecroAudio")

        Events(
            "onFrame",
            "onLevels",
            "onInterruption",
            "onHangupRequested",
            "onError",
            "onIncomingAction",
            "onTick",
            "onLaunchAction",
            "onPushToken",
            "onRoute"
        )

        // ── Incoming calls ───────────────────────────────────────────────
        OnCreate {
            // Each create overwrites these process-wide slots, so the most recently created module
            // receives the events.
            IncomingCallNotifier.onAction = incomingAction
            IncomingCallNotifier.activity = appActivity
            LaunchActions.onPending = launchPoke
            NecroPush.onToken = tokenEvent
            LkGate.controls = controls
        }

        OnNewIntent { intent ->
            appContext.reactContext?.let { LaunchActions.take(it, intent) }
        }

        OnActivityEntersForeground {
            appContext.currentActivity?.let {
                LaunchActions.take(it.applicationContext, it.intent)
                // The lock-screen flags belong to the Activity, so they are reapplied on every resume.
                IncomingCallNotifier.reapplyLockScreen(it)
            }
        }

        // ── Availability ─────────────────────────────────────────────────
        Function("isOpusEncoderAvailable") { VoiceEngine.isOpusEncoderAvailable() }

        // ── Engine lifecycle ─────────────────────────────────────────────
        // The work is queued through onControl, which settles the promise.
        AsyncFunction("start") { opts: StartOptions, promise: Promise ->
            onControl(promise) { startEngine(opts, promise) }
        }

        AsyncFunction("stop") { promise: Promise ->
            onControl(promise) { stopEngine(promise) }
        }

        // ── Output route ─────────────────────────────────────────────────
        // Each route request takes a ticket before it is queued.
        AsyncFunction("setSpeaker") { enabled: Boolean, promise: Promise ->
            val ticket = routeTicket.incrementAndGet()
            onControl(promise) { applySpeaker(ticket, promise, enabled) }
        }

        AsyncFunction("callRoutes") { promise: Promise ->
            onControl(promise) { callRoutesAsync(promise) }
        }

        AsyncFunction("setRoute") { route: String, promise: Promise ->
            val ticket = routeTicket.incrementAndGet()
            onControl(promise) { applyRoute(ticket, promise, route) }
        }

        // Not queued: applied directly to the engine and to the LiveKit gate.
        Function("setMuted") { muted: Boolean ->
            engine?.setMuted(muted)
            // The gate is updated even when no engine is running.
            LkGate.setMuted(muted)
        }

        // ── Capture ──────────────────────────────────────────────────────
        AsyncFunction("setCapture") { enabled: Boolean, promise: Promise ->
            onControl(promise) { applyCapture(enabled, promise) }
        }

        Function("denoiseAvailable") { VoiceEngine.denoiseAvailable() }

        Function("lkGateAttach") { LkGate.attach() }
        Function("lkGateDetach") { LkGate.detach() }
        Function("lkGateState") { LkGate.state() }

        Function("setDeafened") { deafened: Boolean ->
            engine?.setDeafened(deafened)
        }

        // ── Typing guard ─────────────────────────────────────────────────
        Function("setTypingGuard") { on: Boolean ->
            controls.typing.set(on, SystemClock.elapsedRealtime())
        }

        Function("noteKeystroke") {
            controls.typing.keystroke(SystemClock.elapsedRealtime())
        }

        Function("setVadGate") { on: Boolean ->
            controls.setVadGate(on)
        }

        // Non-finite values fall back to -45 dB; the rest are clamped to [-70, -20].
        Function("setVadThreshold") { db: Double ->
            val value = if (db.isFinite()) db.coerceIn(-70.0, -20.0) else -45.0
            controls.setVadThresholdDb(value)
        }

        Function("setProcessing") { ec: Boolean, ns: Boolean, agc: Boolean ->
            controls.setEchoCancellation(ec)
            controls.setNoiseSuppression(ns)
            controls.setAutoGainControl(agc)
        }

        // ── Cues ─────────────────────────────────────────────────────────
        Function("playCue") { name: String ->
            // A running engine means a call is up.
            Cues.play(name, engine != null)
        }

        Function("setRinging") { on: Boolean ->
            Cues.setRinging(appContext.reactContext?.applicationContext, on)
        }

        // ── Logo sound ───────────────────────────────────────────────────
        Function("logoSoundPrepare") { path: String ->
            LogoSound.prepare(this@NecroAudioModule.context, path)
        }

        AsyncFunction("logoSoundStart") { id: Int, promise: Promise ->
            LogoSound.start(id, promise)
        }

        Function("logoSoundStop") {
            LogoSound.stop()
        }

        // ── App update ───────────────────────────────────────────────────
        // Package name of the installer, or null when it cannot be resolved.
        Function("installSource") {
            // Any failure, such as an unknown package, yields null instead of throwing into JS.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.packageManager
                        .getInstallSourceInfo(context.packageName)
                        .installingPackageName
                } else {
                    // Before Android R only the deprecated lookup exists.
                    @Suppress("DEPRECATION")
                    context.packageManager.getInstallerPackageName(context.packageName)
                }
            } catch (_: Exception) {
                null
            }
        }

        // ── Remote peers ─────────────────────────────────────────────────
        // Without an engine these are dropped.
        Function("setPeerVolume") { id: Int, volume: Double ->
            engine?.setPeerVolume(id, volume.toFloat())
        }

        Function("pushOpus") { id: Int, data: ByteArray ->
            engine?.pushOpus(id, data)
        }

        Function("pushPcm") { id: Int, data: ByteArray ->
            engine?.pushPcm(id, data)
        }

        Function("removePeer") { id: Int ->
            engine?.removePeer(id)
        }

        // ── Soundboard ───────────────────────────────────────────────────
        Function("pushSoundboard") { id: Int, wav: ByteArray, loop: Boolean ->
            engine?.pushSoundboard(id, wav, loop)
        }

        Function("removeSoundboard") { id: Int ->
            engine?.removeSoundboard(id)
        }

        // ── Listen-back ──────────────────────────────────────────────────
        Function("setOwnPlayback") { on: Boolean ->
            controls.setOwnPlayback(on)
            // The setting goes to controls even when no engine exists.
            engine?.setOwnPlayback(on)
        }

        // ── Stats ────────────────────────────────────────────────────────
        Function("getStats") {
            // Without an engine the result is an empty map, never null.
            engine?.stats() ?: emptyMap<String, Any>()
        }

        // ── Incoming call ────────────────────────────────────────────────
        Function("showIncomingCall") { notice: IncomingCallNotice ->
            IncomingCallNotifier.show(context, notice)
        }

        Function("cancelIncomingCall") {
            IncomingCallNotifier.cancel(context)
        }

        // A missing id or conversation id is passed as 0.
        Function("startRinging") { id: Int?, conversationId: Int? ->
            IncomingCallNotifier.startRinging(context, id ?: 0, conversationId ?: 0)
        }

        Function("stopRinging") {
            IncomingCallNotifier.stopRinging()
        }

        Function("noteRing") { id: Int, conversationId: Int? ->
            IncomingCallNotifier.noteRing(context, id, conversationId ?: 0)
        }

        Function("releaseLockScreen") { release: Boolean ->
            IncomingCallNotifier.releaseLockScreen(release)
        }

        Function("canUseFullScreenIntent") {
            IncomingCallNotifier.canUseFullScreenIntent(context)
        }

        // ── Notifications (FCM) ──────────────────────────────────────────
        AsyncFunction("pushConfigure") { cfg: PushConfig ->
            NecroPush.configure(context, cfg.appId, cfg.apiKey, cfg.projectId, cfg.senderId)
        }

        AsyncFunction("pushGetToken") { promise: Promise ->
            NecroPush.getToken(context) { token -> promise.resolve(token) }
        }

        Function("pushSetSession") { server: String?, userId: Int ->
            NecroPush.setSession(context, server, userId)
        }

        Function("pushSetRegistered") { server: Int ->
            NecroPush.setRegistered(context, server)
        }

        Function("pushSetAccounts") { tenture: String ->
            NecroPush.setAccounts(context, tenture)
        }

        AsyncFunction("pushDeleteToken") { promise: Promise ->
            NecroPush.deleteToken(context) { promise.resolve(it) }
        }

        Function("setRealtimeConnected") { on: Boolean ->
            NecroPush.setRealtimeConnected(on)
        }

        Function("setLanguage") { tag: String ->
            NecroPush.setLanguage(context, tag)
        }

        Function("setNotifyPrefs") { messages: Boolean, mentions: Boolean, threads: Boolean, tenture: Boolean ->
            NecroPush.setNotifyPrefs(context, messages, mentions, threads, tenture)
        }

        // ── Launch actions ───────────────────────────────────────────────
        Function("takeLaunchAction") {
            // Read the live activity's intent too before handing out what is pending.
            appContext.currentActivity?.let {
                LaunchActions.take(it.applicationContext, it.intent)
            }
            // Taken after the live intent has been read, so that intent's action is included.
            LaunchActions.takePending()
        }

        // ── Messages ─────────────────────────────────────────────────────
        Function("showMessageNotification") { notice: MessageNotice ->
            MessageData.from(notice)?.let { MessageNotifier.showLater(context, it) }
        }

        Function("cancelConversationNotification") { conversationId: Int ->
            MessageNotifier.cancel(context, conversationId)
        }

        Function("areNotificationsEnabled") {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            manager.areNotificationsEnabled()
        }

        // ── MIUI ─────────────────────────────────────────────────────────
        Function("openAutostartSettings") {
            openAutostartSettings()
        }
        Function("miuiPopupsAllowed") {
            miuiPopupsAllowed()
        }

        Function("openMiuiPermissions") {
            openMiuiPermissions()
        }

        OnDestroy {
            // Only clear the sinks this instance installed.
            if (IncomingCallNotifier.onAction === incomingAction) {
                IncomingCallNotifier.onAction = null
                IncomingCallNotifier.activity = null
                IncomingCallNotifier.stopRinging()
                appContext.reactContext?.let {
                    IncomingCallNotifier.noteRing(it, 0)
                    IncomingCallNotifier.cancel(it)
                }
            }
            if (LaunchActions.onPending === launchPoke) {
                LaunchActions.onPending = null
            }
            if (NecroPush.onToken === tokenEvent) {
                NecroPush.onToken = null
            }
            // This is cleared unconditionally, even when another instance owns the push sink.
            NecroPush.setRealtimeConnected(false)
            // Captured here, on the destroying thread, before the release task is queued.
            val reactContext = appContext.reactContext

            Cues.stopRing()

            // Release the engine on the control thread, waiting at most two seconds.
            try {
                // The explicit Runnable selects the submit(Runnable) overload. A timeout,
                // interruption or failure of the release is swallowed so that destroy always
                // continues.
                control.submit(Runnable { releaseEngine(reactContext) })
                    .get(2000L, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
            }
            // This runs after the wait. If the release timed out, it may still be running;
            // shutdown only refuses new tasks, it does not stop the running one.
            control.shutdown()
            if (tickLooper.isInitialized()) {
                // Tick callbacks are removed first so that no tick is delivered while the looper
                // drains and quits.
                tickHandler.removeCallbacks(tick)
                tickLooper.value.quitSafely()
            }
        }
    }
}
