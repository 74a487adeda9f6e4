// Stand-in for the Flutter method channel: a named channel on an engine's messenger.
package io.flutter.plugin.common;

import results.PendingResult;

public final class MethodChannel {
    public final BinaryMessenger messenger;
    public final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Delivers the call to the handler registered under this channel's name; a null callback drops the reply. */
    public void invokeMethod(String method, Object arguments, PendingResult callback) {
        messenger.send(name, new MethodCall(method, arguments), callback != null ? callback : new PendingResult());
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to a method call. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
