// Stand-in for the Flutter engine's Dart executor: it only holds the channel messenger.
package engine;

public final class Executor {
    public final Messenger messenger = new Messenger();
}
