package app.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Restarts playback when the current sound finishes or fails, bound to the path that was playing
 * when this listener was attached.
 */
public final class LoopCompletionListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public final String soundPath;
    public final Context context;

    public LoopCompletionListener(Context context, String soundPath) {
        this.soundPath = soundPath;
        this.context = context;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        AudioPlayer.release();
        // Reinicia a reprodução após 3 s, no máximo 5 vezes
        if (soundPath.equals(AudioPlayer.path) && AudioPlayer.retryCount++ < 5) {
            AudioPlayer.handler.postDelayed(new RetryPlayTask(soundPath, context, 1), 3000L);
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        onCompletion(mp);
        return true;
    }
}
