/*
 * Answers platform-channel calls about the device: an identity summary, screen and audio capture
 * blocking, and a coarse, recent location fix. handle dispatches on the method name and replies to
 * each result once. The location branch keeps one pending request in locationJob, which close and
 * any newer request cancel. The location callback and the timeout both run on the main looper, so
 * the shared state is touched from one thread.
 */
package com.privazo.live_social

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest

class SecurityDevice(private val activity: MainActivity) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cancellation signal of the in-flight getCurrentLocation request, or null when none is
     * pending.
     */
    private var locationJob: CancellationSignal? = null

    /**
     * Cancels the pending location request, if any; each new request calls this first, so at most
     * one runs.
     */
    fun close() {
        locationJob?.cancel()
        locationJob = null
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "info" -> {
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                val androidId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try { Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) } catch (_: Exception) { null }
                } else null
                // Hashes "<package>:<androidId>" with SHA-256 into 64 lowercase hex characters.
                // The and 0xff stops negative bytes from sign-extending, so byte -1 prints as ff.
                // Stays null below Android O or when the lookup throws.
                val scopedId = androidId?.let {
                    MessageDigest.getInstance("SHA-256")
                        .digest("${activity.packageName}:$it".toByteArray())
                        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                }
                result.success(mapOf(
                    "platform" to "android",
                    "captureProtection" to true,
                    "scopedId" to scopedId,
                    "model" to "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
                    "os" to "Android ${Build.VERSION.RELEASE} SDK${Build.VERSION.SDK_INT}".take(60),
                    "appVersion" to "${packageInfo.versionName}+${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else packageInfo.versionCode.toLong()}".take(32),
                ))
            }
            "capture" -> {
                // Anything other than an explicit false counts as blocked, including a missing
                // argument.
                val blocked = call.argument<Any?>("blocked") != false
                if (blocked) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                // Audio capture policy exists only from Android Q. A failure here is ignored, and
                // the reply still reports the window flag state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                            .setAllowedCapturePolicy(
                                if (blocked) AudioAttributes.ALLOW_CAPTURE_BY_NONE
                                else AudioAttributes.ALLOW_CAPTURE_BY_ALL
                            )
                    } catch (_: Exception) {}
                }
                result.success(mapOf("blocked" to blocked, "combined" to true))
            }
            "location" -> {
                // Replies null without a location when the activity lacks window focus or coarse
                // location permission.
                if (!activity.hasWindowFocus() || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    result.success(null)
                    return
                }
                val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Only the network provider is considered; if it is disabled, firstOrNull yields
                // null and the call replies null.
                val provider = listOf(LocationManager.NETWORK_PROVIDER).firstOrNull(manager::isProviderEnabled)
                if (provider == null) {
                    result.success(null)
                    return
                }
                // Before Android R there is no getCurrentLocation, so the cached last fix is used.
                // It is still filtered by the age check in locationValue.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    try {
                        result.success(locationValue(manager.getLastKnownLocation(provider)))
                    } catch (_: Exception) {
                        result.success(null)
                    }
                    return
                }
                close()
                val signal = CancellationSignal()
                locationJob = signal
                // Guards the single reply. The location callback, the 8-second timeout and the
                // exception path can all reach finish, but only the first one replies.
                var finished = false
                fun finish(location: Location?) {
                    if (finished) return
                    finished = true
                    // Clears locationJob only if a newer request has not already replaced it.
                    if (locationJob === signal) locationJob = null
                    result.success(locationValue(location))
                }
                try {
                    manager.getCurrentLocation(provider, signal, activity.mainExecutor, ::finish)
                    // Timeout: if no fix arrives within 8000 ms, this cancels the request and
                    // replies null.
                    handler.postDelayed({
                        if (!finished) {
                            signal.cancel()
                            finish(null)
                        }
                    }, 8000)
                } catch (_: Exception) {
                    finish(null)
                }
            }
            "cancelLocation" -> {
                close()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Drops fixes older than 300,000 ms or stamped in the future, then coarsens the rest.
     * Coordinates round to two decimals: 12.34567 becomes 1234.567, rounds to 1235, and gives
     * 12.35. Accuracy is raised to at least 1500, so a reported 40 becomes 1500.0.
     */
    private fun locationValue(location: Location?) = location?.takeIf {
        System.currentTimeMillis() - it.time in 0..300_000
    }?.let {
        mapOf(
            "lat" to (Math.round(it.latitude * 100.0) / 100.0),
            "lon" to (Math.round(it.longitude * 100.0) / 100.0),
            "accuracy" to maxOf(1500.0, it.accuracy.toDouble()),
            "at" to it.time,
        )
    }
}
