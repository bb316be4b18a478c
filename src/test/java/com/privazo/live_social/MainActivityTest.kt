package com.privazo.live_social

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRegistersEveryChannelWithItsHandler() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (channel in listOf("device", "music", "notifications", "room_media", "update")) {
            assertTrue(channel, activity.send(channel, "unknown", mapOf("account" to "a1")).notImplemented)
        }
    }
}
