// Stand-in for the Flutter platform plug-in: it holds its delegate.
package io.flutter.plugin.platform;

public final class c_2 {
    public final d_2 b;

    public c_2(d_2 b) {
        this.b = b;
    }
}
