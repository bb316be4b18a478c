/*
 * Stand-in for the Flutter engine's BinaryMessenger, a host that no reachable registry serves. It
 * joins the channels to the Dart side without encoding messages: send plays a Dart call into a
 * channel, and invoked records what native code called on each channel, in order.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val invoked = mutableListOf<Pair<String, MethodCall>>()

    /** Hands call to the handler set on channel; false when the channel has none. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}
