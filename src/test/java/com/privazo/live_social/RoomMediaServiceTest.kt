package com.privazo.live_social

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class RoomMediaServiceTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.application.getSystemService(WindowManager::class.java))
    private var service: ServiceController<RoomMediaService>? = null

    /** Plays Android: runs the service intent that MainActivity started last, creating the service once. */
    private fun run(): RoomMediaService {
        val intent = shadowOf(activity.application).nextStartedService
        service = (service ?: Robolectric.buildService(RoomMediaService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
        return service!!.get()
    }

    private fun start(screenSharing: Boolean = false): Reply {
        val reply = activity.send("room_media", "start", mapOf("microphone" to true, "camera" to false, "screenSharing" to screenSharing))
        run()
        return reply
    }

    private fun share(sharing: Boolean) {
        assertEquals(1, activity.send("room_media", "screen", mapOf("sharing" to sharing)).replies)
        run()
    }

    /** The bubbles in the window manager, beside the activity's own window. */
    private fun bubbles() = windows.views.filterIsInstance<LinearLayout>()
    private fun bubble() = bubbles().single()
    private fun invoked() = activity.flutterEngine!!.dartExecutor.binaryMessenger.invoked.map { (channel, call) -> "$channel.${call.method}" }
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun startRunsTheServiceInTheForegroundAndReplies() {
        val reply = start()
        val service = service!!.get()
        assertEquals(1, reply.replies)
        assertNull(reply.error)
        assertEquals(601, shadowOf(service).lastForegroundNotificationId)
        assertEquals("room_media", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun screenSharingAddsTheStopActionAndTheBubble() {
        ShadowSettings.setCanDrawOverlays(true)
        start()
        assertTrue(bubbles().isEmpty())
        share(true)
        assertEquals("Stop sharing", shadowOf(service!!.get()).lastForegroundNotification.actions.single().title)
        assertEquals(listOf("Live", "Mic", "Stop"), (0 until bubble().childCount).map { (bubble().getChildAt(it) as TextView).text })
        share(false)
        assertTrue(bubbles().isEmpty())
        assertNull(shadowOf(service!!.get()).lastForegroundNotification.actions)
    }

    @Test
    fun theNotificationActionAndTheBubbleReachDart() {
        ShadowSettings.setCanDrawOverlays(true)
        start(screenSharing = true)
        val stop = shadowOf(service!!.get()).lastForegroundNotification.actions.single().actionIntent
        activity.startService(shadowOf(stop).savedIntent)
        run()
        bubble().getChildAt(1).performClick()
        bubble().getChildAt(2).performClick()
        assertEquals(listOf("room_media.stopScreen", "room_media.toggleMic", "room_media.stopScreen"), invoked())
    }

    @Test
    fun stopEndsTheServiceAndOnDestroyTearsItDown() {
        ShadowSettings.setCanDrawOverlays(true)
        start(screenSharing = true)
        activity.send("room_media", "stop")
        val service = run()
        assertTrue(shadowOf(service).isStoppedBySelf)
        this.service!!.destroy()
        assertTrue(bubbles().isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(0, shadowOf(activity.getSystemService(NotificationManager::class.java)).size())
        assertNull(RoomMediaService.events)
        assertFalse(RoomMediaService.screenSharing)
        val again = Robolectric.buildService(RoomMediaService::class.java).create().get()
        again.onTaskRemoved(Intent())
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    @Test
    fun aFailedStartRepliesAnError() {
        val reply = activity.send("room_media", "start", mapOf("microphone" to false))
        val intent = shadowOf(activity.application).nextStartedService
        val controller = Robolectric.buildService(RoomMediaService::class.java, intent).create()
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        controller.startCommand(0, 1)
        assertEquals("ROOM_MEDIA", reply.error)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun screenUpdatesKeepTheStartTypesAndNeverStackBubbles() {
        ShadowSettings.setCanDrawOverlays(true)
        start(screenSharing = true)
        share(true)
        start(screenSharing = true)
        assertEquals(1, bubbles().size)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service!!.get().foregroundServiceType)
    }

    @Test
    fun aDragMovesTheBubbleWithinTheScreenAndAShortReleaseClicks() {
        ShadowSettings.setCanDrawOverlays(true)
        start(screenSharing = true)
        val root = bubble()
        val params = root.layoutParams as WindowManager.LayoutParams
        val density = activity.resources.displayMetrics.density
        touch(root, MotionEvent.ACTION_DOWN, 50f, 50f)
        touch(root, MotionEvent.ACTION_MOVE, 80f, 90f)
        assertEquals(12 + 30, params.x)
        assertEquals(200 + 40, params.y)
        touch(root, MotionEvent.ACTION_MOVE, -500f, 100_000f)
        assertEquals(0, params.x)
        assertEquals(activity.resources.displayMetrics.heightPixels - root.height, params.y)
        touch(root, MotionEvent.ACTION_MOVE, 100_000f, 0f)
        assertEquals((activity.resources.displayMetrics.widthPixels - 54 * density).toInt(), params.x)
        touch(root, MotionEvent.ACTION_UP, 100_000f, 0f)
        val live = root.getChildAt(0)
        touch(live, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(live, MotionEvent.ACTION_UP, 30f, 10f)
        assertNull(shadowOf(activity.application).nextStartedActivity)
        touch(live, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(live, MotionEvent.ACTION_UP, 15f, 13f)
        assertEquals(MainActivity::class.java.name, shadowOf(activity.application).nextStartedActivity.component!!.className)
    }
}
