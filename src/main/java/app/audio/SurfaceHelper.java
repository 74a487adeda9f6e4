/*
 * Static wrappers over SurfaceControl, ImageReader, WindowInsets and foreground-service calls,
 * each fixing constant arguments so callers pass only sizes, objects or a type. Builder setters
 * such as name, format, buffer size and opacity must be called before the builder is built. Layer
 * and visibility changes on a Transaction take effect only when that transaction is applied.
 */
package app.audio;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import br.com.evneza.vlb_mobile.ServicoConexao;

abstract public class SurfaceHelper {
    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setTopLayer(SurfaceControl.Transaction transaction, SurfaceControl control) {
        // Layer 1000 orders this surface above siblings with lower layers under the same parent.
        transaction.setLayer(control, 1000);
    }

    public static void setPixelFormat(SurfaceControl.Builder builder) {
        builder.setFormat(PixelFormat.RGBA_8888);
    }

    public static void setBufferDimensions(SurfaceControl.Builder builder, int width, int height) {
        builder.setBufferSize(width, height);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
        // Shown only after the transaction is applied, like the hide below.
        transaction.setVisibility(control, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl control) {
        transaction.setVisibility(control, false);
    }

    public static void startForegroundDefault(ServicoConexao service, Notification notification) {
        // Notification id 1 is shared with `startForegroundWithType`, so either call replaces the
        // same notification. The type must be declared for the service in the manifest.
        service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
    }

    public static Insets bottomInset(int size) {
        // Example: `bottomInset(48)` gives left, top and right 0 and bottom 48.
        return Insets.of(0, 0, 0, size);
    }

    public static void startForegroundWithType(ServicoConexao service, Notification notification, int type) {
        service.startForeground(1, notification, type);
    }

    public static ImageReader createImageReader(int width, int height) {
        // At most 3 images can be acquired at once. The usage flags let the GPU both render into
        // the buffers and sample them.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static ImageReader createOverlayImageReader(int width, int height) {
        // PRIVATE format buffers are meant for GPU sampling, not CPU reads; up to 7 images can be
        // held at once.
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static Surface createSurface(SurfaceControl control) {
        // The Surface draws into the buffers of the given SurfaceControl layer.
        return new Surface(control);
    }

    public static void makeNonOpaque(SurfaceControl.Builder builder) {
        // Non-opaque lets the RGBA_8888 alpha show the content beneath the surface.
        builder.setOpaque(false);
    }

    public static void doNothing() {
    }
}
