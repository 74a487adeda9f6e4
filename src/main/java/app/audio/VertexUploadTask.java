/*
 * Builds GPU geometry for one mesh key and records it in the renderer. The mesh under the key is
 * released, then a vertex array is created with a vertex buffer and an optional index buffer. The
 * mesh and its byte size are stored in the renderer's maps. Attributes 0–3, and 15 when
 * interleaved, read from the vertex buffer, while attributes 4–14 use the renderer's shared
 * instance buffer.
 */
package app.audio;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public final class VertexUploadTask implements Runnable {
   public final Scene3dRenderer renderer;
   public final int bufferKey;
   public final float[] vertexData;
   public final boolean interleaved;
   public final int[] indexData;

   public VertexUploadTask(Scene3dRenderer renderer, int bufferKey, float[] vertexData, boolean interleaved, int[] indexData) {
      this.renderer = renderer;
      this.bufferKey = bufferKey;
      this.vertexData = vertexData;
      this.interleaved = interleaved;
      this.indexData = indexData;
   }

   @Override
   public final void run() {
      this.renderer.releaseMesh(this.bufferKey);
      int[] vaoHandle = new int[1];
      GLES30.glGenVertexArrays(1, vaoHandle, 0);
      int vao = vaoHandle[0];
      GLES30.glBindVertexArray(vao);
      int[] vbos = new int[2];
      GLES20.glGenBuffers(2, vbos, 0);
      // The byte size is four bytes per float.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbos[0]);
      float[] copy = this.vertexData;
      int i = copy.length * 4;
      FloatBuffer buffer = this.renderer.toFloatBuffer(copy);
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, i, buffer, GLES20.GL_STATIC_DRAW);
      // 16 floats per vertex when the extra attribute at location 15 is present, otherwise 12
      int stride = this.interleaved ? 64 : 48;
      GLES20.glEnableVertexAttribArray(0);
      GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);
      GLES20.glEnableVertexAttribArray(1);
      GLES20.glVertexAttribPointer(1, 3, GLES20.GL_FLOAT, false, stride, 12);
      GLES20.glEnableVertexAttribArray(2);
      GLES20.glVertexAttribPointer(2, 2, GLES20.GL_FLOAT, false, stride, 24);
      GLES20.glEnableVertexAttribArray(3);
      GLES20.glVertexAttribPointer(3, 4, GLES20.GL_FLOAT, false, stride, 32);
      if (this.interleaved) {
         GLES20.glEnableVertexAttribArray(15);
         GLES20.glVertexAttribPointer(15, 4, GLES20.GL_FLOAT, false, stride, 48);
      }

      // Attributes 4–14 are enabled with a divisor of 1, so each advances once per instance rather
      // than per vertex; no pointer is set for them in this task.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.renderer.instanceVbo);

      for(int attrib = 4; attrib < 15; ++attrib) {
         GLES20.glEnableVertexAttribArray(attrib);
         GLES30.glVertexAttribDivisor(attrib, 1);
      }

      boolean hasIndices = this.indexData.length != 0;
      if (hasIndices) {
         GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vbos[1]);
         int[] indexCopy = this.indexData;
         int indexGpuSize = indexCopy.length * 4;
         // The scratch buffer is at least 4 bytes, and 6 indices request 24. The position(0) call
         // rewinds the view after put, so glBufferData reads from the first index.
         ByteBuffer indexScratch = this.renderer.ensureScratchBuffer(Math.max(4, indexCopy.length * 4));
         IntBuffer indexView = indexScratch.asIntBuffer();
         indexView.put(indexCopy);
         indexView.position(0);
         GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexGpuSize, indexView, GLES20.GL_STATIC_DRAW);
      }

      GLES30.glBindVertexArray(0);
      // Without indices the count is vertices, so 480 floats give 480/12 = 40 vertices, or 480/16
      // = 30 when interleaved.
      int renderCount = hasIndices ? this.indexData.length : copy.length / (this.interleaved ? 16 : 12);
      MeshBuffers mesh = new MeshBuffers(hasIndices, vao, vbos[0], vbos[1], renderCount);
      this.renderer.meshes.put(this.bufferKey, mesh);
      // The size is computed as a long from vertex plus index bytes, so 480 floats and 60 indices
      // give 1920 + 240 = 2160. It is added to the running total and also kept per key.
      long gpuSize = (long)copy.length * 4L + (long)this.indexData.length * 4L;
      Scene3dRenderer owner = this.renderer;
      owner.meshBytes = owner.meshBytes + gpuSize;
      this.renderer.meshBytesById.put(this.bufferKey, gpuSize);
   }
}
