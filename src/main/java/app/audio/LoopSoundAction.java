/*
 * Runs with a loaded SoundPool id and starts a looping stream for one named sound, but only while
 * `SoundManager.playingStreams` holds 0 for that name. It then stores the returned stream id, or
 * removes the entry when `play` fails. A volume from `SoundManager.volumes` overrides the
 * constructor volume.
 */
package app.audio;

import android.media.SoundPool;
import android.util.Log;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import java.util.HashMap;

/**
 * Toca o som do SoundPool em loop (-1) e guarda o stream retornado pelo play().
 */
public final class LoopSoundAction implements Function1<Object, Object> {
    public final String soundName;
    public final float volume;

    public LoopSoundAction(String soundName, float volume) {
        this.soundName = soundName;
        this.volume = volume;
    }

    @Override
    public final Object invoke(Object obj) {
        // The id comes from `SoundManager.loadAndPlay` or `SoundLoadListener`; a non-Integer
        // throws ClassCastException.
        int soundId = (Integer) obj;

        HashMap<String, Integer> map = SoundManager.playingStreams;
        // With no entry the reservation was dropped, for example by a failed load. A nonzero entry
        // means a loop is already playing, so a duplicate callback starts no second stream.
        Integer currentStream = map.get(soundName);
        // Só inicia o loop enquanto o som estiver reservado com stream 0
        if (currentStream == null || currentStream != 0) {
            return Unit.INSTANCE;
        }

        float effectiveVolume = volume;
        Float storedVolume = SoundManager.volumes.get(soundName);
        if (storedVolume != null) {
            effectiveVolume = storedVolume;
        }

        SoundPool pool = SoundManager.pool;
        int streamId = 0;
        if (pool != null) {
            // Loop -1 repeats forever at priority 1 and rate 1.0; `play` returns 0 on failure or
            // when no pool exists.
            streamId = pool.play(soundId, effectiveVolume, effectiveVolume, 1, -1, 1.0f);
        }

        if (streamId != 0) {
            map.put(soundName, streamId);
        } else {
            // Removing the name lets a later request reserve the loop again.
            map.remove(soundName);
        }

        Log.i("APPSOM", "loop " + soundName + " vol=" + effectiveVolume + " stream=" + streamId);
        return Unit.INSTANCE;
    }
}
