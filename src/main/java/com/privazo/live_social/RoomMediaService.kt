/*
 * Keeps a room's media session running in the background as a foreground service with an ongoing
 * notification and, while the screen is shared, a draggable floating control bubble. Callers set
 * the companion callbacks and the screenSharing flag, then start the service. onStartCommand
 * either relays a control action to events or stops. Otherwise it posts the notification, goes
 * foreground, reports the result once through completion and takes a partial wake lock.
 * updateBubble adds or removes the overlay to match screenSharing, and onDestroy tears down the
 * bubble, callbacks, wake lock and notification.
 */
package com.privazo.live_social

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

class RoomMediaService : Service() {
    private var bubble: View? = null
    private var overlay: WindowManager? = null

    companion object {
        /**
         * Receives "stopScreen" and "toggleMic" from the notification action and bubble buttons;
         * onDestroy nulls it, so it must be set again for each service lifetime.
         */
        var events: ((String) -> Unit)? = null
        /**
         * One-shot result of going foreground: null on success, an error message on failure; it is
         * nulled after the first call, so later start commands report nothing.
         */
        var completion: ((String?) -> Unit)? = null
        /**
         * Read only when the notification and bubble are built, so a change shows after the next
         * start command; onDestroy resets it to false.
         */
        var screenSharing = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Control actions return before any foreground setup, so they never repost the
        // notification or touch the wake lock.
        if (intent?.action == "STOP_SCREEN") { events?.invoke("stopScreen"); return START_NOT_STICKY }
        if (intent?.action == "TOGGLE_MIC") { events?.invoke("toggleMic"); return START_NOT_STICKY }
        if (intent?.action == "STOP") { stopSelf(); return START_NOT_STICKY }
        // Creating the channel again with the same id on every start leaves the existing channel
        // in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel("room_media", "Connected room", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request codes 601 and 603 keep the activity and service PendingIntents distinct.
        val open = PendingIntent.getActivity(
                this, 601, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "room_media") else Notification.Builder(this))
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Nayi Haweli — room connected")
                .setContentText(if (screenSharing) "Sharing screen — tap to return. Stop sharing from the controls." else "Tap to return to your room")
                .setContentIntent(open)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
        if (screenSharing) builder.addAction(
                android.R.drawable.ic_media_pause, "Stop sharing", PendingIntent.getService(this, 603,
                Intent(this, RoomMediaService::class.java).setAction("STOP_SCREEN"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        val notification = builder.build()
        // Example: on API 30 with microphone=true and camera=false this gives MEDIA_PLAYBACK or
        // MICROPHONE; below API 29 the value goes unused.
        var type =
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0) or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && intent?.getBooleanExtra("microphone", false) == true) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0) or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && intent?.getBooleanExtra("camera", false) == true) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        // Screen updates keep the types the service was last started with
        if (intent?.action == "SCREEN_UPDATE") type = currentTypes else currentTypes = type
        try {
            // Id 601 is reused, so each start replaces the single ongoing notification instead of
            // adding one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(601, notification, type) else startForeground(601, notification)
        } catch (e: Exception) {
            completion?.invoke(e.message ?: "Background media unavailable")
            completion = null
            stopSelf(); return START_NOT_STICKY
        }
        updateBubble()
        completion?.invoke(null)
        completion = null
        // Acquired once per service instance and released in onDestroy.
        if (wake == null) {
            val power = getSystemService(Context.POWER_SERVICE) as PowerManager
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrivaZo:room").apply { acquire() }
        }
        return START_NOT_STICKY
    }

    /**
     * Removing the app's task ends the session.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { stopSelf(); super.onTaskRemoved(rootIntent) }



    private fun updateBubble() {
        // The bubble exists only while sharing with overlay permission granted; otherwise any
        // shown one is removed, ignoring errors if it is already detached.
        if (!screenSharing || !Settings.canDrawOverlays(this)) {
            bubble?.let { try { overlay?.removeView(it) } catch (_: Exception) {} }
            bubble = null
            return
        }
        // Repeated start commands never stack a second bubble.
        if (bubble != null) return
        overlay = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val wm = overlay ?: return
        val density = resources.displayMetrics.density

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Paddings are raw pixels, while the corner radius and window width scale with
            // density.
            setPadding(3, 3, 3, 3)
            background = GradientDrawable().apply {
                setColor(0xDD7C4DFF.toInt()); cornerRadius = 26 * density
            }
            contentDescription = "Movable live screen sharing controls"
        }
        // Appends a tappable row to root; call order sets top-to-bottom order.
        fun button(label: String, description: String, onClick: () -> Unit) {
            root.addView(TextView(this@RoomMediaService).apply {
                text = label; contentDescription = description; setTextColor(Color.WHITE); textSize = 14f
                gravity = Gravity.CENTER; setPadding(8, 10, 8, 10); setOnClickListener { onClick() }
            })
        }
        button("Live", "Return to room") {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        button("Mic", "Toggle microphone") { events?.invoke("toggleMic") }
        button("Stop", "Stop screen sharing") { events?.invoke("stopScreen") }

        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
            (54 * density).toInt(), WindowManager.LayoutParams.WRAP_CONTENT, type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START; x = 12; y = 200 }
        // Window position and raw touch point captured at ACTION_DOWN, from which moves are
        // measured.
        var startX = 0; var startY = 0; var touchX = 0f; var touchY = 0f
        val drag = View.OnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { startX = params.x; startY = params.y; touchX = event.rawX; touchY = event.rawY; true }
                MotionEvent.ACTION_MOVE -> {
                    // Example: from x=12 a finger moving +100 px gives x=112, clamped between 0
                    // and screen width minus the 54 dp bubble width.
                    params.x = (startX + event.rawX - touchX).toInt().coerceIn(0, (resources.displayMetrics.widthPixels - 54 * density).toInt().coerceAtLeast(0))
                    params.y = (startY + event.rawY - touchY).toInt().coerceIn(0, (resources.displayMetrics.heightPixels - root.height).coerceAtLeast(0))
                    try { wm.updateViewLayout(root, params) } catch (_: Exception) {}
                    true
                }
                // This listener consumes DOWN and MOVE, so a release within 8 px of the press is
                // turned into a click here.
                MotionEvent.ACTION_UP -> { if (Math.abs(event.rawX - touchX) < 8 && Math.abs(event.rawY - touchY) < 8) view.performClick(); true }
                else -> false
            }
        }
        // Only root and the first row ("Live") are draggable; Mic and Stop keep plain click
        // handling.
        root.setOnTouchListener(drag); root.getChildAt(0).setOnTouchListener(drag)
        // bubble is set only after addView succeeds, so a failed add leaves it null and a later
        // start retries.
        try { wm.addView(root, params); bubble = root } catch (_: Exception) {}
    }
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onDestroy() {
        // Clearing the shared companion state keeps a later instance from inheriting a stale flag
        // or callback.
        screenSharing = false
        bubble?.let { try { overlay?.removeView(it) } catch (_: Exception) {} }
        bubble = null
        events = null
        wake?.takeIf { it.isHeld }?.release()
        wake = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
    /**
     * currentTypes holds the last started foreground types, reused by SCREEN_UPDATE starts.
     */
    private var wake: PowerManager.WakeLock? = null; private var currentTypes = 0
}
