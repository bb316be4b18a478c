/*
 * Stand-in for the Flutter engine's MethodCall, a host that no reachable registry serves: a method
 * name and its arguments, a map when they are named.
 */
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
