package app.audio;

import android.media.MediaPlayer;

/**
 * Starts the player once it is prepared.
 */
public final class PlayOnPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer mp) {
        mp.start();
    }
}
