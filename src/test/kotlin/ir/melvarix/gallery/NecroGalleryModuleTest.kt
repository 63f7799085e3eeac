/*
 * Drives the NecroGallery module through an ExpoHost under Robolectric with native graphics,
 * against the media provider that mediaProvider() sets up, and checks what each function returns.
 * Every test calls module functions by name: call requires the call to succeed and gives its
 * value, and reject gives the rejection code. Events the module emits collect in one list, which
 * the save test reads to check progress reports. The tests cover access states, newest-first
 * listing and albums, upright cached thumbnails and their pruning, image preparation, saving with
 * progress and name clashes, and opening items in another app.
 */
package ir.melvarix.gallery

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import ir.melvarix.app.ExpoHost
import ir.melvarix.app.HostPermissions
import ir.melvarix.app.MainActivity
import ir.melvarix.example.LocalServer
import ir.melvarix.example.mediaProvider
import ir.melvarix.example.mediaPut
import ir.melvarix.example.writeJpeg
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NecroGalleryModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ExpoHost
  private lateinit var perms: HostPermissions
  /**
   * Event bodies in arrival order. The onEvent hook adds under this list's own lock, and the save
   * test clears under the same lock.
   */
  private val events = ArrayList<Map<String, Any?>>()

  @Before
  fun setUp() {
    // Hands the host a hook that runs whatever tasks are pending on Robolectric's main looper.
    host = ExpoHost(app, idle = { shadowOf(Looper.getMainLooper()).idle() })
    // Grants made through this object go to the shadow application, so the app's own permission
    // checks see them afterwards.
    perms = HostPermissions(app, grant = { shadowOf(app).grantPermissions(it) })
    host.appContext.permissions = perms
    // Robolectric's setup() takes the activity through create, start and resume, so the module
    // gets a live activity.
    host.activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Every event must carry a body; a null body throws here.
    host.onEvent = { _, _, body -> synchronized(events) { events.add(body!!) } }
    host.load(NecroGalleryModule())
    mediaProvider()
  }

  /**
   * assertNull with the result's message fails whenever a rejection code is set, and reports the
   * module's message.
   */
  private fun call(fn: String, vararg args: Any?): Any? =
    host.call("NecroGallery", fn, args.toList()).also { assertNull(it.message, it.code) }.value

  /**
   * Gives null when the call succeeds.
   */
  private fun reject(fn: String, vararg args: Any?) = host.call("NecroGallery", fn, args.toList()).code

  private fun file(name: String) = File(app.filesDir, name)

  private fun read(uri: Any?) = app.contentResolver.openInputStream(Uri.parse(uri as String))!!.use { it.readBytes() }

  private fun pixels(uri: Any?) = read(uri).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

  /** Size and the top-left quarter's colour as strong channels (the test pictures: red, green / blue, yellow). */
  private fun look(b: Bitmap) = listOf(b.width, b.height) + b.getPixel(5, 5).let { listOf(Color.red(it), Color.green(it), Color.blue(it)).map { c -> c > 128 } }

  /**
   * What look gives for a blue pixel: red off, green off, blue on.
   */
  private val blue = listOf(false, false, true)

  @Test
  fun accessFollowsTheProviderAndTheGrants() {
    // Keeps only state, images, videos and canAsk, in that order, so each check compares four
    // values.
    fun access(fn: String) = (call(fn) as Map<*, *>).let { listOf(it["state"], it["images"], it["videos"], it["canAsk"]) }
    // With nothing granted or asked yet, access is denied but a request may still be made.
    assertEquals(listOf("denied", false, false, true), access("access"))
    perms.answer = { false }
    assertEquals(listOf("denied", false, false, false), access("requestAccess"))
    assertEquals(false, access("access")[3])
    shadowOf(app).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED)
    // The user-selected grant alone gives partial access, with neither images nor videos fully
    // readable.
    assertEquals(listOf("partial", false, false, false), access("access"))
    shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
    // Adding READ_MEDIA_IMAGES makes images true, but the state stays partial because videos are
    // still not readable.
    assertEquals(listOf("partial", true, false, false), access("access"))
    perms.changedInSettings(MediaLibrary.readPermissions().toList())
    perms.answer = { true }
    // After changedInSettings for every read permission, canAsk is true again, and a granting
    // answer gives all.
    assertEquals(listOf("all", true, true, true), access("requestAccess"))
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
    // Registering null for MediaStore's authority leaves no provider, so both access and
    // requestAccess report unavailable.
    assertEquals(listOf("unavailable", false, false, false), access("access"))
    assertEquals(listOf("unavailable", false, false, false), access("requestAccess"))
  }

  @Test
  fun listsNewestFirstByPageAndAlbum() {
    val jpg = writeJpeg(file("a.jpg"), 40, 30, 1)
    val a = mediaPut("image", "DCIM/Camera", jpg, mapOf("date_added" to 100))
    val b = mediaPut("image", "Pictures/Screenshots", jpg, mapOf("date_added" to 300))
    // The video is inserted before d, and both have date 200, so the order of these two comes from
    // the tie.
    val c = mediaPut("video", "DCIM/Camera", file("a.jpg").copyTo(file("v.mp4")), mapOf("date_added" to 200, "duration" to 900))
    val d = mediaPut("image", "DCIM/Camera", jpg, mapOf("date_added" to 200))
    val uris = { l: Any? -> (l as List<*>).map { (it as Map<*, *>)["uri"] } }
    // recent takes count, offset and album: sorted newest first the items are b(300), d, c,
    // a(100). Skipping 1 and taking 2 gives d then c.
    assertEquals(listOf("$d", "$c"), uris(call("recent", 2, 1, null)))
    val first = (call("recent", 1, 0, null) as List<*>)[0] as Map<*, *>
    // date_added is stored in seconds and comes back in milliseconds: 300 becomes 300_000.
    assertEquals(listOf("image", 40, 30, 300_000L), listOf(first["kind"], first["width"], first["height"], first["date"]))
    val albums = call("albums") as List<*>
    // Screenshots is listed before Camera. Camera's count of 3 includes the video, and each cover
    // is the album's newest item.
    assertEquals(listOf(listOf("Screenshots", 1, "$b"), listOf("Camera", 3, "$d")),
      albums.map { (it as Map<*, *>).let { m -> listOf(m["name"], m["count"], m["cover"]) } })
    val camera = (albums[1] as Map<*, *>)["id"]
    // The album id from albums restricts the list to Camera, still newest first.
    assertEquals(listOf("$d", "$c", "$a"), uris(call("recent", 10, 0, camera)))
    // The second Camera item is the video, and its duration comes back as a Long.
    assertEquals(listOf("video", 900L), (call("recent", 1, 1, camera) as List<*>).map { it as Map<*, *> }.flatMap { listOf(it["kind"], it["duration"]) })
  }

  @Test
  fun thumbIsUprightCachedAndPruned() {
    val photo = mediaPut("image", "DCIM/Camera", writeJpeg(file("p.jpg"), 800, 400, 6))
    // 800x400 scaled by 720/800 gives 720x360, and the quarter turn then makes it 360x720.
    val thumb = call("thumb", "$photo", 1000)
    // Clamped to 720; turned a quarter clockwise, so the bottom-left blue comes to the top left.
    assertEquals(listOf(360, 720) + blue, look(pixels(thumb)))
    // A second request for the same item and size gives back the same address.
    assertEquals(thumb, call("thumb", "$photo", 1000))
    val video = mediaPut("video", "DCIM/Camera", file("p.jpg").copyTo(file("v.mp4")))
    val frame = call("thumb", "$video", 10)
    // The video's frame thumbnail comes back 64x36 although 10 was asked; only the size is
    // checked.
    assertEquals(listOf(64, 36), look(pixels(frame)).take(2))
    // An id the provider has no row for is rejected with ERR_GALLERY.
    assertEquals("ERR_GALLERY", reject("thumb", "content://media/external/images/media/99", 100))
    // A new start prunes thumbnails and prepared copies older than a day.
    val old = listOf(File(Uri.parse(thumb as String).path!!), File(app.cacheDir, "necro-send/x.jpg").apply { parentFile!!.mkdirs(); writeText("x") })
    // 25 hours is past the one-day age that the comment above names.
    old.forEach { it.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L) }
    host.load(NecroGalleryModule())
    val end = System.currentTimeMillis() + 5000
    // Polls for up to five seconds, so pruning that finishes after load returns is still seen.
    while (old.any { it.exists() } && System.currentTimeMillis() < end) Thread.sleep(10)
    // The frame thumbnail was made just now, so it survives while both aged files go.
    assertEquals(listOf(false, false, true), (old + File(Uri.parse(frame as String).path!!)).map { it.exists() })
  }

  @Test
  fun prepareImageTurnsAndScalesOrPassesThrough() {
    val large = Uri.fromFile(writeJpeg(file("large.jpg"), 3000, 2000, 6)).toString()
    val out = call("prepareImage", large, 1280, 80) as Map<*, *>
    // The picture turned upright is 2000x3000; fitting its long side to 1280 gives 2000 × 1280 /
    // 3000 = 853.3, which becomes 853.
    assertEquals(listOf("large.jpg", 853, 1280, true), listOf(out["name"], out["width"], out["height"], out["changed"]))
    // Blue at the top left shows the pixels were turned as well as scaled.
    assertEquals(listOf(853, 1280) + blue, look(pixels(out["uri"])))
    val small = mediaPut("image", "DCIM/Camera", writeJpeg(file("small.jpg"), 400, 300, 1)).toString()
    // A 400x300 upright picture needs no change, so the item's own address comes back with changed
    // false and no width or height keys.
    assertEquals(mapOf("uri" to small, "name" to "small.jpg", "mime" to "image/jpeg", "changed" to false),
      call("prepareImage", small, 1280, 80))
  }

  @Test
  fun saveWritesTheItemAndReportsProgress() {
    val src = file("photo.jpg").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    // The address the first image insert is expected to get; exists must be false before the save.
    val next = "content://media/external_primary/images/media/1"
    assertEquals(false, call("exists", next))
    val saved = call("save", "a", Uri.fromFile(src).toString(), "image", "photo.jpg") as Map<*, *>
    // save takes an id, a source, a kind and a name; the image lands in Pictures/Necro.
    assertEquals(mapOf("uri" to next, "name" to "photo.jpg", "folder" to "Pictures/Necro", "mime" to "image/jpeg"), saved)
    assertEquals(true, call("exists", next))
    assertArrayEquals(src.readBytes(), read(next))
    // Saving the same name again gives " (1)" before the extension.
    assertEquals("photo (1).jpg", (call("save", "b", Uri.fromFile(src).toString(), "image", "photo.jpg") as Map<*, *>)["name"])
    val server = LocalServer()
    try {
      val url = server.serve("/clip", ByteArray(1_000_000) { (it % 7).toByte() }, "video/mp4", 40)
      // Cleared so that only this download's progress events are counted.
      synchronized(events) { events.clear() }
      val clip = call("save", "c", url, "video", "clip") as Map<*, *>
      // The name "clip" has no extension, and it gets .mp4 to match the video/mp4 type.
      assertEquals(listOf("clip.mp4", "video/mp4"), listOf(clip["name"], clip["mime"]))
      assertEquals(1_000_000, read(clip["uri"]).size)
      val fractions = events.filter { it["id"] == "c" }.map { it["fraction"] as Double }
      // At least three progress reports for id c, and they never decrease.
      assertTrue("$fractions", fractions.size >= 3 && fractions == fractions.sorted())
      // A path the server does not serve rejects with ERR_SAVE_GONE.
      assertEquals("ERR_SAVE_GONE", reject("save", "d", server.url("/missing.jpg"), "image", "m.jpg"))
    } finally {
      server.stop()
    }
    // An ftp address rejects with ERR_SAVE_READ.
    assertEquals("ERR_SAVE_READ", reject("save", "e", "ftp://example.invalid/a.jpg", "image", "a.jpg"))
  }

  @Test
  fun opensOnlyContentAddresses() {
    val photo = mediaPut("image", "DCIM/Camera", writeJpeg(file("o.jpg"), 40, 30, 1))
    assertEquals(true, call("open", "$photo", null))
    val started = shadowOf(host.activity).nextStartedActivity
    // No type was passed, yet the intent carries image/jpeg, and its flags are exactly the read
    // grant.
    assertEquals(listOf(Intent.ACTION_VIEW, photo, "image/jpeg", Intent.FLAG_GRANT_READ_URI_PERMISSION),
      listOf(started.action, started.data, started.type, started.flags))
    // A non-content address gives false and starts no activity.
    assertEquals(false, call("open", "https://example.invalid/a.jpg", "image/jpeg"))
    assertNull(shadowOf(host.activity).nextStartedActivity)
  }
}
