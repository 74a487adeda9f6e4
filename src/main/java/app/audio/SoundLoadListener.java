/*
 * Finishes SoundPool loads. It takes the callbacks queued for the id; on success it marks the id
 * ready and runs each callback in queue order. On failure it forgets the name-to-id mapping and
 * drops loop reservations still at 0.
 */
package app.audio;

import android.media.SoundPool;
import android.util.Log;

import kotlin.jvm.functions.Function1;
import java.util.HashMap;
import java.util.List;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    @Override
    public final void onLoadComplete(SoundPool soundPool, int soundId, int status) {
        HashMap<Integer, List<Function1<Object, Object>>> pending = SoundManager.pendingCallbacks;
        // Removed, not read, so each queued callback runs at most once; later requests see the id
        // in `readyIds` and run directly.
        List<Function1<Object, Object>> callbacks = pending.remove(soundId);

        // SoundPool reports success as status 0.
        if (status != 0) {
            Log.w("APPSOM", "falhou carregar " + soundId + " status=" + status);
            // O nome e as reservas de loop que esperavam este id são esquecidos, e o próximo
            // pedido carrega o arquivo de novo.
            SoundManager.loadedIds.values().remove(soundId);
            if (callbacks != null) for (Function1<Object, Object> action : callbacks) {
                // Two-argument remove deletes only while the value is still 0, so a stream already
                // looping under that name is kept.
                if (action instanceof LoopSoundAction) SoundManager.playingStreams.remove(((LoopSoundAction) action).soundName, 0);
            }
        }

        if (status == 0) {
            SoundManager.readyIds.add(soundId);

            if (callbacks != null) {
                for (Function1<Object, Object> action : callbacks) {
                    action.invoke(soundId);
                }
            }
        }
    }
}
