// Stand-in for the Flutter engine, which cannot run here: its renderer and the Dart executor whose
// messenger routes channel calls.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;

public final class FlutterEngine {
    public final FlutterRenderer renderer = new FlutterRenderer();
    public final DartExecutor dartExecutor = new DartExecutor();
}
