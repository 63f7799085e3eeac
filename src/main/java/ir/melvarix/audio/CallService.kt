package ir.melvarix.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * The foreground service of a running call: it keeps the microphone and the call alive in the
 * background behind an ongoing notification whose hang-up action ends in [setOnHangup]'s callback.
 */
class CallService : Service() {
  companion object {
    private const val TAG = "NecroAudio"
    private const val ID = 4112
    private const val CHANNEL_ID = "necro_call"
    private const val ACTION_HANGUP = "ir.melvarix.audio.HANG_UP"

    /** True while the call's foreground service runs. */
    @Volatile var running = false

    @Volatile private var wanted = false
    @Volatile private var card: Notification? = null
    @Volatile private var onHangup: (() -> Unit)? = null
    private var instance: CallService? = null
    private val main by lazy { Handler(Looper.getMainLooper()) }

    /** Builds the call's card on [channel] (the channel's name) and starts the service with it. */
    fun start(context: Context, title: String, text: String, hangupLabel: String, channel: String) {
      val app = context.applicationContext
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Creating a channel again under its id only renames it.
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .createNotificationChannel(NotificationChannel(CHANNEL_ID, channel, NotificationManager.IMPORTANCE_LOW))
      }
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      val hangup = PendingIntent.getService(
        app, 0, Intent(app, CallService::class.java).setAction(ACTION_HANGUP), flags)
      val open = app.packageManager.getLaunchIntentForPackage(app.packageName)
        ?.let { PendingIntent.getActivity(app, 0, it, flags) }
      card = NotificationCompat.Builder(app, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.sym_call_outgoing)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setContentIntent(open)
        .addAction(0, hangupLabel, hangup)
        .build()
      wanted = true
      val intent = Intent(app, CallService::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
    }

    /**
     * Ends the service on the main thread, where its callbacks run; one not yet started ends as soon
     * as it has gone to the foreground, which a service started for the foreground must do.
     */
    fun stop(context: Context) {
      wanted = false
      running = false
      main.post { if (!wanted) instance?.finish() }
    }

    fun setOnHangup(onHangup: (() -> Unit)?) {
      this.onHangup = onHangup
    }
  }

  private var foreground = false
  private var lastStartId = 0

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    lastStartId = startId
    if (intent?.action == ACTION_HANGUP) {
      onHangup?.invoke()
      // A tap on a card left from an ended call does not keep a service alive.
      if (!foreground) stopSelfResult(startId)
      return START_NOT_STICKY
    }
    val notification = card ?: return START_NOT_STICKY
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
      } else {
        startForeground(ID, notification)
      }
      foreground = true
      running = wanted
    } catch (e: Exception) {
      Log.w(TAG, "Call service not in the foreground: ${e.javaClass.simpleName}")
      stopSelfResult(startId)
      return START_NOT_STICKY
    }
    if (!wanted) finish()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    if (instance === this) {
      instance = null
      running = false
    }
    foreground = false
    super.onDestroy()
  }

  private fun finish() {
    if (wanted) return
    if (foreground) {
      foreground = false
      stopForeground(STOP_FOREGROUND_REMOVE)
    }
    stopSelfResult(lastStartId)
  }
}
