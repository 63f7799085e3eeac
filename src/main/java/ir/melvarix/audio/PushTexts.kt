/*
 * Supplies notification strings in Persian or English, following the language NecroPush reports.
 * Each lookup reads the table for the current language, then falls back to the English table and
 * finally to the key itself. Helpers fill the single %s placeholder. In Persian they wrap the
 * inserted name in Unicode directional isolates, so a left-to-right name does not reorder the
 * right-to-left sentence around it.
 */
package ir.melvarix.audio

import android.content.Context

object PushTexts {
  private val FA = mapOf(
    "incomingVoice" to "تماس صوتی ورودی",
    "incomingVideo" to "تماس تصویری ورودی",
    "groupCalling" to "%s تماس می‌گیرد",
    "forAccount" to "برای %s",
    "answer" to "پاسخ",
    "decline" to "رد",
    "channelCalls" to "تماس‌های ورودی",
    "channelMessages" to "پیام‌ها",
    "channelMessagesQuiet" to "پیام‌ها (بی‌صدا)",
    "channelContacts" to "مخاطبین",
    "contactJoined" to "%s به نکرو اومد",
    "contactJoinedSomeone" to "یکی از مخاطبینت به نکرو اومد",
    "you" to "شما",
    "newMessage" to "پیام جدید",
    "kind.image" to "🖼 تصویر",
    "kind.video" to "🎬 ویدیو",
    "kind.voice" to "🎤 پیام صوتی",
    "kind.file" to "📎 فایل",
    "kind.sticker" to "استیکر",
    "kind.album" to "🖼 آلبوم"
  )

  private val EN = mapOf(
    "incomingVoice" to "Incoming voice call",
    "incomingVideo" to "Incoming video call",
    "groupCalling" to "%s is calling",
    "forAccount" to "for %s",
    "answer" to "Answer",
    "decline" to "Decline",
    "channelCalls" to "Incoming calls",
    "channelMessages" to "Messages",
    "channelMessagesQuiet" to "Messages (silent)",
    "channelContacts" to "Contacts",
    "contactJoined" to "%s joined Necro",
    "contactJoinedSomeone" to "One of your contacts joined Necro",
    "you" to "You",
    "newMessage" to "New message",
    "kind.image" to "🖼 Photo",
    "kind.video" to "🎬 Video",
    "kind.voice" to "🎤 Voice message",
    "kind.file" to "📎 File",
    "kind.sticker" to "Sticker",
    "kind.album" to "🖼 Album"
  )

  /**
   * U+2068 FIRST STRONG ISOLATE, always closed by PDI around an inserted name.
   */
  private const val FSI = "\u2068"

  private const val PDI = "\u2069"

  fun isFa(context: Context) = NecroPush.language(context) == "fa"

  fun t(context: Context, key: String): String =
    (if (isFa(context)) FA else EN)[key] ?: EN[key] ?: key

  fun groupCalling(context: Context, caller: String): String {
    val name = if (isFa(context)) "$FSI$caller$PDI" else caller
    return t(context, "groupCalling").replace("%s", name)
  }

  fun forAccount(context: Context, text: String, label: String): String {
    val name = if (isFa(context)) "$FSI$label$PDI" else label
    // Builds the text, a middle dot, then the localized account phrase, giving for example
    // "Incoming voice call · for Work" in English.
    return "$text · ${t(context, "forAccount").replace("%s", name)}"
  }

  fun contactJoined(context: Context, name: String): String =
    if (name.isEmpty()) t(context, "contactJoinedSomeone")
    else (if (isFa(context)) "$FSI$name$PDI" else name)
      .let { t(context, "contactJoined").replace("%s", it) }

  fun kindLabel(context: Context, kind: String): String =
    when (kind) {
      "image", "video", "voice", "file", "sticker", "album" -> t(context, "kind.$kind")
      else -> t(context, "newMessage")
    }
}
