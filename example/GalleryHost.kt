package ir.melvarix.example

import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.android.providers.media.MediaProvider
import com.sun.net.httpserver.HttpServer
import ir.melvarix.app.ExpoHost
import ir.melvarix.app.HostPermissions
import ir.melvarix.gallery.MediaLibrary
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** A test picture: four coloured quarters, red at the top left, so a rotation shows. */
fun quarters(width: Int, height: Int): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
  val c = Canvas(this)
  val p = Paint()
  listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).forEachIndexed { i, color ->
    p.color = color
    val x = (i % 2) * width / 2f
    val y = (i / 2) * height / 2f
    c.drawRect(x, y, x + width / 2f, y + height / 2f, p)
  }
}

/** Writes a JPEG of [quarters] with the EXIF [orientation] to [file]. */
fun writeJpeg(file: File, width: Int, height: Int, orientation: Int): File {
  file.parentFile?.mkdirs()
  file.outputStream().use { quarters(width, height).compress(Bitmap.CompressFormat.JPEG, 90, it) }
  ExifInterface(file.path).apply {
    setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString())
    saveAttributes()
  }
  return file
}

/** Registers the media provider stand-in for the authority "media", as the device has it. */
fun mediaProvider(): MediaProvider =
  Robolectric.buildContentProvider(MediaProvider::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY }).get()

/**
 * Puts [source]'s bytes into the media store as an app or camera does: insert pending, write, publish.
 * [values] are what the device's scanner would read (date_added, width, height, duration). A video
 * gets a first frame in the device's decoder.
 */
fun mediaPut(kind: String, folder: String, source: File, values: Map<String, Any?> = emptyMap()): Uri {
  val app = RuntimeEnvironment.getApplication()
  val cv = ContentValues().apply {
    put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
    put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension))
    put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
    put(MediaStore.MediaColumns.IS_PENDING, 1)
    values.forEach { (k, v) -> put(k, (v as Number).toLong()) }
  }
  val collection = if (kind == "video") MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
  val uri = app.contentResolver.insert(collection, cv)!!
  app.contentResolver.openOutputStream(uri)!!.use { it.write(source.readBytes()) }
  app.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
  if (kind == "video") ShadowMediaMetadataRetriever.addFrame(app, uri, 0, quarters(320, 180))
  return uri
}

/** A server on this machine's loopback: [serve] a path's bytes in 64 KB pieces [delayMs] apart; others are 404. */
class LocalServer {
  private val files = HashMap<String, Triple<ByteArray, String, Long>>()
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    createContext("/") { ex ->
      val f = files[ex.requestURI.path]
      if (f == null) {
        ex.sendResponseHeaders(404, -1)
      } else {
        ex.responseHeaders.add("Content-Type", f.second)
        ex.sendResponseHeaders(200, f.first.size.toLong())
        ex.responseBody.use { out ->
          f.first.asList().chunked(64 * 1024).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(f.third) }
        }
      }
      ex.close()
    }
    start()
  }

  fun url(path: String) = "http://${server.address.address.hostAddress}:${server.address.port}$path"

  fun serve(path: String, bytes: ByteArray, type: String, delayMs: Long): String {
    files[path] = Triple(bytes, type, delayMs)
    return url(path)
  }

  fun stop() = server.stop(0)
}

/** The gallery's host calls: the device's media store and files, the user's settings, a web server. */
fun galleryHost(host: () -> ExpoHost): Map<String, (List<Any?>) -> Any?> {
  val server by lazy { LocalServer() }
  fun file(name: String) = File(RuntimeEnvironment.getApplication().filesDir, "host/$name")
  fun path(uri: Any?) = File(Uri.parse(uri as String).path!!)
  return mapOf(
    // [true] registers the device's media provider (over Robolectric's own, which keeps no media
    // type or album); [false] leaves the device without one.
    "mediaProvider" to { args ->
      if (args[0] == true) mediaProvider() else ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
      args[0]
    },
    // The user sets the app's media permissions in Settings: the listed ones granted, the others not.
    "mediaPermissions" to { args ->
      val app = shadowOf(RuntimeEnvironment.getApplication())
      app.denyPermissions(*MediaLibrary.readPermissions())
      (args[0] as List<*>).forEach { app.grantPermissions(it as String) }
      (host().appContext.permissions as HostPermissions).changedInSettings(MediaLibrary.readPermissions().toList())
      args[0]
    },
    // [name, width, height, EXIF orientation] → a JPEG file in the app's files.
    "writeJpeg" to { args ->
      val n = args.map { (it as? Number)?.toInt() }
      Uri.fromFile(writeJpeg(file(args[0] as String), n[1]!!, n[2]!!, n[3]!!)).toString()
    },
    // [name, count] → a file of count bytes (a stand-in video's contents, a download).
    "writeBytes" to { args ->
      val f = file(args[0] as String).apply { parentFile?.mkdirs() }
      f.writeBytes(ByteArray((args[1] as Number).toInt()) { (it % 251).toByte() })
      Uri.fromFile(f).toString()
    },
    // [kind, relative path, file uri, scanner values] → the item's content uri.
    "mediaPut" to { args ->
      @Suppress("UNCHECKED_CAST")
      mediaPut(args[0] as String, args[1] as String, path(args[2]), args.getOrNull(3) as Map<String, Any?>? ?: emptyMap()).toString()
    },
    // [path, file uri or null, content type, delay ms] → the url on the local server; null is never served (404).
    "httpServe" to { args ->
      if (args[1] == null) server.url(args[0] as String)
      else server.serve(args[0] as String, path(args[1]).readBytes(), args[2] as String, (args[3] as Number).toLong())
    },
    // [uri, or a result with a uri] → what a file or gallery item holds: bytes, pixels, EXIF orientation.
    "imageInfo" to { args ->
      val uri = Uri.parse(((args[0] as? Map<*, *>)?.get("uri") ?: args[0]) as String)
      val bytes = RuntimeEnvironment.getApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
      val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
      val exif = ExifInterface(bytes.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
      mapOf("bytes" to bytes.size, "width" to o.outWidth, "height" to o.outHeight, "orientation" to exif)
    },
    // The activity that the app started last, as Android would launch it.
    "startedActivity" to { _ ->
      shadowOf(host().activity).nextStartedActivity?.let {
        mapOf("action" to it.action, "data" to it.dataString, "type" to it.type, "flags" to Integer.toHexString(it.flags))
      } ?: "none"
    },
  )
}
