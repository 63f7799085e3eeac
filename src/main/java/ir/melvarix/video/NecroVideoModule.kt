/*
 * Exposes a shared camera session to JavaScript as an Expo module, covering start, stop, facing
 * switches and frame requests, plus two native views. Frames reach JavaScript as onFrame events
 * through a listener that is installed on create and removed on destroy. Camera calls are posted
 * to the main thread through runOnMain, and the async functions settle their promises from there.
 */
package ir.melvarix.video

import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class NecroVideoModule : Module() {

  /**
   * Forwards each frame from CameraSession as an onFrame event. It is kept in a field so that
   * OnDestroy can compare identity.
   */
  private val frameListener =
      CameraSession.Listener { id, data, width, height ->
        sendEvent(
            "onFrame",
            mapOf(
                "id" to id,
                "data" to data,
                "width" to width,
                "height" to height,
            ))
      }

  override fun definition() = ModuleDefinition {
    Name("NecroVideo")

    Events("onFrame")

    OnCreate { CameraSession.listener = frameListener }

    AsyncFunction("start") { options: CameraStartOptions, promise: Promise ->
      val context = appContext.reactContext
      // An activity that isn't a LifecycleOwner casts to null, so it is rejected the same way as
      // having no activity.
      val owner = appContext.currentActivity as? LifecycleOwner
      if (context == null || owner == null) {
        promise.reject(CameraStartException("No activity to open the camera in", null))
        return@AsyncFunction
      }
      // Any facing value other than "back" selects the front camera.
      val back = options.facing == "back"
      // Failures after start returns arrive through the callback; ones thrown
      // while starting are caught below.
      CameraSession.runOnMain {
        try {
          CameraSession.start(context, owner, back) { error ->
            if (error == null) {
              promise.resolve(mapOf("facing" to if (back) "back" else "front"))
            } else {
              promise.reject(CameraStartException(error.message ?: "The camera could not open", error))
            }
          }
        } catch (error: Throwable) {
          // Calls stop before rejecting, so a start that threw partway through is torn down.
          CameraSession.stop()
          promise.reject(CameraStartException(error.message ?: "The camera could not open", error))
        }
      }
    }

    Function("stop") { CameraSession.runOnMain { CameraSession.stop() } }

    AsyncFunction("setFacing") { facing: String, promise: Promise ->
      val back = facing == "back"
      CameraSession.runOnMain {
        try {
          CameraSession.setFacing(back)
          promise.resolve(mapOf("facing" to if (back) "back" else "front"))
        } catch (error: Throwable) {
          promise.reject(CameraFacingException(error.message ?: "The camera could not switch", error))
        }
      }
    }

    Function("requestFrame") { id: Int, maxSide: Int, quality: Int ->
      CameraSession.requestFrame(id, maxSide, quality)
    }

    View(NecroCameraPreview::class) {
      UseCSSProps()
      // A null prop falls back to a default: priority 0, and fit "contain" here or "cover" on the
      // frame view.
      Prop("priority") { view: NecroCameraPreview, priority: Int? -> view.priority = priority ?: 0 }
      Prop("fit") { view: NecroCameraPreview, fit: String? -> view.fit = fit ?: "contain" }
    }

    View(NecroFrameView::class) {
      UseCSSProps()
      Prop("frame") { view: NecroFrameView, frame: String? -> view.setFrame(frame) }
      Prop("fit") { view: NecroFrameView, fit: String? -> view.setFit(fit ?: "cover") }
    }

    OnDestroy {
      // The identity check leaves alone any listener that a later module instance has installed.
      if (CameraSession.listener === frameListener) CameraSession.listener = null
      CameraSession.runOnMain { CameraSession.stop() }
    }
  }
}
