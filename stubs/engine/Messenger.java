// Stand-in for the Flutter engine's binary messenger: it routes a call to the handler registered
// under the channel's name and hands the reply back.
package engine;

import channels.CallHandler;
import channels.ChannelCall;
import results.PendingResult;

import java.util.HashMap;

public final class Messenger {
    public final HashMap<String, CallHandler> handlers = new HashMap<>();

    public void send(String channel, ChannelCall call, PendingResult reply) {
        CallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }
}
