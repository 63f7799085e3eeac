package ir.melvarix.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.util.Base64
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImmutableImageInfo
import androidx.camera.core.Preview
import androidx.camera.core.impl.TagBundle
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import ir.melvarix.app.ExpoHost
import ir.melvarix.app.MainActivity
import ir.melvarix.video.NecroCameraPreview
import ir.melvarix.video.NecroFrameView
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * One camera image as CameraX hands it to the session's analyzer, as a JPEG-format image. The
 * host cannot make the sensor's own YUV frames: see [VideoHost.frame].
 */
class JpegImage(private val jpeg: ByteArray, private val w: Int, private val h: Int) : ImageProxy {
  private var crop = Rect(0, 0, w, h)
  private val info = ImmutableImageInfo.create(TagBundle.emptyBundle(), System.nanoTime(), 0, Matrix(), 0)
  override fun close() {}
  override fun getCropRect() = crop
  override fun setCropRect(rect: Rect?) { crop = rect ?: Rect(0, 0, w, h) }
  override fun getFormat() = ImageFormat.JPEG
  override fun getWidth() = w
  override fun getHeight() = h
  override fun getImageInfo() = info
  override fun getImage(): Image? = null
  override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
    override fun getRowStride() = 0
    override fun getPixelStride() = 0
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
  })
}

/** The device's camera part: Robolectric's camera shadows stand in for a back ("0") and a front ("1") camera. */
object VideoHost {
  private val sizes = listOf(Size(1280, 960), Size(960, 720), Size(640, 480), Size(320, 240))

  fun characteristics(facing: Int): CameraCharacteristics {
    val c = ShadowCameraCharacteristics.newCameraCharacteristics()
    val s = shadowOf(c)
    val map = StreamConfigurationMapBuilder.newBuilder().apply {
      // The map holds HAL formats: 0x22 implementation-defined (PRIVATE), 0x23 YUV_420_888, 0x21 BLOB (JPEG).
      for (format in listOf(0x22, ImageFormat.YUV_420_888, 0x21)) sizes.forEach { addOutputSize(format, it) }
    }.build()
    s.set(CameraCharacteristics.LENS_FACING, facing)
    s.set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraMetadata.LENS_FACING_BACK) 90 else 270)
    s.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
    s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
    s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
    s.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 960))
    s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(1280, 960))
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(0, 0))
    s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 1))
    s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
    s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
    s.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
    s.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
    s.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f)
    return c
  }

  /** Adds the back and the front camera to the device. */
  fun addCameras(context: Context) {
    val manager = shadowOf(context.getSystemService(CameraManager::class.java))
    manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK))
    manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT))
  }

  /**
   * One camera frame of [w]x[h] in [color], handed to the running session's image analysis the way
   * CameraX hands on each image (its analyzer pipeline, rotation included). Robolectric's camera
   * shadows never fill a session's surfaces, and the host's graphics can post only RGBA buffers,
   * which the analysis's YUV reader refuses. Returns false when no analysis is bound.
   */
  fun frame(color: Int, w: Int = 640, h: Int = 480): Boolean {
    val analysis = sessionField<ImageAnalysis>("analysis") ?: return false
    val analyzer = ImageAnalysis::class.java.getDeclaredField("mImageAnalysisAbstractAnalyzer").apply { isAccessible = true }.get(analysis)
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    val analyze = analyzer.javaClass.superclass.getDeclaredMethod("analyzeImage", ImageProxy::class.java).apply { isAccessible = true }
    (analyze.invoke(analyzer, JpegImage(jpeg, w, h)) as Future<*>).get(5, TimeUnit.SECONDS)
    return true
  }

  private fun <T> sessionField(name: String): T? =
    Class.forName("ir.melvarix.video.CameraSession").getDeclaredField(name).apply { isAccessible = true }.get(null) as T?

  /** A JPEG of [w]x[h] in [color], base64, as a `data:` URI when [dataUri]: a remote frame. */
  fun jpeg(w: Int, h: Int, color: Int, dataUri: Boolean = false): String {
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    return (if (dataUri) "data:image/jpeg;base64," else "") + Base64.encodeToString(bytes, Base64.NO_WRAP)
  }

  /** What a view shows: the frame view's picture, the preview's scale type and whether the camera preview goes to it. */
  fun state(view: View): Map<String, Any?> = when (view) {
    is NecroFrameView -> {
      val image = view.getChildAt(0) as ImageView
      val bitmap = (image.drawable as BitmapDrawable?)?.bitmap
      mapOf("scaleType" to image.scaleType.name, "width" to bitmap?.width, "height" to bitmap?.height,
        "color" to bitmap?.let { Integer.toHexString(it.getPixel(it.width / 2, it.height / 2)) })
    }
    is NecroCameraPreview -> {
      val preview = view.getChildAt(0) as PreviewView
      mapOf("priority" to view.priority, "scaleType" to preview.scaleType.name,
        "shown" to (preview.surfaceProvider === sessionField<Preview>("preview")?.surfaceProvider))
    }
    else -> emptyMap()
  }

  /** Each camera's state as CameraX reports it: lens facing to OPEN, CLOSED, ... */
  fun cameras(context: Context): Map<String, String?> =
    ProcessCameraProvider.getInstance(context).get().availableCameraInfos.associate {
      (if (it.lensFacing == CameraSelector.LENS_FACING_BACK) "back" else "front") to it.cameraState.value?.type?.name
    }

  fun calls(context: Context, host: () -> ExpoHost): Map<String, (List<Any?>) -> Any?> = mapOf(
    "addCameras" to { _ -> addCameras(context); listOf("0", "1") },
    // The camera hands the running session one frame of the given colour (ARGB number).
    "cameras" to { _ -> cameras(context) },
    "cameraFrame" to { args -> frame((args[0] as Number).toInt()) },
    // Sets the activity the modules see: "main" or null.
    "activity" to { args -> host().activity = if (args[0] == null) null else Robolectric.buildActivity(MainActivity::class.java).setup().get(); args[0] },
    // A remote frame: width, height, colour, and true for a data: URI.
    "jpeg" to { args -> jpeg((args[0] as Number).toInt(), (args[1] as Number).toInt(), (args[2] as Number).toInt(), args.getOrNull(3) == true) },
    "createView" to { args -> host().createView("NecroVideo", Class.forName("ir.melvarix.video.${args[0]}").kotlin as KClass<View>) },
    "setProp" to { args -> host().setProp("NecroVideo", args[0] as View, args[1] as String, args[2]); args[2]?.toString()?.take(40) },
    "removeView" to { args -> host().removeView(args[0] as View); "removed" },
    // React Native mounting the view again.
    "addView" to { args -> host().activity!!.addContentView(args[0] as View, ViewGroup.LayoutParams(-1, -1)); "added" },
    "viewState" to { args -> state(args[0] as View) },
  )
}
