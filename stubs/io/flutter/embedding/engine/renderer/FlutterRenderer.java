// Stand-in for the Flutter renderer: it makes texture entries, each on a real SurfaceTexture.
package io.flutter.embedding.engine.renderer;

public final class FlutterRenderer {
    private long nextId = 1;

    public synchronized SurfaceTextureRegistryEntry createSurfaceTexture() {
        return new SurfaceTextureRegistryEntry(nextId++);
    }

    /** A texture registry's entry: a unique id and its SurfaceTexture. */
    public static final class SurfaceTextureRegistryEntry {
        public final long id;
        public final SurfaceTextureWrapper textureWrapper = new SurfaceTextureWrapper();
        public boolean released;

        SurfaceTextureRegistryEntry(long id) {
            this.id = id;
        }

        public void release() {
            textureWrapper.surfaceTexture().release();
            released = true;
        }
    }
}
