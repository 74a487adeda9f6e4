package app.audio;

public final class FrameTickTask implements Runnable {
   public final Scene3dRenderer renderer;

   public FrameTickTask(Scene3dRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void run() {
      // Reads the matrix once so the null check and the draw use the same array.
      float[] currentViewMatrix = this.renderer.viewMatrix;
      long now = System.currentTimeMillis();
      boolean animationWorking = this.renderer.initialized || now - this.renderer.frameTimeNanos < 1000L;
      boolean textureUpdateRecent = now - this.renderer.lastSwapNanos < 2500L;
      boolean cameraMatrixReady = currentViewMatrix != null;
      if (animationWorking && textureUpdateRecent && cameraMatrixReady) {
         this.renderer.drawFrame(currentViewMatrix, this.renderer.lightData);
      }

      // Re-posts itself every 40 ms whether or not a frame was drawn.
      this.renderer.renderHandler.postDelayed(this, 40L);
   }
}
