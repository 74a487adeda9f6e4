/*
 * Static one-line wrappers around Android APIs: autofill importance, audio focus requests,
 * notification builders and channels, language ranges, foreground service start and the sRGB color
 * space. Each newer-API call sits in its own method, and NativeChannelHandler calls
 * startForegroundService only after checking for API 26.
 */
package app.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;

import io.flutter.embedding.android.FlutterView;

import java.util.Locale;

public abstract class PlatformHelper {
    public static void setImportantForAutofillYes(FlutterView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void doNothing() {}

    public static void abandonAudioFocusRequest(AudioManager manager, AudioFocusRequest focusRequest) {
        manager.abandonAudioFocusRequest(focusRequest);
    }

    /**
     * Lets the focus request be granted later instead of failing outright while another app holds
     * focus.
     */
    public static AudioFocusRequest.Builder setAcceptsDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(true);
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static void requestAudioFocus(AudioManager manager, AudioFocusRequest focusRequest) {
        manager.requestAudioFocus(focusRequest);
    }

    public static Locale.LanguageRange createLanguageRange(String languageTag) {
        return new Locale.LanguageRange(languageTag);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * The connection channel conexao has low importance, so its notices appear without sound.
     */
    public static NotificationChannel createConnectionChannel() {
        return new NotificationChannel("conexao", "Conexão com o Acme", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The mensagens channel has high importance, and NativeChannelHandler's avisar command posts
     * to this channel id.
     */
    public static NotificationChannel createMessagesChannel() {
        return new NotificationChannel("mensagens", "Mensagens (IM)", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static void noOp() {}
}
