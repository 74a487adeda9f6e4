// Stand-in for the Flutter engine's Dart executor: it only holds the channel messenger.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
}
