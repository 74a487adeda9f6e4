/*
 * Two static wrappers: one builds a task description from a label and color with no icon resource,
 * the other makes an ImageDecoder allocate in software memory.
 */
package app.compat;

import android.app.ActivityManager;
import android.graphics.ImageDecoder;

// Chamadas isoladas de APIs mais novas do Android.
public abstract class ApiCompat {

    public static ActivityManager.TaskDescription createTaskDescription(int color, String label) {
        return new ActivityManager.TaskDescription(label, 0, color);
    }

    public static void setSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
