/*
 * Bridges JavaScript to a native voice engine, call and message notifications, push tokens, launch
 * actions and MIUI settings screens, all through one Expo module definition. Engine start and
 * stop, route changes, route queries and capture changes are queued one at a time on a daemon
 * control thread by onControl, which rejects the promise if the work throws. Quick setters act
 * directly on the volatile engine field, which may be null, or on the shared controls object.
 * OnCreate installs this instance's callbacks on shared singletons, and OnDestroy removes only
 * those. OnDestroy also releases the engine on the control thread within a bounded wait, then
 * shuts down the executor and the tick looper.
 */
package ir.melvarix.audio

import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class NecroAudioModule : Module() {

    internal companion object {
        /**
         * Upper bound on how long OnDestroy blocks while the queued engine release runs; after
         * this the wait is abandoned and teardown continues.
         */
        const val DESTROY_WAIT_MS = 2000L
        /**
         * This and the next code are passed as AppOps op codes to checkOpNoThrow in
         * miuiPopupsAllowed, and both must report MODE_ALLOWED.
         */
        const val MIUI_OP_BACKGROUND_START = 10021
        const val MIUI_OP_SHOW_WHEN_LOCKED = 10020
        const val TICK_MS = 1000L
    }

    /** The live voice engine, if any; read and written from more than one thread. */
    @Volatile
    internal var engine: VoiceEngine? = null

    /**
     * One instance is shared with LkGate in OnCreate and written by the typing, VAD, processing
     * and listen-back setters, even while no engine exists.
     */
    internal val controls = CallControls()

    /** Single-thread executor that serialises call control work. */
    private val control: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "necro-audio-control").apply { isDaemon = true }
    }

    /** Ticket counter for audio re-route tasks. */
    internal val routeTicket = AtomicInteger()

    // The tick thread and its handler are only created on first use.
    private val tickLooper: Lazy<Looper> = lazy {
        // The thread is started inside the lazy block, so nothing runs until tickHandler is first
        // touched. Keeping tickLooper as a Lazy lets teardown check isInitialized() without
        // creating a thread just to quit it.
        HandlerThread("necro-call-tick").apply { start() }.looper
    }
    internal val tickHandler by lazy { Handler(tickLooper.value) }

    /**
     * The same tick instance must be the one removed from tickHandler in stopEngineNow and
     * OnDestroy, since removeCallbacks matches by identity.
     */
    internal val tick = NecroAudioTick(this)

    // ── callbacks → JS events ────────────────────────────────────────────────────────────

    private val incomingAction: (String, Int, Int) -> Unit = { event, conversationId, account ->
        sendEvent("onIncomingAction", mapOf(
            "action" to event,
            "conversationId" to conversationId,
            "account" to account,
        ))
    }

    /**
     * These callbacks are fields rather than lambdas built in OnCreate, so OnDestroy can compare
     * the installed sinks by identity and clear only the ones this instance put there.
     */
    private val appActivity: () -> Activity? = { appContext.currentActivity }
    private val launchPoke: () -> Unit = { sendEvent("onLaunchAction", emptyMap<String, Any>()) }
    private val tokenEvent: (String) -> Unit = { token ->
        sendEvent("onPushToken", mapOf("token" to token))
    }

    internal val listener = NecroAudioListener(this)

    /**
     * requireNotNull throws IllegalArgumentException once the React context is gone, so any
     * function that reads this fails instead of running without a context.
     */
    internal val context: Context
        get() = requireNotNull(appContext.reactContext) { "React context is not available" }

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
            // These are shared singleton slots, so a later module instance overwrites them; the
            // identity checks in OnDestroy keep an older instance from clearing a newer one's
            // sinks.
            IncomingCallNotifier.onAction = incomingAction
            IncomingCallNotifier.activity = appActivity
            LaunchActions.onPending = launchPoke
            NecroPush.onToken = tokenEvent
            LkGate.controls = controls
        }

        // Intents delivered to an already running activity are parsed here; without a React
        // context the intent is ignored.
        OnNewIntent { intent ->
            appContext.reactContext?.let { LaunchActions.take(it, intent) }
        }

        // Lock-screen flags and pending launch intents are applied from the current activity each
        // time it returns to the foreground.
        OnActivityEntersForeground {
            appContext.currentActivity?.let {
                LaunchActions.take(it.applicationContext, it.intent)
                // The lock-screen flags belong to the Activity, so they are reapplied on every resume.
                IncomingCallNotifier.reapplyLockScreen(it)
            }
        }

        // ── Availability ─────────────────────────────────────────────────
        Function("isOpusEncoderAvailable") { OpusSupport.encoderName(VoiceEngine.RATE, 32000) != null }

        // ── Engine lifecycle ─────────────────────────────────────────────
        // The work is queued through onControl, which settles the promise.
        AsyncFunction("start") { opts: StartOptions, promise: Promise ->
            onControl(promise) { startEngine(opts, promise) }
        }

        // Runs on the control thread after any start or route work queued before it.
        AsyncFunction("stop") { promise: Promise ->
            onControl(promise) { stopEngine(promise) }
        }

        // ── Output route ─────────────────────────────────────────────────
        // Each route request takes a ticket before it is queued.
        AsyncFunction("setSpeaker") { enabled: Boolean, promise: Promise ->
            val ticket = routeTicket.incrementAndGet()
            // The ticket is taken on the caller's thread before queuing, so tickets increase in
            // the order the calls arrive even if the queued work runs later.
            onControl(promise) { applySpeaker(ticket, promise, enabled) }
        }

        AsyncFunction("callRoutes") { promise: Promise ->
            onControl(promise) { callRoutesAsync(promise) }
        }

        AsyncFunction("setRoute") { route: String, promise: Promise ->
            val ticket = routeTicket.incrementAndGet()
            // Shares the ticket counter with setSpeaker, so both kinds of route request are
            // numbered in one sequence.
            onControl(promise) { applyRoute(ticket, promise, route) }
        }

        // Not queued: applied directly to the engine and to the LiveKit gate.
        Function("setMuted") { muted: Boolean ->
            engine?.setMuted(muted)
            // The gate flag is set even when no engine is running.
            LkGate.muted = muted
        }

        // ── Capture ──────────────────────────────────────────────────────
        AsyncFunction("setCapture") { enabled: Boolean, promise: Promise ->
            onControl(promise) { applyCapture(enabled, promise) }
        }

        Function("denoiseAvailable") { Denoiser.available }

        Function("lkGateAttach") { LkGate.attach() }
        Function("lkGateDetach") { LkGate.detach() }
        Function("lkGateState") { LkGate.state() }

        // Dropped when no engine is running; unlike setOwnPlayback, nothing keeps the value in
        // controls.
        Function("setDeafened") { deafened: Boolean ->
            engine?.setDeafened(deafened)
        }

        // ── Typing guard ─────────────────────────────────────────────────
        Function("setTypingGuard") { on: Boolean ->
            controls.typing.set(on, SystemClock.elapsedRealtime())
        }

        // elapsedRealtime is monotonic, so typing-guard timing is unaffected by wall-clock
        // changes.
        Function("noteKeystroke") {
            controls.typing.keystroke(SystemClock.elapsedRealtime())
        }

        Function("setVadGate") { on: Boolean ->
            controls.setVadGate(on)
        }

        // Non-finite values fall back to -45 dB; the rest are clamped to [-70, -20].
        Function("setVadThreshold") { db: Double ->
            val value = if (db.isFinite()) db.coerceIn(-70.0, -20.0) else VoiceGate.DEFAULT_DB
            // For example, -80.0 becomes -70.0, -10.0 becomes -20.0, -35.0 is kept, and NaN or
            // infinity takes VoiceGate.DEFAULT_DB.
            controls.setVadThresholdDb(value)
        }

        // The three flags are stored separately on controls, in this order.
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

        // A missing React context is passed on as a null context rather than failing.
        Function("setRinging") { on: Boolean ->
            Cues.setRinging(appContext.reactContext?.applicationContext, on)
        }

        // ── Logo sound ───────────────────────────────────────────────────
        Function("logoSoundPrepare") { path: String ->
            LogoSound.prepare(context, path)
        }

        // BooleanResolver wraps the promise, so LogoSound settles it.
        AsyncFunction("logoSoundStart") { id: Int, promise: Promise ->
            LogoSound.start(id, BooleanResolver(promise))
        }

        Function("logoSoundStop") {
            LogoSound.stop()
        }

        // ── App update ───────────────────────────────────────────────────
        // Package name of the installer, or null when it cannot be resolved.
        Function("installSource") {
            try {
                // API 30 and newer use getInstallSourceInfo; older releases use the deprecated
                // getInstallerPackageName. Any exception, such as an unknown package, turns into
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.packageManager
                        .getInstallSourceInfo(context.packageName)
                        .installingPackageName
                } else {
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
            // The flag is kept in controls first, so it survives when no engine is running, and is
            // also pushed to a live engine.
            engine?.setOwnPlayback(on)
        }

        // ── Stats ────────────────────────────────────────────────────────
        Function("getStats") {
            // JS always receives a map; it is empty when no call is running.
            engine?.stats() ?: emptyMap<String, Any>()
        }

        // ── Incoming call ────────────────────────────────────────────────
        Function("showIncomingCall") { notice: IncomingCallNotice ->
            IncomingCallNotifier.show(context, notice)
        }

        Function("cancelIncomingCall") {
            IncomingCallNotifier.cancel(context)
        }

        // A missing id or conversation id becomes 0 before it reaches the notifier.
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

        // The promise resolves from NecroPush's callback, on whatever thread that callback runs.
        AsyncFunction("pushGetToken") { promise: Promise ->
            NecroPush.getToken(context) { token -> promise.resolve(token) }
        }

        Function("pushSetSession") { server: String?, userId: Int ->
            NecroPush.setSession(context, server, userId)
        }

        Function("pushSetRegistered") { account: Int ->
            NecroPush.setRegistered(context, account)
        }

        Function("pushSetAccounts") { accounts: String ->
            NecroPush.setAccounts(context, accounts)
        }

        // Resolves with whatever value NecroPush passes to the callback.
        AsyncFunction("pushDeleteToken") { promise: Promise ->
            NecroPush.deleteToken(context) { promise.resolve(it) }
        }

        Function("setRealtimeConnected") { on: Boolean ->
            NecroPush.setRealtimeConnected(on)
        }

        Function("setLanguage") { tag: String ->
            NecroPush.setLanguage(context, tag)
        }

        Function("setNotifyPrefs") { messages: Boolean, mentions: Boolean, threads: Boolean, contacts: Boolean ->
            NecroPush.setNotifyPrefs(context, messages, mentions, threads, contacts)
        }

        // ── Launch actions ───────────────────────────────────────────────
        Function("takeLaunchAction") {
            // Read the live activity's intent too before handing out what is pending.
            appContext.currentActivity?.let {
                // The live activity's intent is read first, so an action carried by it is included
                // in what takePending returns.
                LaunchActions.take(it.applicationContext, it.intent)
            }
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
            // Reflects the app-wide notification switch only, not the state of any single channel.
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
                // Ringing is stopped and the incoming-call notice is cleared only when this
                // instance owned the notifier callback.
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
            // Cleared unconditionally, even when another instance owns the push token callback.
            NecroPush.setRealtimeConnected(false)
            // Captured before queuing, so the release task gets the context as it was at destroy
            // time.
            val reactContext = appContext.reactContext

            Cues.stopRing()

            // Release the engine on the control thread, waiting at most two seconds.
            try {
                // Because the executor has one thread, the release runs after all control work
                // queued earlier. Timeout, interruption or failure is swallowed so destroy always
                // continues.
                control.submit(Runnable { releaseEngine(reactContext) })
                    .get(DESTROY_WAIT_MS, TimeUnit.MILLISECONDS)
            } catch (_: Exception) {
            }
            // shutdown lets queued tasks finish, and later onControl calls are rejected with the
            // "shutting down" error.
            control.shutdown()
            if (tickLooper.isInitialized()) {
                // Runs only if the tick thread was created, so teardown never starts a thread just
                // to stop it. quitSafely still runs messages that are already due.
                tickHandler.removeCallbacks(tick)
                tickLooper.value.quitSafely()
            }
        }
    }

    /**
     * The block must settle the promise itself on success; this wrapper only rejects it when the
     * block throws.
     */
    private fun onControl(promise: Promise, block: () -> Unit) {
        try {
            control.execute {
                // A CodedException reaches JS unchanged; any other Throwable is wrapped, with a
                // fallback message when it has none.
                try { block() } catch (e: CodedException) { promise.reject(e) }
                catch (t: Throwable) { promise.reject(AudioControlException(t.message ?: "Audio control failed", t)) }
            }
        } catch (e: RejectedExecutionException) {
            promise.reject(AudioControlException("Audio module is shutting down", e))
        }
    }

    /**
     * Returns true or false only on Xiaomi-family devices with a React context; in every other
     * case it returns null.
     */
    private fun miuiPopupsAllowed(): Boolean? {
        val ctx = appContext.reactContext ?: return null
        if (!isXiaomiFamily()) return null  // not applicable on non-Xiaomi
        return try {
            val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            // The method is looked up by reflection so numeric op codes can be passed; a lookup or
            // invoke failure falls into the catch below.
            val check = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
            )
            val uid = android.os.Process.myUid()
            fun allowed(op: Int): Boolean =
                check.invoke(ops, op, uid, ctx.packageName) as Int == AppOpsManager.MODE_ALLOWED
            // Both ops must be allowed, and && skips the second check when the first fails.
            allowed(MIUI_OP_BACKGROUND_START) && allowed(MIUI_OP_SHOW_WHEN_LOCKED)
        } catch (_: Throwable) {
            null  // AppOps op or reflection unsupported → unknown
        }
    }

    // OEM detection for the popup-permission step (Xiaomi only). Not a UI string.
    private fun isXiaomiFamily(): Boolean =
        listOf(Build.MANUFACTURER, Build.BRAND).any {
            // A null manufacturer or brand counts as an empty string; values are trimmed and
            // lowercased before comparison.
            val s = (it ?: "").trim().lowercase()
            s == "xiaomi" || s == "redmi" || s == "poco"
        }

    private fun openAutostartSettings(): Boolean {
        // An activity is preferred; with only the application context, each intent gets
        // FLAG_ACTIVITY_NEW_TASK, since starting an activity from a non-activity context needs a
        // new task.
        val ctx = appContext.currentActivity ?: appContext.reactContext ?: return false
        val intents = listOf(
            Intent().setComponent(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
            Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null)),
        )
        // The intents are tried in order, and the first one that starts without throwing returns
        // true. The app-details screen is the last fallback.
        for (it in intents) {
            try {
                if (ctx !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(it); return true
            } catch (_: Exception) { /* try next */ }
        }
        // Reached only when every intent threw, for example because no activity handles it.
        return false
    }

    private fun openMiuiPermissions(): Boolean {
        // Same strategy as openAutostartSettings: two explicit editor activities, then the bare
        // action, then app details.
        val ctx = appContext.currentActivity ?: appContext.reactContext ?: return false
        val pkg = ctx.packageName
        val intents = listOf(
            Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
                "com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity",
            ).putExtra("extra_pkgname", pkg),
            Intent("miui.intent.action.APP_PERM_EDITOR").setClassName(
                "com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            ).putExtra("extra_pkgname", pkg),
            Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", pkg),
            Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkg, null)),
        )
        for (it in intents) {
            try {
                if (ctx !is Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(it); return true
            } catch (_: Exception) { /* try next */ }
        }
        return false
    }

    // Stop a call and clear all native call state. The engine stop is skipped if no call is running.
    internal fun stopEngineNow(ctx: Context? = appContext.reactContext) {
        // The field is read and cleared before stopping, so setters on other threads see null and
        // stop reaching the engine that is shutting down.
        val e = engine
        engine = null
        // Cancels a pending tick without creating the tick thread if it was never used.
        if (tickLooper.isInitialized()) tickHandler.removeCallbacks(tick)
        e?.stop()
        // The hangup callback is cleared even when no engine was running. The service is stopped
        // only when a context is available.
        CallService.setOnHangup(null)
        if (ctx != null) CallService.stop(ctx)
    }

    // The control-thread work lives in its own classes; these join them to the definition above.
    private fun startEngine(opts: StartOptions, promise: Promise) = StartEngineAction(this, opts, promise)()

    /**
     * Each wrapper builds a one-shot action object and invokes it immediately on the control
     * thread.
     */
    private fun stopEngine(promise: Promise) = StopEngineAction(this, promise)()

    /**
     * The ticket is passed through unchanged; what the action does with it is decided inside
     * SetSpeakerAction.
     */
    private fun applySpeaker(ticket: Int, promise: Promise, enabled: Boolean) =
        SetSpeakerAction(this, ticket, promise, enabled)()

    private fun callRoutesAsync(promise: Promise) = RoutesQuery(this, promise)()

    private fun applyRoute(ticket: Int, promise: Promise, route: String) = SetRouteAction(this, ticket, promise, route)()

    private fun applyCapture(enabled: Boolean, promise: Promise) = SetCaptureAction(this, enabled, promise)()

    private fun releaseEngine(ctx: Context?) {
        // Without a context, stopEngineNow(null) still stops the engine and tick but skips
        // CallService.stop.
        if (ctx != null) StopEngineTask(this, ctx).run() else stopEngineNow(null)
    }
}
