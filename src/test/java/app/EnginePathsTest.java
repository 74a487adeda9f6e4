/*
 * Calls framework-side classes directly, as the Flutter engine and WebRTC would, and checks what
 * reaches the app's handlers, channels and views.
 */
package app;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import app.audio.DeferredTask;
import app.audio.RenderDispatchTask;
import app.audio.SceneChannelHandler;
import app.compat.WindowInsetsReader;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugin.platform.SystemUiVisibilityListener;

import org.json.JSONObject;
import org.junit.Test;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;

import java.util.ArrayList;
import java.util.List;

/** The paths that the Flutter engine and WebRTC run, called as they would call them. */
public class EnginePathsTest extends AppTestBase {
    @Test
    public void keyReplyTellsWhetherTheUiHandledTheKey() throws Exception {
        // Only a boolean true under "handled" counts as handled; a null reply, a missing key and a
        // non-boolean value each report false, in that order.
        List<Boolean> told = new ArrayList<>();
        SceneChannelHandler reply = new SceneChannelHandler(new SceneChannelHandler((KeyEventChannel.EventResponseHandler) told::add));
        reply.reply(new JSONObject().put("handled", true));
        reply.reply(null);
        reply.reply(new JSONObject());
        reply.reply(new JSONObject().put("handled", 3));
        assertEquals(List.of(true, false, false, false), told);
    }

    @Test
    public void systemUiChangeReachesThePlatformChannel() {
        // The first task sends systemUIChange with true and the second with false, and each
        // reaches the "flutter/platform" handler registered here.
        List<Object> received = new ArrayList<>();
        new MethodChannel(engine.dartExecutor.binaryMessenger, "flutter/platform").setMethodCallHandler((call, result) -> received.add(call.method + call.arguments));
        SystemUiVisibilityListener listener = new SystemUiVisibilityListener(new PlatformPlugin(engine.dartExecutor.binaryMessenger));
        new DeferredTask(listener, 2, 1).run();
        new DeferredTask(listener, 6, 1).run();
        assertEquals(List.of("SystemChrome.systemUIChange[true]", "SystemChrome.systemUIChange[false]"), received);
    }

    @Test
    public void renderDispatchResizesTheWebRtcTargets() {
        // Each task sets its target's width and height from its first two numbers: 4 by 3 for the
        // helper, 5 by 6 for the view.
        SurfaceTextureHelper helper = new SurfaceTextureHelper();
        new RenderDispatchTask(helper, 4, 3, 1).run();
        SurfaceViewRenderer view = new SurfaceViewRenderer();
        new RenderDispatchTask(view, 5, 6, 2).run();
        assertEquals(List.of(4, 3, 5, 6), List.of(helper.width, helper.height, view.width, view.height));
    }

    @Test
    public void windowInsetsReaderWrapsTheCurrentInsets() {
        assertEquals(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets(),
                WindowInsetsReader.instance.currentWindowInsets(activity).toWindowInsets());
    }
}
