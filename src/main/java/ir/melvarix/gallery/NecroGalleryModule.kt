/*
 * Exposes an Expo module named NecroGallery that lets JavaScript check and request media-library
 * access, list recent media and albums, make thumbnails, prepare images, save media from a URL,
 * check whether a URI exists, and open a content URI in another app. Each async function takes the
 * application context on the calling thread, then hands blocking work to one of two fixed pools
 * and settles the promise from the worker thread. Permission calls go through Expo's permissions
 * service, and their listeners read the access state again once the OS answers. Save progress goes
 * out as onSaveProgress events tagged with the caller's id. OnCreate queues cache pruning and
 * OnDestroy shuts down both pools.
 */
package ir.melvarix.gallery

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The OS media-gallery bridge. Read calls run on [reads]; `save` and
 * `prepareImage` run on [writes].
 */
class NecroGalleryModule : Module() {
  /**
   * At most three reads run at once; any further tasks wait in the pool's queue.
   */
  private val reads = Executors.newFixedThreadPool(3)
  /**
   * At most two writes run at once, and startup pruning shares these two threads.
   */
  private val writes = Executors.newFixedThreadPool(2)

  /**
   * This runs before any pool hand-off, so a NoContextException is thrown from the calling
   * function itself rather than caught by onReads.
   */
  private fun ctx(): Context =
      appContext.reactContext?.applicationContext ?: throw NoContextException()

  /**
   * canAsk is passed in separately because Access does not carry it.
   */
  private fun accessMap(a: MediaLibrary.Access, canAsk: Boolean): Map<String, Any?> =
      mapOf("state" to a.state, "images" to a.images, "videos" to a.videos, "canAsk" to canAsk)

  /** Whether the OS will still show its permission dialog for any of the response's permissions. */
  private fun canAsk(result: Map<String, PermissionsResponse>?): Boolean =
      result?.values?.any { it.canAskAgain } ?: true

  // region Module definition

  /** Read work goes to the pool; exceptions become promise rejections instead of lost work. */
  private fun onReads(promise: Promise, work: () -> Any?) {
    reads.execute {
      try {
        promise.resolve(work())
      } catch (e: Exception) {
        promise.reject("ERR_GALLERY", e.message ?: "gallery", e)
      }
    }
  }

  override fun definition() =
      ModuleDefinition {
        Name("NecroGallery")
        Events("onSaveProgress")

        // If there is no React context at creation, pruning is skipped for this module instance.
        OnCreate {
          // Prune cached thumbnails and prepared files off the startup path.
          appContext.reactContext?.applicationContext?.let { ctx ->
            writes.execute {
              MediaLibrary.pruneThumbs(ctx)
              ImagePrep.pruneSendDir(ctx)
            }
          }
        }
        // shutdown lets queued tasks finish, but each later execute call on these pools throws
        // RejectedExecutionException.
        OnDestroy {
          reads.shutdown()
          writes.shutdown()
        }

        AsyncFunction("access") { promise: Promise ->
          val c = ctx()
          val a = MediaLibrary.access(c)
          val p = appContext.permissions
          // If the state is "all", canAsk is true. If it is "unavailable", canAsk is false. Only
          // the other states query the permissions service.
          if (p == null || a.state == "unavailable" || a.state == "all") {
            // Without a permissions service there's nothing to ask; and "all"
            // never needs to ask again.
            promise.resolve(accessMap(a, a.state != "unavailable"))
          } else {
            // getPermissions only reports the current status without showing a dialog, and access
            // is read again inside the listener.
            p.getPermissions(
                PermissionsResponseListener { res ->
                  promise.resolve(accessMap(MediaLibrary.access(c), canAsk(res)))
                },
                *MediaLibrary.readPermissions())
          }
        }

        AsyncFunction("requestAccess") { promise: Promise ->
          val c = ctx()
          val p = appContext.permissions
          // With no service, or with "unavailable" state, it resolves at once with canAsk false
          // and shows no dialog.
          if (p == null || MediaLibrary.access(c).state == "unavailable") {
            promise.resolve(accessMap(MediaLibrary.access(c), false))
          } else {
            p.askForPermissions(
                PermissionsResponseListener { res ->
                  promise.resolve(accessMap(MediaLibrary.access(c), canAsk(res)))
                },
                *MediaLibrary.readPermissions())
          }
        }

        AsyncFunction("recent") { limit: Int, offset: Int, bucketId: String?, promise: Promise ->
          val c = ctx()
          onReads(promise) { MediaLibrary.recent(c, limit, offset, bucketId) }
        }

        AsyncFunction("albums") { promise: Promise ->
          val c = ctx()
          onReads(promise) { MediaLibrary.albums(c) }
        }

        AsyncFunction("thumb") { uri: String, size: Int, promise: Promise ->
          val c = ctx()
          // The requested size is clamped, so 32 becomes 64 and 1000 becomes 720.
          onReads(promise) { MediaLibrary.thumb(c, uri, size.coerceIn(64, 720)) }
        }

        AsyncFunction("prepareImage") { uri: String, maxSide: Int, quality: Int, promise: Promise ->
          val c = ctx()
          writes.execute {
            try {
              // maxSide is clamped to 320..4096, so 8000 becomes 4096. quality is passed through
              // as given.
              promise.resolve(
                  ImagePrep.prepare(c, uri, maxSide.coerceIn(320, 4096), quality))
            } catch (e: OutOfMemoryError) {
              promise.reject("ERR_PREPARE", "out of memory", e)
            } catch (e: Exception) {
              promise.reject("ERR_PREPARE", e.message ?: "prepare", e)
            }
          }
        }

        AsyncFunction("save") { id: String, url: String, kind: String, name: String, promise: Promise ->
          val c = ctx()
          // Declared once so that both the immediate path and the permission-callback path run the
          // same save.
          fun doSave() {
            writes.execute {
              try {
                val result =
                    MediaSaver.save(c, url, kind, name) { fraction ->
                      sendEvent("onSaveProgress", mapOf("id" to id, "fraction" to fraction))
                    }
                promise.resolve(result)
              } catch (e: SaveError) {
                // Locale.ROOT keeps the code stable under any device locale, so a code of
                // "network" becomes "ERR_SAVE_NETWORK".
                promise.reject("ERR_SAVE_" + e.code.uppercase(Locale.ROOT), e.message ?: e.code, e)
              } catch (e: Exception) {
                promise.reject("ERR_SAVE_WRITE", e.message ?: "write", e)
              }
            }
          }
          // Before API 29, saving needs the legacy write grant; ask for it and
          // save once it is granted.
          val p = appContext.permissions
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
              !MediaLibrary.has(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (p == null) {
              promise.reject("ERR_SAVE_DENIED", "storage permission", null)
            } else {
              p.askForPermissions(
                  PermissionsResponseListener {
                    // The grant is checked again here rather than read from the response, so only
                    // a real grant leads to a save.
                    if (MediaLibrary.has(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)) doSave()
                    else promise.reject("ERR_SAVE_DENIED", "storage permission", null)
                  },
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
          } else {
            doSave()
          }
        }

        AsyncFunction("exists") { uri: String, promise: Promise ->
          val c = ctx()
          onReads(promise) { MediaSaver.exists(c, uri) }
        }

        // Runs on the calling thread and resolves with a Boolean. Any URI whose scheme is not
        // content resolves false.
        AsyncFunction("open") { uri: String, mimeType: String? ->
          val c = ctx()
          val u = Uri.parse(uri)
          if (u.scheme != "content") {
            false
          } else {
            val intent =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(u, mimeType ?: c.contentResolver.getType(u))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
              val act = appContext.currentActivity
              if (act != null) act.startActivity(intent)
              else c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
              true
            } catch (e: ActivityNotFoundException) {
              false
            } catch (e: SecurityException) {
              false
            }
          }
        }
      }

  // endregion
}
