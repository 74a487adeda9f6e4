// Stand-in for the Flutter renderer: it makes texture entries, each on a real SurfaceTexture.
package io.flutter.embedding.engine.renderer;

public final class FlutterRenderer {
    private long nextId = 1;

    public synchronized g_2 createSurfaceTexture() {
        return new g_2(nextId++);
    }
}
