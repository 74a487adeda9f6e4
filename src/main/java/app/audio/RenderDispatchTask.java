/*
 * Applies a new width and height to one of three targets chosen by kind: 0 resizes a
 * Scene3dRenderer and its surface texture, 1 passes the size to a SurfaceTextureHelper, and any
 * other value passes it to a SurfaceViewRenderer.
 */
package app.audio;

import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

public final class RenderDispatchTask implements Runnable {
   public final int kind;
   public final Object target;
   public final int width;
   public final int height;

   public RenderDispatchTask(Object target, int width, int height, int kind) {
      this.kind = kind;
      this.target = target;
      this.width = width;
      this.height = height;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         Scene3dRenderer renderer = (Scene3dRenderer)this.target;
         renderer.width = this.width;
         renderer.height = this.height;
         // This makes the texture's default buffer size match the renderer's stored dimensions, so
         // frames produced afterwards use the new size.
         renderer.textureHost.textureWrapper.surfaceTexture().setDefaultBufferSize(this.width, this.height);
         break;
      }
      case 1:
         SurfaceTextureHelper.applyTextureSize((SurfaceTextureHelper)this.target, this.width, this.height);
         break;
      default:
         SurfaceViewRenderer.applyFrameResolution((SurfaceViewRenderer)this.target, this.width, this.height);
      }

   }
}
