// Stand-in for the Flutter engine cache: the engines kept by name.
package engine;

import java.util.HashMap;

public final class EngineCache {
    public static EngineCache instance;
    public final HashMap<String, Engine> engines;

    public EngineCache(int capacity) {
        engines = new HashMap<>(Math.max(capacity, 1));
    }
}
