// Stand-in for the Flutter texture registry's entry: a unique id and its SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class g_2 {
    public final long id;
    public final Holder b = new Holder();
    public boolean released;

    g_2(long id) {
        this.id = id;
    }

    public void release() {
        b.texture.release();
        released = true;
    }

    public static final class Holder {
        private final SurfaceTexture texture = new SurfaceTexture(0);

        public SurfaceTexture surfaceTexture() {
            return texture;
        }
    }
}
