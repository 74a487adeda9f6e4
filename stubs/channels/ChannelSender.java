// Stand-in for the Flutter channel that the platform plug-in sends with.
package channels;

import results.PendingResult;

public interface ChannelSender {
    void send(String method, Object arguments, PendingResult callback);
}
