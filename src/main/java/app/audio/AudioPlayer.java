/*
 * Keeps one shared MediaPlayer for the sound at `path` and starts it asynchronously.
 * `startPlayback` configures media attributes, a partial wake lock and `volume`, then binds
 * completion and errors to a `LoopCompletionListener` tied to the path in effect at start. That
 * listener calls `release` and posts a delayed `RetryPlayTask` through `handler` on the main
 * looper. All state is static and shared with those classes.
 */
package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

abstract public class AudioPlayer {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static MediaPlayer player = null;
    public static String path = "";
    public static float volume = 1f;
    /**
     * `LoopCompletionListener` increments this on each completion or error and restarts only while
     * the old value is below 5; nothing here resets it.
     */
    public static int retryCount = 0;

    public static void release() {
        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception ignored) {
        }
        // Cleared even if `release()` threw, because `RetryPlayTask` restarts only when `player`
        // is null.
        player = null;
    }

    public static void startPlayback(Context context) {
        // Snapshot of the path so the listeners can tell whether `path` changed later; if it did,
        // they stop retrying.
        String startedPath = path;

        try {
            player = new MediaPlayer();

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();

            player.setAudioAttributes(attrs);
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(startedPath);
            player.setVolume(volume, volume);

            player.setOnPreparedListener(new PlayOnPreparedListener());
            player.setOnErrorListener(new LoopCompletionListener(context, startedPath));
            player.setOnCompletionListener(new LoopCompletionListener(context, startedPath));

            // Returns at once; the prepared listener set above is called when preparation
            // finishes.
            player.prepareAsync();

        } catch (Exception e) {
            // A setup failure, such as a bad data source, drops the half-built player, and no
            // retry is scheduled from here.
            release();
        }
    }
}
