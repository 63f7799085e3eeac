/*
 * Drives the NecroVideo module through an ExpoHost with Robolectric's camera shadows, using the
 * VideoHost helpers to add cameras, feed frames and read camera and view state. The tests cover
 * starting and switching lenses, one-shot frame requests answered by onFrame events, the preview
 * going to the highest-priority view, and the frame view. Because CameraX opens and closes cameras
 * on its own threads, the tests wait in real time, running the main looper as they go. tearDown
 * destroys the module, lets its work settle and shuts down the CameraX provider.
 */
package ir.melvarix.video

import android.graphics.BitmapFactory
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import ir.melvarix.app.ExpoHost
import ir.melvarix.app.MainActivity
import ir.melvarix.example.VideoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NecroVideoTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Bodies of onFrame events only; the hook drops other events.
   */
  private val frames = ArrayList<Map<String, Any?>>()
  private lateinit var host: ExpoHost

  @Before
  fun setUp() {
    host = ExpoHost(app, idle = { shadowOf(Looper.getMainLooper()).idle() })
    host.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host.onEvent = { _, name, body -> if (name == "onFrame") frames += body!! }
    host.load(NecroVideoModule())
  }

  @After
  fun tearDown() {
    host.destroy("NecroVideo")
    // Gives the module's teardown 300 ms of looper and thread time before the provider shuts down.
    pause(300)
    // CameraX keeps one provider a process; the next test's device has new cameras.
    ProcessCameraProvider.getInstance(app).get().shutdownAsync().get()
  }

  /**
   * Runs the main looper every 10 ms until ms milliseconds of wall time pass.
   */
  private fun pause(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
  }

  /** CameraX opens and closes cameras on its own threads: waits until they reach [expected]. */
  private fun assertCameras(expected: Map<String, String>) {
    val end = System.currentTimeMillis() + 10_000
    // Polls every 50 ms for up to 10 s, then asserts once, so a timeout reports the states
    // actually reached.
    while (VideoHost.cameras(app) != expected && System.currentTimeMillis() < end) pause(50)
    assertEquals(expected, VideoHost.cameras(app))
  }

  private fun call(function: String, vararg args: Any?) = host.call("NecroVideo", function, args.toList())

  /**
   * Waits 800 ms after start so the camera has time to open.
   */
  private fun start(facing: String) = call("start", mapOf("facing" to facing)).also { pause(800) }

  /**
   * Props are set in the order given, so a repeated key is set twice and the later value is
   * applied last.
   */
  private fun <T : View> view(cls: Class<T>, vararg props: Pair<String, Any?>) =
    host.createView("NecroVideo", cls.kotlin).also { v -> props.forEach { host.setProp("NecroVideo", v, it.first, it.second) } }

  @Test
  fun startSwitchesLensAndStops() {
    VideoHost.addCameras(app)
    // start answers with the lens it used.
    assertEquals(mapOf("facing" to "back"), start("back").value)
    assertCameras(mapOf("back" to "OPEN", "front" to "CLOSED"))
    assertEquals(mapOf("facing" to "front"), call("setFacing", "front").value)
    pause(800)
    assertCameras(mapOf("back" to "CLOSED", "front" to "OPEN"))
    call("stop")
    pause(500)
    assertCameras(mapOf("back" to "CLOSED", "front" to "CLOSED"))
    // With no facing given, start reports front, the lens chosen before stop.
    assertEquals(mapOf("facing" to "front"), call("start", emptyMap<String, Any>()).value)
    host.activity = null
    // Without an activity, start rejects with ERR_CAMERA_START.
    assertEquals("ERR_CAMERA_START", call("start", mapOf("facing" to "back")).code)
  }

  @Test
  fun failedLensSwitchKeepsThePreviousCamera() {
    val manager = shadowOf(app.getSystemService(CameraManager::class.java))
    // Only a back camera exists, so switching to front cannot succeed.
    manager.addCamera("0", VideoHost.characteristics(CameraMetadata.LENS_FACING_BACK))
    start("back")
    assertEquals("ERR_CAMERA_FACING", call("setFacing", "front").code)
    pause(800)
    // The back camera is bound again; reopening the same camera may stay OPENING under
    // Robolectric's camera shadow, so either state counts (a lost camera reads CLOSED).
    assertTrue(VideoHost.cameras(app)["back"] in setOf("OPEN", "OPENING"))
    // Frames still flow after the failed switch: one request and one frame give one event.
    call("requestFrame", 1, 320, 80)
    assertTrue(VideoHost.frame(0xFFFF0000.toInt()))
    assertEquals(1, frames.size)
  }

  @Test
  fun requestFrameYieldsOneRotatedScaledJpeg() {
    VideoHost.addCameras(app)
    start("back")
    // The newer request replaces the unserved one; its 4000 / 100 are clamped to 1280 / 95.
    call("requestFrame", 1, 320, 80)
    // 4000 and 100 are clamped to 1280 and 95 here.
    call("requestFrame", 2, 4000, 100)
    VideoHost.frame(0xFFFF0000.toInt())
    // Two frames yield a single event, so a request is served at most once.
    VideoHost.frame(0xFFFF0000.toInt())
    assertEquals(listOf(2), frames.map { it["id"] })
    // The back sensor is turned 90 degrees: 640x480 comes out 480x640.
    assertEquals(480 to 640, frames[0]["width"] to frames[0]["height"])
    val jpeg = frames[0]["data"] as ByteArray
    val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
    assertEquals(480 to 640, bitmap.width to bitmap.height)
    // shr 16 and 0xFF takes the red channel of the ARGB pixel; the centre stays red after rotation
    // and JPEG encoding.
    assertTrue(bitmap.getPixel(240, 320) shr 16 and 0xFF > 200)
    call("requestFrame", 3, 320, 50)
    VideoHost.frame(0xFF0000FF.toInt())
    // A 320 limit halves 480x640 to 240x320.
    assertEquals(240 to 320, frames[1]["width"] to frames[1]["height"])
    // stop drops an unserved request, and no analysis runs any more.
    call("requestFrame", 4, 320, 50)
    // After stop, frame returns false, and request 4 is dropped.
    call("stop")
    assertFalse(VideoHost.frame(0xFF0000FF.toInt()))
    start("back")
    VideoHost.frame(0xFF0000FF.toInt())
    // After a restart, a new frame still adds no event, because request 4 did not survive stop.
    assertEquals(2, frames.size)
  }

  @Test
  fun previewGoesToTheHighestPriorityView() {
    VideoHost.addCameras(app)
    val low = view(NecroCameraPreview::class.java, "priority" to 5, "fit" to "cover")
    val high = view(NecroCameraPreview::class.java, "priority" to 9)
    start("back")
    // Only the priority-9 view shows the preview.
    assertEquals(listOf(false, true), listOf(low, high).map { VideoHost.state(it)["shown"] })
    val tie = view(NecroCameraPreview::class.java, "priority" to 9)
    // On a tie at 9, the newer view shows the preview.
    assertEquals(true, VideoHost.state(tie)["shown"])
    host.removeView(tie)
    host.activity!!.addContentView(tie, ViewGroup.LayoutParams(-1, -1))
    pause(100)
    // Taken from the host and attached to the activity's content instead, the view still shows the
    // preview.
    assertEquals(true, VideoHost.state(tie)["shown"])
    host.removeView(tie)
    pause(100)
    // Once the tied view is gone, the preview returns to high.
    assertEquals(true, VideoHost.state(high)["shown"])
    host.setProp("NecroVideo", high, "priority", null)
    // Clearing high's priority passes the preview to low.
    assertEquals(true, VideoHost.state(low)["shown"])
    assertEquals("FILL_CENTER", VideoHost.state(low)["scaleType"])
    host.setProp("NecroVideo", low, "fit", null)
    // fit "cover" gives FILL_CENTER, and with fit cleared the scale type goes back to FIT_CENTER.
    assertEquals("FIT_CENTER", VideoHost.state(low)["scaleType"])
  }

  @Test
  fun frameViewShowsTheNewestGoodFrame() {
    val red = VideoHost.jpeg(40, 30, 0xFFFF0000.toInt())
    val blue = VideoHost.jpeg(20, 20, 0xFF0000FF.toInt(), dataUri = true)
    // The two frame values are applied in turn; the view shows the last one, blue at 20x20, with
    // CENTER_CROP when fit is unset.
    val frame = view(NecroFrameView::class.java, "frame" to red, "frame" to blue)
    pause(300)
    assertEquals(listOf(20, 20, "CENTER_CROP"), VideoHost.state(frame).let { listOf(it["width"], it["height"], it["scaleType"]) })
    // A data frame that does not decode as an image leaves the last good frame shown.
    host.setProp("NecroVideo", frame, "frame", "data:image/jpeg;base64,bm90IGEganBlZw==")
    host.setProp("NecroVideo", frame, "fit", "contain")
    pause(300)
    assertEquals(listOf(20, 20, "FIT_CENTER"), VideoHost.state(frame).let { listOf(it["width"], it["height"], it["scaleType"]) })
    host.setProp("NecroVideo", frame, "frame", red)
    pause(300)
    // A good frame set afterwards replaces it.
    assertEquals(40, VideoHost.state(frame)["width"])
  }
}
