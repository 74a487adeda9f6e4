/*
 * Lazily builds one shared SoundPool and maps sound names to pool ids. `loadAndPlay` runs the
 * action at once when the id is in `readyIds`; otherwise it queues the action until
 * `SoundLoadListener` reports the load. The static maps are shared with the listener and the
 * actions: `playingStreams` reserves loops with 0, and `volumes` overrides loop volume.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.SoundPool;

import kotlin.jvm.functions.Function1;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

abstract public class SoundManager {
    public static SoundPool pool = null;
    public final static HashMap<String, Integer> loadedIds = new HashMap<>();
    public final static HashSet<Integer> readyIds = new HashSet<>();
    /**
     * Per pool id, the actions waiting for its load, kept in arrival order.
     */
    public final static HashMap<Integer, List<Function1<Object, Object>>> pendingCallbacks = new HashMap<>();
    /**
     * Value 0 marks a loop waiting to start; any other value is its SoundPool stream id.
     */
    public final static HashMap<String, Integer> playingStreams = new HashMap<>();
    public final static HashMap<String, Float> volumes = new HashMap<>();

    public static void loadAndPlay(String name, Function1<Object, Object> action) {
        if (pool == null) {
            SoundPool.Builder builder = new SoundPool.Builder();
            // At most 12 simultaneous streams; past that, SoundPool stops the lowest-priority
            // stream to play the new one.
            builder.setMaxStreams(12);

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            builder.setAudioAttributes(attrs);

            pool = builder.build();
            pool.setOnLoadCompleteListener(new SoundLoadListener());
        }

        HashMap<String, Integer> cache = loadedIds;
        Integer cachedId = cache.get(name);
        int soundId;
        // Each name is loaded once, and again after a failed load; load() returns the id right
        // away, before loading has finished.
        if (cachedId == null) {
            // Example: the first call for "a.ogg" gets id 1 and queues its action. A second call
            // before the load ends finds id 1 in the cache and queues too. On success both run in
            // order.
            soundId = pool.load(name, 1);
            cache.put(name, soundId);
        } else {
            soundId = cachedId;
        }

        if (readyIds.contains(soundId)) {
            action.invoke(soundId);
        } else {
            // Ainda carregando: a ação roda quando SoundLoadListener receber o som
            HashMap<Integer, List<Function1<Object, Object>>> pending = pendingCallbacks;
            List<Function1<Object, Object>> list = pending.get(soundId);
            if (list == null) {
                list = new ArrayList<>();
                pending.put(soundId, list);
            }
            list.add(action);
        }
    }
}
