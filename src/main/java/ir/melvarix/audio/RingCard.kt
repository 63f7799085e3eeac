/*
 * Holds the content and options for one incoming-call notification; the call key, ticket and
 * account label may be null.
 */
package ir.melvarix.audio

class RingCard(
  val conversationId: Int,
  val title: String,
  val text: String,
  val video: Boolean,
  val ring: Boolean,
  val fullScreen: Boolean,
  val answerLabel: String,
  val declineLabel: String,
  val channelName: String,
  val callKey: String?,
  val ticket: String?,
  val account: Int = 0,
  val accountLabel: String? = null
)
