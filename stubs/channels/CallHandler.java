// Stand-in for the Flutter method call handler.
package channels;

public interface CallHandler {
    void onMethodCall(ChannelCall call, CallResult result);
}
