/*
 * Drives the update download and verification path under Robolectric. A Dart-side "download" call
 * on the "update" channel should queue a DownloadManager request and store the expected SHA-256.
 * The completion broadcast should then queue unique WorkManager work named after the download id,
 * which hashes the file. The helpers act as the download service (complete, broadcast) and poll
 * that work until it finishes (verification).
 */
package com.privazo.live_social

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import java.security.MessageDigest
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
class UpdateTest {
    init {
        // WorkManager and the startup library keep their instances in statics, which would outlive
        // this test's application; then Android's part starts WorkManager through its provider.
        for ((type, field) in listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
    /**
     * setup() runs onCreate, where the stub FlutterActivity creates the engine and calls
     * configureFlutterEngine, so the channels exist before any send.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val downloads = activity.getSystemService(DownloadManager::class.java)
    private val preferences = activity.getSharedPreferences("verified_updates", Context.MODE_PRIVATE)
    private val apk = "update bytes".toByteArray()
    /**
     * Lowercase hex, two digits per byte, giving 64 characters for SHA-256.
     */
    private val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun download(sha256: String?) =
        activity.send("update", "download", mapOf("url" to "https://updates.example/app.apk", "sha256" to sha256))

    /** Plays the download service: writes the file, marks it successful and broadcasts its end. */
    private fun complete(id: Long, bytes: ByteArray) {
        val request = shadowOf(downloads).getRequest(id)
        // The destination's directory may not exist yet, so it is created before the file is
        // written.
        File(shadowOf(request).destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        broadcast(id)
    }

    private fun broadcast(id: Long) {
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // Idling runs the receiver on the main looper before this returns.
        ShadowLooper.idleMainLooper()
    }

    private fun verification(id: Long): WorkInfo.State {
        val work = WorkManager.getInstance(activity)
        // The work runs off the main thread, so this polls up to 2000 times with 5 ms sleeps,
        // about 10 seconds; the return inside the inline repeat leaves the whole method.
        repeat(2000) {
            ShadowLooper.idleMainLooper()
            // Null until the work is queued or while it is unfinished.
            work.getWorkInfosForUniqueWork("verify-update-$id").get().singleOrNull()?.state?.takeIf { it.isFinished }?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("verification of $id did not finish")
    }

    @Test
    fun aDownloadWhoseDigestMatchesIsVerified() {
        // The upper-case input is expected to be stored in lower case.
        val id = download(digest.uppercase()).value as Long
        assertEquals(digest, preferences.getString("sha256", null))
        complete(id, apk)
        assertEquals(WorkInfo.State.SUCCEEDED, verification(id))
        assertEquals(id, preferences.getLong("verified", -1))
    }

    @Test
    fun aWrongDigestFailsAndRemovesTheDownload() {
        val id = download(digest).value as Long
        complete(id, "tampered".toByteArray())
        assertEquals(WorkInfo.State.FAILED, verification(id))
        // A failed check removes the request and leaves no stored preferences, including the
        // digest.
        assertNull(shadowOf(downloads).getRequest(id))
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun aBroadcastForAnotherDownloadQueuesNothing() {
        val id = download(digest).value as Long
        // This id was never issued, so no work should be queued for it.
        broadcast(id + 1)
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("verify-update-${id + 1}").get().isEmpty())
    }

    @Test
    fun aBadDigestOrMissingUrlIsRefused() {
        // Three characters is not a SHA-256 hex digest.
        assertEquals("UPDATE", download("abc").error)
        assertEquals("UPDATE", activity.send("update", "download", mapOf("sha256" to digest)).error)
        assertEquals(0, shadowOf(downloads).requestCount)
        assertTrue(preferences.all.isEmpty())
    }
}
