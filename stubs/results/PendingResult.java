// Stand-in for the Flutter method call result: it keeps the reply that a handler gives.
package results;

import channels.CallResult;

public class PendingResult implements CallResult {
    public Object value;
    public boolean implemented = true;

    public void success(Object result) {
        value = result;
    }

    public void notImplemented() {
        implemented = false;
    }
}
