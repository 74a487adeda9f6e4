// Stand-in for WebRTC's SurfaceTextureHelper: it keeps the frame size and sizes its SurfaceTexture.
package org.webrtc;

import android.graphics.SurfaceTexture;

public final class SurfaceTextureHelper {
    public final SurfaceTexture surfaceTexture = new SurfaceTexture(0);
    public int width;
    public int height;

    public static void applyTextureSize(SurfaceTextureHelper helper, int width, int height) {
        helper.width = width;
        helper.height = height;
        helper.surfaceTexture.setDefaultBufferSize(width, height);
    }
}
