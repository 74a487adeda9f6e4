/*
 * Drives the scene channel against a renderer that runs on its own thread and checks the
 * renderer's fields together with the GL calls recorded by the GlRecorder shadows. Each test first
 * creates a 320 by 240 scene, and after each call it drains the render thread's looper and then
 * the main looper, because work goes to the render thread first and its replies come back on the
 * main one. Scene data uses a 38-float record per object, and frames take a 31-float camera array.
 * Teardown ends the render thread, so tests that tear down join that thread before they check what
 * it released.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES30;

import app.audio.MeshBuffers;
import app.audio.Scene3dRenderer;

import br.com.evneza.vlb_mobile.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

/**
 * Installs GlRecorder's shadows for GLES20 and GLES30, whose recorded uploads and draws the tests
 * read back.
 */
@Config(shadows = {GlRecorder.Gles20.class, GlRecorder.Gles30.class})
public class SceneChannelTest extends AppTestBase {
    // One triangle, 12 floats a vertex.
    private static final float[] TRIANGLE = new float[36];
    private Scene3dRenderer renderer;

    @Before
    public void create() {
        GlRecorder.clear();
        Object id = call("vlb/cena", "criar", "l", 320, "a", 240).value;
        renderer = MainActivity.sceneRenderer;
        // The id returned by "criar" is expected to be the id of the renderer's texture entry.
        assertEquals(renderer.textureHost.id, id);
        run(renderer);
    }

    private static void run(Scene3dRenderer renderer) {
        // The render looper goes first, so that anything it posts to the main thread is already
        // queued when the main looper is idled.
        shadowOf(renderer.renderHandler.getLooper()).idle();
        ShadowLooper.idleMainLooper();
    }

    /** Objects in the 38-float layout: mesh key, texture key, then 36 zeros. */
    private static float[] objects(int... keys) {
        // Each key pair becomes one 38-float record; for example, objects(1, 0, 2, 0) gives 76
        // floats, with 1 at index 0 and 2 at index 38. An odd last key is dropped by the integer
        // division.
        float[] data = new float[keys.length / 2 * 38];
        for (int i = 0; i < keys.length / 2; i++) {
            data[i * 38] = keys[2 * i];
            data[i * 38 + 1] = keys[2 * i + 1];
        }
        return data;
    }

    /** Waits for the teardown that ends the render thread, then runs what it left for the main thread. */
    private static void ended(Scene3dRenderer renderer) throws InterruptedException {
        // Waits at most five seconds, then fails if the thread is still running.
        renderer.renderThread.join(5000);
        assertFalse(renderer.renderThread.isAlive());
        ShadowLooper.idleMainLooper();
    }

    private void frame() {
        // The 31-float camera array matches the view matrix length that is checked in the draw
        // test.
        call("vlb/cena", "quadro", "c", new float[31]);
        run(renderer);
    }

    @Test
    public void criarAgainTearsTheFirstRendererDown() throws Exception {
        call("vlb/cena", "criar", "l", 10, "a", 10);
        ended(renderer);
        assertTrue(renderer.textureHost.released);
        assertTrue(MainActivity.sceneRenderer != renderer);
        // The replacement renderer gets a new texture entry instead of reusing the released one.
        assertTrue(MainActivity.sceneRenderer.textureHost.id != renderer.textureHost.id);
    }

    @Test
    public void tamanhoSetsTheSizeOfTheNextFrame() {
        call("vlb/cena", "tamanho", "l", 640, "a", 480);
        run(renderer);
        assertEquals(640, renderer.width);
        assertEquals(480, renderer.height);
    }

    @Test
    public void cenaBatchesAsTheCommentSays() {
        // Three opaque objects, keys (1,0),(1,0),(2,0), then a transparent (2,0).
        float[] scene = objects(1, 0, 1, 0, 2, 0, 2, 0);
        call("vlb/cena", "cena", "d", scene, "opacos", 3);
        run(renderer);
        assertEquals(3, renderer.drawBatches.size());
        // Each batch reads as mesh, texture, first object and object count. Objects 0 and 1 share
        // the keys (1,0) and form one batch of 2. Object 3 has the same keys as object 2, but it
        // comes after the 3 opaque objects, so it gets a batch of its own.
        assertArrayEquals(new int[]{1, 0, 0, 2}, renderer.drawBatches.get(0));
        assertArrayEquals(new int[]{2, 0, 2, 1}, renderer.drawBatches.get(1));
        assertArrayEquals(new int[]{2, 0, 3, 1}, renderer.drawBatches.get(2));
        assertFalse(renderer.animated);
        // Setting the float at offset 24 of the second record, which is index 62, to 1 is expected
        // to mark the scene as animated.
        scene[38 + 24] = 1f;
        call("vlb/cena", "cena", "d", scene, "opacos", 3);
        run(renderer);
        assertTrue(renderer.animated);
        // No objects: the upload still goes through, with no batches.
        call("vlb/cena", "cena", "d", new float[0], "opacos", 0);
        run(renderer);
        assertEquals(0, renderer.objectCount);
        assertTrue(renderer.drawBatches.isEmpty());
    }

    @Test
    public void malhaUploadsReplacesAndApagarDeletes() {
        // 36 floats with 3 indices give a count of 3, one per index.
        call("vlb/cena", "malha", "id", 7, "p", TRIANGLE, "i", new int[]{0, 1, 2});
        run(renderer);
        MeshBuffers mesh = renderer.meshes.get(7);
        assertTrue(mesh.hasIndices);
        assertEquals(3, mesh.count);
        // With "o" set and no indices, 96 floats are expected to give a count of 6 and 384 bytes
        // (96 × 4). The byte total shows that the earlier triangle's bytes were dropped and not
        // added to.
        call("vlb/cena", "malha", "id", 7, "p", new float[96], "o", true);
        run(renderer);
        assertFalse(renderer.meshes.get(7).hasIndices);
        assertEquals(6, renderer.meshes.get(7).count);
        assertEquals(384, renderer.meshBytes);
        call("vlb/cena", "apagar", "id", 7);
        run(renderer);
        assertTrue(renderer.meshes.isEmpty());
        assertEquals(0, renderer.meshBytes);
    }

    @Test
    public void texturaUploadsThePixelsAsRgba() throws Exception {
        // The PNG is read from a path relative to the working directory, so the test must run from
        // the module root.
        byte[] png = Files.readAllBytes(Path.of("src/main/res/mipmap/ic_launcher.png"));
        call("vlb/cena", "textura", "id", 5, "b", png);
        run(renderer);
        int last = GlRecorder.uploads.size() - 1;
        assertArrayEquals(new int[]{GLES30.GL_RGBA, 48, 48}, GlRecorder.uploads.get(last));
        byte[] pixels = GlRecorder.uploadBytes.get(last);
        // Pixel (24, 24) of a 48-wide RGBA image starts at (24 × 48 + 24) × 4 = 4704.
        int centre = (24 * 48 + 24) * 4;
        assertArrayEquals(new byte[]{0x1e, (byte) 0x88, (byte) 0xe5, (byte) 0xff}, Arrays.copyOfRange(pixels, centre, centre + 4));
        // The top-left pixel's alpha byte must stay 0, so the decode keeps transparency.
        assertEquals(0, pixels[3]);
        assertTrue(renderer.textures.containsKey(5));
    }

    @Test
    public void ossosKeepsDataThatSplitsIntoRowsForTheNextFrame() {
        // 10 floats over 2 rows gives 5 floats a row, which is not a whole number of 4-float
        // texels, so the data is not kept.
        call("vlb/cena", "ossos", "d", new float[10], "n", 2);
        assertNull(renderer.pendingTextureData);
        call("vlb/cena", "ossos", "d", new float[24], "n", 2);
        // Clears the record so that the frame's first upload is the bone data.
        GlRecorder.clear();
        frame();
        assertNull(renderer.pendingTextureData);
        // 24 floats over 2 rows gives 12 floats a row, which is 3 RGBA32F texels, so the upload is
        // 3 by 2.
        assertArrayEquals(new int[]{GLES30.GL_RGBA32F, 3, 2}, GlRecorder.uploads.get(0));
    }

    @Test
    public void quadroDrawsAndTheTickRedrawsWhileAnimated() {
        call("vlb/cena", "malha", "id", 1, "p", TRIANGLE);
        float[] scene = objects(1, 0);
        call("vlb/cena", "cena", "d", scene, "opacos", 1);
        frame();
        assertEquals(31, renderer.viewMatrix.length);
        assertEquals(1, GlRecorder.draws.size());
        // A scene that is not animated is not redrawn while time passes.
        shadowOf(renderer.renderHandler.getLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, GlRecorder.draws.size());
        // Flagging the object as animated makes the render thread's tick keep drawing, so 40 ms
        // brings more draws.
        scene[24] = 1f;
        call("vlb/cena", "cena", "d", scene, "opacos", 1);
        shadowOf(renderer.renderHandler.getLooper()).idleFor(Duration.ofMillis(40));
        assertTrue(GlRecorder.draws.size() > 1);
    }

    @Test
    public void liberarDeletesEverythingAndEndsTheThread() throws Exception {
        call("vlb/cena", "malha", "id", 1, "p", TRIANGLE);
        call("vlb/cena", "liberar");
        ended(renderer);
        assertNull(MainActivity.sceneRenderer);
        assertTrue(renderer.meshes.isEmpty());
        assertTrue(renderer.textures.isEmpty());
        assertTrue(renderer.textureHost.released);
    }

    @Test
    public void drawFrameDrawsEachBatchOnceAndSkipsMissingMeshes() {
        call("vlb/cena", "malha", "id", 1, "p", TRIANGLE, "i", new int[]{0, 1, 2, 2, 1, 0});
        call("vlb/cena", "cena", "d", objects(1, 0, 1, 0, 2, 0, 1, 0), "opacos", 3);
        frame();
        // Mesh 2 was never uploaded, so its batch draws nothing. Each draw reads as index count
        // and object count: 6 indices for the 2 opaque objects, then 6 for the transparent one.
        assertEquals(2, GlRecorder.draws.size());
        assertArrayEquals(new int[]{6, 2}, GlRecorder.draws.get(0));
        assertArrayEquals(new int[]{6, 1}, GlRecorder.draws.get(1));
    }
}
