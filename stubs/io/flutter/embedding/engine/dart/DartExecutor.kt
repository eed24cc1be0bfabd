// Stand-in for the Flutter engine (it can't be had here): the Dart side's executor, holding the messenger.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
