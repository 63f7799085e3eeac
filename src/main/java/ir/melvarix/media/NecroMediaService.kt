package ir.melvarix.media

import android.util.Log

import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Hosts the shared [MediaHub] session so controllers and the media notification can reach it.
 */
class NecroMediaService : MediaSessionService() {

    /**
     * The media3 and notification wiring is done before publishing this service, so anything
     * reaching it through MediaHub finds it configured.
     */
    override fun onCreate() {
        super.onCreate()
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setChannelId(MediaHub.CHANNEL_ID)
                .setChannelName(R.string.necro_media_channel)
                .setNotificationId(NOTIFICATION_ID)
                .build(),
        )
        // Only logs when the system refuses to start the service in the foreground.
        setListener(
            object : Listener {
                override fun onForegroundServiceStartNotAllowedException() {
                    Log.w(TAG, "foreground service start not allowed")
                }
            },
        )

        // Published before attaching, so sessions created later can find this service through
        // MediaHub and attach themselves.
        MediaHub.service = this
        // The session may already exist; attach it now that the service is up.
        MediaHub.session?.let { attach(it) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Every controller gets the same session.
        return MediaHub.session
    }

    /** Adds [session] to this service if it is not already added. */
    fun attach(session: MediaSession) {
        if (!isSessionAdded(session)) addSession(session)
    }

    /** Pulls [session] out. When the last one leaves, the service stops itself. */
    fun detach(session: MediaSession) {
        if (isSessionAdded(session)) removeSession(session)
        // This also runs when the session was never added, so detaching from an empty service
        // still stops it.
        if (sessions.isEmpty()) stopSelf()
    }

    override fun onDestroy() {
        // Only clear the shared reference if it still points here; a newer instance may already
        // have replaced it.
        if (MediaHub.service === this) MediaHub.service = null
        // The listener is cleared before the base class tears the service down.
        clearListener()
        super.onDestroy()
    }

    private companion object {
        const val TAG = "NecroMedia"
        const val NOTIFICATION_ID = 0x1018
    }
}
