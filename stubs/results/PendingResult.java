// Stand-in for the Flutter method call result: it keeps the reply that a handler gives.
package results;

import io.flutter.plugin.common.MethodChannel;

public class PendingResult implements MethodChannel.Result {
    public Object value;
    public boolean implemented = true;

    @Override
    public void success(Object result) {
        value = result;
    }

    @Override
    public void notImplemented() {
        implemented = false;
    }
}
