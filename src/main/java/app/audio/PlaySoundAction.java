package app.audio;

import android.media.SoundPool;

import callbacks.SoundAction;
import core.NoResult;

/**
 * Toca o som curto uma vez (priority 2).
 */
public final class PlaySoundAction implements SoundAction {
    public final float volume;

    public PlaySoundAction(float volume) {
        this.volume = volume;
    }

    @Override
    public final Object execute(Object obj) {
        // obj must be an Integer sound id.
        int soundId = (Integer) obj;
        SoundPool pool = SoundManager.pool;
        if (pool != null) {
            // Priority 2 outranks the loops' 1, so a one-shot can displace a loop when all streams
            // are busy.
            pool.play(soundId, volume, volume, 2, 0, 1.0f);
        }
        return NoResult.INSTANCE;
    }
}
