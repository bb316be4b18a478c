/*
 * Stand-in for the Flutter engine, a host that no reachable registry serves: it runs no Dart code
 * and only holds the messenger that the channels share.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
