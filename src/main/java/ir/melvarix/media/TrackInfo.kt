/*
 * Track details QueuePlayer presents to controllers; hasNext decides whether next is offered.
 */
package ir.melvarix.media

import android.net.Uri

data class TrackInfo(
  val title: String,
  val artist: String?,
  val album: String?,
  val artworkUri: Uri?,
  val hasNext: Boolean,
)
