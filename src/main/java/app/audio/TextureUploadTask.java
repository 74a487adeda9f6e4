package app.audio;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// Cria uma textura GL com os pixels RGBA recebidos, na thread de desenho, e apaga a
// textura que antes tinha o mesmo id.
public final class TextureUploadTask implements Runnable {
    // Motor de cena que guarda as texturas.
    public final Scene3dRenderer scene;
    // Pixels RGBA da textura.
    public final byte[] pixels;
    // Largura da textura em pixels.
    public final int width;
    // Altura da textura em pixels.
    public final int height;
    // Id pelo qual o Flutter identifica a textura.
    public final int textureId;

    public TextureUploadTask(Scene3dRenderer scene, byte[] pixels, int width, int height, int textureId) {
        this.scene = scene;
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.textureId = textureId;
    }

    /**
     * Runs on the render thread, and pixels must hold width*height*4 bytes. The memory count uses
     * long math: 262144 bytes adds 349525.
     */
    @Override
    public final void run() {
        int[] arr = new int[1];
        // A new GL name is made on every upload, even for an id that already has one; the old name
        // is deleted afterward.
        GLES20.glGenTextures(1, arr, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, arr[0]);
        // The shared scratch buffer is rewound to 0 after the put, so the upload reads from the
        // first byte.
        ByteBuffer buffer = scene.ensureScratchBuffer(pixels.length);
        ((Buffer)buffer.put(pixels)).position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, buffer);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_REPEAT);
        // put returns the name previously stored for this id, and only that one is deleted.
        Number numberPut = scene.textures.put(textureId, arr[0]);
        if (numberPut != null) {
            int id = numberPut.intValue();
            int[] ids = new int[1];
            ids[0] = id;
            GLES20.glDeleteTextures(1, ids, 0);
        }
        // Conta a memória da textura com os mipmaps, cerca de 4/3 do nível base, menos a da
        // textura substituída.
        long bytes = pixels.length * 4L / 3;
        Long replaced = scene.textureBytesById.put(textureId, bytes);
        if (replaced != null) scene.textureBytes -= replaced;
        scene.textureBytes += bytes;
    }
}
