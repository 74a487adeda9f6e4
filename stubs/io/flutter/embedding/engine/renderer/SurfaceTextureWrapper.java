// Stand-in for the Flutter renderer's holder of a texture entry's SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public final class SurfaceTextureWrapper {
    private final SurfaceTexture texture = new SurfaceTexture(0);

    public SurfaceTexture surfaceTexture() {
        return texture;
    }
}
