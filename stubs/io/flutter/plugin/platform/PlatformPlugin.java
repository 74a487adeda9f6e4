// Stand-in for the Flutter platform plug-in: it holds the platform channel.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;

public final class PlatformPlugin {
    public final PlatformChannel platformChannel;

    public PlatformPlugin(BinaryMessenger messenger) {
        platformChannel = new PlatformChannel(messenger);
    }
}
