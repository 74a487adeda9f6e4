// Stand-in for the Flutter method call result; results.PendingResult is the one in use.
package channels;

public interface CallResult {
}
