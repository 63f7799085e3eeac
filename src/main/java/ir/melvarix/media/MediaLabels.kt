package ir.melvarix.media

/**
 * User-visible media strings handed in from outside instead of being baked
 * into the library's resources. A null or blank field means not provided;
 * the library's own defaults are used instead.
 */
data class MediaLabels(
    val channelName: String?,
    val seekBack: String?,
    val seekForward: String?,
)
