/*
 * Drives the native channel through the shared call helper and checks its effects through
 * Robolectric shadows: service starts and stops, notifications, window flags, started activities,
 * the sound pool and the radio player. Sound loads are asynchronous, so a request only plays once
 * a test marks its path loaded, and calls made before that wait in a queue. Radio tests move the
 * main looper's clock forward to reach the end of a stream or a retry delay. Assertions read the
 * static state of SoundManager and AudioPlayer directly, as the channel calls leave it.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import app.audio.AudioPlayer;
import app.audio.RetryPlayTask;
import app.audio.SoundManager;

import br.com.evneza.vlb_mobile.ServicoConexao;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

public class NativeChannelTest extends AppTestBase {
    private static final String SOUND = "bip.wav";
    private static final String RADIO = "http://localhost/radio";

    /**
     * Wraps whatever pool SoundManager holds at the moment of the call, so it must be read after a
     * sound call has created that pool.
     */
    private ShadowSoundPool sounds() {
        return Shadow.extract(SoundManager.pool);
    }

    private static float[] volumes(List<ShadowSoundPool.Playback> played) {
        float[] volumes = new float[played.size()];
        // Folds looping into the sign so one array checks both volume and looping: a looped
        // playback at 0.8 becomes -0.8, and a one-shot playback at 0.5 stays 0.5.
        for (int i = 0; i < volumes.length; i++) volumes[i] = played.get(i).leftVolume * (played.get(i).loop != 0 ? -1 : 1);
        return volumes;
    }

    private MediaPlayer playRadio(String url) {
        // Registers a 1000 ms duration with no preparation delay for the URL, so the shadow player
        // can prepare it; the 1000 ms is the span that the radio test idles through to reach the
        // end of the stream.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        call("vlb/nativo", "radio", "url", url);
        // Preparation finishes on the main looper, so it is idled before the player is read back
        // in its started state.
        ShadowLooper.idleMainLooper();
        return AudioPlayer.player;
    }

    @Test
    public void iniciarStartsTheServiceAndPararStopsIt() {
        call("vlb/nativo", "iniciar", "texto", "Oi", "voz", true);
        // The notification permission is expected to be requested before the service is started.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServicoConexao.class.getName(), started.getComponent().getClassName());
        assertEquals("Oi", started.getStringExtra("texto"));
        assertTrue(started.getBooleanExtra("voz", false));
        // The default here is true, so the check passes only if the extra was written as false,
        // not merely left out.
        assertFalse(started.getBooleanExtra("mic", true));
        call("vlb/nativo", "parar");
        assertEquals(ServicoConexao.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void avisarPostsNewNoticesAndLimparAvisosCancelsThem() {
        call("vlb/nativo", "avisar", "titulo", "Novidade", "texto", "Oi");
        call("vlb/nativo", "avisar", "texto", "Sem titulo");
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        // Notices take ids upward from 100 in call order, so the second one posted is 101.
        assertEquals("Novidade", notices.getNotification(100).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("mensagens", notices.getNotification(100).getChannelId());
        // A notice sent without a title is expected to fall back to the app's label.
        assertEquals("Acme App", notices.getNotification(101).extras.getString(Notification.EXTRA_TITLE));
        call("vlb/nativo", "limparAvisos");
        assertEquals(0, notices.size());
    }

    @Test
    public void telaAcesaSetsAndClearsTheFlag() {
        call("vlb/nativo", "telaAcesa", "ligar", true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Leaving out "ligar" counts as false and clears the flag.
        call("vlb/nativo", "telaAcesa");
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void linksEmailEsconderAndUnknownMethods() {
        call("vlb/nativo", "abrirLink", "url", "https://example.com/");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/"), opened.getData());
        assertEquals(Boolean.TRUE, call("vlb/nativo", "email", "para", "a@b.c").value);
        assertArrayEquals(new String[]{"a@b.c"}, shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // From here on, Robolectric only starts activities it can resolve, and none is registered
        // for the mail intent, so the next email call is expected to answer false.
        shadowOf(app).checkActivities(true);
        assertEquals(Boolean.FALSE, call("vlb/nativo", "email").value);
        call("vlb/nativo", "esconder");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(call("vlb/nativo", "desconhecido").implemented);
    }

    @Test
    public void somUmPlaysOnceAfterItsLoad() {
        call("vlb/nativo", "somUm", "arq", SOUND, "vol", 0.5);
        // Nothing plays while the load is still pending.
        assertFalse(sounds().wasPathPlayed(SOUND));
        sounds().notifyPathLoaded(SOUND, true);
        assertArrayEquals(new float[]{0.5f}, volumes(sounds().getPathPlaybacks(SOUND)), 0f);
    }

    @Test
    public void somLoopLoopsAndSomPararStopsIt() {
        call("vlb/nativo", "somLoop", "chave", "chuva", "arq", SOUND, "vol", 0.8);
        sounds().notifyPathLoaded(SOUND, true);
        Integer stream = SoundManager.playingStreams.get("chuva");
        // A key that is playing maps to a non-zero stream id.
        assertTrue(stream != 0);
        // A repeat request for a key that is already looping starts no second playback: the stream
        // id stays the same and only the stored volume changes to 0.2.
        call("vlb/nativo", "somLoop", "chave", "chuva", "arq", SOUND, "vol", 0.2);
        assertArrayEquals(new float[]{-0.8f}, volumes(sounds().getPathPlaybacks(SOUND)), 0f);
        assertEquals(stream, SoundManager.playingStreams.get("chuva"));
        assertEquals(0.2f, SoundManager.volumes.get("chuva"), 0f);
        call("vlb/nativo", "somParar", "chave", "chuva");
        assertFalse(SoundManager.playingStreams.containsKey("chuva"));
    }

    @Test
    public void sonsPararReleasesThePoolAndForgetsEverySound() {
        call("vlb/nativo", "somLoop", "chave", "chuva", "arq", SOUND);
        // Called before the load completes, so the pending callback must be dropped along with the
        // pool.
        call("vlb/nativo", "sonsParar");
        assertNull(SoundManager.pool);
        assertTrue(SoundManager.loadedIds.isEmpty() && SoundManager.playingStreams.isEmpty() && SoundManager.pendingCallbacks.isEmpty());
    }

    @Test
    public void loadQueueRunsInOrderAndDropsAfterAFailedLoad() {
        // Both requests for the same file wait on a single load and then play in call order, at
        // 0.1 and then 0.2; the failed load of the missing file plays nothing and leaves no
        // callback behind.
        call("vlb/nativo", "somUm", "arq", SOUND, "vol", 0.1);
        call("vlb/nativo", "somUm", "arq", SOUND, "vol", 0.2);
        call("vlb/nativo", "somUm", "arq", "falta.wav");
        sounds().notifyPathLoaded(SOUND, true);
        sounds().notifyPathLoaded("falta.wav", false);
        assertArrayEquals(new float[]{0.1f, 0.2f}, volumes(sounds().getPathPlaybacks(SOUND)), 0f);
        assertFalse(sounds().wasPathPlayed("falta.wav"));
        assertTrue(SoundManager.pendingCallbacks.isEmpty());
    }

    @Test
    public void aLoopStillLoadingIsNotLoadedTwice() {
        call("vlb/nativo", "somLoop", "chave", "chuva", "arq", SOUND, "vol", 0.8);
        // The second request comes while the first is still loading, so the one playback uses the
        // latest volume: -0.3, looped at 0.3.
        call("vlb/nativo", "somLoop", "chave", "chuva", "arq", SOUND, "vol", 0.3);
        sounds().notifyPathLoaded(SOUND, true);
        assertArrayEquals(new float[]{-0.3f}, volumes(sounds().getPathPlaybacks(SOUND)), 0f);
    }

    @Test
    public void radioPlaysRestartsAtItsEndAndStops() {
        MediaPlayer first = playRadio(RADIO);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        // The volume is applied to the live player at once.
        call("vlb/nativo", "radioVolume", "vol", 0.3);
        assertEquals(0.3f, shadowOf(first).getLeftVolume(), 0f);
        // Idling through the registered 1000 ms duration ends the stream, and the player is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(AudioPlayer.player);
        // 3000 ms later a new player has started, keeping the volume of 0.3 that was set earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(AudioPlayer.player).getState());
        assertEquals(0.3f, shadowOf(AudioPlayer.player).getLeftVolume(), 0f);
        call("vlb/nativo", "radio", "url", "");
        assertNull(AudioPlayer.player);
        // With no player, the volume is only stored for the next one.
        call("vlb/nativo", "radioVolume", "vol", 0.6);
        assertEquals(0.6f, AudioPlayer.volume, 0f);
    }

    @Test
    public void radioRetriesFiveTimesOnlyAndForTheCurrentUrl() {
        playRadio(RADIO);
        // Each of the five errors is followed by a new start after 3000 ms; the sixth error below
        // starts nothing.
        for (int i = 0; i < 5; i++) {
            shadowOf(AudioPlayer.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        MediaPlayer fifth = AudioPlayer.player;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(fifth).getState());
        shadowOf(fifth).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(AudioPlayer.player);
        // Playing another URL resets the retry count to 0.
        playRadio(RADIO + "2");
        assertEquals(0, AudioPlayer.retryCount);
        AudioPlayer.release();
        // A retry built for a URL that is no longer playing, run after a release, is expected to
        // start no player.
        new RetryPlayTask(RADIO, app, 1).run();
        assertNull(AudioPlayer.player);
    }
}
