package ir.melvarix.gallery

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import java.io.File
import kotlin.math.roundToInt

/**
 * Read side of the device gallery: access state, recent items and albums from the MediaStore,
 * and cached thumbnails under `cacheDir/necro-thumbs/` as `file://` Uris.
 */
object MediaLibrary {

  /** [state] is "all", "partial", "denied" or "unavailable"; [images] and [videos] are full grants. */
  class Access(val state: String, val images: Boolean, val videos: Boolean)

  private val sdk: Int = Build.VERSION.SDK_INT

  /** The read permissions of the running SDK. */
  fun readPermissions(): Array<String> = when {
    sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
      Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.READ_MEDIA_VIDEO,
      Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
    )
    sdk >= Build.VERSION_CODES.TIRAMISU ->
      arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
  }

  fun has(ctx: Context, permission: String): Boolean =
    ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

  /** "unavailable" when no media provider answers; otherwise what the grants allow. */
  fun access(ctx: Context): Access {
    val client = ctx.contentResolver.acquireContentProviderClient(MediaStore.AUTHORITY)
      ?: return Access("unavailable", false, false)
    client.close()
    val images: Boolean
    val videos: Boolean
    if (sdk >= Build.VERSION_CODES.TIRAMISU) {
      images = has(ctx, Manifest.permission.READ_MEDIA_IMAGES)
      videos = has(ctx, Manifest.permission.READ_MEDIA_VIDEO)
    } else {
      images = has(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)
      videos = images
    }
    // Android 14's "selected photos" grant reads only what the user picked.
    val selected = sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
      has(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    val state = when {
      images && videos -> "all"
      images || videos || selected -> "partial"
      else -> "denied"
    }
    return Access(state, images, videos)
  }

  private val columns = arrayOf(
    MediaStore.Files.FileColumns._ID,
    MediaStore.Files.FileColumns.MEDIA_TYPE,
    MediaStore.MediaColumns.MIME_TYPE,
    MediaStore.MediaColumns.DISPLAY_NAME,
    MediaStore.MediaColumns.WIDTH,
    MediaStore.MediaColumns.HEIGHT,
    MediaStore.MediaColumns.DURATION,
    MediaStore.MediaColumns.DATE_ADDED,
    MediaStore.MediaColumns.BUCKET_ID,
    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
  )

  /**
   * Images and videos, newest first; the id breaks ties so paging by offset stays stable.
   * [limit] and [offset] page the rows, [bucketId] keeps one album.
   */
  private fun queryMedia(ctx: Context, bucketId: String?, limit: Int?, offset: Int): Cursor? {
    val uri = MediaStore.Files.getContentUri("external")
    var selection = "${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (" +
      "${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}, ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO})"
    val args = if (bucketId != null) {
      selection += " AND ${MediaStore.MediaColumns.BUCKET_ID} = ?"
      arrayOf(bucketId)
    } else null
    val order = "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.Files.FileColumns._ID} DESC"
    // Android 11 refuses LIMIT inside the sort order; it takes the paging as query arguments.
    if (sdk >= Build.VERSION_CODES.R) {
      val q = Bundle().apply {
        putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
        putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
        putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order)
        if (limit != null) {
          putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
          putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
        }
      }
      return ctx.contentResolver.query(uri, columns, q, null)
    }
    val page = if (limit != null) " LIMIT $limit OFFSET $offset" else ""
    return ctx.contentResolver.query(uri, columns, selection, args, order + page)
  }

  private fun itemUri(id: Long, mediaType: Int): Uri = ContentUris.withAppendedId(
    if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
    id
  )

  /** One page of the newest images and videos, of every album or of [bucketId]'s. */
  fun recent(ctx: Context, limit: Int, offset: Int, bucketId: String?): List<Map<String, Any?>> {
    val out = ArrayList<Map<String, Any?>>()
    queryMedia(ctx, bucketId, limit, offset)?.use { c ->
      while (c.moveToNext()) {
        val type = c.getInt(1)
        out.add(mapOf(
          "id" to c.getLong(0),
          "uri" to itemUri(c.getLong(0), type).toString(),
          "kind" to if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) "video" else "image",
          "mime" to c.getString(2),
          "name" to c.getString(3),
          "width" to c.getInt(4),
          "height" to c.getInt(5),
          "duration" to c.getLong(6),
          // DATE_ADDED is in seconds; JS dates count milliseconds.
          "date" to c.getLong(7) * 1000,
          "albumId" to c.getString(8)
        ))
      }
    }
    return out
  }

  /** Albums in the order of their newest item, each with its item count and that item as cover. */
  fun albums(ctx: Context): List<Map<String, Any?>> {
    val byId = LinkedHashMap<String, MutableMap<String, Any?>>()
    queryMedia(ctx, null, null, 0)?.use { c ->
      while (c.moveToNext()) {
        val id = c.getString(8) ?: continue
        val album = byId.getOrPut(id) {
          mutableMapOf(
            "id" to id,
            "name" to (c.getString(9) ?: ""),
            "count" to 0,
            "cover" to itemUri(c.getLong(0), c.getInt(1)).toString()
          )
        }
        album["count"] = album["count"] as Int + 1
      }
    }
    return byId.values.toList()
  }

  private fun thumbDir(ctx: Context): File = File(ctx.cacheDir, "necro-thumbs")

  /**
   * A JPEG of [uri] whose larger side is at most [size], upright, written once per uri and size
   * and then served from the cache. Videos give their first frame.
   */
  fun thumb(ctx: Context, uri: String, size: Int): String {
    val out = File(thumbDir(ctx), "${Integer.toHexString(uri.hashCode())}-$size.jpg")
    if (out.length() > 0) return Uri.fromFile(out).toString()
    val u = Uri.parse(uri)
    val isVideo = (if (u.scheme == "content") ctx.contentResolver.getType(u) else null)
      ?.startsWith("video/") == true
    val bmp = if (isVideo) videoFrame(ctx, u) else ImagePrep.decodeSampled(ctx, u, size)?.let { (b, o) -> rotate(b, o) }
    bmp ?: throw IllegalArgumentException("no thumbnail for $uri")
    val larger = maxOf(bmp.width, bmp.height)
    val scaled = if (larger <= size) bmp else Bitmap.createScaledBitmap(
      bmp,
      (bmp.width * size.toFloat() / larger).roundToInt().coerceAtLeast(1),
      (bmp.height * size.toFloat() / larger).roundToInt().coerceAtLeast(1),
      true
    )
    thumbDir(ctx).mkdirs()
    // Written under a temporary name first, so a reader never sees half a file.
    val tmp = File(out.path + ".tmp")
    tmp.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    tmp.renameTo(out)
    if (scaled !== bmp) scaled.recycle()
    bmp.recycle()
    return Uri.fromFile(out).toString()
  }

  private fun videoFrame(ctx: Context, uri: Uri): Bitmap? {
    val r = MediaMetadataRetriever()
    return try {
      r.setDataSource(ctx, uri)
      r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } finally {
      r.release()
    }
  }

  /** Turns the EXIF rotations upright; mirrored orientations stay as decoded. */
  private fun rotate(src: Bitmap, orientation: Int): Bitmap {
    val degrees = when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> return src
    }
    val m = Matrix().apply { setRotate(degrees) }
    return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also { if (it !== src) src.recycle() }
  }

  /** Drops cached thumbnails older than a day. */
  fun pruneThumbs(ctx: Context) {
    val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
    thumbDir(ctx).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
  }
}
