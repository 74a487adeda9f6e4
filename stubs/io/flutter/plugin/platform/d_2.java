// Stand-in for the Flutter platform channel holder: b is the platform channel.
package io.flutter.plugin.platform;

import channel.MethodCaller;
import engine.Messenger;

public final class d_2 {
    public final Platform b;

    public d_2(Messenger messenger) {
        b = new Platform(new MethodCaller(messenger, "flutter/platform"));
    }

    public static final class Platform {
        public final MethodCaller channel;

        Platform(MethodCaller channel) {
            this.channel = channel;
        }
    }
}
