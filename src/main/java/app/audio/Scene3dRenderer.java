/*
 * Renders a 3D scene into a Flutter surface texture on its own HandlerThread. The constructor
 * starts that thread and posts the first GlRenderTask to it. drawFrame runs on that thread: it
 * uploads any pending bone data, draws an optional mirror pass into an offscreen target, draws the
 * main pass, composites the mirror quad, draws particles and swaps. drawScene draws the opaque
 * batches, then the per-frame moving objects from av, then the transparent batches with blending,
 * each through drawBatch, which points vertex attributes 4 to 14 at one 38-float instance record.
 * Fields filled by the scene channel are handed over under this object's lock, and every upload
 * goes through one shared scratch buffer, so a buffer from toFloatBuffer holds its data only until
 * the next upload.
 */
package app.audio;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Desenha a cena 3D numa textura do Flutter, numa thread GL própria. Os comandos do canal da cena
 * guardam os dados aqui e postam as tarefas em renderHandler; o formato está no README.md,
 * "The scene's data".
 */
public final class Scene3dRenderer {
    // Tamanhos dos atributos 4 a 14 (iX ... iPivo), em floats; somam os 36 de cada objeto.
    private static final int[] INSTANCE_ATTRIBUTE_SIZES = {3, 3, 3, 3, 4, 4, 2, 4, 4, 3, 3};
    // uPlano sem espelho: nada fica atrás dele.
    private static final float[] NO_CLIP_PLANE = {0f, 0f, 0f, -1f};

    public final FlutterRenderer.SurfaceTextureRegistryEntry textureHost;
    public final HandlerThread renderThread;
    public final Handler renderHandler;
    public final FrameTickTask frameTick;
    /**
     * Zero point of the time uniform: drawFrame passes seconds since construction, so 2500 ms
     * later the shaders get 2.5.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    public int width;
    public int height;

    // Escritos pelo canal da cena sob a trava deste objeto, lidos pelas tarefas 0 e 3 e pelo quadro.
    public float[] sceneData;
    public int opaqueCount;
    public float[] sceneParams;
    public int[] floorData;
    public final AtomicBoolean sceneQueued = new AtomicBoolean();
    public float[] frameData;
    public float[] frameExtraData;
    public final AtomicBoolean frameQueued = new AtomicBoolean();
    /**
     * Bone data for the next frame and its row count; drawFrame takes the array and nulls it under
     * the lock, so each set is uploaded once and the texture otherwise keeps the last set.
     */
    public float[] pendingTextureData;
    public int pendingRows;
    public volatile long lastBonesMillis;
    public volatile long lastFrameMillis;

    // Estado da thread GL.
    public float[] particleData = new float[0];
    /**
     * Texture keys, not GL names, for units 0 to 3 of a ground batch; drawBatch resolves them
     * through bindTexture.
     */
    public int[] floorTextureIds = new int[4];
    public int objectCount;
    /**
     * Each batch is {mesh key, texture key, first instance record, instance count}; drawScene puts
     * it in the opaque or the blended pass by comparing its first record with transparentStart.
     */
    public ArrayList<int[]> drawBatches = new ArrayList<>();
    public int transparentStart;
    public volatile boolean animated;
    public volatile float[] viewMatrix;
    public volatile float[] avatarData;
    /**
     * Mesh key to GL names; meshBytesById keeps each mesh's size and meshBytes their sum, which
     * releaseMesh lowers when it drops a mesh.
     */
    public final HashMap<Integer, MeshBuffers> meshes = new HashMap<>();
    public final HashMap<Integer, Long> meshBytesById = new HashMap<>();
    /**
     * Texture key to GL texture name; key 0 is the fallback bindTexture uses for a key that is not
     * here.
     */
    public final HashMap<Integer, Integer> textures = new HashMap<>();
    public final HashMap<Integer, Long> textureBytesById = new HashMap<>();
    public long meshBytes;
    public long textureBytes;
    /**
     * Grows but is never shrunk; all uploads share it.
     */
    private ByteBuffer scratch;

    public EGLDisplay eglDisplay;
    public EGLContext eglContext;
    public EGLSurface eglSurface;
    public Surface outputSurface;
    public int sceneProgram, sceneMvpLoc, lightDirLoc, cameraPosLoc, ambientLoc, textureLoc, timeLoc;
    public int terrainFlagLoc, alphaThresholdLoc, boneSamplerLoc, clipPlaneLoc;
    /**
     * Set to units 1 to 3 in drawScene, unit 0 being the main texture and unit 4 the bones.
     */
    public final int[] samplerLocs = new int[3];
    public int mirrorProgram, mirrorMvpLoc, mirrorSamplerLoc, resolutionLoc, quadVao, quadVbo;
    public int particleProgram, particleMvpLoc, particleRightLoc, particleUpLoc, particleTimeLoc;
    public int particleEffectLoc, particleSamplerLoc, particleVao;
    public int instanceVbo, dynamicVbo;
    /**
     * boneTexture stays 0 until the first bone upload; a mirrorWidth of 0 means no mirror target
     * exists yet, which makeMirrorTarget checks before deleting anything.
     */
    private int boneTexture, mirrorFramebuffer, mirrorTexture, mirrorDepth, mirrorWidth, mirrorHeight;

    public Scene3dRenderer(FlutterRenderer flutterRenderer, int width, int height) {
        this.width = width;
        this.height = height;
        textureHost = flutterRenderer.createSurfaceTexture();
        renderThread = new HandlerThread("Scene3dRenderer");
        // getLooper returns null for a thread not yet started, so start comes first; the
        // GlRenderTask posted below is the first work the new handler runs.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        frameTick = new FrameTickTask(this);
        renderHandler.post(new GlRenderTask(this, 2));
    }

    /** Deletes the mesh under key, if any, with its vertex array and both buffers. */
    public void releaseMesh(int key) {
        MeshBuffers mesh = meshes.remove(key);
        if (mesh == null) return;
        GLES30.glDeleteVertexArrays(1, new int[]{mesh.vao}, 0);
        // One call frees both the vertex and the index buffer; the byte total drops only when a
        // size was recorded for the key.
        GLES20.glDeleteBuffers(2, new int[]{mesh.vbo, mesh.ibo}, 0);
        Long bytes = meshBytesById.remove(key);
        if (bytes != null) meshBytes -= bytes;
    }

    /** The shared direct buffer in native order, grown to at least bytes and cleared. */
    public ByteBuffer ensureScratchBuffer(int bytes) {
        // A larger request replaces the buffer and a smaller one reuses it; clear only resets
        // position and limit, so old bytes stay behind.
        if (scratch == null || scratch.capacity() < bytes) {
            scratch = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        }
        scratch.clear();
        return scratch;
    }

    /** The floats in the scratch buffer, read from the first one. */
    public FloatBuffer toFloatBuffer(float[] data) {
        // An empty array still gets four bytes. The view's limit is the whole scratch capacity,
        // not data.length, so callers give GL the byte count themselves, as drawScene does with
        // av.length * 4.
        FloatBuffer buffer = ensureScratchBuffer(Math.max(4, data.length * 4)).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public static int createProgram(String vertex, String fragment) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertex));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragment));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged; the program name is returned either way.
        if (status[0] == 0) Log.e("Scene3dRenderer", "link: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A compile error is only logged, and the shader is still returned and attached.
        if (status[0] == 0) Log.e("Scene3dRenderer", "shader: " + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    /**
     * Draws one frame with the camera c and the moving objects av (README.md, "quadro"),
     * on the render thread.
     */
    public void drawFrame(float[] c, float[] av) {
        viewMatrix = c;
        avatarData = av;
        float[] bones;
        int rows;
        synchronized (this) {
            // Taking the array and clearing the field under the lock lets the channel store the
            // next set while this one is uploaded.
            bones = pendingTextureData;
            rows = pendingRows;
            pendingTextureData = null;
        }
        if (bones != null) {
            if (boneTexture == 0) boneTexture = newName(0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boneTexture);
            // RGBA32F holds four floats per texel, so the width is the float count over 4 × rows:
            // 256 floats in 8 rows give 8 texels across.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA32F, bones.length / (4 * rows), rows, 0,
                    GLES20.GL_RGBA, GLES20.GL_FLOAT, toFloatBuffer(bones));
            // Nearest filtering makes each fetch return one texel's exact values instead of a
            // blend of neighbours.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        }
        float time = (SystemClock.elapsedRealtime() - startTime) / 1000f;
        // The camera array as read here: 0-15 view-projection, 16-18 camera position, 19-21 light
        // direction, 22-24 ambient and clear colour, 25-30 the particles' right and up vectors,
        // 31-48 the mirror quad, 49-64 the mirror pass matrix and 65-68 its clip plane, so 69
        // floats or more turn the mirror on.
        boolean mirror = c.length >= 69;
        if (mirror) {
            // O reflexo vai para um alvo fora da tela do tamanho da vista, refeito quando ele muda.
            if (mirrorWidth != width || mirrorHeight != height) makeMirrorTarget();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mirrorFramebuffer);
            // The mirror pass uses the matrix at c[49] and the plane at c[65] and runs first, so
            // its texture is filled before the quad below samples it.
            drawScene(c, 49, c, 65, av, time);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
        // Main pass into framebuffer 0 with the plane that clips nothing.
        drawScene(c, 0, NO_CLIP_PLANE, 0, av, time);
        if (mirror) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, quadVbo);
            // The quad's six vertices of three floats are c[31..48]: 18 floats, the 72 bytes
            // written, drawn as two triangles with the main matrix.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, 72, toFloatBuffer(Arrays.copyOfRange(c, 31, 49)));
            GLES20.glUseProgram(mirrorProgram);
            GLES20.glUniformMatrix4fv(mirrorMvpLoc, 1, false, c, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mirrorTexture);
            GLES20.glUniform1i(mirrorSamplerLoc, 0);
            GLES20.glUniform2f(resolutionLoc, width, height);
            GLES30.glBindVertexArray(quadVao);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }
        float[] particles = particleData;
        // Less than one whole record draws nothing, and the loop bound skips a trailing partial
        // record.
        if (particles.length >= 37) {
            GLES20.glUseProgram(particleProgram);
            GLES30.glBindVertexArray(particleVao);
            GLES20.glUniformMatrix4fv(particleMvpLoc, 1, false, c, 0);
            GLES20.glUniform3fv(particleRightLoc, 1, c, 25);
            GLES20.glUniform3fv(particleUpLoc, 1, c, 28);
            GLES20.glUniform1f(particleTimeLoc, time);
            GLES20.glUniform1i(particleSamplerLoc, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // Particles blend with depth writes off, after everything else is drawn.
            setBlending(true);
            // In each 37-float record, floats 0-35 go to the shader as nine vec4s, float 36 is the
            // texture key, and floats 16 and 17 multiply to the instance count, so 4 and 5 draw 20
            // six-vertex quads.
            for (int s = 0; s + 37 <= particles.length; s += 37) {
                GLES20.glUniform4fv(particleEffectLoc, 9, particles, s);
                bindTexture(0, (int) particles[s + 36]);
                GLES30.glDrawArraysInstanced(GLES20.GL_TRIANGLES, 0, 6, (int) (particles[s + 16] * particles[s + 17]));
            }
            setBlending(false);
        }
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    // Limpa e desenha os objetos com a matriz c[vp..] e o plano de corte plane[at..].
    private void drawScene(float[] c, int vp, float[] plane, int at, float[] av, float time) {
        // Viewport and clear are redone for each pass because the mirror target is bound between
        // passes; it has the view's size, so the same viewport fits both.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(c[22], c[23], c[24], 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(sceneProgram);
        GLES20.glUniformMatrix4fv(sceneMvpLoc, 1, false, c, vp);
        GLES20.glUniform3fv(cameraPosLoc, 1, c, 16);
        GLES20.glUniform3fv(lightDirLoc, 1, c, 19);
        GLES20.glUniform3fv(ambientLoc, 1, c, 22);
        GLES20.glUniform1f(timeLoc, time);
        GLES20.glUniform4fv(clipPlaneLoc, 1, plane, at);
        GLES20.glUniform1i(textureLoc, 0);
        for (int i = 0; i < 3; i++) GLES20.glUniform1i(samplerLocs[i], i + 1);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boneTexture);
        GLES20.glUniform1i(boneSamplerLoc, 4);
        // The threshold is 0.5 for opaque and moving objects and 0.01 for the blended pass below.
        GLES20.glUniform1f(alphaThresholdLoc, 0.5f);
        ArrayList<int[]> batches = drawBatches;
        for (int[] batch : batches) {
            // A batch starting before transparentStart is opaque; each batch falls into exactly
            // one of the two loops.
            if (batch[2] < transparentStart) drawBatch(batch, instanceVbo);
        }
        // Moving objects: av holds 38-float records (mesh key, texture key, then the 36 attribute
        // floats), uploaded whole on each pass, so twice when the mirror is on; each record is a
        // one-instance batch at record i, and 80 floats give two objects with the last 4 ignored.
        if (av.length >= 38) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, dynamicVbo);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, av.length * 4, toFloatBuffer(av), GLES20.GL_DYNAMIC_DRAW);
            for (int i = 0; i < av.length / 38; i++) {
                drawBatch(new int[]{(int) av[i * 38], (int) av[i * 38 + 1], i, 1}, dynamicVbo);
            }
        }
        // Transparent batches go last, blended and without depth writes, so they are tested
        // against the depth already drawn but add none of their own.
        setBlending(true);
        GLES20.glUniform1f(alphaThresholdLoc, 0.01f);
        for (int[] batch : batches) {
            if (batch[2] >= transparentStart) drawBatch(batch, instanceVbo);
        }
        setBlending(false);
    }

    // Um desenho instanciado do lote {malha, textura, primeiro, quantidade} lido de vbo.
    private void drawBatch(int[] batch, int vbo) {
        MeshBuffers mesh = meshes.get(batch[0]);
        // A batch whose mesh is not loaded is skipped without a draw.
        if (mesh == null) return;
        GLES30.glBindVertexArray(mesh.vao);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo);
        // Records are 38 floats (the 152-byte stride): two header floats, then the attributes, so
        // a batch starting at record 3 reads attribute 4 from float 3 * 38 + 2 = 116, byte 464,
        // and attribute 5 from float 119.
        int offset = batch[2] * 38 + 2;
        for (int k = 0; k < INSTANCE_ATTRIBUTE_SIZES.length; k++) {
            GLES20.glVertexAttribPointer(4 + k, INSTANCE_ATTRIBUTE_SIZES[k], GLES20.GL_FLOAT, false, 152, offset * 4);
            offset += INSTANCE_ATTRIBUTE_SIZES[k];
        }
        // Chave negativa: chão com as quatro texturas de "chao" nas unidades 0 a 3.
        boolean ground = batch[1] < 0;
        GLES20.glUniform1i(terrainFlagLoc, ground ? 1 : 0);
        for (int unit = 0; unit < (ground ? 4 : 1); unit++) {
            bindTexture(unit, ground ? floorTextureIds[unit] : batch[1]);
        }
        if (mesh.hasIndices) {
            // Indexed meshes draw count 32-bit indices from offset 0; others draw count vertices.
            GLES30.glDrawElementsInstanced(GLES20.GL_TRIANGLES, mesh.count, GLES20.GL_UNSIGNED_INT, 0, batch[3]);
        } else {
            GLES30.glDrawArraysInstanced(GLES20.GL_TRIANGLES, 0, mesh.count, batch[3]);
        }
    }

    // A textura da chave na unidade dada; a branca (chave 0) quando a chave não existe.
    private void bindTexture(int unit, int key) {
        Integer texture = textures.get(key);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture != null ? texture : textures.get(0));
    }

    private static void setBlending(boolean on) {
        if (on) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
        // Depth writes are off exactly while blending is on.
        GLES20.glDepthMask(!on);
    }

    // A new texture (kind 0), framebuffer (1) or renderbuffer (2) name.
    private static int newName(int kind) {
        int[] name = new int[1];
        if (kind == 0) GLES20.glGenTextures(1, name, 0);
        else if (kind == 1) GLES20.glGenFramebuffers(1, name, 0);
        else GLES20.glGenRenderbuffers(1, name, 0);
        return name[0];
    }

    private void makeMirrorTarget() {
        // Old objects exist only after a first build, which a nonzero mirrorWidth marks.
        if (mirrorWidth != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mirrorFramebuffer}, 0);
            GLES20.glDeleteTextures(1, new int[]{mirrorTexture}, 0);
            GLES20.glDeleteRenderbuffers(1, new int[]{mirrorDepth}, 0);
        }
        mirrorTexture = newName(0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mirrorTexture);
        // Null data allocates the colour texture without filling it; each mirror pass clears it
        // before drawing.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        mirrorDepth = newName(2);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mirrorDepth);
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        mirrorFramebuffer = newName(1);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mirrorFramebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, mirrorTexture, 0);
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mirrorDepth);
        // drawFrame compares this recorded size with width and height to decide whether to
        // rebuild.
        mirrorWidth = width;
        mirrorHeight = height;
    }
}
