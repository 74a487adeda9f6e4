/*
 * Starts the connection service through a Robolectric controller and checks its foreground notice,
 * its foreground type, its wake and Wi-Fi locks, and the notice buttons. The microphone type
 * depends on a granted record permission and on the "mic" extra. A later start with an empty
 * intent keeps the earlier notice. The buttons reach the UI over the "vlb/servico" channel only
 * while the engine is in the Flutter engine cache; their pending intents start the service again,
 * so each intent is fed back through start.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import br.com.evneza.vlb_mobile.ServicoConexao;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

public class ServicoConexaoTest extends AppTestBase {
    /**
     * The service is built and created once per test, and every start in a test reaches that same
     * instance.
     */
    private final ServiceController<ServicoConexao> service = Robolectric.buildService(ServicoConexao.class).create();

    private ServicoConexao start(Intent intent) {
        // Delivers the intent through onStartCommand with flags 0 and start id 1, and returns the
        // service.
        return service.withIntent(intent).startCommand(0, 1).get();
    }

    private Notification shownNotice() {
        // The service's notice is posted under id 1.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    }

    @Test
    public void startShowsTheNoticeHoldsTheLocksAndDestroyReleasesThem() {
        // Granting the record permission lets the microphone foreground type be expected together
        // with remote messaging.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServicoConexao started = start(new Intent().putExtra("texto", "Conectado").putExtra("voz", true).putExtra("mic", true));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, started.getForegroundServiceType());
        Notification notice = shadowOf(started).getLastForegroundNotification();
        assertEquals("Acme App", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Conectado", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("conexao", notice.getChannelId());
        // The microphone button comes first and the voice button second; the later test depends on
        // that order.
        assertEquals("Desligar microfone", notice.actions[0].title);
        assertEquals("Desligar voz", notice.actions[1].title);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // One Wi-Fi lock and the wake lock are held while the service runs, and destroy releases
        // both.
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
    }

    @Test
    public void aStartOfTheSameTypeOnlyRepostsAndKeepsTheText() {
        ServicoConexao started = start(new Intent().putExtra("texto", "Conectado").putExtra("voz", true));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, started.getForegroundServiceType());
        Notification first = shadowOf(started).getLastForegroundNotification();
        // An empty intent is expected to keep the same foreground notification object and its
        // text, and since "voz" is not set, the reposted notice has no buttons.
        start(new Intent());
        assertSame(first, shadowOf(started).getLastForegroundNotification());
        assertEquals("Conectado", shownNotice().extras.getString(Notification.EXTRA_TEXT));
        assertNull(shownNotice().actions);
    }

    @Test
    public void theNoticeButtonsReachTheUiOnlyWithACachedEngine() throws Exception {
        List<String> calls = new ArrayList<>();
        // Records the name of each method that the service sends to the UI on this channel.
        new MethodChannel(engine.dartExecutor.binaryMessenger, "vlb/servico").setMethodCallHandler((call, result) -> calls.add(call.method));
        start(new Intent().putExtra("voz", true).putExtra("mic", false));
        // With "mic" false, the first button offers to turn the microphone on.
        assertEquals("Ligar microfone", shownNotice().actions[0].title);
        for (Notification.Action button : shownNotice().actions) {
            button.actionIntent.send();
            // Sending a button only queues a service start in Robolectric, so that intent is run
            // through start to reach the service's handling.
            start(shadowOf(app).getNextStartedService());
        }
        assertEquals(List.of("alternarMicrofone", "desligarVoz"), calls);
        // Empties the engine cache; after this a button press must not reach the channel, so the
        // call count stays at 2.
        FlutterEngineCache.instance.engines.clear();
        shownNotice().actions[0].actionIntent.send();
        start(shadowOf(app).getNextStartedService());
        assertEquals(2, calls.size());
    }
}
