/*
 * Stand-in for the Flutter engine's MethodChannel, a host that no reachable registry serves: a
 * named channel on the messenger. Its handler receives what the Dart side sends, and invokeMethod
 * goes into the messenger's record for the Dart side to read.
 */
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoked += name to MethodCall(method, arguments)
    }
}
