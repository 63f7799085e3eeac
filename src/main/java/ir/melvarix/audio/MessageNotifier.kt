package ir.melvarix.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Icon
import android.os.Build
import androidx.core.app.NotificationCompat
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Message notifications: one card per conversation that stacks its latest
 * lines, with sender avatars fetched in the background and the card re-posted
 * once a photo arrives.
 *
 * New messages in the same conversation APPEND to the existing card instead
 * of replacing it. When the in-memory history is empty, the lines are read
 * back from the card Android is still showing, via
 *   MessagingStyle.extractMessagingStyleFromNotification(...)
 */
object MessageNotifier {

    /**
     * Conversation ids are only unique per account, so every key and tag
     * below is scoped by account.
     */
    private fun keyOf(account: Int, conversationId: Int): String = "$account:$conversationId"
    /**
     * Example: account 3, conversation 17 gives key "3:17" and tag "necro-conv-3-17".
     */
    private fun tagOf(account: Int, conversationId: Int): String = "$TAG_PREFIX$account-$conversationId"

    private const val CHANNEL_ID = "necro_messages"
    private const val CHANNEL_QUIET_ID = "necro_messages_quiet"

    // All of our conversation cards belong to one stack so they collapse into
    // a single tray entry instead of one row per person.
    private const val GROUP_KEY = "ir.melvarix.audio.MESSAGES"

    /** Prefix of every conversation card's tag. */
    private const val TAG_PREFIX = "necro-conv-"
    // One stable id per card. Android keys notifications on (tag, id), so a
    // constant id is what makes each new message REPLACE the card.
    private const val CONVERSATION_ID = 0x1069

    /**
     * Posted without a tag, so cancel(SUMMARY_ID) targets it alone.
     */
    private const val SUMMARY_ID = 0x1068

    /** How many lines one card stacks before it starts dropping the oldest. */
    private const val MAX_LINES = 8

    const val PREVIEW_MAX = 200

    private val accent = 0xFF40D490.toInt()

    /** message ids we have already posted, so a re-sync never double-counts */
    private const val SEEN_MAX = 300

    private val lock = Any()
    private val history = HashMap<String, ArrayList<Line>>()
    /** So a late avatar can rebuild the card with every line intact. */
    private val posted = HashMap<String, Posted>()
    private val seen = LinkedHashSet<String>()
    /**
     * With access order on, a plain get moves the entry, so even reads change the map. That is why
     * every lookup holds the lock. It keeps the 24 most recently used avatars.
     */
    private val avatars = object : LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>) = size > 24
    }
    /** When we last tried, so a missing photo is not re-fetched on every message. */
    private val avatarFailedAt = LinkedHashMap<String, Long>()

    /**
     * Everything that rebuilds or clears a CARD serialises on this lock, so
     * the whole decide -> rebuild -> notify() section never interleaves.
     */
    private val postLock = Any()

    private const val AVATAR_RETRY_MS = 2 * 60_000L
    private const val AVATAR_MAX_BYTES = 1_500_000

    private const val AVATAR_TIMEOUT_MS = 3_000

    /** Single threads on purpose: two messages for one conversation must not
     *  be posted out of order. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "necro-notify") }
    /**
     * Kept apart from worker so slow downloads, up to 3 s connect plus 3 s per read, never hold up
     * posting.
     */
    private val fetcher: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "necro-avatar") }

    /** Returns at once; the card is built and posted on the worker thread. */
    fun showLater(context: Context, data: MessageData) {
        val appContext = context.applicationContext
        try {
            worker.execute { show(appContext!!, data) }
        } catch (e: Exception) {
        }
    }

    fun show(context: Context, d: MessageData) {
        val appContext = context.applicationContext ?: context
        val nm = nm(appContext)
        // Returns before the message id is recorded, so a message skipped here is not marked as
        // seen.
        if (!nm.areNotificationsEnabled()) return

        val account = accountOf(appContext, d.account)
        val key = keyOf(account, d.conversationId)
        val tag = tagOf(account, d.conversationId)

        if (d.messageId.isNotEmpty()) {
            synchronized(lock) {
                // A false from add means this message id was already posted for this conversation.
                // The oldest ids beyond 300 are dropped first.
                if (!seen.add("$key:${d.messageId}")) return
                while (seen.size > SEEN_MAX) seen.remove(seen.first())
            }
        }

        // A call in progress, the silent flag or message sound turned off all route to the quiet
        // channel.
        val quiet = d.silent || !NecroPush.messageSound(appContext) || CallService.running
        val channel = ensureChannel(appContext, quiet)

        val senderName = d.senderName.ifBlank { if (PushTexts.isFa(appContext)) "نکرو" else "Necro" }
        val senderKey = d.senderId.ifBlank { senderName }
        val text = d.preview.ifBlank { PushTexts.kindLabel(appContext, d.kind) }

        val url = avatarUrlOf(appContext, d.senderAvatar)
        val cached = url?.let { synchronized(lock) { avatars[it] } }
        val avatar = cached?.let { Icon.createWithBitmap(it) }
        // A sentAt of 0 or less uses the current time.
        val now = if (d.sentAt > 0) d.sentAt else System.currentTimeMillis()

        // The in-memory map is lost with the process. Seed it from whatever
        // Android is still holding for this tag so an append after that is not
        // a stack of one line.
        val coldStart = synchronized(lock) { history[key].isNullOrEmpty() }
        // Read outside the lock because it queries the system.
        val restored = if (coldStart) restoreLines(appContext, nm, tag) else emptyList()

        val incoming = Line(text, now, senderName, senderKey, avatar)
        // Lock order is always postLock outside and lock inside, here and in every other card
        // path. Keep it that way.
        synchronized(postLock) {
        val lines = synchronized(lock) {
            val stack = history.getOrPut(key) { ArrayList() }
            // The list is seeded only while still empty, so restored lines are never added twice.
            if (stack.isEmpty()) stack.addAll(restored)

            // Skip an exact repeat of the last line.
            val other = stack.lastOrNull()
            // Text is compared as a string because a restored line can carry a styled CharSequence
            // that never equals the plain String of the same words. A repeat must match timestamp,
            // sender key and text.
            val duplicate = other != null &&
                other.at == incoming.at &&
                other.senderKey == incoming.senderKey &&
                other.text.toString() == incoming.text.toString()
            if (!duplicate) stack.add(incoming)
            // Drops the oldest: a ninth line pushes out index 0.
            while (stack.size > MAX_LINES) stack.removeAt(0)
            posted[key] = Posted(d, quiet)
            stack.toList()
        }

        try {
            nm.notify(tag, CONVERSATION_ID, build(appContext, channel, d, account, lines, quiet, onlyAlertOnce = false))
            nm.notify(SUMMARY_ID, summary(appContext, channel))
        } catch (e: Exception) {
        }
        }   // postLock

        // Fetch only for an allowed URL with no cached bitmap that is outside the retry window.
        if (url != null && cached == null && mayFetch(url)) {
            try {
                fetcher.execute { fetchAvatarThenRepost(appContext, account, d.conversationId, senderKey, url) }
            } catch (e: Exception) {
            }
        }
    }

    private fun fetchAvatarThenRepost(app: Context, account: Int, conversationId: Int, senderKey: String, url: String) {
        // Checked again because the window may have changed while this task waited in the queue.
        if (!mayFetch(url)) return
        val bmp = loadAvatar(url) ?: return
        val icon = Icon.createWithBitmap(bmp)
        val nm = nm(app)
        val key = keyOf(account, conversationId)
        // Serialised with cancel(), so a late photo cannot re-post a card that
        // has been cleared in the meantime.
        synchronized(postLock) {
        val (lines, post) = synchronized(lock) {
            // No history or posted entry means the card was cancelled while the photo loaded, so
            // nothing is re-posted.
            val stack = history[key] ?: return
            val post = posted[key] ?: return

            var patched = false
            for (i in stack.indices) {
                val one = stack[i]
                // Every line from this sender without an icon gets one, including lines restored
                // after a restart. Lines that already have an icon keep it.
                if (one.senderKey == senderKey && one.avatar == null) {
                    stack[i] = one.withAvatar(icon); patched = true
                }
            }
            if (!patched) return
            stack.toList() to post
        }
        try {
            val tag = tagOf(account, conversationId)
            // Only re-post the exact card that is still showing.
            val owned = nm.activeNotifications.any { it.tag == tag && it.id == CONVERSATION_ID }
            if (owned) {
                nm.notify(tag, CONVERSATION_ID, build(app, ensureChannel(app, post.quiet), post.data, account, lines, post.quiet, onlyAlertOnce = true))
            }
        } catch (e: Exception) {
        }
        }
    }

    /**
     * Rehydrates the lines the system still remembers for this conversation.
     */
    private fun restoreLines(context: Context, nm: NotificationManager, tag: String): List<Line> {
        // Any failure gives an empty list, and the card starts over from the new line.
        return runCatching {
            // Match the delivery id as well.
            val active = nm.activeNotifications.firstOrNull { it.tag == tag && it.id == CONVERSATION_ID }
            val style = active?.let {
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it.notification)
            }
            style?.messages.orEmpty().takeLast(MAX_LINES).mapNotNull { m ->
                val text = m.text ?: return@mapNotNull null
                val who = m.person
                Line(text, m.timestamp, who?.name?.toString().orEmpty(),
                    who?.key ?: who?.name?.toString().orEmpty(),
                    runCatching { who?.icon?.toIcon(context) }.getOrNull())
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Clears one conversation's card and history, and the summary once no
     * other conversation card is left.
     */
    fun cancel(context: Context, conversationId: Int, account: Int = 0) {
        val appContext = context.applicationContext ?: context
        val account = accountOf(appContext, account)
        val key = keyOf(account, conversationId)
        synchronized(postLock) {
        synchronized(lock) {
            history.remove(key)
            posted.remove(key)
        }
        val nm = nm(appContext)
        try {
            val tag = tagOf(account, conversationId)
            nm.cancel(tag, CONVERSATION_ID)
            // Older cards carried the bare conversation id in their tag; only
            // the signed-in user's may be cleared by it.
            if (account == NecroPush.signedInUser(appContext)) {
                // The "necro-conv-<id>" tag form has no account in it, so it is cleared only for
                // the signed-in user.
                nm.cancel("$TAG_PREFIX$conversationId", CONVERSATION_ID)
            }
            // The summary goes once no other conversation card is left.
            val remaining = nm.activeNotifications.any {
                // Both tag forms of this conversation are excluded. Any other conversation card
                // keeps the summary, and the summary itself has no tag.
                it.tag != null && it.tag != tag &&
                    it.tag != "$TAG_PREFIX$conversationId" &&
                    it.tag.startsWith(TAG_PREFIX)
            }
            if (!remaining) nm.cancel(SUMMARY_ID)
        } catch (e: Exception) {
        }
        }   // postLock
    }

    /**
     * Drops every history entry and live card of one account.
     */
    fun forgetAccount(context: Context, account: Int) {
        // Unlike accountOf, 0 or less does not fall back to the signed-in user here; it does
        // nothing.
        if (account <= 0) return
        val appContext = context.applicationContext ?: context
        // Prefixes of this account's map keys and card tags.
        val prefix = "$account:"
        val tagPrefix = "$TAG_PREFIX$account-"
        synchronized(postLock) {
        synchronized(lock) {
            history.keys.removeAll { it.startsWith(prefix) }
            posted.keys.removeAll { it.startsWith(prefix) }
            seen.removeAll { it.startsWith(prefix) }
        }
        val nm = nm(appContext)
        try {
            for (sb in nm.activeNotifications) {
                val tag = sb.tag ?: continue
                if (tag.startsWith(tagPrefix)) nm.cancel(tag, sb.id)
            }
            // The summary goes once no other account's card is left.
            val left = nm.activeNotifications.any {
                // Cards in the bare-id tag form also count as left.
                it.tag != null && !it.tag.startsWith(tagPrefix) && it.tag.startsWith(TAG_PREFIX)
            }
            if (!left) nm.cancel(SUMMARY_ID)
        } catch (e: Exception) {
        }
        }   // postLock
    }

    /** Signing out of everyone, which is the only full wipe left. */
    fun forgetAll(context: Context) {
        val appContext = context.applicationContext ?: context
        synchronized(postLock) {
        synchronized(lock) {
            history.clear()
            posted.clear()
            seen.clear()
        }
        val nm = nm(appContext)
        try {
            nm.activeNotifications
                .filter { it.tag?.startsWith(TAG_PREFIX) == true }
                .forEach { nm.cancel(it.tag, it.id) }
            nm.cancel(SUMMARY_ID)
        } catch (e: Exception) {
        }
        }   // postLock
    }

    /**
     * Re-creates the message channels that already exist so their names
     * follow the current language. No-op below O, where there is nothing to
     * rename.
     */
    fun renameChannels(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val appContext = context.applicationContext ?: context
        val nm = nm(appContext)
        try {
            for (id in listOf(CHANNEL_ID, CHANNEL_QUIET_ID)) {
                // Only channels that have already been created.
                if (nm.getNotificationChannel(id) != null) nm.createNotificationChannel(channel(appContext, id))
            }
        } catch (e: Exception) {
        }
    }

    private fun nm(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** A missing account (0 or less) falls back to the signed-in user. */
    private fun accountOf(context: Context, account: Int): Int =
        if (account > 0) account else NecroPush.signedInUser(context)

    private fun ensureChannel(context: Context, quiet: Boolean): String {
        val id = if (quiet) CHANNEL_QUIET_ID else CHANNEL_ID
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = nm(context)
            // Sound and vibration are fixed when a channel is created, so a missing channel is the
            // only one built here.
            if (nm.getNotificationChannel(id) == null) nm.createNotificationChannel(channel(context, id))
        }
        return id
    }

    private fun channel(context: Context, id: String): NotificationChannel {
        val quiet = id == CHANNEL_QUIET_ID
        return NotificationChannel(
            id,
            PushTexts.t(context, if (quiet) "channelMessagesQuiet" else "channelMessages"),
            if (quiet) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH
        ).apply {
            if (quiet) {
                setSound(null, null)
                enableVibration(false)
            } else {
                enableVibration(true)
            }
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
    }

    /**
     * Below O channels do not exist; priority and defaults stand in for channel importance and
     * sound.
     */
    private fun builder(context: Context, channel: String, quiet: Boolean) =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channel)
        else legacyBuilder(context, quiet)

    @Suppress("DEPRECATION")
    private fun legacyBuilder(context: Context, quiet: Boolean): Notification.Builder {
        val builder = Notification.Builder(context).setPriority(
            if (quiet) Notification.PRIORITY_LOW else Notification.PRIORITY_HIGH
        )
        if (!quiet) {
            // The vibrate setting applies only here. From O on, vibration is fixed when the
            // channel is created.
            builder.setDefaults(
                if (NecroPush.messageVibrate(context)) Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE
                else Notification.DEFAULT_SOUND
            )
        }
        return builder
    }

    private fun build(context: Context, channel: String, d: MessageData, account: Int, lines: List<Line>, quiet: Boolean, onlyAlertOnce: Boolean): Notification {
        // lines is never empty here: show() always leaves at least the new line or its duplicate,
        // and the avatar path only rebuilds after patching a line.
        val last = lines.last()

        // Groups are titled by the group name and prefix the body with the
        // sender; direct chats are titled by the sender.
        val title = if (d.isGroup) d.groupName.ifBlank { last.sender } else last.sender
        val body = if (d.isGroup) "${last.sender}: ${last.text}" else last.text

        val b = builder(context, channel, quiet)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setColor(accent)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .setWhen(last.at).setShowWhen(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(context, channel, quiet))
            .setStyle(style(context, d, lines, NecroPush.accountLabel(context, account)))
            .setOnlyAlertOnce(onlyAlertOnce)

        openChat(context, d.conversationId, account)?.let { b.setContentIntent(it) }
        // Name the account the card belongs to, when there is a label for it.
        NecroPush.accountLabel(context, account)?.let { b.setSubText(it) }
        // Only before P. From P on, the sender's icon goes on the Person in the style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) last.avatar?.let { b.setLargeIcon(it) }

        // Show how many lines the card holds.
        if (lines.size > 1) b.setNumber(lines.size)

        return b.build()
    }

    /**
     * What the lock screen shows instead of the private card: app name and a generic line.
     */
    private fun publicVersion(context: Context, channel: String, quiet: Boolean): Notification =
        builder(context, channel, quiet)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setColor(accent)
            .setContentTitle(if (PushTexts.isFa(context)) "نکرو" else "Necro")
            .setContentText(PushTexts.t(context, "newMessage"))
            .build()

    /**
     * ConversationTitle is where the ACCOUNT label goes: MessagingStyle paints
     * it above the lines of the card, so it tells which account a message
     * arrived on.
     */
    private fun titled(title: String?, label: String?): String? = when {
        label == null -> title
        title.isNullOrBlank() -> label
        // Each part is isolated with \u2068...\u2069 so mixed-direction
        // titles and labels do not reorder each other.
        else -> "\u2068$title\u2069 \u00B7 \u2068$label\u2069"
    }

    private fun style(context: Context, d: MessageData, lines: List<Line>, label: String?): Notification.MessagingStyle {
        val you = PushTexts.t(context, "you")

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            val style = Notification.MessagingStyle(you)
            if (d.isGroup) {
                style.setConversationTitle(titled(d.groupName.ifBlank { null }, label))
            } else if (label != null) {
                style.setConversationTitle(titled(lines.last().sender, label))
            }
            lines.forEach { style.addMessage(it.text, it.at, it.sender) }
            return style
        }

        // The key "me" separates the user from every sender.
        val me = Person.Builder().setName(you).setKey("me").build()
        val style = Notification.MessagingStyle(me)
        if (d.isGroup) {
            style.setConversationTitle(titled(d.groupName.ifBlank { null }, label))
            style.setGroupConversation(true)
        } else if (label != null) {
            // Direct chat on a labelled account: the title carries the label.
            style.setConversationTitle(titled(lines.last().sender, label))
            // On P and later, marking the chat as a group makes MessagingStyle show the
            // conversation title, which carries the account label.
            style.setGroupConversation(true)
        }
        lines.forEach { m ->
            val who = Person.Builder().setName(m.sender).setKey(m.senderKey)
            m.avatar?.let { who.setIcon(it) }
            style.addMessage(Notification.MessagingStyle.Message(m.text, m.at, who.build()))
        }
        return style
    }

    /**
     * Summary card that holds the conversation cards together in the tray;
     * it never alerts on its own.
     */
    private fun summary(context: Context, channel: String): Notification {
        val b = builder(context, channel, quiet = true)
            .setSmallIcon(android.R.drawable.sym_action_chat)
            .setColor(accent)
            .setContentTitle(if (PushTexts.isFa(context)) "نکرو" else "Necro")
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The summary stays silent and only the conversation cards alert.
            b.setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
        }
        return b.build()
    }

    /** Opens the app's launch activity with the conversation and account as
     *  extras. */
    private fun openChat(context: Context, conversationId: Int, account: Int): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        val intent = Intent(launch).apply {
            action = "ir.melvarix.audio.OPEN_CHAT"
            putExtra("ir.melvarix.audio.conversationId", conversationId)
            putExtra("ir.melvarix.audio.account", account)
            putExtra("ir.melvarix.audio.at", System.currentTimeMillis())
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // One request code per account and conversation, so each card keeps
        // its own PendingIntent.
        return PendingIntent.getActivity(context, keyOf(account, conversationId).hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /** Only https, or plain http when the server itself is on http. */
    private fun avatarUrlOf(context: Context, url: String): String? {
        if (url.isBlank()) return null
        val origin = NecroPush.serverUrl(context).orEmpty()
        return if (url.startsWith("https://") || (url.startsWith("http://") && origin.startsWith("http://"))) url else null
    }

    /** A photo that failed is not tried again for AVATAR_RETRY_MS. */
    private fun mayFetch(url: String): Boolean {
        val now = System.currentTimeMillis()
        return synchronized(lock) {
            val failedAt = avatarFailedAt[url] ?: return@synchronized true
            val age = now - failedAt
            // A failure at t blocks fetches until t + 120 000 ms. At t + 60 s the age is 60 000
            // and this gives false; at t + 121 s it gives true. A negative age, after the clock
            // moves back, also allows a fetch.
            age !in 0..AVATAR_RETRY_MS
        }
    }

    private fun loadAvatar(url: String): Bitmap? {
        synchronized(lock) { avatars[url] }?.let { return it }

        // Every failure below lands on null, so a broken URL or image never
        // throws.
        val bmp = runCatching<Bitmap?> {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = AVATAR_TIMEOUT_MS
                readTimeout = AVATAR_TIMEOUT_MS
                instanceFollowRedirects = true
            }
            try {
                // An unknown length (-1) passes here; readCapped still enforces the cap while
                // reading.
                if (conn.responseCode != HttpURLConnection.HTTP_OK || conn.contentLength > AVATAR_MAX_BYTES) return@runCatching null
                conn.inputStream.use { input -> readCapped(input) }?.let(::decodeRound)
            } finally {
                conn.disconnect()
            }
        }.getOrNull()

        synchronized(lock) {
            if (bmp == null) {
                // Remember the attempt so a broken image is not re-downloaded
                // on every message; keep at most 64 entries.
                avatarFailedAt[url] = System.currentTimeMillis()
                // Evicts in insertion order, oldest failure first.
                while (avatarFailedAt.size > 64) {
                    avatarFailedAt.remove(avatarFailedAt.keys.first())
                }
            } else {
                avatars[url] = bmp
                avatarFailedAt.remove(url)
            }
        }
        return bmp
    }

    private fun readCapped(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buf)
            if (read < 0) break
            out.write(buf, 0, read)
            // Checked after each write, so at most 1 500 000 bytes plus one 16 KiB chunk is ever
            // held.
            if (out.size() > AVATAR_MAX_BYTES) return null
        }
        return out.toByteArray()
    }

    /**
     * Decodes a photo into a round AVATAR_PX x AVATAR_PX avatar, or null when
     * it cannot be decoded.
     */
    private fun decodeRound(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves outWidth and outHeight at -1.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Sample down by powers of two while both sides stay at least
        // AVATAR_PX, then crop a centred square and scale it exactly.
        var sample = 1
        // Example: 1000x600 gives sample 4 (250x150); sample 8 would leave 125 < 128. A centred
        // 150x150 square at x 50 is then scaled to 128.
        while (bounds.outWidth / (sample * 2) >= AVATAR_PX && bounds.outHeight / (sample * 2) >= AVATAR_PX) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null

        val side = minOf(decoded.width, decoded.height)
        val square = Bitmap.createBitmap(decoded, (decoded.width - side) / 2, (decoded.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(square, AVATAR_PX, AVATAR_PX, true)
        val out = Bitmap.createBitmap(AVATAR_PX, AVATAR_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(AVATAR_PX / 2f, AVATAR_PX / 2f, AVATAR_PX / 2f, paint)
        // The circle is drawn first. SRC_IN then keeps the photo only where the circle is, so the
        // corners stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(scaled, 0f, 0f, paint)
        return out
    }

    private const val AVATAR_PX = 128

    /** What a card was last posted with, so a late avatar can rebuild it. */
    private class Posted(val data: MessageData, val quiet: Boolean)

    /**
     * Immutable; withAvatar returns a copy with the icon set.
     */
    private class Line(
        val text: CharSequence,
        val at: Long,
        val sender: String,
        val senderKey: String,
        val avatar: Icon?
    ) {
        fun withAvatar(icon: Icon) = Line(text, at, sender, senderKey, icon)
    }
}
