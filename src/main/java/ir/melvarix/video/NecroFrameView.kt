package ir.melvarix.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shows remote video frames given as base64 JPEG (optionally `data:` URIs),
 * newest-wins.
 *
 * Only the newest requested frame is ever decoded; frames arriving while one is
 * decoding collapse into the pending slot and the previous one is discarded.
 * Decoding runs on a shared `necro-frames` daemon thread and the decoded bitmap
 * is painted on main. A frame older than the one on-screen is dropped.
 */
class NecroFrameView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val image: ImageView
  private val main = Handler(Looper.getMainLooper())
  private var wanted: String? = null // newest requested frame, not yet decoding
  private var askedSeq = 0L
  private var shownSeq = 0L // guards against showing an older frame after a newer one
  private var decoding = false
  private var attached = false

  init {
    image =
      ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
      }
    clipChildren = true
    addView(image, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  fun setFit(fit: String) {
    val scaleType =
      if (fit == "contain") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
    if (image.scaleType != scaleType) image.scaleType = scaleType
  }

  fun setFrame(uri: String?) {
    // Null or empty only cancels the pending frame. The image already shown stays.
    if (uri.isNullOrEmpty()) {
      wanted = null
      return
    }
    wanted = uri
    // Every frame gets a higher number than the ones before it. shownSeq compares against it.
    askedSeq += 1
    pump()
  }

  private fun pump() {
    // At most one decode runs at a time. While detached, the newest frame waits in wanted until
    // attach.
    if (decoding || !attached) return
    val uri = wanted ?: return
    val seq = askedSeq
    // Cleared before decoding, so a setFrame() arriving meanwhile refills the slot.
    wanted = null
    decoding = true
    decoder.execute {
      val bitmap = decode(uri)
      main.post {
        decoding = false
        // Drop the frame if a newer one was already shown or the view went away
        // while decoding.
        if (bitmap != null && attached && seq > shownSeq) {
          shownSeq = seq
          image.setImageBitmap(bitmap)
        }
        // Starts the next decode if a newer frame arrived during this one.
        pump()
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    attached = true
    pump()
  }

  override fun onDetachedFromWindow() {
    attached = false
    super.onDetachedFromWindow()
  }

  override fun getShouldUseAndroidLayout(): Boolean = true

  companion object {
    // One shared daemon thread keeps remote-frame decode off main.
    private val decoder: ExecutorService =
      Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "necro-frames").apply {
          // As a daemon, this thread never keeps the process alive.
          isDaemon = true
        }
      }

    private fun decode(uri: String): Bitmap? {
      return try {
        val comma = uri.indexOf(',')
        // For "data:image/jpeg;base64,XYZ" only "XYZ" is decoded. Anything else is decoded whole
        // as base64.
        val payload = if (uri.startsWith("data:") && comma > 0) uri.substring(comma + 1) else uri
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        // Undecodable image bytes yield null, which also drops the frame.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      } catch (throwable: Throwable) {
        null // malformed frame: skip this one, keep streaming
      }
    }
  }
}
