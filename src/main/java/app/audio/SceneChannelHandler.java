/*
 * Handles scene commands from Flutter against the single Scene3dRenderer kept in
 * MainActivity.sceneRenderer, and also acts as the reply to a key event sent to the framework.
 * criar replaces any existing renderer and returns its texture id, while the other scene commands
 * only reply success when no renderer exists. GL work such as resizing, meshes, textures,
 * deletion, drawing and release is posted to the renderer's renderHandler. Scene, frame and bone
 * data are swapped into renderer fields under its monitor for the render thread to read. Each role
 * casts owner to a different type.
 */
package app.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.com.evneza.vlb_mobile.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

// Recebe os comandos enviados pelo Flutter sobre a cena: criar, redimensionar, atualizar ou
// liberar a visualização, e enviar malhas, texturas e ossos. Também trata a resposta do
// Flutter a um evento de tecla.
public final class SceneChannelHandler implements MethodChannel.MethodCallHandler, BinaryMessenger.BinaryReply {
    // O FlutterEngine, ao tratar comandos da cena; outro SceneChannelHandler, ao tratar respostas de tecla.
    public final Object owner;

    public SceneChannelHandler(Object owner) {
        this.owner = owner;
    }

    // Abaixo: o Flutter pediu para processar um comando da cena.
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        int pixelCount;
        int textureHeight;
        byte[] rgb;
        int colorIndex;
        int i;
        int[] pixels;

        if ("criar".equals(call.method)) {
            Scene3dRenderer sceneRenderer;
            // An existing renderer gets the same release task that liberar posts before the new
            // one replaces it, so its GL resources are not left behind.
            if ((sceneRenderer = MainActivity.sceneRenderer) != null)
                sceneRenderer.renderHandler.post(new GlRenderTask(sceneRenderer, 1));
            FlutterRenderer flutterRenderer = ((FlutterEngine) this.owner).renderer;
            Integer widthArg = (Integer)call.argument("l");
           // A missing l or a defaults to 1, so absent arguments never give a zero-sized renderer.
           int width = widthArg != null ? ((Number) widthArg).intValue() : 1;
           Integer heightArg = (Integer) call.argument("a");
           Scene3dRenderer scene3dRenderer = new Scene3dRenderer(flutterRenderer, width, heightArg != null ? ((Number) heightArg).intValue() : 1);
            MainActivity.sceneRenderer = scene3dRenderer;
            // Replies with the id of the new renderer's texture host.
            Long id = scene3dRenderer.textureHost.id;
            result.success(id);
            return;
        }
        if ("tamanho".equals(call.method)) {
            Scene3dRenderer sceneRenderer2 = MainActivity.sceneRenderer;
            if (sceneRenderer2 != null) {
                Object widthValue = call.argument("l");
                Objects.requireNonNull(widthValue);
                // Unlike criar, both sizes are required here; the resize runs on the render thread
                // as task kind 0.
                int newWidth = ((Number)widthValue).intValue();
                Object heightValue = call.argument("a");
                Objects.requireNonNull(heightValue);
                int newHeight = ((Number)heightValue).intValue();
                sceneRenderer2.renderHandler.post(new RenderDispatchTask(sceneRenderer2, newWidth, newHeight, 0));
            }
            result.success(null);
            return;
        }
        if ("cena".equals(call.method)) {
            Scene3dRenderer sceneRenderer3 = MainActivity.sceneRenderer;
            if (sceneRenderer3 != null) {
                Object sceneValue = call.argument("d");
                Objects.requireNonNull(sceneValue);
                // d and opacos are required, p defaults to an empty array and chao to four zeros.
                float[] sceneData = (float[])sceneValue;
                Object opaqueValue = call.argument("opacos");
                Objects.requireNonNull(opaqueValue);
                int opaqueCount = ((Number)opaqueValue).intValue();
                float[] sceneParams = (float[])call.argument("p");
                if (sceneParams == null)
                    sceneParams = new float[0];
               int[] floorData = (int[])call.argument("chao");
               if (floorData == null)
                   floorData = new int[]{0, 0, 0, 0};

               // Abaixo: troca os dados da cena de uma vez e agenda um desenho só se ainda não houver um pendente.
               synchronized (sceneRenderer3) {
                   sceneRenderer3.sceneData = sceneData;
                   sceneRenderer3.opaqueCount = opaqueCount;
                   sceneRenderer3.sceneParams = sceneParams;
                   sceneRenderer3.floorData = floorData;
               }
               // compareAndSet lets only the first of several quick cena calls post a draw; later
               // calls while sceneQueued stays true just replace the data that the pending draw
               // will read.
               if (sceneRenderer3.sceneQueued.compareAndSet(false, true)) {
                   sceneRenderer3.renderHandler.post(new GlRenderTask(sceneRenderer3, 0));
               }
            }
            result.success(null);
            return;
        }
        if ("malha".equals(call.method)) {
            Scene3dRenderer sceneRenderer4 = MainActivity.sceneRenderer;
            if (sceneRenderer4 != null) {
                Object idValue = call.argument("id");
                Objects.requireNonNull(idValue);
                int meshId = ((Number)idValue).intValue();
                Object verticesValue = call.argument("p");
                Objects.requireNonNull(verticesValue);
                float[] vertices = (float[])verticesValue;
                // Vertices are required; a missing index array becomes empty and a missing o flag
                // becomes false.
                int[] indices = (int[])call.argument("i");
                if (indices == null)
                    indices = new int[0];
               Boolean flagValue = (Boolean)call.argument("o");
               boolean flag = flagValue != null ? flagValue.booleanValue() : false;

               // Abaixo: a malha é enviada na thread de desenho.
               sceneRenderer4.renderHandler.post(new VertexUploadTask(sceneRenderer4, meshId, vertices, flag, indices));
            }
            result.success(null);
            return;
        }
        if ("textura".equals(call.method)) {
            Scene3dRenderer sceneRenderer5 = MainActivity.sceneRenderer;
            if (sceneRenderer5 != null) {
                Object idValue = call.argument("id");
                Objects.requireNonNull(idValue);
                int textureId = ((Number)idValue).intValue();
                Object bytesValue = call.argument("b");
                Objects.requireNonNull(bytesValue);
                byte[] imageBytes = (byte[])bytesValue;
                // decodeByteArray returns null for bytes it cannot decode, and then nothing is
                // uploaded while success is still sent.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap != null) {
                    int textureWidth = bitmap.getWidth();
                    textureHeight = bitmap.getHeight();
                    // Example: a 2 by 2 image gives 4 pixels and a 16-byte RGBA array.
                    pixelCount = textureWidth * textureHeight;
                    pixels = new int[pixelCount];
                    bitmap.getPixels(pixels, 0, textureWidth, 0, 0, textureWidth, textureHeight);
                    // The bitmap is recycled once its pixels are copied, since only the int array
                    // is used afterwards.
                    bitmap.recycle();
                    rgb = new byte[pixelCount * 4];
                    colorIndex = 0;

                    // Converte cada pixel ARGB do Android para a ordem RGBA usada pelo OpenGL.
                    i = 0;
                    while (colorIndex < pixelCount) {
                        int px = pixels[colorIndex];
                        rgb[i++] = (byte)(px >> 16);
                        rgb[i++] = (byte)(px >> 8);
                        rgb[i++] = (byte)px;
                        // Alpha uses the unsigned shift and each byte cast keeps the low 8 bits,
                        // so pixel 0x80FF0000 becomes the bytes FF, 00, 00, 80.
                        rgb[i++] = (byte)(px >>> 24);
                        colorIndex++;
                    }
                    // Abaixo: a textura é enviada na thread de desenho.
                    sceneRenderer5.renderHandler.post(new TextureUploadTask(sceneRenderer5, rgb, textureWidth, textureHeight, textureId));
                }
            }
            result.success(null);
            return;
        }
        if ("ossos".equals(call.method)) {
            Scene3dRenderer sceneRenderer6 = MainActivity.sceneRenderer;
            if (sceneRenderer6 != null) {
                Object dataValue = call.argument("d");
                Objects.requireNonNull(dataValue);
                float[] data = (float[])dataValue;
                Object rowsValue = call.argument("n");
                Objects.requireNonNull(rowsValue);
                int rows = ((Number)rowsValue).intValue();
                // Bone data is accepted only when n is positive and the length is a multiple of 4
                // times n; with n = 3, 12 or 24 floats are accepted and 10 floats are silently
                // dropped.
                if (rows > 0 && data.length % (4 * rows) == 0) {
                    // Abaixo: isto garante que o trecho protegido não será usado por duas partes ao mesmo tempo.
                    synchronized (sceneRenderer6) {
                        sceneRenderer6.pendingTextureData = data;
                        sceneRenderer6.pendingRows = rows;
                    }
                    // The time of the last accepted bone update is recorded outside the lock.
                    sceneRenderer6.lastBonesMillis = System.currentTimeMillis();
                }
            }
            result.success(null);
            return;
        }
        if ("apagar".equals(call.method)) {
            Scene3dRenderer sceneRenderer7 = MainActivity.sceneRenderer;
            if (sceneRenderer7 != null) {
                Object idValue = call.argument("id");
                Objects.requireNonNull(idValue);
                int itemId = ((Number)idValue).intValue();
                // Deletion uses DeferredTask kind 0, which calls releaseMesh with this id on the
                // render thread.
                sceneRenderer7.renderHandler.post(new DeferredTask(sceneRenderer7, itemId, 0));
            }
            result.success(null);
            return;
        }
        if ("quadro".equals(call.method)) {
            Scene3dRenderer sceneRenderer8 = MainActivity.sceneRenderer;
            if (sceneRenderer8 != null) {
                Object frameValue = call.argument("c");
                Objects.requireNonNull(frameValue);
                float[] frameData = (float[])frameValue;
                float[] extraData = (float[])call.argument("av");
                if (extraData == null)
                    extraData = new float[0];
               // The frame time is stamped before the data swap; c is required and av defaults to
               // an empty array.
               sceneRenderer8.lastFrameMillis = System.currentTimeMillis();
               synchronized (sceneRenderer8) {
                   sceneRenderer8.frameData = frameData;
                   sceneRenderer8.frameExtraData = extraData;
               }
               // As with cena, only one frame draw (task kind 3) is queued at a time, and frames
               // arriving meanwhile just overwrite frameData.
               if (sceneRenderer8.frameQueued.compareAndSet(false, true)) {
                   sceneRenderer8.renderHandler.post(new GlRenderTask(sceneRenderer8, 3));
               }
            }
            result.success(null);
            return;
        }
        if ("liberar".equals(call.method)) {
            Scene3dRenderer sceneRenderer9 = MainActivity.sceneRenderer;
            if (sceneRenderer9 != null) {
                sceneRenderer9.renderHandler.post(new GlRenderTask(sceneRenderer9, 1));
            }
            // The shared reference is cleared even when no renderer existed, so every later
            // command except criar does nothing until a new renderer is created.
            MainActivity.sceneRenderer = null;
            result.success(null);
            return;
        }
        // Abaixo: isto informa para o Flutter que este comando não é conhecido aqui.
        result.notImplemented();
    }

    // Abaixo: resposta do Flutter a um evento de tecla, dizendo se ele tratou a tecla.
    @Override
    public void reply(Object obj) {
        // A null reply or one whose handled field fails to parse counts as not handled; the result
        // goes to the response handler held as the owner of the outer SceneChannelHandler.
        boolean z = false;
        if (obj != null) {
            try {
                z = ((JSONObject)obj).getBoolean("handled");
            } catch (JSONException e) {
                // Abaixo: isto escreve uma informação de análise nos registros para ajudar a descobrir problemas.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((KeyEventChannel.EventResponseHandler)((SceneChannelHandler)this.owner).owner).onFrameworkResponse(z);
    }
}
