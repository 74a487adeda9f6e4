// Stand-in for WebRTC's SurfaceViewRenderer: it keeps the frame size.
package org.webrtc;

public final class SurfaceViewRenderer {
    public int width;
    public int height;

    public static void applyFrameResolution(SurfaceViewRenderer renderer, int width, int height) {
        renderer.width = width;
        renderer.height = height;
    }
}
