// Stand-in for the Flutter engine (it can't be had here): the engine, with only what the app calls.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
}
