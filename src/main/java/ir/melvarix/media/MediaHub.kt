/*
 * MediaHub keeps at most one MediaSession, built around a QueuePlayer that wraps the caller's
 * player and forwards its commands to the listener. activate clears any previous session, then
 * builds a new one with two overflow seek buttons, cached artwork loading and the app's launch
 * intent. It then switches ExoPlayer wake and noisy-audio handling on, attaches the session to the
 * service and builds a controller. deactivate undoes all of this, but only for a null caller or
 * the same `by` object given to activate. setLabels may run at any time and refreshes the channel
 * and the buttons of a live session.
 */
package ir.melvarix.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSourceBitmapLoader
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.CommandButton
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlin.math.max
import kotlin.math.min

/**
 * MediaHub owns the single media session shown on the lock screen and in the
 * notification. Activating always replaces any previous session.
 *
 * Lifecycle: only the caller that currently owns playback (activate/deactivate
 * passes the same `by`) may tear the session down.
 */
object MediaHub {

    /**
     * ensureChannel creates or renames the notification channel under this id.
     */
    const val CHANNEL_ID = "necro_music"

    private const val TAG = "NecroMedia"
    private const val ACTION_SEEK_BACK = "ir.melvarix.media.SEEK_BACK"
    private const val ACTION_SEEK_FORWARD = "ir.melvarix.media.SEEK_FORWARD"
    /**
     * Step for both seek commands: at 25_000 ms, back goes to 15_000; at 4_000, back goes to 0.
     */
    private const val SEEK_STEP_MS = 10_000L

    /** Receives commands forwarded by the session's player. */
    fun interface CommandListener { fun onCommand(command: String) }

    /**
     * The QueuePlayer lambda reads this on every command, so a listener set after activate still
     * receives commands.
     */
    @Volatile var listener: CommandListener? = null

    /**
     * Compared by identity in deactivate, and set only once a session was built.
     */
    private var owner: Any? = null
    /**
     * Non-null exactly while a session is live: set after a successful build and cleared first in
     * deactivate.
     */
    var session: MediaSession? = null
        private set
    private var player: QueuePlayer? = null
    /**
     * If still null when activate runs, the new session is not attached to the service.
     */
    var service: NecroMediaService? = null
    /**
     * Kept so that deactivate can turn off the player settings that exoSettings turned on.
     */
    private var basePlayer: Player? = null

    /**
     * Offered to controllers in onConnect and matched by action string in onCustomCommand.
     */
    private val seekBack = SessionCommand(ACTION_SEEK_BACK, Bundle.EMPTY)
    private val seekForward = SessionCommand(ACTION_SEEK_FORWARD, Bundle.EMPTY)

    /** User-visible strings. They persist across sessions; absent or blank
     *  values fall back to the library's string resources. */
    private var labels = MediaLabels(null, null, null)
    /**
     * Remembered so that a later setLabels call without a context can still update the channel.
     */
    private var appContext: Context? = null

    fun setLabels(context: Context?, next: MediaLabels) {
        context?.let { appContext = it }
        // Data-class equality, so identical labels skip the channel and button work; the context
        // above is stored even then.
        if (next == labels) return
        labels = next
        // With no context ever seen, the labels are only stored and take effect at the next
        // activate.
        val ctx = context ?: appContext ?: return
        ensureChannel(ctx)
        // Refresh buttons on the live session if one is up.
        session?.let {
            // A failed refresh is only logged and leaves the new labels stored.
            try { it.setMediaButtonPreferences(seekButtons(ctx)) }
            catch (e: Exception) { Log.w(TAG, "media buttons update", e) }
        }
    }

    /** Creates the notification channel, or renames it when the configured
     *  name differs from the existing one. */
    private fun ensureChannel(context: Context) {
        // A null or blank name means no channel is created or renamed here.
        val name = labels.channelName?.takeIf { it.isNotBlank() } ?: return
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        try {
            val existing = manager.getNotificationChannel(CHANNEL_ID)
            // Creating a channel whose id already exists updates its name, so this path also
            // renames it.
            if (existing?.name?.toString() == name) return
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW).apply {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        } catch (e: Exception) {
            Log.w(TAG, "notification channel", e)
        }
    }

    /**
     * The order matters: clear the old session, build the new one, record state only if the build
     * succeeds, then attach and bind.
     */
    fun activate(context: Context, base: Player, info: TrackInfo, by: Any) {
        // A null caller skips the owner check, so any current session is torn down.
        deactivate(null) // single session, always
        appContext = context
        ensureChannel(context)
        val qp = QueuePlayer(base) { command -> listener?.onCommand(command) }
        qp.setInfo(info)
        // The counter is incremented even when the build fails, so each session id in the process
        // is different.
        val builder = MediaSession.Builder(context, qp)
            .setId("necro_media_${++sessionCount}")
            .setCallback(SessionCallback)
            // Cached, downscaled artwork loading.
            .setBitmapLoader(
                CacheBitmapLoader(
                    DataSourceBitmapLoader.Builder(context)
                        .setMaximumOutputDimension(ARTWORK_MAX_PX)
                        .build()
                )
            )
            .setMediaButtonPreferences(seekButtons(context))
        // Without a launch intent, the session has no session activity.
        launchIntent(context)?.let { builder.setSessionActivity(it) }
        val built = try {
            builder.build()
        } catch (e: Exception) {
            Log.w(TAG, "media session failed", e)
            // On failure nothing is stored, and the state stays as cleared by the deactivate call
            // above.
            return
        }
        session = built
        player = qp
        basePlayer = base
        owner = by
        exoSettings(base, active = true)
        service?.attach(built)
        // Connecting a controller binds the media service.
        try {
            // The future is kept so that deactivate can release the controller.
            controller = MediaController.Builder(
                context,
                SessionToken(context, ComponentName(context, NecroMediaService::class.java))
            ).buildAsync()
        } catch (e: Exception) {
            Log.w(TAG, "media service bind failed", e)
        }
    }

    fun update(info: TrackInfo) {
        // Does nothing when no session is active.
        player?.setInfo(info)
    }

    fun deactivate(by: Any?) {
        // A non-null caller other than the owner cannot tear the session down.
        if (by != null && by !== owner) return
        val s = session ?: return
        // Cleared before release, so a repeated call returns at the check above.
        session = null
        owner = null
        service?.detach(s)
        try { s.release() } catch (e: Exception) { Log.w(TAG, "media session release", e) }
        basePlayer?.let { exoSettings(it, active = false) }
        player = null
        basePlayer = null
        // releaseFuture releases the controller once the future completes.
        controller?.let { MediaController.releaseFuture(it) }
        controller = null
    }

    /**
     * While a session is active, keeps CPU and Wi-Fi awake during playback and
     * pauses when audio becomes noisy (unplugged headphones); both are turned
     * off again when the session goes away.
     */
    private fun exoSettings(base: Player, active: Boolean) {
        // Players that are not ExoPlayer are left unchanged.
        val exo = base as? ExoPlayer ?: return
        // WAKE_MODE_NETWORK holds both a CPU wake lock and a Wi-Fi lock during playback.
        val wake = if (active) C.WAKE_MODE_NETWORK else C.WAKE_MODE_NONE
        try {
            exo.setWakeMode(wake)
            exo.setHandleAudioBecomingNoisy(active)
        } catch (e: Exception) {
            Log.w(TAG, "player settings", e)
        }
    }

    /**
     * Same request code and FLAG_UPDATE_CURRENT, so each activate updates one PendingIntent
     * instead of adding another.
     */
    private fun launchIntent(context: Context): PendingIntent? {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return null
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * A null or blank label falls back to the library's string resource.
     */
    private fun seekButtons(context: Context): List<CommandButton> = listOf(
        CommandButton.Builder(CommandButton.ICON_SKIP_BACK_10)
            .setDisplayName(labels.seekBack?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.necro_media_seek_back))
            .setSessionCommand(seekBack)
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build(),
        CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_10)
            .setDisplayName(labels.seekForward?.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.necro_media_seek_forward))
            .setSessionCommand(seekForward)
            .setSlots(CommandButton.SLOT_OVERFLOW)
            .build(),
    )

    /**
     * Offers the seek commands to controllers and handles them on the
     * session's own player.
     */
    private object SessionCallback : MediaSession.Callback {
        // Accepts every controller with the default session commands plus the two seek commands.
        @OptIn(UnstableApi::class)
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult =
            MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                        .add(seekBack)
                        .add(seekForward)
                        .build()
                )
                .build()

        // Seeks the session's player; for example, at 55_000 ms of 60_000, forward targets 65_000
        // and is clamped to 59_500. With an unknown or zero duration, the target is not clamped.
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            val player = session.player
            when (customCommand.customAction) {
                ACTION_SEEK_BACK ->
                    player.seekTo(max(0L, player.currentPosition - SEEK_STEP_MS))
                ACTION_SEEK_FORWARD -> {
                    // Stay half a second short of the end when the duration is known.
                    val target = player.currentPosition + SEEK_STEP_MS
                    val duration = player.duration
                    player.seekTo(
                        if (duration != C.TIME_UNSET && duration > 0L)
                            min(target, max(0L, duration - 500L))
                        else target
                    )
                }
                else -> return super.onCustomCommand(session, controller, customCommand, args)
            }
            // Both seek actions report success without waiting for the seek to finish.
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    private var sessionCount = 0

    /** Decoded artwork is downscaled to this size. */
    private const val ARTWORK_MAX_PX = 512
    private var controller: ListenableFuture<MediaController>? = null
}
