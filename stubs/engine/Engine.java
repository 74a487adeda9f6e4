// Stand-in for the Flutter engine, which cannot run here: its renderer and the executor whose
// messenger routes channel calls.
package engine;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class Engine {
    public final FlutterRenderer renderer = new FlutterRenderer();
    public final Executor executor = new Executor();
}
