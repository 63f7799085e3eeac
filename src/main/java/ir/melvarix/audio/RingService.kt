/*
 * A foreground service that keeps an incoming-call notification on screen. Callers store the
 * notification and set a wanted flag through the companion, then start the service, and
 * onStartCommand promotes it with that notification. A call to stop clears the flag and, on the
 * main thread, finishes the running instance. One lock guards the shared state.
 */
package ir.melvarix.audio

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class RingService : Service() {
  companion object {
    private const val ID = 4111

    private val lock = Any()

    private val main by lazy { Handler(Looper.getMainLooper()) }

    @Volatile
    private var wanted = false

    private var instance: RingService? = null

    @Volatile
    private var card: Notification? = null

    fun start(context: Context, notification: Notification): Boolean {
      synchronized(lock) {
        card = notification
        wanted = true
      }
      return try {
        val intent = Intent(context, RingService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        true
      } catch (_: Exception) {
        synchronized(lock) {
          card = null
        }
        stop()
        false
      }
    }

    fun replaceCard(notification: Notification) {
      synchronized(lock) {
        if (wanted) card = notification
      }
    }

    fun stop() {
      synchronized(lock) {
        wanted = false
      }
      main.post {
        // Service callbacks run on the main thread, so this runs in order with them, and only an
        // instance that reached the foreground is finished.
        if (!wanted) instance?.takeIf { it.foreground }?.finish()
      }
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
    // When no card is stored, a placeholder is used, because startForeground needs a notification.
    val notification = card ?: IncomingCallNotifier.placeholderCard(applicationContext)
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
      } else {
        startForeground(ID, notification)
      }
      foreground = true
    } catch (_: Exception) {
      foreground = false
      stopSelfResult(startId)
      IncomingCallNotifier.ringServiceFailed(applicationContext)
      return START_NOT_STICKY
    }
    // Honours a stop that arrived before this start ran.
    if (!wanted) finish()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    foreground = false
    super.onDestroy()
  }

  private fun finish() {
    synchronized(lock) {
      // Rechecks under the lock, so a start that arrives after stop keeps the service alive.
      if (wanted) return
      card = null
    }
    if (foreground) {
      foreground = false
      stopForeground(STOP_FOREGROUND_DETACH)
    }
    // Stopping by the last start id leaves the service running if a newer start has arrived since.
    stopSelfResult(lastStartId)
    IncomingCallNotifier.ringServiceStopped(applicationContext)
  }

  @Suppress("DEPRECATION")
  private fun legacyStopForeground() {
    stopForeground(false)
  }
}
