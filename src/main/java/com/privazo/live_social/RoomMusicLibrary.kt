/*
 * Keeps a per-account MP3 playlist for a Flutter method channel. Each account has a folder in app
 * storage holding copied MP3s named by random UUID, plus a playlist.json index that is always
 * written atomically. handle dispatches channel calls: load and remove run on the worker executor
 * and reply on the UI thread, while import opens the system document picker and parks the channel
 * result in pending. The host activity must forward activity results to onResult, which copies and
 * checks the picked files on the worker, appends them to the index and answers the parked result.
 */
package com.privazo.live_social

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class RoomMusicLibrary(
    private val activity: Activity,
    private val worker: ExecutorService
) {
    companion object {
        /**
         * Request code that onResult matches to recognise this picker's result; other codes are
         * left to the caller.
         */
        const val REQUEST = 7581
        /**
         * Per-file copy cap: 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        const val MAX_BYTES = 100L * 1024L * 1024L
    }

    /**
     * Result of the import waiting on the picker; non-null means a picker is open, and only one
     * can be parked at a time.
     */
    private var pending: MethodChannel.Result? = null
    /**
     * Account captured when the picker opens, because the activity result carries no channel
     * arguments.
     */
    private var pickerAccount = ""

    fun isPicking() = pending != null

    private fun folder(account: String): File {
        // The account becomes a path segment, so only 1–64 letters, digits, underscores or hyphens
        // pass; slashes and dots cannot escape room-music, and an empty account fails here.
        require(account.matches(Regex("[A-Za-z0-9_-]{1,64}"))) { "Invalid music account" }
        return File(activity.filesDir, "room-music/$account").apply { mkdirs() }
    }

    private fun entries(dir: File): JSONArray {
        val file = AtomicFile(File(dir, "playlist.json"))
        return try {
            file.openRead().use { JSONArray(it.reader().readText()) }
        } catch (_: FileNotFoundException) {
            // A missing index means an empty playlist; malformed JSON still throws to the caller.
            JSONArray()
        }
    }

    private fun save(dir: File, tracks: JSONArray) {
        val file = AtomicFile(File(dir, "playlist.json"))
        val stream = file.startWrite()
        try {
            stream.write(tracks.toString().toByteArray())
            // finishWrite commits the new content, and failWrite keeps the previous index, so
            // readers see either the old or the new playlist.
            file.finishWrite(stream)
        } catch (e: Exception) {
            file.failWrite(stream)
            throw e
        }
    }

    /**
     * Builds the list sent to Dart in index order, skipping entries with a malformed id or a
     * missing MP3; those entries remain in the JSON.
     */
    private fun list(dir: File): List<Map<String, Any>> {
        val data = entries(dir)
        return (0 until data.length()).mapNotNull { index ->
            val item = data.getJSONObject(index)
            val id = item.getString("id")
            if (!id.matches(Regex("[a-f0-9-]{36}"))) return@mapNotNull null
            val file = File(dir, "$id.mp3")
            if (!file.isFile) return@mapNotNull null
            mapOf(
                "id" to id,
                "name" to item.getString("name"),
                "duration" to item.getLong("duration"),
                "path" to file.absolutePath
            )
        }
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            // A missing account becomes empty, which folder rejects, so every call fails with
            // MUSIC_LIBRARY before the method is checked, even unknown ones.
            val account = call.argument<String>("account").orEmpty()
            val dir = folder(account)
            when (call.method) {
                "import" -> {
                    // A second import gets an error here while the first caller's result stays
                    // parked.
                    check(pending == null) { "Finish the current music selection first" }
                    pending = result
                    pickerAccount = account
                    try {
                        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "audio/mpeg"
                            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/mpeg", "audio/mp3"))
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        }
                        activity.startActivityForResult(intent, REQUEST)
                    } catch (e: Exception) {
                        // Without clearing, isPicking would stay true and every later import would
                        // be refused.
                        pending = null
                        throw e
                    }
                }
                "remove" -> worker.execute {
                    try {
                        val id = call.argument<String>("id").orEmpty()
                        require(id.matches(Regex("[a-f0-9-]{36}"))) { "Invalid track" }
                        val old = entries(dir)
                        val kept = JSONArray()
                        for (index in 0 until old.length()) {
                            if (old.getJSONObject(index).getString("id") != id) kept.put(old.getJSONObject(index))
                        }
                        save(dir, kept)
                        File(dir, "$id.mp3").delete()
                        val tracks = list(dir)
                        activity.runOnUiThread { result.success(tracks) }
                    } catch (e: Exception) {
                        activity.runOnUiThread { result.error("MUSIC_LIBRARY", e.message, null) }
                    }
                }
                "load" -> worker.execute {
                    try {
                        val tracks = list(dir)
                        activity.runOnUiThread { result.success(tracks) }
                    } catch (e: Exception) {
                        activity.runOnUiThread { result.error("MUSIC_LIBRARY", e.message, null) }
                    }
                }
                "repeat" -> {
                    // Repeat mode is stored per account. With a value it is saved, and without one
                    // the stored mode is returned, defaulting to "off".
                    val preferences = activity.getSharedPreferences("room_music", Context.MODE_PRIVATE)
                    val value = call.argument<String>("value")
                    if (value != null) {
                        // Any other value throws and is reported as MUSIC_LIBRARY.
                        require(value in listOf("off", "single", "all"))
                        preferences.edit().putString(account, value).apply()
                        result.success(null)
                    } else result.success(preferences.getString(account, "off"))
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("MUSIC_LIBRARY", e.message, null)
        }
    }

    fun onResult(request: Int, code: Int, data: Intent?): Boolean {
        // True means the request code was ours, even if no import was waiting.
        if (request != REQUEST) return false
        val callback = pending ?: return true
        // Cleared before the background work, so a new import can start at once.
        pending = null
        val account = pickerAccount
        worker.execute {
            val created = mutableListOf<File>()
            try {
                val dir = folder(account)
                // On cancel nothing is copied, and the current list is returned.
                if (code == Activity.RESULT_OK) {
                    val uris = mutableListOf<Uri>()
                    // A multiple selection arrives in clipData; a single pick may only set data,
                    // which is used only when clipData gave nothing.
                    data?.clipData?.let { clips -> for (index in 0 until clips.itemCount) uris += clips.getItemAt(index).uri }
                    if (uris.isEmpty()) data?.data?.let(uris::add)
                    require(uris.size <= 50) { "Select up to 50 MP3 tracks at a time" }
                    val tracks = entries(dir)
                    // Counted before duplicates are dropped: for example, 180 tracks plus 25 picks
                    // makes 205, which rejects the whole batch before anything is copied.
                    require(tracks.length() + uris.size <= 200) { "A playlist can contain up to 200 tracks" }
                    // The starting total counts every MP3 in the folder, including files the index
                    // no longer lists.
                    var totalBytes = dir.listFiles()
                        ?.filter { it.extension == "mp3" }
                        ?.sumOf { it.length() }
                        ?: 0L
                    for (uri in uris.distinct()) {
                        val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                            .orEmpty()
                        // Only the display name is checked here; the content is checked by
                        // MediaMetadataRetriever below.
                        require(name.lowercase().endsWith(".mp3")) { "Only MP3 files are supported" }
                        val id = UUID.randomUUID().toString()
                        val target = File(dir, "$id.mp3")
                        // Added before copying, so a partly written file is deleted if anything
                        // later fails.
                        created += target
                        activity.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(target).use { output ->
                                val buffer = ByteArray(32 * 1024)
                                var copied = 0L
                                while (true) {
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    copied += read
                                    // Checked before each write, so the copy stops at the first
                                    // chunk that pushes copied past 104,857,600 bytes.
                                    require(copied <= MAX_BYTES) { "Each MP3 must be under 100 MB" }
                                    output.write(buffer, 0, read)
                                }
                            }
                        } ?: throw IllegalArgumentException("Unable to read this MP3")
                        totalBytes += target.length()
                        // 1 GiB across the folder: for example, 1000 MiB already stored plus a 30
                        // MiB file gives 1030 MiB, which rejects the batch.
                        require(totalBytes <= 1024L * 1024L * 1024L) { "Music library limit is 1 GB" }
                        val metadata = MediaMetadataRetriever()
                        val duration = try {
                            metadata.setDataSource(target.absolutePath)
                            val mime = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                            require(mime == "audio/mpeg" || mime == "audio/mp3")
                            metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                                ?.toLongOrNull()
                                ?.takeIf { it > 0 }
                                ?: throw IllegalArgumentException("The MP3 has no playable audio")
                        } catch (_: Exception) {
                            // Every failure, including the missing-audio message, is reported with
                            // this one message.
                            throw IllegalArgumentException("The selected file is not a valid MP3")
                        } finally {
                            metadata.release()
                        }
                        tracks.put(
                            JSONObject()
                                .put("id", id)
                                .put("name", name.take(160))
                                .put("duration", duration)
                        )
                    }
                    // The index is saved once, after every file passes, so any failure leaves the
                    // old index intact.
                    save(dir, tracks)
                }
                val tracks = list(dir)
                activity.runOnUiThread { callback.success(tracks) }
            } catch (e: Exception) {
                // Removes every file this batch copied, leaving the folder as it was before the
                // import.
                created.forEach { it.delete() }
                activity.runOnUiThread { callback.error("MUSIC_IMPORT", e.message ?: "Unable to import MP3", null) }
            }
        }
        return true
    }
}
