/*
 * Delayed task posted by `LoopCompletionListener` that restarts `AudioPlayer` for its path.
 */
package app.audio;

import android.content.Context;

public final class RetryPlayTask implements Runnable {
    public final int mode;
    public final String path;
    public final Context context;

    public RetryPlayTask(String path, Context context, int mode) {
        this.mode = mode;
        this.path = path;
        this.context = context;
    }

    @Override
    public final void run() {
        // Both branches apply the same check; `LoopCompletionListener` passes mode 1, which
        // reaches `default`.
        switch (mode) {
            case 0:
                // A changed `path` ends retries for the replaced sound, and a non-null player
                // means playback already restarted, so no second player is made.
                if (path.equals(AudioPlayer.path) && AudioPlayer.player == null) {
                    AudioPlayer.startPlayback(context);
                }
                break;
            default:
                if (path.equals(AudioPlayer.path) && AudioPlayer.player == null) {
                    AudioPlayer.startPlayback(context);
                }
                break;
        }
    }
}
