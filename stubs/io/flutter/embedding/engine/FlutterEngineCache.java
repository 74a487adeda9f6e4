// Stand-in for the Flutter engine cache: the engines kept by name.
package io.flutter.embedding.engine;

import java.util.HashMap;

public final class FlutterEngineCache {
    public static FlutterEngineCache instance;
    public final HashMap<String, FlutterEngine> engines;

    public FlutterEngineCache(int capacity) {
        engines = new HashMap<>(Math.max(capacity, 1));
    }
}
