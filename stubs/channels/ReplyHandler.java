// Stand-in for the Flutter binary reply callback.
package channels;

public interface ReplyHandler {
    void reply(Object reply);
}
