/*
 * Builds and posts high-priority social notifications for platform-channel calls; tapping one
 * reopens MainActivity with the notification id. show validates its arguments on the calling
 * thread and replies at once. It hands building, an optional avatar download and posting to a
 * small background pool. A generation counter, bumped by clear and close, lets queued or running
 * work detect that it is stale and skip posting. initial holds one pending id, which takeInitial
 * hands out once.
 */
package com.privazo.live_social

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class SocialNotifications(ctx: Context) {
    companion object {
        /**
         * Intent action and extra key that mark an activity launch coming from a tapped
         * notification.
         */
        const val ACTION = "nayi_haweli.OPEN_NOTIFICATION"
        const val EXTRA = "notificationId"
    }

    private val context = ctx.applicationContext
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Two fixed threads and a 64-slot queue. DiscardPolicy silently drops tasks when the queue is
     * full or after shutdownNow, so such a show call still replies success but posts nothing.
     */
    private val worker = ThreadPoolExecutor(
        2,
        2,
        30,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(64),
        ThreadPoolExecutor.DiscardPolicy(),
    )
    /**
     * Pending notification id. It is not assigned in this class; takeInitial reads and clears it,
     * and clear also clears it.
     */
    var initial: String? = null
    /**
     * Volatile because worker threads compare it with the value captured when their task was
     * submitted.
     */
    @Volatile private var generation = 0

    /**
     * Invalidates running tasks and stops the pool; later show calls are then dropped by the
     * discard policy.
     */
    fun close() {
        generation++
        worker.shutdownNow()
    }

    /**
     * Creates the channel on Android O and later. Recreating an existing channel id is allowed, so
     * each show task can call this again before posting.
     */
    fun initialize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    "nh_social",
                    "Social and application notifications",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Room starts, messages, followers and application alerts"
                    lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                },
            )
        }
    }

    fun handle(method: String, args: Map<*, *>?, result: MethodChannel.Result) {
        when (method) {
            "initialize" -> {
                initialize()
                result.success(null)
            }
            "show" -> {
                val id = args?.get("id") as? String
                // Ids must be exactly 32 lowercase hex characters. The id is used in the data URI,
                // the pending intent and the notification tag.
                if (id == null || !Regex("^[a-f0-9]{32}$").matches(id)) {
                    result.error("invalid", "Invalid notification", null)
                    return
                }
                // Title and body are cut to 100 and 300 characters; a missing body becomes empty.
                val title = ((args?.get("title") as? String) ?: "Live Social").take(100)
                val body = ((args?.get("body") as? String) ?: "").take(300)
                val image = args?.get("image") as? String
                // Snapshot taken before queueing, so a clear or close issued while the task waits
                // or downloads stops its posting.
                val capturedGeneration = generation
                worker.execute {
                    try {
                        initialize()
                        val open = Intent(context, MainActivity::class.java)
                            .setAction(ACTION)
                            .setData(Uri.parse("privazo://notification/$id"))
                            .putExtra(EXTRA, id)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // The request code comes from the id, so different ids usually get
                        // distinct pending intents. When codes match, FLAG_UPDATE_CURRENT
                        // refreshes the extras.
                        val pending = PendingIntent.getActivity(
                            context,
                            id.hashCode(),
                            open,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        val builder = NotificationCompat.Builder(context, "nh_social")
                            .setSmallIcon(R.drawable.ic_stat_nh)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setContentIntent(pending)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setOnlyAlertOnce(true)
                        if (image != null) {
                            val uri = Uri.parse(image)
                            // The avatar is fetched only from the fixed HTTPS host on its default
                            // port, with no user info, query or fragment. The path must hold a
                            // 32-hex notification id followed by a 64-hex avatar key. Anything
                            // else skips the icon.
                            val safe = uri.scheme == "https" &&
                                uri.host == "api.live-social.example" &&
                                uri.port == -1 &&
                                uri.userInfo == null &&
                                uri.query == null &&
                                uri.fragment == null &&
                                Regex("^/api/notifications/[a-f0-9]{32}/avatar/[a-f0-9]{64}$").matches(uri.path ?: "")
                            if (safe) {
                                try {
                                    val connection = (URL(image).openConnection() as HttpURLConnection).apply {
                                        connectTimeout = 4000
                                        readTimeout = 4000
                                        // Redirects are not followed, so only a direct 200
                                        // response is read.
                                        instanceFollowRedirects = false
                                    }
                                    try {
                                        if (connection.responseCode == 200) {
                                            connection.inputStream.use { input ->
                                                val output = ByteArrayOutputStream()
                                                val buffer = ByteArray(4096)
                                                // Reads at most 120,001 bytes, because each read is
                                                // capped at what remains up to that limit. Example:
                                                // after 120,000 bytes the next read is limited to 1
                                                // byte. A larger image then reaches exactly 120,001,
                                                // ends the loop and fails the size check below.
                                                while (output.size() <= 120_000) {
                                                    val read = input.read(buffer, 0, minOf(buffer.size, 120_001 - output.size()))
                                                    if (read < 0) break
                                                    output.write(buffer, 0, read)
                                                }
                                                val bytes = output.toByteArray()
                                                if (bytes.size <= 120_000) {
                                                    // An image that cannot be decoded yields null, and
                                                    // the notification is posted without a large icon.
                                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let(builder::setLargeIcon)
                                                }
                                            }
                                        }
                                    } finally {
                                        try { connection.disconnect() } catch (_: Exception) {}
                                    }
                                } catch (_: Exception) {}
                            }
                        }
                        // With tag nh_push_<id> and id 0, repeating an id replaces its earlier
                        // notification instead of stacking.
                        if (generation == capturedGeneration) manager.notify("nh_push_$id", 0, builder.build())
                    } catch (_: Exception) {}
                }
                // Replies before the background work finishes, so success does not mean anything
                // was shown.
                result.success(null)
            }
            "takeInitial" -> {
                // Hands out the pending id at most once; a second call returns null.
                result.success(initial)
                initial = null
            }
            "clear" -> {
                generation++
                initial = null
                // Cancels every active notification on this channel or tagged nh_push_. The tag
                // check also covers releases before O, which have no channels.
                manager.activeNotifications.forEach {
                    if (
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && it.notification.channelId == "nh_social") ||
                        (it.tag ?: "").startsWith("nh_push_")
                    ) manager.cancel(it.tag, it.id)
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
