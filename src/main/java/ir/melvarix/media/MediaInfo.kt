package ir.melvarix.media

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Track metadata shown on the lock screen and in the media notification.
 */

class MediaInfo : Record {
    @Field val title: String = ""
    /**
     * The setters are private, so record conversion fills these and absent fields keep their
     * defaults.
     */
    @Field var artist: String? = null
        private set
    @Field var album: String? = null
        private set
    @Field var artworkUrl: String? = null
        private set
    @Field var hasNext: Boolean = false
        private set
}
