/*
 * Drives the whole app under Robolectric from a script file. run launches MainActivity, answers
 * the "vlb/servico" channel as the UI would, and turns each script line into either a method call
 * on a named channel or a tap on a button of notification 1. After every line it calls host until
 * a pass reports nothing done. host runs both loopers, starts and stops ServicoConexao, completes
 * sound loads and prints the sounds played, the radio player's state and notice changes. It prints
 * only what changed since the last pass, keeping notices and the radio state in fields for that
 * comparison.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.service.notification.StatusBarNotification;

import app.audio.AudioPlayer;
import app.audio.Scene3dRenderer;
import app.audio.SoundManager;

import br.com.evneza.vlb_mobile.MainActivity;
import br.com.evneza.vlb_mobile.ServicoConexao;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import results.PendingResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The start: launches MainActivity under Robolectric as Android would, then plays the Flutter UI's
 * part with the lines of the file that the system property "start" names (see README.md), and does
 * the host's part: services, sound loads, radio media, and printing what the device shows or plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServicoConexao> service;
    /**
     * Id to the text last printed, so host prints only new, changed or cancelled notices.
     */
    private Map<Integer, String> notices = new HashMap<>();
    /**
     * Sound paths already told their load result, for the current pool only.
     */
    private final HashSet<String> loadsDone = new HashSet<>();
    private SoundPool pool;
    private Scene3dRenderer renderer;
    /**
     * Last printed radio state; starting at "none" keeps the first pass quiet while no player
     * exists.
     */
    private String radio = "none";

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity cached its engine under "vlb"; the script talks over that engine's
        // messenger.
        BinaryMessenger messenger = FlutterEngineCache.instance.engines.get("vlb").dartExecutor.binaryMessenger;
        new MethodChannel(messenger, "vlb/servico").setMethodCallHandler((call, result) -> {
            System.out.println("  ui vlb/servico " + call.method);
            result.success(null);
        });
        for (String line : Files.readAllLines(Path.of(System.getProperty("start")))) {
            // At most three parts, so the JSON keeps its spaces: "vlb/cena criar {"a": [1, 2]}"
            // gives channel, method and JSON.
            String[] parts = line.trim().split(" ", 3);
            // Blank lines, which split to one empty part, and lines starting with # are skipped.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            if (parts[0].equals("toque")) {
                // "toque n" sends the PendingIntent of button n, counted from 1, on notification
                // 1; host then handles the service start it causes.
                Notification notice = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
                notice.actions[Integer.parseInt(parts[1]) - 1].actionIntent.send();
            } else {
                // A line with no JSON calls the method with an empty map.
                JSONObject json = new JSONObject(parts.length > 2 ? parts[2] : "{}");
                HashMap<String, Object> arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, argument(key, json.get(key)));
                }
                if (parts[1].equals("radio") && json.optString("url").length() > 0) {
                    // Registers the URL with the shadow player as a 60-second item with no
                    // preparation delay, so it can be prepared.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(json.getString("url")), new ShadowMediaPlayer.MediaInfo(60000, 0));
                }
                PendingResult result = new PendingResult();
                new MethodChannel(messenger, parts[0]).invokeMethod(parts[1], arguments, result);
                System.out.println(result.implemented ? "  reply " + result.value : "  reply notImplemented");
            }
            // Work done in one pass can queue more, so host repeats until a pass does nothing.
            while (host()) { }
        }
    }

    /**
     * Turns a JSON value into what the handlers get: arrays under "chao" or "i" become int[],
     * other arrays float[], so [1, 2.5] gives {1, 2} or {1f, 2.5f}; a "b" value is a file path
     * replaced by its bytes, and JSON null becomes null.
     */
    private static Object argument(String key, Object value) throws Exception {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            boolean ints = key.equals("chao") || key.equals("i");
            int[] intValues = new int[array.length()];
            float[] floatValues = new float[array.length()];
            for (int i = 0; i < array.length(); i++) {
                intValues[i] = array.getInt(i);
                floatValues[i] = (float) array.getDouble(i);
            }
            return ints ? intValues : floatValues;
        }
        if (key.equals("b")) return Files.readAllBytes(Path.of((String) value));
        return value == JSONObject.NULL ? null : value;
    }

    /** Runs what is due and does what Android would; true when it had something to do. */
    private boolean host() throws Exception {
        ShadowLooper.idleMainLooper();
        // A renderer that "criar" or "liberar" let go gets one last run, for its teardown.
        if (renderer != null && renderer != MainActivity.sceneRenderer) renderer.renderThread.join(5000);
        renderer = MainActivity.sceneRenderer;
        // Runs what is queued on the current renderer's thread, its GL tasks included, within this
        // pass.
        if (renderer != null) shadowOf(renderer.renderThread.getLooper()).idle();
        // The main looper runs again, for work that the render tasks posted back.
        ShadowLooper.idleMainLooper();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service is created once and gets every later start, as a running service would;
            // after a stop, the next start creates it again.
            if (service == null) service = Robolectric.buildService(ServicoConexao.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
            busy = true;
        }
        // Only a stop of a running service counts, but the stop record is consumed either way.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            System.out.println("  service stopped");
            busy = true;
        }
        // A new pool drops the old pool's records, so its loads are signalled again.
        if (SoundManager.pool != pool) loadsDone.clear();
        pool = SoundManager.pool;
        if (pool != null) {
            ShadowSoundPool sounds = Shadow.extract(pool);
            // Iterates a copy of loadedIds, so changes made to it during notifyPathLoaded cannot
            // break the loop.
            for (Map.Entry<String, Integer> loaded : new HashMap<>(SoundManager.loadedIds).entrySet()) {
                if (loadsDone.add(loaded.getKey())) {
                    // A load succeeds only when a file exists at the path.
                    sounds.notifyPathLoaded(loaded.getKey(), new File(loaded.getKey()).exists());
                    busy = true;
                }
                for (ShadowSoundPool.Playback played : sounds.getPathPlaybacks(loaded.getKey())) {
                    System.out.println("  sound " + loaded.getKey() + " volume " + played.leftVolume + (played.loop != 0 ? " loop" : ""));
                }
            }
            // Cleared so each playback prints once.
            sounds.clearPlayed();
        }
        MediaPlayer player = AudioPlayer.player;
        String playing = player == null ? "none" : AudioPlayer.path + " " + shadowOf(player).getState();
        if (!playing.equals(radio)) System.out.println("  radio " + (radio = playing));
        HashMap<Integer, String> shown = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notice = posted.getNotification();
            // Title, " | ", text, then each button's title in brackets; this string is what gets
            // compared between passes.
            String text = notice.extras.getString(Notification.EXTRA_TITLE) + " | " + notice.extras.getString(Notification.EXTRA_TEXT);
            for (Notification.Action action : notice.actions != null ? notice.actions : new Notification.Action[0]) text += " [" + action.title + "]";
            shown.put(posted.getId(), text);
            if (!text.equals(notices.get(posted.getId()))) System.out.println("  notice " + posted.getId() + ": " + text);
        }
        // Ids shown on the last pass and missing now are reported as cancelled.
        for (Integer id : notices.keySet()) if (!shown.containsKey(id)) System.out.println("  notice " + id + " cancelled");
        notices = shown;
        // Only service starts, stops and newly signalled loads make a pass busy; printed changes
        // do not.
        return busy;
    }
}
