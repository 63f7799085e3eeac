package ir.melvarix.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Singleton owner of the single camera pipeline (Preview + ImageAnalysis), and
 * source of JPEG frames.
 *
 * Every [NecroCameraPreview] view attaches to the shared [Preview]; when several
 * are on-screen, only the one with the highest `priority` (newest attach breaks
 * ties) renders. Frames are served from a latest-wins pending slot: a frame is
 * encoded only when requested, and requests never queue up.
 */
internal object CameraSession {
  private const val TAG = "NecroVideo"

  fun interface Listener {
    fun onFrame(id: Int, data: ByteArray, width: Int, height: Int)
  }

  // Volatile: read by the camera-analyzer thread while written from the main
  // thread.
  @Volatile
  var listener: Listener? = null

  private val main = Handler(Looper.getMainLooper())

  fun runOnMain(block: () -> Unit) {
    // Runs inline when already on main, so main-thread callers see the effect before returning;
    // otherwise posts.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
  }

  private val pending = AtomicReference<FrameRequest?>(null)
  private var analyzerExecutor: ExecutorService? = null

  private var provider: ProcessCameraProvider? = null
  private var owner: LifecycleOwner? = null
  private var preview: Preview? = null
  private var analysis: ImageAnalysis? = null
  private var useBack = false
  // Bumped by every start/stop: a start whose provider resolves after being
  // superseded must not bind(), or two sessions drive one camera.
  private var generation = 0

  private class OnScreen(val view: PreviewView, var priority: Int, val seq: Long)

  private val previews = ArrayList<OnScreen>()
  private val leaving = HashMap<PreviewView, Runnable>()
  private var previewSeq = 0L
  // Preview view whose surface provider is currently bound. Re-checked against
  // the best screen after every attach/detach so a superseded preview never
  // stays bound.
  private var shown: PreviewView? = null

  /**
   * [done] receives the throwable if the bind failed, or null on success (also
   * when this start was superseded by a later start/stop).
   */
  fun start(context: Context, owner: LifecycleOwner, back: Boolean, done: (Throwable?) -> Unit) {
    // A start() or stop() that comes later bumps this again, which makes the pending listener
    // below skip bind().
    val gen = ++generation
    useBack = back
    this.owner = owner
    val future = ProcessCameraProvider.getInstance(context.applicationContext)
    future.addListener({
      // A superseded start reports success without binding, so its caller never sees an error from
      // a camera it no longer owns.
      if (gen != generation) {
        done(null)
        return@addListener
      }
      var error: Throwable? = null
      try {
        val p = future.get()
        provider = p
        bind(p, owner)
      } catch (t: Throwable) {
        error = t
        // A failed bind leaves nothing half-bound and shuts the analyzer executor down.
        unbind()
      }
      done(error)
    }, ContextCompat.getMainExecutor(context.applicationContext))
  }

  fun stop() {
    generation++
    unbind()
    owner = null
  }

  /** Switch camera facing without tearing down the UI. */
  fun setFacing(back: Boolean) {
    val p = provider
    val o = owner
    val previous = useBack
    useBack = back
    // Before start() this only records the lens, and the next start() binds with it.
    if (p == null || o == null || analysis == null) return // not started
    // Rebinding to the other lens can throw. Put the previous lens back first so
    // the session keeps its camera, then report the failure.
    try {
      bind(p, o)
    } catch (rebindFailure: Throwable) {
      useBack = previous
      try {
        bind(p, o)
      } catch (_: Throwable) {
        unbind()
      }
      // Rethrown even when the previous lens came back, so the caller learns the switch failed.
      throw rebindFailure
    }
  }

  fun requestFrame(id: Int, maxSide: Int, quality: Int) {
    // Clamped, e.g. requestFrame(7, 4000, 100) stores maxSide 1280 and quality 95. A newer request
    // replaces an unserved one.
    pending.set(FrameRequest(id, maxSide.coerceIn(160, 1280), quality.coerceIn(30, 95)))
  }

  /** Register a preview view; the newest, highest-priority attach wins on-screen. */
  fun attach(view: PreviewView, priority: Int) {
    // A re-attach cancels a pending detach, so the view is not dropped after it came back.
    leaving.remove(view)?.let { main.removeCallbacks(it) }
    val existing = previews.find { it.view === view }
    if (existing != null) {
      existing.priority = priority
    } else {
      previews.add(OnScreen(view, priority, ++previewSeq))
    }
    showPreview()
  }

  /**
   * Deregister a leaving preview. Deferred to the main queue and re-checked
   * against the attached window: a detach followed by a re-attach before the
   * task runs cancels itself.
   */
  fun detach(view: PreviewView) {
    // Repeated detaches, or detaching a view that was never attached, do nothing.
    if (view in leaving) return
    if (previews.isEmpty() || previews.none { it.view === view }) return
    val task = Runnable {
      // Runs only if attach() did not remove the task first, and the view is really off-window.
      if (leaving.remove(view) != null && !view.isAttachedToWindow) {
        previews.removeAll { it.view === view }
        showPreview()
      }
    }
    leaving[view] = task
    main.post(task)
  }

  private fun pickPreview(): PreviewView? =
    previews
      .maxWithOrNull(compareBy<OnScreen> { it.priority }.thenBy { it.seq })?.view

  private fun showPreview() {
    // No camera bound yet. bind() picks the best view itself.
    val cam = preview ?: return
    val best = pickPreview()
    // Avoids resetting the surface provider when the winner is unchanged.
    if (best === shown) return
    shown = best
    cam.setSurfaceProvider(best?.surfaceProvider)
  }

  private fun bind(p: ProcessCameraProvider, owner: LifecycleOwner) {
    // Everything is unbound first, so a lens switch never runs two cameras.
    p.unbindAll()
    analysis?.clearAnalyzer()
    val selector =
      if (useBack) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
    // 4:3 sensor mode for both the preview and the frame source.
    val frameSelector =
      ResolutionSelector.Builder()
        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        .setResolutionStrategy(
          ResolutionStrategy(Size(960, 720), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER),
        )
        .build()
    // Frames are analyzed at a smaller size than the preview; encode() only
    // ever downscales.
    val analysisSelector =
      ResolutionSelector.Builder()
        .setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
        .setResolutionStrategy(
          ResolutionStrategy(Size(640, 480), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER),
        )
        .build()

    val preview = Preview.Builder().setResolutionSelector(frameSelector).build()
    val analysisUseCase =
      ImageAnalysis.Builder()
        .setResolutionSelector(analysisSelector)
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    // One analyzer thread is reused across rebinds; unbind() shuts it down and the next bind
    // creates a new one.
    val executor =
      analyzerExecutor
        ?: Executors.newSingleThreadExecutor().also { analyzerExecutor = it }
    analysisUseCase.setAnalyzer(executor) { image -> analyze(image) }

    val best = pickPreview()
    best?.let { preview.setSurfaceProvider(it.surfaceProvider) }
    // If this throws, the old camera was already unbound above: the caller
    // decides how to handle the failure — see start()/setFacing().
    p.bindToLifecycle(owner, selector, preview, analysisUseCase)
    // Set only once bindToLifecycle has returned.
    this.preview = preview
    this.analysis = analysisUseCase
    shown = best
  }

  private fun unbind() {
    // Drops an unserved request so it is not answered after a restart.
    pending.set(null)
    analysis?.clearAnalyzer()
    try {
      provider?.unbindAll()
    } catch (_: Throwable) {
      // Teardown stays crash-free.
    }
    preview = null
    analysis = null
    shown = null
    analyzerExecutor?.shutdown()
    analyzerExecutor = null
  }

  /** Executor thread: encode the latest pending frame only (never queue). */
  private fun analyze(image: ImageProxy) {
    try {
      // Claiming the request makes each request yield at most one frame. With no request the image
      // is just closed.
      val req = pending.getAndSet(null) ?: return
      val encoded = encode(image, req)
      listener?.onFrame(req.id, encoded.bytes, encoded.width, encoded.height)
    } catch (t: Throwable) {
      // Frame dropped: the analyzer keeps running for later frames.
      Log.w(TAG, "frame not encoded", t)
    } finally {
      // Must always close, or CameraX delivers no further images to the analyzer.
      image.close()
    }
  }

  private class FrameRequest(val id: Int, val maxSide: Int, val quality: Int)

  private class Encoded(val bytes: ByteArray, val width: Int, val height: Int)

  private fun encode(image: ImageProxy, req: FrameRequest): Encoded {
    val raw = image.toBitmap()
    val rotation = image.imageInfo.rotationDegrees
    val sourceSide = max(raw.width, raw.height)
    /**
     * Only downscales, e.g. 640x480 with maxSide 320 gives scale 0.5, which is 320x240. With
     * maxSide 1280 the scale stays 1.
     */
    val scale = if (sourceSide > req.maxSide) req.maxSide.toFloat() / sourceSide else 1f
    val matrix = Matrix()
    /**
     * Rotation is applied before scaling, so 90 or 270 degrees swaps the sides: 640x480 becomes
     * 480x640.
     */
    if (rotation != 0) matrix.postRotate(rotation.toFloat())
    if (scale != 1f) matrix.postScale(scale, scale)
    val bitmap =
      if (matrix.isIdentity) raw else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true)
    try {
      // Initial capacity is 49152 bytes. The stream grows if the JPEG is larger.
      val out = ByteArrayOutputStream(128 * 384)
      bitmap.compress(Bitmap.CompressFormat.JPEG, req.quality, out)
      return Encoded(out.toByteArray(), bitmap.width, bitmap.height)
    } finally {
      // With an identity matrix the output is the source bitmap itself; recycle
      // it only once.
      if (bitmap !== raw) bitmap.recycle()
      raw.recycle()
    }
  }
}
