package com.privazo.live_social

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SecurityDeviceTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val locations = activity.getSystemService(LocationManager::class.java)

    private fun allowLocation() {
        controller.windowFocusChanged(true)
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun fix(ageMillis: Long) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = 12.34567; longitude = -77.0049; accuracy = 40f; time = System.currentTimeMillis() - ageMillis
    }

    /** Sends location, lets the network provider report fix and returns the reply. */
    private fun locate(fix: Location): Reply {
        val reply = activity.send("device", "location")
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, fix)
        ShadowLooper.idleMainLooper()
        return reply
    }

    @Test
    fun infoDescribesTheDeviceWithAScopedId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val info = activity.send("device", "info").value as Map<*, *>
        val expected = MessageDigest.getInstance("SHA-256").digest("com.privazo.live_social:a1b2c3".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, info["scopedId"])
        assertEquals("android", info["platform"])
        assertEquals(true, info["captureProtection"])
        assertEquals("1.0.0+1", info["appVersion"])
        assertTrue((info["os"] as String).startsWith("Android ") && (info["model"] as String).length <= 80)
    }

    @Test
    fun captureSetsAndClearsTheSecureFlag() {
        assertEquals(mapOf("blocked" to false, "combined" to true), activity.send("device", "capture", mapOf("blocked" to false)).value)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
        assertEquals(mapOf("blocked" to true, "combined" to true), activity.send("device", "capture").value)
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE)
    }

    @Test
    fun locationRepliesARoundedRecentNetworkFix() {
        allowLocation()
        val fix = fix(1_000)
        val reply = locate(fix)
        assertEquals(mapOf("lat" to 12.35, "lon" to -77.0, "accuracy" to 1500.0, "at" to fix.time), reply.value)
        assertEquals(1, reply.replies)
    }

    @Test
    fun locationRepliesNullForAStaleOrFutureFix() {
        allowLocation()
        for (age in listOf(301_000L, -60_000L)) {
            val reply = locate(fix(age))
            assertEquals(1, reply.replies)
            assertNull(reply.value)
        }
    }

    @Test
    fun locationRepliesNullWithoutFocusPermissionOrProvider() {
        assertNull(activity.send("device", "location").also { assertEquals(1, it.replies) }.value)
        controller.windowFocusChanged(true)
        assertNull(activity.send("device", "location").also { assertEquals(1, it.replies) }.value)
        allowLocation()
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertNull(activity.send("device", "location").also { assertEquals(1, it.replies) }.value)
    }

    @Test
    fun cancelLocationCancelsThePendingRequestWhichRepliesNullOnce() {
        allowLocation()
        val pending = activity.send("device", "location")
        val cancel = activity.send("device", "cancelLocation")
        assertEquals(1, cancel.replies)
        shadowOf(locations).simulateLocation(LocationManager.NETWORK_PROVIDER, fix(0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9))
        assertEquals(1, pending.replies)
        assertNull(pending.value)
    }
}
