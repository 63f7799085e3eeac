/*
 * Turns a picked image Uri into something sendable. It probes name, byte size, mime type, bounds
 * and EXIF orientation through the content resolver, then either hands back the original Uri or
 * decodes a downsampled bitmap. That bitmap is turned upright, scaled so its larger side fits
 * maxSide, flattened onto white and written as a JPEG into the send cache directory. Each bitmap
 * stage recycles its input when it made a new bitmap, so only the last result is live. The probes
 * other than the mime lookup catch exceptions and fall back to null, -1 or normal orientation.
 */
package ir.melvarix.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Image prep for sending: applies the EXIF orientation, caps the larger side
 * at the requested size, flattens transparency and re-encodes as JPEG.
 *
 * Normalized copies land under `cacheDir/necro-send/` as `file://` Uris.
 * Originals are never modified.
 */
object ImagePrep {
    private fun open(ctx: Context, uri: Uri): InputStream? = ctx.contentResolver.openInputStream(uri)

    /** Source display name, or null when it can't be resolved. */
    fun displayName(ctx: Context, uri: Uri): String? =
        try {
            if (uri.scheme ==
                "file"
            ) {
                uri.lastPathSegment
            } else {
                ctx.contentResolver
                    .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null }
            }
        } catch (_: Exception) {
            null
        }

    /**
     * Returns -1 when the size is unknown, and -1 blocks pass-through in prepare. A file Uri with
     * a null path measures File(""), whose length is 0.
     */
    private fun byteSize(ctx: Context, uri: Uri): Long = try {
        if (uri.scheme ==
            "file"
        ) {
            File(uri.path ?: "").length()
        } else {
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else -1L
            } ?: -1L
        }
    } catch (_: Exception) {
        -1L
    }

    /**
     * The resolver's declared type wins for content Uris; otherwise the decoder's sniffed type is
     * used, and the result is null when neither is known.
     */
    private fun mimeOf(ctx: Context, uri: Uri, bounds: BitmapFactory.Options?): String? =
        (if (uri.scheme == "content") ctx.contentResolver.getType(uri) else null)
            ?: bounds?.outMimeType

    private fun orientation(ctx: Context, uri: Uri): Int = try {
        open(ctx, uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            ?: ExifInterface.ORIENTATION_NORMAL
    } catch (_: Exception) {
        ExifInterface.ORIENTATION_NORMAL
    }

    private fun bounds(ctx: Context, uri: Uri): BitmapFactory.Options? = try {
        // With inJustDecodeBounds the decode reads only the header and fills outWidth, outHeight
        // and outMimeType without allocating pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // Non-positive dimensions mean the stream could not be decoded, so callers get null and
        // treat the source as unusable.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) null else opts
    } catch (_: Exception) {
        null
    }

    /** Power-of-two downsample so the larger side stays at or above [maxSide]. */
    fun decodeSampled(ctx: Context, uri: Uri, maxSide: Int): Pair<Bitmap, Int>? {
        val opts = bounds(ctx, uri) ?: return null
        val larger = maxOf(opts.outWidth, opts.outHeight)
        var sample = 1
        // Doubles the sample only while the halved size still reaches maxSide. For example, 4000
        // px with maxSide 1280 gives sample 2 (2000 ≥ 1280, 1000 < 1280), and fit later scales
        // 2000 down to 1280.
        while (larger / (sample * 2) >= maxSide) sample *= 2
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val bmp =
            open(ctx, uri)?.use { BitmapFactory.decodeStream(it, null, decodeOpts) } ?: return null
        // Orientation is read from a fresh stream, because the decode stream is already consumed
        // and closed.
        return bmp to orientation(ctx, uri)
    }

    private fun upright(src: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            // Rotating by -90 degrees is the same as the 270 degree clockwise rotation this tag
            // calls for.
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                // postScale applies the mirror after the rotation, so the result is a rotation
                // followed by a horizontal flip.
                m.setRotate(90f); m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.setRotate(-90f); m.postScale(-1f, 1f)
            }
            else -> return src
        }
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true).also {
            // createBitmap can hand back the source itself, and recycling it then would destroy
            // the result.
            if (it !== src) src.recycle()
        }
    }

    private fun fit(src: Bitmap, maxSide: Int): Bitmap {
        val larger = maxOf(src.width, src.height)
        if (larger <= maxSide) return src
        // For example, 2000x1500 with maxSide 1280 gives a scale of 0.64 and a 1280x960 result;
        // coerceAtLeast keeps very thin images from rounding to zero.
        val scale = maxSide.toFloat() / larger
        val scaled = Bitmap.createScaledBitmap(
            src,
            (src.width * scale).roundToInt().coerceAtLeast(1),
            (src.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        if (scaled !== src) src.recycle()
        return scaled
    }

    /** JPEG has no alpha — composite transparency onto white. */
    private fun opaque(src: Bitmap): Bitmap {
        if (!src.hasAlpha()) return src
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            // White is painted first, so transparent pixels end up white after the source is drawn
            // over it.
            drawColor(Color.WHITE)
            drawBitmap(src, 0f, 0f, null)
        }
        src.recycle()
        return out
    }

    /** Name without its extension, or a generated one when that is blank. */
    private fun stem(name: String?): String =
        name.orEmpty().substringBeforeLast('.').trim().ifEmpty { "photo-${System.currentTimeMillis()}" }

    /**
     * Prepare one picked photo for sending. Returns a map with `uri`, `name`,
     * `mime` and `changed`; `changed=false` means the original uri came back.
     * When a re-encoded copy was written, `width` and `height` are set too.
     */
    fun prepare(ctx: Context, uriText: String, maxSide: Int, quality: Int): Map<String, Any?> {
        val uri = Uri.parse(uriText)
        val name = displayName(ctx, uri)
        val opts = bounds(ctx, uri)
        val mime = mimeOf(ctx, uri, opts)
        val size = byteSize(ctx, uri)
        // GIFs and sources whose bounds could not be read are returned unchanged, with a generated
        // name and image/jpeg as the fallback mime.
        if (mime == "image/gif" || opts == null) {
            return mapOf("uri" to uriText, "name" to (name ?: defaultName()), "mime" to (mime ?: "image/jpeg"), "changed" to false)
        }
        val orientation = orientation(ctx, uri)
        // Already small, upright and in a sendable format: send the original.
        val canPassThrough =
            (mime == "image/jpeg" || mime == "image/png" || mime == "image/webp") &&
                maxOf(opts.outWidth, opts.outHeight) <= maxSide &&
            orientation == ExifInterface.ORIENTATION_NORMAL &&
            size in 0L..(2_500_000L)
        // All four conditions must hold. An unknown size (-1) or anything over 2,500,000 bytes
        // forces a re-encode even for a small, upright image.
        if (canPassThrough) {
            return mapOf("uri" to uriText, "name" to (name ?: defaultName()), "mime" to (mime ?: "image/jpeg"), "changed" to false)
        }
        val decoded = decodeSampled(ctx, uri, maxSide)
            ?: return mapOf("uri" to uriText, "name" to (name ?: defaultName()), "mime" to (mime ?: "image/jpeg"), "changed" to false)
        // Each stage recycles its input, so decoded.first must not be used after this line.
        val bmp = opaque(fit(upright(decoded.first, decoded.second), maxSide))
        val dir = sendDir(ctx).apply { mkdirs() }
        val out = File(dir, "${UUID.randomUUID()}.jpg")
        // Quality is clamped, so 100 becomes 95 and 10 becomes 50.
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 95), it) }
        // Dimensions are read before recycle, which frees the pixels.
        val w = bmp.width
        val h = bmp.height
        bmp.recycle()
        return mapOf(
            "uri" to Uri.fromFile(out).toString(),
            "name" to (stem(name) + ".jpg"),
            "mime" to "image/jpeg",
            "width" to w,
            "height" to h,
            "changed" to true,
        )
    }

    private fun defaultName(): String = "photo-${System.currentTimeMillis()}.jpg"

    fun sendDir(ctx: Context): File = File(ctx.cacheDir, "necro-send")

    /** Prune normalized send copies older than a day. */
    fun pruneSendDir(ctx: Context) {
        // 86,400,000 ms is one day. The product fits in Int before it is subtracted from the Long
        // clock.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
        // listFiles returns null when the directory does not exist, so nothing is deleted then;
        // failed deletes are ignored.
        sendDir(ctx).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }
}
