package notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.audio.PlatformHelper;
import br.com.evneza.vlb_mobile.R;
import br.com.evneza.vlb_mobile.ServicoConexao;

/**
 * Notification channels and notices of the app; channels exist from API 26 on.
 */
public abstract class NotificationHelper {
    public static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(PlatformHelper.createConnectionChannel());
        manager.createNotificationChannel(PlatformHelper.createMessagesChannel());
    }

    /**
     * A non-null mic adds the connection notice's two buttons, which start ServicoConexao with the
     * actions its onStartCommand hands on to the UI; mic says whether the microphone is on now.
     */
    public static Notification buildNotification(Context context, String channelId, String title, String text, boolean ongoing, Boolean mic) {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= 26
                ? PlatformHelper.createNotificationBuilder(context, channelId) : new Notification.Builder(context))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing);
        if (mic != null) {
            builder.addAction(R.mipmap.ic_launcher, mic ? "Desligar microfone" : "Ligar microfone", serviceAction(context, "vlb.MICROFONE", 1));
            builder.addAction(R.mipmap.ic_launcher, "Desligar voz", serviceAction(context, "vlb.DESLIGAR_VOZ", 2));
        }
        return builder.build();
    }

    private static PendingIntent serviceAction(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, ServicoConexao.class).setAction(action);
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
