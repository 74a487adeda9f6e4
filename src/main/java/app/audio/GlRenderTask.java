/*
 * Runs one of several jobs for a Scene3dRenderer on its render thread, picked by taskId. Task 2
 * creates the EGL context on the Flutter surface texture, compiles the scene, mirror and particle
 * shader programs, and allocates buffers and a white texture. Tasks 0 and 3 then consume snapshots
 * that other code leaves in renderer fields under synchronized(renderer): 0 uploads the per-object
 * instance data and builds draw batches, and 3 draws one frame. Task 1 frees GL and EGL objects,
 * posts task 4 to the main looper to release the Flutter texture entry, and quits the render
 * thread. Because tasks 0 and 3 use the instance buffer and programs created by task 2, task 2 has
 * to run first.
 */
package app.audio;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tarefas da thread GL do renderizador, escolhidas pelo número passado no construtor.
 */
public final class GlRenderTask implements Runnable {

    /**
     * Selects the branch in run: 0 is the scene upload, 1 teardown, 2 setup and 3 a frame; 4 and
     * any other value fall to the default branch.
     */
    public final int taskId;
    /**
     * Holds all state the tasks share. Every branch except the default one reads and writes its
     * fields on the thread where the EGL context is current.
     */
    public final Scene3dRenderer renderer;

    /**
     * Stores both values with no check on the id, so an unknown id reaches the default branch in
     * run.
     */
    public GlRenderTask(Scene3dRenderer renderer, int taskId) {
        this.taskId = taskId;
        this.renderer = renderer;
    }

    @Override
    public final void run() {
        // Each case returns on its own, so no branch falls through into the next.
        switch (taskId) {
            case 0: {
                Scene3dRenderer renderer = this.renderer;
                // The flag is cleared before the snapshot is read. If producers queue a task only
                // when they flip this flag from false, data published after this point queues a
                // new task and is not lost.
                renderer.sceneQueued.set(false);

                float[] pending;
                float[] particulas;
                int[] chao;
                int opacos;

                // The array is taken and the field set to null under the same lock, so particle
                // data, floor data and the opaque count belong to the same update. Only sceneData
                // is cleared; the other three stay in place for later reads.
                synchronized (renderer) {
                    pending = renderer.sceneData;
                    renderer.sceneData = null;
                    particulas = renderer.sceneParams;
                    chao = renderer.floorData;
                    opacos = renderer.opaqueCount;
                }

                // A null snapshot means an earlier task already consumed it. The previous buffer,
                // batches and flags are kept unchanged.
                if (pending == null) return;
                renderer.particleData = particulas;
                renderer.floorTextureIds = chao;
                // 38 floats por objeto
                renderer.objectCount = pending.length / 38;

                // The count above is an integer division, so a trailing partial record is not
                // counted as an object. With 80 floats there are 2 objects, although all 80 floats
                // are still uploaded.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.instanceVbo);
                // The size is in bytes, at 4 per float. For an empty scene Math.max keeps a 4-byte
                // store instead of 0. glBufferData replaces the whole store on every update.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, Math.max(4, pending.length * 4),
                        renderer.toFloatBuffer(pending), GLES20.GL_DYNAMIC_DRAW);

                // Lotes {malha, textura, primeiro, quantidade}: entre os primeiros "opacos"
                // objetos, os seguidos com a mesma malha e a mesma textura vão num lote só;
                // os demais vão um por lote.
                ArrayList<int[]> lotes = new ArrayList<>();
                // Only the first opacos objects are merged. From there on every object is its
                // own batch, even when its key repeats. Example: with opacos 3 and keys
                // (1,0),(1,0),(2,0),(2,0), the batches are {1,0,0,2}, {2,0,2,1} and {2,0,3,1}.
                for (int i = 0; i < renderer.objectCount; ) {
                    // Records are laid out back to back, so record i starts at float i*38. Fields
                    // 0 and 1 hold the mesh key and the texture key.
                    int base = i * 38;
                    // Fields 0 and 1 are truncated to int, so 1.9 and 1.0 count as the same mesh.
                    int malha = (int) pending[base];
                    // The texture key is truncated the same way as the mesh key.
                    int textura = (int) pending[base + 1];
                    // fim starts one past i, so every batch holds at least one object and the loop
                    // always advances.
                    int fim = i + 1;
                    // Past the opaque range this is skipped, which leaves fim = i + 1 and gives a
                    // batch of one.
                    if (i < opacos) {
                        // The scan stops at opacos, so a run of matching keys never reaches past
                        // the opaque boundary.
                        while (fim < opacos) {
                            int b2 = fim * 38;
                            // Only adjacent records are merged. Keys (1,0),(2,0),(1,0) give three
                            // batches, because the repeated (1,0) is not next to the first one.
                            if ((int) pending[b2] != malha || (int) pending[b2 + 1] != textura) break;
                            fim++;
                        }
                    }
                    // The first index and the count are instance indices into the buffer just
                    // uploaded, not float offsets.
                    lotes.add(new int[]{malha, textura, i, fim - i});
                    // Jumps past every object placed in this batch.
                    i = fim;
                }
                // A new list replaces the reference. Earlier batch lists are never changed in
                // place.
                renderer.drawBatches = lotes;
                // Stores the index where per-object batches begin, equal to the opaque count read
                // under the lock.
                renderer.transparentStart = opacos;

                // Ligado se algum objeto tem o campo 24 > 0.5 ou o campo 30 > 0,
                // ou se há dados de partículas.
                boolean animado = false;
                // Scans objects in order and stops at the first match, as the break below shows.
                for (int i = 0; i < renderer.objectCount; i++) {
                    int base = i * 38;
                    if (pending[base + 24] > 0.5f || pending[base + 30] > 0.0f) {
                        // One match is enough to set the flag, so the remaining records are not
                        // checked.
                        animado = true;
                        break;
                    }
                }
                // particleData was assigned from the snapshot just above, so a non-empty particle
                // array sets the flag even when no object matches.
                renderer.animated = animado || renderer.particleData.length != 0;
                return;
            }
            case 1: {
                Scene3dRenderer renderer = this.renderer;
                // The pending frame callback is removed first, so a scheduled frame does not run
                // against a context that is about to be destroyed.
                renderer.renderHandler.removeCallbacks(renderer.frameTick);
                // Copia as chaves: releaseMesh mexe no mapa
                for (int meshIdx : new ArrayList<>(renderer.meshes.keySet())) {
                    // Each mesh index goes through releaseMesh, which the copied key list lets
                    // change the map during the loop.
                    renderer.releaseMesh(meshIdx);
                }
                // Texture names are deleted one at a time, including the white texture stored
                // under key 0.
                Iterator<Integer> it = renderer.textures.values().iterator();
                while (it.hasNext()) {
                    int id = it.next();
                    GLES20.glDeleteTextures(1, new int[]{id}, 0);
                }
                // The map is cleared after the deletes, so it holds no names that GL has already
                // freed.
                renderer.textures.clear();
                // The context is unbound before it is destroyed. EGL postpones destroying a
                // surface or context while it is current on a thread.
                EGL14.eglMakeCurrent(renderer.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(renderer.eglDisplay, renderer.eglSurface);
                EGL14.eglDestroyContext(renderer.eglDisplay, renderer.eglContext);
                // Terminating the display releases whatever remains attached to it.
                EGL14.eglTerminate(renderer.eglDisplay);
                // Only the surface handle is reset. The context and display fields keep their old
                // handles after teardown.
                renderer.eglSurface = EGL14.EGL_NO_SURFACE;
                // outputSurface is assigned during setup, so the check covers a teardown that runs
                // before setup has created it.
                if (renderer.outputSurface != null) {
                    // Releases the Surface that wrapped the Flutter SurfaceTexture for EGL.
                    renderer.outputSurface.release();
                }
                // A textura do Flutter é solta na thread principal
                new Handler(Looper.getMainLooper()).post(new GlRenderTask(renderer, 4));
                // quitSafely finishes the messages that are already due, then stops the looper.
                // Delayed messages due later, such as a frame tick, are dropped.
                renderer.renderThread.quitSafely();
                return;
            }
            case 2: {
                Scene3dRenderer renderer = this.renderer;
                FlutterRenderer.SurfaceTextureRegistryEntry host = renderer.textureHost;
                // Sizes the SurfaceTexture buffers to the renderer's width and height, so the
                // window surface created below matches them.
                host.textureWrapper.surfaceTexture().setDefaultBufferSize(renderer.width, renderer.height);

                // EGL calls that follow all use this display handle.
                renderer.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
                // The major and minor version outputs go into a throwaway array at offsets 0 and 1
                // and are never read.
                EGL14.eglInitialize(renderer.eglDisplay, new int[2], 0, new int[2], 1);
                // One slot means only the first matching config is used. The count written into
                // the new int[1] is discarded.
                EGLConfig[] configs = {null};
                // The attributes ask for 8 bits per RGBA channel, a 24-bit depth buffer, and a
                // config that can render OpenGL ES 3.
                EGL14.eglChooseConfig(renderer.eglDisplay, new int[]{
                        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                        EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_DEPTH_SIZE, 24,
                        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_NONE
                }, 0, configs, 0, 1, new int[1], 0);
                // Contexto OpenGL ES 3.0: os shaders são GLSL ES 3.00 (layout(location), texelFetch)
                renderer.eglContext = EGL14.eglCreateContext(renderer.eglDisplay, configs[0],
                        EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
                // EGL needs a Surface to create a window surface, so the SurfaceTexture is wrapped
                // here. Frames drawn into it appear in the Flutter texture.
                renderer.outputSurface = new Surface(host.textureWrapper.surfaceTexture());
                // Uses the same config as the context, which eglMakeCurrent requires of the two.
                renderer.eglSurface = EGL14.eglCreateWindowSurface(renderer.eglDisplay, configs[0],
                        renderer.outputSurface, new int[]{EGL14.EGL_NONE}, 0);
                // The context must be current before any GLES call on this thread, including the
                // program compiles and buffer creation below.
                EGL14.eglMakeCurrent(renderer.eglDisplay, renderer.eglSurface, renderer.eglSurface, renderer.eglContext);

                // Programa da cena: objetos instanciados, ossos dos avatares e texturas animadas
                String vertexSource =
                        "#version 300 es\n" +
                        "layout(location=0) in vec3 aPos;\n" +
                        "layout(location=1) in vec3 aNrm;\n" +
                        "layout(location=2) in vec2 aUV;\n" +
                        "layout(location=3) in vec4 aCor;\n" +
                        "layout(location=4) in vec3 iX;\n" +
                        "layout(location=5) in vec3 iY;\n" +
                        "layout(location=6) in vec3 iZ;\n" +
                        "layout(location=7) in vec3 iP;\n" +
                        "layout(location=8) in vec4 iCor;\n" +
                        "layout(location=9) in vec4 iRep;\n" +
                        "layout(location=10) in vec2 iGiro; // giro da textura, brilho proprio\n" +
                        "layout(location=11) in vec4 iAnim; // modo, quadros x, quadros y, inicio\n" +
                        "layout(location=12) in vec4 iAnim2; // comprimento, velocidade, giro sozinho (rad/s), -\n" +
                        "layout(location=13) in vec3 iEixo;\n" +
                        "layout(location=14) in vec3 iPivo;\n" +
                        "layout(location=15) in vec4 aOsso; // mesh com ossos: 4 x (osso + peso na fracao); -1 = vazio\n" +
                        "uniform mat4 uVP;\n" +
                        "uniform float uTempo;\n" +
                        "uniform vec3 uSol;\n" +
                        "uniform vec3 uCam;\n" +
                        "uniform highp sampler2D uOssos; // linha = avatar, 3 pontos por osso = matriz 3x4 (corpo -> mundo)\n" +
                        "out vec4 vCor;\n" +
                        "out vec2 vUV;\n" +
                        "out float vNeb;\n" +
                        "out vec3 vN;\n" +
                        "out vec3 vW;\n" +
                        "out float vBrilho;\n" +
                        "vec3 gira(vec3 v, vec3 k, float a) {\n" +
                        "  float c = cos(a);\n" +
                        "  float s = sin(a);\n" +
                        "  return v * c + cross(k, v) * s + k * dot(k, v) * (1.0 - c);\n" +
                        "}\n" +
                        "// quadro da animacao no tempo t (t = tempo * velocidade): suave ou aos saltos, repete, vai-e-volta, ao contrario\n" +
                        "float quadroAnim(float t, float n, int modo) {\n" +
                        "  bool suave = (modo & 16) != 0;\n" +
                        "  float f = suave ? t : floor(t);\n" +
                        "  float um = suave ? 0.0 : 1.0;\n" +
                        "  if ((modo & 8) != 0) {\n" +
                        "    f = mod(f, 2.0 * n);\n" +
                        "    if (f >= n) f = 2.0 * n - um - f;\n" +
                        "  } else if ((modo & 2) != 0) {\n" +
                        "    f = mod(f, n);\n" +
                        "  } else {\n" +
                        "    f = clamp(f, 0.0, n - um);\n" +
                        "  }\n" +
                        "  if ((modo & 4) != 0) f = n - um - f;\n" +
                        "  return f;\n" +
                        "}\n" +
                        "void main() {\n" +
                        "  mat3 m = mat3(iX, iY, iZ);\n" +
                        "  vec3 w = m * aPos + iP;\n" +
                        "  vec3 n = vec3(0.0, 0.0, 1.0);\n" +
                        "  if (abs(determinant(m)) > 1e-12) n = transpose(inverse(m)) * aNrm;\n" +
                        "  int pk = int(iAnim2.w + 0.5); // (vaga + 1) * 256 + osso (255 = os pesos de cada ponto)\n" +
                        "  if (pk >= 256) {\n" +
                        "    int vg = pk / 256 - 1;\n" +
                        "    int oj = pk - (pk / 256) * 256;\n" +
                        "    vec4 p4 = vec4(w, 1.0);\n" +
                        "    if (oj == 255) {\n" +
                        "      vec3 ws = vec3(0.0);\n" +
                        "      vec3 ns = vec3(0.0);\n" +
                        "      float tot = 0.0;\n" +
                        "      for (int k = 0; k < 4; k++) {\n" +
                        "        float v = aOsso[k];\n" +
                        "        if (v < 0.0) continue;\n" +
                        "        int j = int(v);\n" +
                        "        float pw = fract(v) / 0.999;\n" +
                        "        vec4 r0 = texelFetch(uOssos, ivec2(j * 3, vg), 0);\n" +
                        "        vec4 r1 = texelFetch(uOssos, ivec2(j * 3 + 1, vg), 0);\n" +
                        "        vec4 r2 = texelFetch(uOssos, ivec2(j * 3 + 2, vg), 0);\n" +
                        "        ws += pw * vec3(dot(r0, p4), dot(r1, p4), dot(r2, p4));\n" +
                        "        ns += pw * vec3(dot(r0.xyz, n), dot(r1.xyz, n), dot(r2.xyz, n));\n" +
                        "        tot += pw;\n" +
                        "      }\n" +
                        "      if (tot > 0.0) { w = ws / tot; n = ns; }\n" +
                        "    } else {\n" +
                        "      vec4 r0 = texelFetch(uOssos, ivec2(oj * 3, vg), 0);\n" +
                        "      vec4 r1 = texelFetch(uOssos, ivec2(oj * 3 + 1, vg), 0);\n" +
                        "      vec4 r2 = texelFetch(uOssos, ivec2(oj * 3 + 2, vg), 0);\n" +
                        "      w = vec3(dot(r0, p4), dot(r1, p4), dot(r2, p4));\n" +
                        "      n = vec3(dot(r0.xyz, n), dot(r1.xyz, n), dot(r2.xyz, n));\n" +
                        "    }\n" +
                        "  } else if (iAnim2.z > 0.0) { // gira sozinho (llTargetOmega)\n" +
                        "    float ang = mod(uTempo * iAnim2.z, 6.2831853);\n" +
                        "    w = iPivo + gira(w - iPivo, iEixo, ang);\n" +
                        "    n = gira(n, iEixo, ang);\n" +
                        "  }\n" +
                        "  vN = n;\n" +
                        "  vW = w;\n" +
                        "  vCor = vec4(aCor.rgb * iCor.rgb, aCor.a * iCor.a);\n" +
                        "  // textura como no viewer do PC: gira em volta do meio, repete e desloca; v de baixo para cima\n" +
                        "  vec4 rep = iRep;\n" +
                        "  float giro = iGiro.x;\n" +
                        "  int modo = int(iAnim.x + 0.5);\n" +
                        "  if ((modo & 1) != 0) { // textura animada (llSetTextureAnim)\n" +
                        "    float sx = max(iAnim.y, 1.0);\n" +
                        "    float sy = max(iAnim.z, 1.0);\n" +
                        "    float tt = uTempo * iAnim2.y;\n" +
                        "    if ((modo & 32) != 0) {\n" +
                        "      giro = iAnim.w + quadroAnim(tt, iAnim2.x != 0.0 ? abs(iAnim2.x) : 6.2831853, modo | 16);\n" +
                        "    } else if ((modo & 64) != 0) {\n" +
                        "      rep.xy = vec2(iAnim.w + quadroAnim(tt, iAnim2.x != 0.0 ? abs(iAnim2.x) : 1.0, modo | 16));\n" +
                        "    } else {\n" +
                        "      float nq = iAnim2.x > 0.0 ? iAnim2.x : sx * sy;\n" +
                        "      float f = quadroAnim(tt, nq, modo) + iAnim.w;\n" +
                        "      float x = mod(f, sx);\n" +
                        "      float y = floor(f / sx);\n" +
                        "      if ((modo & 16) == 0) x = floor(x);\n" +
                        "      rep = vec4(1.0 / sx, 1.0 / sy, -0.5 + 0.5 / sx + x / sx, 0.5 - 0.5 / sy - mod(y, sy) / sy);\n" +
                        "    }\n" +
                        "  }\n" +
                        "  // textura \"planar\" (brilho +1024): o PC tira o u,v da posicao em metros e da normal (planarProjection\n" +
                        "  // do llface.cpp), nao das coordenadas do mesh. Piso de mesh de 200 m da Welcome do VLB Free ficava cinza liso\n" +
                        "  float bb = iGiro.y;\n" +
                        "  vec2 uv0 = aUV;\n" +
                        "  if (bb > 1023.5) {\n" +
                        "    bb -= 1024.0;\n" +
                        "    vec3 vec = aPos * vec3(length(iX), length(iY), length(iZ));\n" +
                        "    vec3 nn = length(aNrm) > 1e-6 ? normalize(aNrm) : vec3(0.0, 0.0, 1.0);\n" +
                        "    vec3 bin = abs(nn.x) >= 0.5 ? vec3(0.0, nn.x < 0.0 ? -1.0 : 1.0, 0.0) : (nn.y > 0.0 ? vec3(-1.0, 0.0, 0.0) : vec3(1.0, 0.0, 0.0));\n" +
                        "    vec3 tg = cross(bin, nn);\n" +
                        "    uv0 = vec2(1.0 + (dot(bin, vec) * 2.0 - 0.5), -(dot(tg, vec) * 2.0 - 0.5));\n" +
                        "  }\n" +
                        "  vec2 t = uv0 - 0.5;\n" +
                        "  float c = cos(giro);\n" +
                        "  float s = sin(giro);\n" +
                        "  vBrilho = bb;\n" +
                        "  t = vec2(t.x * c + t.y * s, -t.x * s + t.y * c);\n" +
                        "  t = t * rep.xy + 0.5 + rep.zw;\n" +
                        "  vUV = vec2(t.x, 1.0 - t.y);\n" +
                        "  vNeb = clamp((length(w - uCam) - 250.0) / 700.0, 0.0, 0.75);\n" +
                        "  gl_Position = uVP * vec4(w, 1.0);\n" +
                        "}";
                // In the vertex shader above, iAnim2.w packs (slot + 1) * 256 + bone. For 767, the
                // slot is 1 and the bone is 255, so the shader blends up to four bones per vertex.
                // Each aOsso entry is bone plus weight in the fraction, divided by 0.999: 3.4995
                // gives bone 3 with weight 0.5. In quadroAnim, mode 8 with n = 4 and step frames
                // gives frames 0,1,2,3,3,2,1,0 for t = 0..7, because f = 2n - 1 - f once f reaches
                // n.
                String fragmentSource =
                        "#version 300 es\nprecision highp float;\n" +
                        "in vec4 vCor;\nin vec2 vUV;\nin float vNeb;\nin vec3 vN;\nin vec3 vW;\nin float vBrilho;\n" +
                        "uniform vec3 uCeu;\nuniform vec3 uSol;\nuniform vec3 uCam;\n" +
                        "uniform sampler2D uTex;\nuniform int uTerreno;\nuniform float uCorte;\n" +
                        "uniform sampler2D uT1;\nuniform sampler2D uT2;\nuniform sampler2D uT3;\n" +
                        "uniform vec4 uPlano;\nout vec4 cor;\n" +
                        "float h2(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453); }\n" +
                        "float ruido(vec2 p) {\n" +
                        "  vec2 i = floor(p);\n  vec2 f = fract(p);\n  f = f * f * (3.0 - 2.0 * f);\n" +
                        "  return mix(mix(h2(i), h2(i + vec2(1.0, 0.0)), f.x), mix(h2(i + vec2(0.0, 1.0)), h2(i + vec2(1.0, 1.0)), f.x), f.y);\n}\n" +
                        "void main() {\n" +
                        "  if (dot(vW, uPlano.xyz) < uPlano.w) discard; // reflexo: o que fica atras do espelho nao aparece\n" +
                        "  vec4 c;\n" +
                        "  if (uTerreno == 1) {\n" +
                        "    // chao como no viewer do PC: 4 texturas pela altura, com a divisa irregular (ruido de ~13 m); repete a cada 12 m\n" +
                        "    float k = clamp(vUV.x + (ruido(vW.xy * 0.055) * 2.0 - 1.0) * 0.85 + (ruido(vW.xy * 0.3) * 2.0 - 1.0) * 0.15, 0.0, 3.0);\n" +
                        "    vec2 p = vW.xy / 12.0;\n" +
                        "    vec4 a;\n" +
                        "    if (k < 1.0) a = mix(texture(uTex, p), texture(uT1, p), k);\n" +
                        "    else if (k < 2.0) a = mix(texture(uT1, p), texture(uT2, p), k - 1.0);\n" +
                        "    else a = mix(texture(uT2, p), texture(uT3, p), k - 2.0);\n" +
                        "    c = vec4(a.rgb, 1.0);\n" +
                        "  } else {\n" +
                        "    c = texture(uTex, vUV) * vCor;\n" +
                        "  }\n" +
                        "  // vBrilho: 1 = fullbright, +2 = material manda ignorar o alfa da textura, +4 = recorte proprio (+8 x corte%)\n" +
                        "  float bq = floor(vBrilho + 0.5);\n" +
                        "  float corte = uCorte;\n" +
                        "  if (mod(floor(bq / 2.0), 2.0) > 0.5) c.a = vCor.a;\n" +
                        "  else if (mod(floor(bq / 4.0), 2.0) > 0.5) { corte = floor(bq / 8.0) / 100.0; if (c.a >= corte) c.a = vCor.a; }\n" +
                        "  if (c.a < corte) discard;\n" +
                        "  // luz do sol de verdade: a face virada para a camera decide o lado; o lado sem sol fica na sombra\n" +
                        "  vec3 n = vN;\n" +
                        "  float l = length(n);\n" +
                        "  float luz = 0.9;\n" +
                        "  if (mod(bq, 2.0) > 0.5) {\n" +
                        "    luz = 1.0; // fullbright: luz propria, igual no sol e na sombra (paineis, lampadas)\n" +
                        "  } else if (l > 1e-6) {\n" +
                        "    n /= l;\n" +
                        "    if (dot(n, uCam - vW) < 0.0) n = -n;\n" +
                        "    // sombra mais clara que antes (dentro das naves ficava escuro demais, o PC mostra bem mais claro)\n" +
                        "    luz = 0.62 + 0.45 * max(dot(n, uSol), 0.0);\n" +
                        "  }\n" +
                        "  cor = vec4(mix(c.rgb * luz, uCeu, vNeb), c.a);\n" +
                        "}";
                // In the fragment shader, bq = 3 means fullbright and ignores texture alpha. bq =
                // 404 sets bit 4 and a cutoff of 50/100 = 0.5, and it is not fullbright. Fog is
                // zero up to 250 m, 0.5 at 600 m, and capped at 0.75. Lit faces get 0.62 to 1.07
                // of their colour. Terrain mode blends four layers by vUV.x plus noise, clamped to
                // 0..3, repeating every 12 m.
                renderer.sceneProgram = Scene3dRenderer.createProgram(vertexSource, fragmentSource);
                // A uniform that the compiler removes gets location -1, and GL ignores uniform
                // calls at -1, so the draw code does not need to check these values.
                renderer.sceneMvpLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uVP");
                renderer.lightDirLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uSol");
                renderer.cameraPosLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uCam");
                renderer.ambientLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uCeu");
                renderer.textureLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uTex");
                renderer.timeLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uTempo");
                renderer.terrainFlagLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uTerreno");
                renderer.alphaThresholdLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uCorte");
                // Entries 0 to 2 map to uT1 to uT3, the extra terrain layers. The first layer is
                // the ordinary uTex sampler.
                for (int i = 0; i < 3; i++) {
                    renderer.samplerLocs[i] = GLES20.glGetUniformLocation(renderer.sceneProgram, "uT" + (i + 1));
                }
                // The bone texture is read with texelFetch at column bone*3 + k and row slot, so
                // it is sampled by exact texel, not filtered.
                renderer.boneSamplerLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uOssos");
                renderer.clipPlaneLoc = GLES20.glGetUniformLocation(renderer.sceneProgram, "uPlano");

                // Espelho: placa que mostra a imagem refletida da cena
                String mirrorVs =
                        "#version 300 es\nlayout(location=0) in vec3 aPos;\nuniform mat4 uVP;\n" +
                        "void main() { gl_Position = uVP * vec4(aPos, 1.0); }";
                // Each fragment samples the reflection image at gl_FragCoord divided by uTela.
                // uTela must therefore hold the viewport size in pixels for the mirror to line up
                // with the scene.
                String mirrorFs =
                        "#version 300 es\nprecision highp float;\nuniform sampler2D uRefl;\nuniform vec2 uTela;\n" +
                        "out vec4 cor;\nvoid main() {\n" +
                        "  // cada ponto da placa pega o mesmo ponto da imagem refletida; um espelho de verdade escurece um pouquinho\n" +
                        "  cor = vec4(texture(uRefl, gl_FragCoord.xy / uTela).rgb * 0.93, 1.0);\n" +
                        "}";
                // The mirror shader reads only attribute 0, the position, so the quad needs no
                // normals or UVs.
                renderer.mirrorProgram = Scene3dRenderer.createProgram(mirrorVs, mirrorFs);
                renderer.mirrorMvpLoc = GLES20.glGetUniformLocation(renderer.mirrorProgram, "uVP");
                renderer.mirrorSamplerLoc = GLES20.glGetUniformLocation(renderer.mirrorProgram, "uRefl");
                renderer.resolutionLoc = GLES20.glGetUniformLocation(renderer.mirrorProgram, "uTela");

                // VAO/VBO da placa do espelho: 72 bytes = 6 vértices xyz, enviados depois
                int[] quad = new int[1];
                // The VAO records attribute 0 as three floats with a 12-byte stride from quadVbo.
                // Drawing the mirror then needs only this VAO to be bound.
                GLES30.glGenVertexArrays(1, quad, 0);
                renderer.quadVao = quad[0];
                GLES30.glBindVertexArray(renderer.quadVao);
                GLES20.glGenBuffers(1, quad, 0);
                renderer.quadVbo = quad[0];
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, renderer.quadVbo);
                // The store has no data yet. Its 72 bytes hold 6 vertices of xyz, and later code
                // overwrites them with the mirror corners.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 72, null, GLES20.GL_DYNAMIC_DRAW);
                GLES20.glEnableVertexAttribArray(0);
                GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 12, 0);
                // VAO 0 is bound again so that later attribute setup does not change the mirror
                // VAO.
                GLES30.glBindVertexArray(0);

                // In the particle vertex shader, each instance is one particle, and its burst is
                // the instance index divided by the per-burst count. With 10 per burst, 3 bursts,
                // a 0.5 s interval, a 1 s life and time 4.2, instance 25 is in burst 2: t0 = 3.2,
                // cycle 1.5, loop 2, age 0.2, so it is visible. Dead particles go to clip position
                // (2,2,2), outside the view. The loop index feeds the seed, so every repeat gets
                // new random directions.
                String particleVertex =
                        "#version 300 es\nlayout(location=0) in vec2 aCanto;\n" +
                        "uniform mat4 uVP;\nuniform vec3 uDir;\nuniform vec3 uCima;\nuniform float uTempo;\n" +
                        "// uE[0] fonte xyz, semente | [1] aceleracao xyz, raio | [2] vel min, vel max, angulo dentro, fora\n" +
                        "// [3] padrao, flags das particulas, intervalo, vida | [4] por rajada, rajadas, flags do sistema, modo\n" +
                        "// [5] cor inicial | [6] cor final | [7] tamanho inicial xy, final xy | [8] rotacao da fonte\n" +
                        "uniform vec4 uE[9];\n" +
                        "out vec4 vCor;\nout vec2 vUV;\nout float vTex;\n" +
                        "float sorte(float a, float b) { return fract(sin(a * 12.9898 + b * 78.233) * 43758.5453); }\n" +
                        "vec3 qgira(vec4 q, vec3 v) { return v + 2.0 * cross(q.xyz, cross(q.xyz, v) + q.w * v); }\n" +
                        "void main() {\n" +
                        "  float i = float(gl_InstanceID);\n" +
                        "  float rajada = floor(i / max(uE[4].x, 1.0));\n" +
                        "  float intervalo = uE[3].z;\n" +
                        "  float vida = uE[3].w;\n" +
                        "  float ciclo = uE[4].y * intervalo;\n" +
                        "  float t0 = uTempo - rajada * intervalo;\n" +
                        "  float volta = floor(t0 / ciclo);\n" +
                        "  float idade = t0 - volta * ciclo;\n" +
                        "  vTex = mod(uE[4].w, 2.0);\n" +
                        "  if (idade > vida || idade < 0.0) { gl_Position = vec4(2.0, 2.0, 2.0, 1.0); vCor = vec4(0.0); vUV = vec2(0.0); return; }\n" +
                        "  float sem = uE[0].w * 3.1 + i * 1.37 + mod(volta, 997.0) * 7.13;\n" +
                        "  float r1 = sorte(sem, 1.0);\n" +
                        "  float r2 = sorte(sem, 2.0);\n" +
                        "  float r3 = sorte(sem, 3.0);\n" +
                        "  float r4 = sorte(sem, 4.0);\n" +
                        "  int padrao = int(uE[3].x + 0.5);\n" +
                        "  int fsis = int(uE[4].z + 0.5);\n" +
                        "  vec3 dir = vec3(0.0);\n" +
                        "  if ((padrao & 2) != 0) { // explode: para todos os lados\n" +
                        "    float z = r1 * 2.0 - 1.0;\n" +
                        "    float a = r2 * 6.2831853;\n" +
                        "    float rr = sqrt(max(0.0, 1.0 - z * z));\n" +
                        "    dir = vec3(rr * cos(a), rr * sin(a), z);\n" +
                        "  } else if ((padrao & 28) != 0) { // angulo (leque), cone, cone vazio\n" +
                        "    float ang = uE[2].z + r1 * (uE[2].w - uE[2].z);\n" +
                        "    if (r2 < 0.5) ang = -ang;\n" +
                        "    dir = vec3(0.0, -sin(ang), cos(ang));\n" +
                        "    if ((padrao & 24) != 0) {\n" +
                        "      float g = r3 * 12.566371;\n" +
                        "      dir = vec3(dir.x * cos(g) - dir.y * sin(g), dir.x * sin(g) + dir.y * cos(g), dir.z);\n" +
                        "    }\n" +
                        "    if ((fsis & 2) == 0) { // angulos no formato antigo\n" +
                        "      float o = uE[2].w;\n" +
                        "      dir = vec3(dir.x, dir.y * cos(o) - dir.z * sin(o), dir.y * sin(o) + dir.z * cos(o));\n" +
                        "    }\n" +
                        "    dir = qgira(uE[8], dir);\n" +
                        "  }\n" +
                        "  float vel = uE[2].x + r4 * (uE[2].y - uE[2].x);\n" +
                        "  vec3 acel = uE[1].xyz;\n" +
                        "  if ((fsis & 1) != 0) acel = qgira(uE[8], acel);\n" +
                        "  vec3 p = uE[0].xyz + dir * uE[1].w + dir * vel * idade + 0.5 * acel * idade * idade;\n" +
                        "  int fp = int(uE[3].y + 0.5);\n" +
                        "  if ((fp & 4) != 0) p.z = max(p.z, uE[0].z); // quica na altura da fonte\n" +
                        "  float k = idade / max(vida, 0.001);\n" +
                        "  vCor = (fp & 1) != 0 ? mix(uE[5], uE[6], k) : uE[5];\n" +
                        "  vec2 esc = (fp & 2) != 0 ? mix(uE[7].xy, uE[7].zw, k) : uE[7].xy;\n" +
                        "  vec3 w = p + uDir * aCanto.x * esc.x + uCima * aCanto.y * esc.y;\n" +
                        "  vUV = vec2(aCanto.x + 0.5, 0.5 - aCanto.y);\n" +
                        "  gl_Position = uVP * vec4(w, 1.0);\n" +
                        "}";
                // uE[4].w is odd for textured particles. When it is even, the shader draws a soft
                // round dot with alpha scaled by 1 - d², where d is 0 at the centre and 1 at the
                // edge.
                String particleFragment =
                        "#version 300 es\nprecision highp float;\n" +
                        "in vec4 vCor;\nin vec2 vUV;\nin float vTex;\nuniform sampler2D uTex;\nout vec4 cor;\n" +
                        "void main() {\n" +
                        "  vec4 c = vCor;\n" +
                        "  if (vTex > 0.5) {\n" +
                        "    c *= texture(uTex, vUV);\n" +
                        "  } else { // sem textura: um ponto redondo e macio\n" +
                        "    float d = length(vUV - 0.5) * 2.0;\n" +
                        "    c.a *= clamp(1.0 - d * d, 0.0, 1.0);\n" +
                        "  }\n" +
                        "  if (c.a < 0.01) discard;\n" +
                        "  cor = c;\n" +
                        "}";
                // Uniform locations from this program are stored in their own fields, apart from
                // those of the scene program, because uniform locations belong to each program.
                renderer.particleProgram = Scene3dRenderer.createProgram(particleVertex, particleFragment);
                renderer.particleMvpLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uVP");
                renderer.particleRightLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uDir");
                renderer.particleUpLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uCima");
                renderer.particleTimeLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uTempo");
                // uE is an array of 9 vec4, so a single call to this location can load all nine
                // rows.
                renderer.particleEffectLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uE");
                renderer.particleSamplerLoc = GLES20.glGetUniformLocation(renderer.particleProgram, "uTex");

                // Quad das partículas: dois triângulos com os cantos em [-0.5, 0.5]
                int[] buffers = new int[1];
                // Only the VAO name is stored. The buffer name stays in the local array, and the
                // VAO keeps it bound to attribute 0.
                GLES30.glGenVertexArrays(1, buffers, 0);
                renderer.particleVao = buffers[0];
                GLES30.glBindVertexArray(renderer.particleVao);
                GLES20.glGenBuffers(1, buffers, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
                // 48 bytes hold 12 floats, which are the six xy corners of two triangles.
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 48, renderer.toFloatBuffer(new float[]{
                        -0.5f, -0.5f, 0.5f, -0.5f, 0.5f, 0.5f,
                        -0.5f, -0.5f, 0.5f, 0.5f, -0.5f, 0.5f
                }), GLES20.GL_STATIC_DRAW);
                GLES20.glEnableVertexAttribArray(0);
                // Two floats per vertex give the 8-byte stride. The shader adds these offsets
                // along uDir and uCima to face the quad toward the camera.
                GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 8, 0);
                GLES30.glBindVertexArray(0);

                // Agenda o primeiro quadro em 40 ms
                renderer.renderHandler.postDelayed(renderer.frameTick, 40);

                // A single int slot is reused for each generated name. Each name is copied into
                // the renderer before the next glGen call overwrites it.
                int[] misc = new int[1];

                // Task 0 fills this buffer with the per-object instance records.
                GLES20.glGenBuffers(1, misc, 0);
                renderer.instanceVbo = misc[0];

                // dynamicVbo is only created here.
                GLES20.glGenBuffers(1, misc, 0);
                renderer.dynamicVbo = misc[0];

                // Textura branca de 1x1, guardada na chave 0
                GLES20.glGenTextures(1, misc, 0);
                // Multiplying a colour by white leaves it unchanged, so objects without a texture
                // can use key 0 in the fragment shader.
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, misc[0]);
                // GL reads pixel data from native memory, so the buffer is direct, and its
                // position is reset to 0 before upload.
                ByteBuffer white = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
                white.put(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}).position(0);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, white);
                // The texture has no mipmaps. The default minification filter uses mipmaps and
                // would leave the texture incomplete, so nearest filtering is set for both
                // directions.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
                // Key 0 is taken here, and teardown deletes it together with the other textures.
                renderer.textures.put(0, misc[0]);
                return;
            }
            case 3: {
                Scene3dRenderer renderer = this.renderer;
                // Cleared before reading, for the same reason as the scene flag in task 0.
                renderer.frameQueued.set(false);

                float[] camera;
                float[] avatares;
                // frameData is cleared so each camera snapshot is drawn once. frameExtraData is
                // read but left in place, so the last avatar data is reused until it is replaced.
                synchronized (renderer) {
                    camera = renderer.frameData;
                    renderer.frameData = null;
                    avatares = renderer.frameExtraData;
                }
                // Without a new camera snapshot no frame is drawn and the surface keeps its last
                // image.
                if (camera != null) {
                    renderer.drawFrame(camera, avatares);
                }
                return;
            }
            default: {
                // Task 1 posts id 4 to the main looper to reach this branch, so the texture entry
                // is released on the main thread, after the EGL surface that drew into it was
                // destroyed.
                this.renderer.textureHost.release();
                break;
            }
        }
    }
}
