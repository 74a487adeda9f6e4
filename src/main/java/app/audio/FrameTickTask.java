/*
 * Drives a periodic frame loop on the renderer's handler, where each run may draw one frame and
 * then schedules itself again.
 */
package app.audio;

public final class FrameTickTask implements Runnable {
   public final Scene3dRenderer renderer;

   public FrameTickTask(Scene3dRenderer renderer) {
      this.renderer = renderer;
   }

   @Override
   public final void run() {
      float[] currentViewMatrix = this.renderer.viewMatrix;
      long now = System.currentTimeMillis();
      boolean animationWorking = this.renderer.animated || now - this.renderer.lastBonesMillis < 1000L;
      boolean frameCallRecent = now - this.renderer.lastFrameMillis < 2500L;
      boolean cameraMatrixReady = currentViewMatrix != null;
      if (animationWorking && frameCallRecent && cameraMatrixReady) {
         this.renderer.drawFrame(currentViewMatrix, this.renderer.avatarData);
      }

      // This reposts on every run, even when nothing was drawn, so the three checks are repeated
      // every 40 ms.
      this.renderer.renderHandler.postDelayed(this, 40L);
   }
}
