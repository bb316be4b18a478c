package com.privazo.live_social

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.shadows.ShadowLooper

/** What the Dart side receives for one call: every reply is counted, the last one kept. */
class Reply : MethodChannel.Result {
    var replies = 0
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { replies++; value = result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies++; error = errorCode }
    override fun notImplemented() { replies++; notImplemented = true }

    /** Runs the main looper until a reply comes from a worker thread. */
    fun await(): Reply {
        val end = System.currentTimeMillis() + 10_000
        while (replies == 0 && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(5) }
        return this
    }
}

/** Plays the Dart side: sends method into the activity's channel through the engine's messenger. */
fun MainActivity.send(channel: String, method: String, arguments: Any? = null) = Reply().also {
    check(flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), it)) { "no handler on $channel" }
}
