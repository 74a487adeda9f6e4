/*
 * Callback that plays a loaded SoundPool id once at the stored volume.
 */
package app.audio;

import android.media.SoundPool;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Toca o som curto uma vez (priority 2).
 */
public final class PlaySoundAction implements Function1<Object, Object> {
    public final float volume;

    public PlaySoundAction(float volume) {
        this.volume = volume;
    }

    @Override
    public final Object invoke(Object obj) {
        int soundId = (Integer) obj;
        SoundPool pool = SoundManager.pool;
        if (pool != null) {
            // Loop 0 plays once, and priority 2 ranks above the loops' 1. The stream id is
            // discarded, so this sound cannot be stopped individually.
            pool.play(soundId, volume, volume, 2, 0, 1.0f);
        }
        return Unit.INSTANCE;
    }
}
