// Stand-in for the Flutter engine's binary messenger: it routes a call to the handler registered
// under the channel's name and hands the reply back.
package io.flutter.plugin.common;

import results.PendingResult;

import java.util.HashMap;

public final class BinaryMessenger {
    public final HashMap<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void send(String channel, MethodCall call, PendingResult reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    /** The callback that a reply to a message is handed to. */
    public interface BinaryReply {
        void reply(Object reply);
    }
}
