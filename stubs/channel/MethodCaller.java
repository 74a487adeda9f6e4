// Stand-in for the Flutter method channel: a named channel on an engine's messenger.
package channel;

import channels.CallHandler;
import channels.ChannelCall;
import channels.ChannelSender;
import engine.Messenger;
import results.PendingResult;

public final class MethodCaller implements ChannelSender {
    public final Messenger messenger;
    public final String name;

    public MethodCaller(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(CallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Delivers the call to the handler registered under this channel's name; a null callback drops the reply. */
    public void invoke(String method, Object arguments, PendingResult callback) {
        messenger.send(name, new ChannelCall(method, arguments), callback != null ? callback : new PendingResult());
    }

    @Override
    public void send(String method, Object arguments, PendingResult callback) {
        invoke(method, arguments, callback);
    }
}
