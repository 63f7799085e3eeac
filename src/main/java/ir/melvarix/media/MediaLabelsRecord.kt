/*
 * Expo record holding the three label strings; each field stays null unless set from incoming
 * data.
 */
package ir.melvarix.media

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** Record form of [MediaLabels]. */

class MediaLabelsRecord : Record {
    @Field var channelName: String? = null
        private set
    @Field var seekBack: String? = null
        private set
    @Field var seekForward: String? = null
        private set
}
