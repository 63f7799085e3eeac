package ir.melvarix.video

import android.content.Context
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Embeds a PreviewView that registers with the shared [CameraSession]; the
 * session routes the camera preview to the highest-priority attached view
 * (newest attach breaks ties).
 */
class NecroCameraPreview(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val previewView: PreviewView

  /** Higher values claim the shared preview when several views are on-screen. */
  var priority: Int = 0
    set(value) {
      field = value
      // While detached, only the value is stored. onAttachedToWindow registers it.
      if (isAttachedToWindow) CameraSession.attach(previewView, value)
    }

  /** contain (default) shows the whole frame; cover fills the view and crops. */
  var fit: String = "contain"
    set(value) {
      field = value
      val scaleType =
        if (value == "cover") PreviewView.ScaleType.FILL_CENTER else PreviewView.ScaleType.FIT_CENTER
      // Assigned only on change, so the preview is not reset needlessly.
      if (previewView.scaleType != scaleType) previewView.scaleType = scaleType
    }

  init {
    previewView =
      PreviewView(context).apply {
        // COMPATIBLE makes PreviewView render through a TextureView.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FIT_CENTER
      }
    clipChildren = true
    addView(previewView, ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    CameraSession.attach(previewView, priority)
  }

  override fun onDetachedFromWindow() {
    // Deregistration is deferred, so a quick re-attach keeps this view's preview.
    CameraSession.detach(previewView)
    super.onDetachedFromWindow()
  }

  override fun getShouldUseAndroidLayout(): Boolean = true
}
