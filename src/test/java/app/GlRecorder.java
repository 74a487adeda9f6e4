package app;

import android.opengl.GLES20;
import android.opengl.GLES30;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shadows that record the GL calls a test looks at: instanced draws and texture uploads. Buffer
 * uploads are refused, as the platform's binding refuses them, when the data holds fewer bytes
 * than the size.
 */
public final class GlRecorder {
    /** {element or vertex count, instance count} of each instanced draw. */
    public static final List<int[]> draws = Collections.synchronizedList(new ArrayList<>());
    /** {internal format, width, height} of each texture upload, and its bytes. */
    public static final List<int[]> uploads = Collections.synchronizedList(new ArrayList<>());
    public static final List<byte[]> uploadBytes = Collections.synchronizedList(new ArrayList<>());

    public static void clear() {
        draws.clear();
        uploads.clear();
        uploadBytes.clear();
    }

    @Implements(GLES20.class)
    public static class Gles20 extends ShadowGLES20 {
        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            int bytes = data == null ? size : data.remaining() * (data instanceof ByteBuffer ? 1 : 4);
            if (bytes < size) throw new IllegalArgumentException("remaining() < size < needed");
        }

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer pixels) {
            uploads.add(new int[]{internalFormat, width, height});
            byte[] bytes = null;
            if (pixels instanceof ByteBuffer) {
                bytes = new byte[width * height * 4];
                ((ByteBuffer) pixels).duplicate().get(bytes);
            }
            uploadBytes.add(bytes);
        }
    }

    @Implements(GLES30.class)
    public static class Gles30 {
        @Implementation
        protected static void glDrawElementsInstanced(int mode, int count, int type, int offset, int instances) {
            draws.add(new int[]{count, instances});
        }

        @Implementation
        protected static void glDrawArraysInstanced(int mode, int first, int count, int instances) {
            draws.add(new int[]{count, instances});
        }
    }
}
