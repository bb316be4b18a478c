/*
 * The start: the Flutter activity whose engine draws the screens. configureFlutterEngine creates
 * the native parts and joins each to its method channel: device, music, notifications, room_media
 * and update. It forwards picker results to the music library and hands the id of a tapped
 * notification, from a launching or new intent, to SocialNotifications.
 */
package com.privazo.live_social

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * The music library's own worker thread, shut down with the activity.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var device: SecurityDevice
    private lateinit var music: RoomMusicLibrary
    private lateinit var notifications: SocialNotifications

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        device = SecurityDevice(this)
        music = RoomMusicLibrary(this, worker)
        notifications = SocialNotifications(this)
        MethodChannel(messenger, "device").setMethodCallHandler(device::handle)
        MethodChannel(messenger, "music").setMethodCallHandler(music::handle)
        MethodChannel(messenger, "notifications").setMethodCallHandler { call, result ->
            notifications.handle(call.method, call.arguments as? Map<*, *>, result)
        }
        val room = MethodChannel(messenger, "room_media")
        room.setMethodCallHandler { call, result -> roomMedia(room, call, result) }
        MethodChannel(messenger, "update").setMethodCallHandler(::update)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openedFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openedFrom(intent)
    }

    /**
     * A launch from a tapped notification leaves its id for takeInitial.
     */
    private fun openedFrom(intent: Intent?) {
        if (intent?.action == SocialNotifications.ACTION) {
            intent.getStringExtra(SocialNotifications.EXTRA)?.let { notifications.initial = it }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (!music.onResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Sets the service's callbacks and flag, then starts it: start replies through completion,
     * and events reach the Dart side as calls of the same name on this channel.
     */
    private fun roomMedia(channel: MethodChannel, call: MethodCall, result: MethodChannel.Result) {
        val service = Intent(this, RoomMediaService::class.java)
        when (call.method) {
            "start" -> {
                RoomMediaService.screenSharing = call.argument<Boolean>("screenSharing") == true
                RoomMediaService.events = { channel.invokeMethod(it, null) }
                RoomMediaService.completion = { error ->
                    if (error == null) result.success(null) else result.error("ROOM_MEDIA", error, null)
                }
                ContextCompat.startForegroundService(
                    this,
                    service.putExtra("microphone", call.argument<Boolean>("microphone") == true)
                        .putExtra("camera", call.argument<Boolean>("camera") == true)
                )
            }
            "screen" -> {
                RoomMediaService.screenSharing = call.argument<Boolean>("sharing") == true
                startService(service.setAction("SCREEN_UPDATE"))
                result.success(null)
            }
            "stop" -> {
                startService(service.setAction("STOP"))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Downloads an update into the app's external files folder and stores its id and expected
     * SHA-256 in verified_updates, where UpdateDownloadReceiver and UpdateVerifyWorker look.
     */
    private fun update(call: MethodCall, result: MethodChannel.Result) {
        if (call.method != "download") return result.notImplemented()
        try {
            val url = call.argument<String>("url")
            val sha256 = call.argument<String>("sha256")?.lowercase()
            require(url != null && sha256 != null && sha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid update" }
            val request = DownloadManager.Request(Uri.parse(url))
                .setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, "update.apk")
            val id = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            getSharedPreferences("verified_updates", MODE_PRIVATE).edit()
                .putLong("download", id).putString("sha256", sha256).apply()
            result.success(id)
        } catch (e: Exception) {
            result.error("UPDATE", e.message, null)
        }
    }

    override fun onDestroy() {
        device.close()
        notifications.close()
        worker.shutdown()
        super.onDestroy()
    }
}
