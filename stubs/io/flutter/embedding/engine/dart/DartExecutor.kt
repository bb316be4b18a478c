/*
 * Stand-in for the Flutter engine's DartExecutor, a host that no reachable registry serves: it
 * runs no Dart code and only hands out the engine's messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
