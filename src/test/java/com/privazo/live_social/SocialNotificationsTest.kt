package com.privazo.live_social

import android.app.Notification
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SocialNotificationsTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private val id = "0123456789abcdef0123456789abcdef"

    /** Waits for the background task to post the notification tagged for id, with title when given. */
    private fun posted(id: String, title: String? = null): Notification {
        repeat(2000) {
            shadowOf(manager).getNotification("nh_push_$id", 0)
                ?.takeIf { title == null || text(it, Notification.EXTRA_TITLE) == title }?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("nh_push_$id was not posted")
    }

    private fun text(notification: Notification, key: String) = notification.extras.getCharSequence(key).toString()

    @Test
    fun initializeCreatesTheHighImportanceChannel() {
        activity.send("notifications", "initialize")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("nh_social").importance)
    }

    @Test
    fun showPostsOneNotificationPerId() {
        activity.send("notifications", "show", mapOf("id" to id, "title" to "Room", "body" to "Started"))
        val notification = posted(id)
        assertEquals("Room", text(notification, Notification.EXTRA_TITLE))
        assertEquals("Started", text(notification, Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_nh, notification.smallIcon.resId)
        activity.send("notifications", "show", mapOf("id" to id, "title" to "Again"))
        posted(id, "Again")
        assertEquals(1, shadowOf(manager).size())
    }

    @Test
    fun tapOpensMainActivityWithTheIdWhichTakeInitialHandsOutOnce() {
        activity.send("notifications", "show", mapOf("id" to id))
        posted(id).contentIntent.send()
        val opened = shadowOf(activity.application).nextStartedActivity
        // A new activity takes the id in onCreate, a running one in onNewIntent.
        val fresh = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals(id, fresh.send("notifications", "takeInitial").value)
        assertNull(fresh.send("notifications", "takeInitial").value)
        controller.newIntent(opened)
        assertEquals(id, activity.send("notifications", "takeInitial").value)
    }

    @Test
    fun clearCancelsThePostedNotificationsAndThePendingId() {
        val other = "fedcba9876543210fedcba9876543210"
        activity.send("notifications", "show", mapOf("id" to id))
        activity.send("notifications", "show", mapOf("id" to other))
        posted(id); posted(other)
        controller.newIntent(posted(id).contentIntent.let { shadowOf(it).savedIntent })
        activity.send("notifications", "clear")
        assertEquals(0, shadowOf(manager).size())
        assertNull(activity.send("notifications", "takeInitial").value)
    }

    @Test
    fun showRejectsAnInvalidIdAndCutsTheTexts() {
        for (bad in listOf("0123456789ABCDEF0123456789ABCDEF", "0123", null)) {
            assertEquals("invalid", activity.send("notifications", "show", mapOf("id" to bad)).error)
        }
        assertEquals(0, shadowOf(manager).size())
        activity.send("notifications", "show", mapOf("id" to id, "body" to "b".repeat(400)))
        assertEquals("Live Social", text(posted(id), Notification.EXTRA_TITLE))
        assertEquals(300, text(posted(id), Notification.EXTRA_TEXT).length)
        activity.send("notifications", "show", mapOf("id" to id, "title" to "t".repeat(150)))
        assertEquals(100, text(posted(id, "t".repeat(100)), Notification.EXTRA_TITLE).length)
    }

    @Test
    fun anImageOffTheFixedHttpsHostIsSkippedAndTheNotificationStillPosts() {
        val path = "/api/notifications/$id/avatar/${"a".repeat(64)}"
        for (image in listOf("http://api.live-social.example$path", "https://other.example$path", "https://api.live-social.example$path?x=1")) {
            activity.send("notifications", "show", mapOf("id" to id, "title" to image.take(20), "image" to image))
            assertNull(posted(id, image.take(20)).getLargeIcon())
        }
    }
}
