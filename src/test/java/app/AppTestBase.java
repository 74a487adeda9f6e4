package app;

import android.app.Application;

import br.com.evneza.vlb_mobile.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import results.PendingResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

/** Launches MainActivity as Android does and sends calls over its engine's channels, as the UI would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected FlutterEngine engine;
    protected Application app;

    @Before
    public void launch() {
        // The app keeps its state in statics, which outlive a test in the same sandbox.
        MainActivity.notificationCounter = 100;
        MainActivity.sceneRenderer = null;
        FlutterEngineCache.instance = null;
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = FlutterEngineCache.instance.engines.get("vlb");
        call("vlb/nativo", "sonsParar");
        call("vlb/nativo", "radio", "url", "");
        call("vlb/nativo", "radioVolume");
    }

    /** Sends method with arguments given as key, value pairs over channel and returns the reply. */
    protected PendingResult call(String channel, String method, Object... keyValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) arguments.put((String) keyValues[i], keyValues[i + 1]);
        PendingResult result = new PendingResult();
        new MethodChannel(engine.dartExecutor.binaryMessenger, channel).invokeMethod(method, arguments, result);
        return result;
    }
}
