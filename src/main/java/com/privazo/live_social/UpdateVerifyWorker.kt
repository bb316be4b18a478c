/*
 * Checks a finished update download: its file's SHA-256 must match the one stored with its id in
 * the verified_updates preferences. A match stores the id under verified; anything else removes
 * the download and forgets it.
 */
package com.privazo.live_social

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.security.MessageDigest

class UpdateVerifyWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val id = inputData.getLong("download", -1)
        val preferences = applicationContext.getSharedPreferences("verified_updates", Context.MODE_PRIVATE)
        // A newer download replaced this one, so there is nothing to check.
        if (id < 0 || preferences.getLong("download", -1) != id) return Result.failure()
        val manager = applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val local = manager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (cursor.moveToFirst() &&
                cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
            ) cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)) else null
        }
        val digest = try {
            local?.let { Uri.parse(it).path }?.let { path ->
                // Read in chunks, as an update can be far larger than memory allows at once.
                val sha256 = MessageDigest.getInstance("SHA-256")
                File(path).inputStream().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        sha256.update(buffer, 0, read)
                    }
                }
                sha256.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            }
        } catch (_: Exception) { null }
        if (digest != null && digest == preferences.getString("sha256", null)) {
            preferences.edit().putLong("verified", id).apply()
            return Result.success()
        }
        manager.remove(id)
        preferences.edit().remove("download").remove("sha256").apply()
        return Result.failure()
    }
}
