package core;

/**
 * The value an action returns when it has nothing to give back.
 */
public final class NoResult {
    public static final NoResult INSTANCE = new NoResult();

    private NoResult() {
    }
}
