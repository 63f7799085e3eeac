package ir.melvarix.gallery

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Copies a media address into the matching public folder (Pictures,
 * Movies or Downloads), streaming it to disk in chunks.
 */
object MediaSaver {

  private val sdk: Int = Build.VERSION.SDK_INT
  private fun dirOf(kind: String): String = when (kind) {
    "image" -> Environment.DIRECTORY_PICTURES
    "video" -> Environment.DIRECTORY_MOVIES
    else -> Environment.DIRECTORY_DOWNLOADS
  }

  private fun extOf(name: String): String =
    name.substringAfterLast('.', "").lowercase()

  private fun mimeFromExt(ext: String): String? =
    if (ext.isEmpty()) null else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)

  /**
   * A length of -1 means unknown, which disables both progress and the cut-short check. The stream
   * is closed by copy; close releases what sits behind it, and a file or content stream that copy
   * never reached.
   */
  private class Source(
    val stream: InputStream,
    val length: Long,
    val type: String?,
    val close: () -> Unit
  )

  /**
   * Server MIME → file extension → family fallback.
   */
  fun mimeFor(kind: String, served: String?, name: String): String {
    // Parameters after ';' are dropped and case is folded, so "Image/PNG; q=1" becomes
    // "image/png". A generic octet-stream type is treated as absent, which lets the file extension
    // decide.
    val cleanServed = served
      ?.substringBefore(';')
      ?.trim()
      ?.lowercase()
      ?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
    val fromExt = mimeFromExt(extOf(name))
    // For images and videos a candidate counts only if it is in the right family. A served
    // "text/html" with name "a.png" gives "image/png"; with no usable candidate the fixed default
    // is used.
    return when (kind) {
      "image" -> listOf(cleanServed, fromExt)
        .firstOrNull { it != null && it.startsWith("image/") } ?: "image/jpeg"
      "video" -> listOf(cleanServed, fromExt)
        .firstOrNull { it != null && it.startsWith("video/") } ?: "video/mp4"
      else -> cleanServed ?: fromExt ?: "application/octet-stream"
    }
  }

  /** Broken characters from the server can't be allowed in a file name. */
  fun cleanName(raw: String, mime: String): String {
    // Path separators, reserved characters, control characters and bidirectional marks are all
    // replaced. Leading and trailing spaces and dots are then trimmed.
    var name = raw.replace(
      Regex("[\\\\/:*?\"<>|\\u0000-\\u001f\\u007f\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]"),
      "_"
    ).trim().trim('.')
    if (name.isEmpty()) name = "necro-${System.currentTimeMillis()}"
    // Names over 120 characters are cut to 110 and keep an extension of up to 8 characters. A
    // 150-character "….jpeg" name ends up 115 long.
    if (name.length > 120) {
      val ext = extOf(name)
      name = name.take(110) + if (ext.isNotEmpty() && ext.length <= 8) ".$ext" else ""
    }
    // If it has no extension, the one from the content type is added
    if (extOf(name).isEmpty()) {
      val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
      if (!ext.isNullOrEmpty()) name = "$name.$ext"
    }
    return name
  }

  private fun openSource(ctx: Context, url: String): Source {
    val u = Uri.parse(url)
    when (u.scheme) {
      "file" -> {
        val f = File(u.path ?: "")
        val stream = f.inputStream()
        return Source(stream, f.length(), null) { stream.close() }
      }
      "content" -> {
        val stream = ctx.contentResolver.openInputStream(u)
          ?: throw SaveError("read", "cannot open")
        val type = ctx.contentResolver.getType(u)
        // A content resolver gives no length here, so this source never reports progress.
        return Source(stream, -1, type) { stream.close() }
      }
      "http", "https" -> {}
      else -> throw SaveError("read", "unsupported address")
    }
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15000
    conn.readTimeout = 30000
    conn.instanceFollowRedirects = true
    conn.setRequestProperty("User-Agent", "NecroApp")
    // Reading responseCode is what actually connects, so connection failures surface here as a
    // network error.
    val code = try {
      conn.responseCode
    } catch (e: Exception) {
      conn.disconnect()
      throw SaveError("network", e.message ?: "network")
    }
    if (code !in 200..299) {
      conn.disconnect()
      // 404 and 410 are reported as "gone", apart from other HTTP failures.
      val kind = if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) "gone" else "http"
      throw SaveError(kind, "HTTP $code")
    }
    return Source(conn.inputStream, conn.contentLengthLong, conn.contentType) { conn.disconnect() }
  }

  private fun copy(src: Source, out: OutputStream, onProgress: (Double) -> Unit) {
    val buf = ByteArray(64 * 1024)
    var total = 0L
    var lastReport = 0L
    src.stream.use { input ->
      while (true) {
        val r = input.read(buf)
        if (r < 0) break
        out.write(buf, 0, r)
        total += r
        val now = System.currentTimeMillis()
        // Progress is sent at most once per 150 ms and only when the length is known, so a final
        // 1.0 is not guaranteed.
        if (src.length > 0 && now - lastReport > 150) {
          onProgress((total.toDouble() / src.length).coerceIn(0.0, 1.0))
          lastReport = now
        }
      }
    }
    // When the expected length is known and doesn't match, the connection
    // was cut halfway — it has to become an error rather than a broken
    // file that gets reported as a success.
    if (src.length > 0 && total < src.length) {
      throw SaveError("network", "cut short")
    }
  }

  /** Saves a single item and returns its address in the gallery. */
  fun save(
    ctx: Context,
    url: String,
    kind: String,
    name: String,
    onProgress: (Double) -> Unit
  ): Map<String, Any> {
    // This is opened outside the try, so a failed open leaves nothing to close.
    val src = openSource(ctx, url)
    try {
      val mime = mimeFor(kind, src.type, name)
      val fileName = cleanName(name, mime)
      return if (sdk >= Build.VERSION_CODES.Q) saveScoped(ctx, src, kind, fileName, mime, onProgress)
      else saveLegacy(ctx, src, kind, fileName, mime, onProgress)
    } finally {
      src.close()
    }
  }

  /** Android 10 and above: writes through the MediaStore. */
  private fun saveScoped(
    ctx: Context,
    src: Source,
    kind: String,
    name: String,
    mime: String,
    onProgress: (Double) -> Unit
  ): Map<String, Any> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) throw SaveError("write", "scoped storage")
    val volume = MediaStore.VOLUME_EXTERNAL_PRIMARY
    val collection = when (kind) {
      "image" -> MediaStore.Images.Media.getContentUri(volume)
      "video" -> MediaStore.Video.Media.getContentUri(volume)
      else -> MediaStore.Downloads.getContentUri(volume)
    }
    val folder = "${dirOf(kind)}/Necro"
    val values = ContentValues().apply {
      put(MediaStore.MediaColumns.DISPLAY_NAME, name)
      put(MediaStore.MediaColumns.MIME_TYPE, mime)
      put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
      // The entry stays pending until the copy finishes and the flag is cleared below.
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
    val resolver = ctx.contentResolver
    val uri = try {
      resolver.insert(collection, values)
    } catch (e: Exception) {
      // A failed insert is reported as an error, not a crash.
      throw SaveError("write", e.message ?: "insert")
    } ?: throw SaveError("write", "insert")
    try {
      resolver.openOutputStream(uri)?.use { out -> copy(src, out, onProgress) }
        ?: throw SaveError("write", "open")
      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      // The stored name can differ from the requested one, so it is read back. A failed query
      // falls back to the requested name.
      val finalName = try {
        resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
          ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
      } catch (_: Exception) {
        null
      }
      return mapOf("uri" to uri.toString(), "name" to (finalName ?: name), "folder" to folder, "mime" to mime)
    } catch (e: Exception) {
      // The half-written entry is removed so it never appears as a broken file
      try { resolver.delete(uri, null, null) } catch (_: Exception) {}
      // A SaveError keeps its own kind; any other failure becomes a write error.
      throw if (e is SaveError) e else SaveError("write", e.message ?: "write")
    }
  }

  /** Android 9 and below: direct file writing. */
  private fun saveLegacy(
    ctx: Context,
    src: Source,
    kind: String,
    name: String,
    mime: String,
    onProgress: (Double) -> Unit
  ): Map<String, Any> {
    @Suppress("DEPRECATION")
    val base = Environment.getExternalStoragePublicDirectory(dirOf(kind))
    val dir = File(base, "Necro")
    if (!dir.isDirectory && !dir.mkdirs()) throw SaveError("write", "folder")
    // If there is already a file with the same name, a number is added
    // rather than it being overwritten.
    var target = File(dir, name)
    // A name without a dot keeps its whole text as the stem. An existing "a.jpg" becomes "a
    // (1).jpg", then "a (2).jpg".
    val stem = name.substringBeforeLast('.')
    val ext = extOf(name)
    val suffix = if (ext.isEmpty()) "" else ".$ext"
    var i = 1
    while (target.exists()) {
      target = File(dir, "$stem ($i)$suffix")
      i++
    }
    try {
      FileOutputStream(target).use { out -> copy(src, out, onProgress) }
    } catch (e: Exception) {
      // A partial file is removed before the error propagates.
      target.delete()
      throw if (e is SaveError) e else SaveError("write", e.message ?: "write")
    }
    // The file is scanned so the gallery picks it up; its uri is taken
    // from the scan's callback, waiting up to five seconds for it.
    val lock = Object()
    var scannedUri: Uri? = null
    var scanned = false
    MediaScannerConnection.scanFile(ctx, arrayOf(target.absolutePath), arrayOf(mime)) { _, u ->
      synchronized(lock) {
        scannedUri = u
        scanned = true
        lock.notifyAll()
      }
    }
    synchronized(lock) {
      val deadline = System.currentTimeMillis() + 5000
      // The loop re-checks the flag, so a wake-up before the callback doesn't end the wait early.
      while (!scanned && System.currentTimeMillis() < deadline) lock.wait((deadline - System.currentTimeMillis()).coerceAtLeast(1))
    }
    // Without a scan result within the wait, the plain file uri is returned.
    return mapOf(
      "uri" to (scannedUri ?: Uri.fromFile(target)).toString(),
      "name" to target.name,
      "folder" to "${dirOf(kind)}/Necro",
      "mime" to mime
    )
  }

  /** Checks whether an address still exists in the gallery. */
  fun exists(ctx: Context, uriText: String): Boolean {
    // Any parse or query failure counts as not existing.
    return try {
      val u = Uri.parse(uriText)
      if (u.scheme == "file") File(u.path ?: "").exists()
      else ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
        ?.use { it.count > 0 } ?: false
    } catch (_: Exception) {
      false
    }
  }
}
