// Stand-in for the device's media provider behind MediaStore (authority "media"; a device part,
// not rebuilt here, and absent from Robolectric): the example and the tests register it. Rows live
// in SQLite, files on disk under the external storage folder; it serves the image, video, download
// and file collections of any volume, their items, and each item's file.
package com.android.providers.media

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
  private lateinit var db: SQLiteDatabase

  override fun onCreate(): Boolean {
    // The null name makes the database in-memory, so rows last only as long as this provider
    // object. The real MediaProvider keeps its rows in a database file across restarts.
    db = object : SQLiteOpenHelper(context, null, null, 1) {
      override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT, " +
          "media_type INTEGER, relative_path TEXT, is_pending INTEGER DEFAULT 0, bucket_id INTEGER, " +
          "bucket_display_name TEXT, date_added INTEGER, width INTEGER, height INTEGER, " +
          "duration INTEGER, _size INTEGER, _data TEXT)"
      )

      override fun onUpgrade(db: SQLiteDatabase, old: Int, new: Int) {}
    }.writableDatabase
    return true
  }

  /** content://media/<volume>/images/media[/id], video/media, audio/media, downloads, file. */
  private class Target(val mediaType: Int?, val folder: String, val id: Long?)

  private fun target(uri: Uri): Target {
    val s = uri.pathSegments
    val (type, folder, rest) = when (s.getOrNull(1)) {
      "images" -> Triple(1, "Pictures", s.drop(3))
      "video" -> Triple(3, "Movies", s.drop(3))
      "audio" -> Triple(2, "Music", s.drop(3))
      "downloads" -> Triple(0, "Download", s.drop(2))
      "file" -> Triple(null, "Download", s.drop(2))
      else -> throw IllegalArgumentException("Unknown URI $uri")
    }
    return Target(type, folder, rest.firstOrNull()?.toLong())
  }

  /** The target's own condition joined to the caller's, with their arguments. */
  private fun where(t: Target, selection: String?, args: Array<String>?): Pair<String?, Array<String>> {
    val parts = listOfNotNull(
      t.mediaType?.let { "media_type = ?" },
      t.id?.let { "_id = ?" },
      selection?.let { "($it)" }
    )
    return parts.joinToString(" AND ").ifEmpty { null } to (listOfNotNull(t.mediaType?.toString(), t.id?.toString()) + args.orEmpty()).toTypedArray()
  }

  /**
   * This stub returns rows whatever their is_pending value. The real MediaProvider leaves pending
   * items out of query results unless the query asks to include them.
   */
  override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, signal: CancellationSignal?): Cursor {
    val a = queryArgs ?: Bundle.EMPTY
    val (sel, args) = where(target(uri), a.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
      a.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS))
    val limit = a.getString(ContentResolver.QUERY_ARG_SQL_LIMIT)
      ?: if (a.containsKey(ContentResolver.QUERY_ARG_LIMIT))
        "${a.getInt(ContentResolver.QUERY_ARG_OFFSET)},${a.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
    return db.query("files", projection, sel, args, null, null, a.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
  }

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
    query(uri, projection, Bundle().apply {
      putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
      putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args)
      putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder)
    }, null)

  override fun getType(uri: Uri): String? = column(uri, MediaColumns.MIME_TYPE)

  private fun column(uri: Uri, name: String): String? {
    val (sel, args) = where(target(uri), null, null)
    return db.query("files", arrayOf(name), sel, args, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
  }

  /** Files land under the folder that RELATIVE_PATH names; a taken name gets " (n)" added. */
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val t = target(uri)
    val v = ContentValues(values)
    val path = (v.getAsString(MediaColumns.RELATIVE_PATH) ?: t.folder).trim('/') + "/"
    val dir = File(Environment.getExternalStorageDirectory(), path).apply { mkdirs() }
    val name = v.getAsString(MediaColumns.DISPLAY_NAME) ?: "${System.currentTimeMillis()}"
    var file = File(dir, name)
    var i = 1
    while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${i++})" +
      name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" })
    file.createNewFile()
    v.put(MediaColumns.DISPLAY_NAME, file.name)
    v.put(MediaColumns.RELATIVE_PATH, path)
    v.put("media_type", t.mediaType ?: 0)
    // The album id hashes the folder's path as the device names it.
    v.put(MediaColumns.BUCKET_ID, "/storage/emulated/0/${path.trimEnd('/')}".lowercase().hashCode())
    v.put(MediaColumns.BUCKET_DISPLAY_NAME, dir.name)
    if (!v.containsKey(MediaColumns.DATE_ADDED)) v.put(MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
    v.put(MediaColumns.DATA, file.path)
    return ContentUris.withAppendedId(uri, db.insert("files", null, v))
  }

  /** After an update the item is scanned again: its size, and an image's dimensions. */
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
    val (sel, a) = where(target(uri), selection, args)
    val n = db.update("files", values, sel, a)
    db.query("files", arrayOf("_id", "_data", "mime_type"), sel, a, null, null, null).use { c ->
      while (c.moveToNext()) {
        val file = File(c.getString(1))
        val scan = ContentValues().apply { put(MediaColumns.SIZE, file.length()) }
        if (c.getString(2)?.startsWith("image/") == true) {
          val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(file.path, o)
          if (o.outWidth > 0) scan.apply { put(MediaColumns.WIDTH, o.outWidth); put(MediaColumns.HEIGHT, o.outHeight) }
        }
        db.update("files", scan, "_id = ?", arrayOf(c.getString(0)))
      }
    }
    return n
  }

  override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
    val (sel, a) = where(target(uri), selection, args)
    db.query("files", arrayOf("_data"), sel, a, null, null, null).use { c -> while (c.moveToNext()) File(c.getString(0)).delete() }
    return db.delete("files", sel, a)
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val path = column(uri, MediaColumns.DATA) ?: throw FileNotFoundException("No item $uri")
    return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
  }
}
