/*
 * Dispatches method-channel calls from Flutter by comparing call.method against fixed names and
 * running the matching Android action. The actions are starting or stopping the connection
 * service, posting and clearing notifications, keeping the screen on, playing one-shot and looping
 * sounds through SoundManager's static state, switching the stream in AudioPlayer, and opening
 * links or email or sending the task to the background. Each branch answers the result once and
 * returns, so only one branch runs per call, and names matching none get notImplemented. Sound and
 * radio state lives in static fields, so every instance of this handler shares it.
 */
package app.audio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;

import br.com.evneza.vlb_mobile.MainActivity;
import br.com.evneza.vlb_mobile.ServicoConexao;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import notifications.NotificationHelper;

import java.util.Objects;

// Recebe os comandos do Flutter para executar ações que dependem do sistema Android, como
// reproduzir um som, abrir um link no navegador ou montar uma notificação.
public final class NativeChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * The context is used for services, system services, notifications and the files directory,
     * while the activity is used for permission requests, UI-thread work and starting other
     * activities.
     */
    public final Context context;
    public final MainActivity activity;

    public NativeChannelHandler(Context context, MainActivity activity) {
        this.context = context;
        this.activity = activity;
    }

    // Abaixo: o Flutter pediu para processar um comando.
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("iniciar".equals(call.method)) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request; the service is started right after, since requestPermissions returns
            // without waiting for the user's answer.
            if (Build.VERSION.SDK_INT >= 33) {
                // Abaixo: isto pede ao Android uma permissão necessária para o aplicativo funcionar corretamente.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
            }
            // The service intent carries the text and two boolean flags; absent voz or mic
            // arguments become false, so a call with only texto starts the service with both off.
            Intent walkieService = new Intent(context, ServicoConexao.class).putExtra("texto", (String)call.argument("texto"));
            Boolean voice_1 = (Boolean)call.argument("voz");
            Intent voiceIntent = walkieService.putExtra("voz", voice_1 != null ? voice_1.booleanValue() : false);
            Boolean mic_1 = (Boolean)call.argument("mic");
            Intent serviceIntent = voiceIntent.putExtra("mic", mic_1 != null ? mic_1.booleanValue() : false);
            // From API 26 the start goes through startForegroundService, wrapped in
            // PlatformHelper; older versions use plain startService.
            if (Build.VERSION.SDK_INT >= 26) {
                PlatformHelper.startForegroundService(context, serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            // Success is sent right away, before the service has actually started.
            result.success(null);
            return;
        }
        if ("parar".equals(call.method)) {
            context.stopService(new Intent(context, ServicoConexao.class));

            result.success(null);
            return;
        }
        if ("avisar".equals(call.method)) {
            Objects.requireNonNull(context);
            NotificationHelper.ensureChannels(context);


            String titleTemp = (String)call.argument("titulo");

            // A missing titulo falls back to a fixed app title and a missing texto to an empty
            // string.
            String title = titleTemp != null ? titleTemp : "Acme App";
            String textTemp = (String)call.argument("texto");
            String text = textTemp != null ? textTemp : "";
            // Abaixo: isto monta o conteúdo que será mostrado para a pessoa na notificação do sistema.
            Notification notification = NotificationHelper.buildNotification(context, "mensagens", title, text, false, null);
            // Each notice takes the current shared counter as its id and then increments it, so
            // successive notices get distinct ids and don't replace each other; limparAvisos
            // relies on this id range.
            context.getSystemService(NotificationManager.class).notify(MainActivity.notificationCounter++, notification);
            result.success(null);
            return;
        }
        if ("limparAvisos".equals(call.method)) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Worked example: with the counter at 103 the loop cancels 100, 101 and 102; a counter
            // at or below 100 cancels nothing.
            int notificationId = 100;
            // Abaixo: cancela as notificações criadas a partir do id 100 até o contador atual.
            while (notificationId < MainActivity.notificationCounter) {
                notificationManager.cancel(notificationId);
                notificationId++;
            }
            result.success(null);
            return;
        }
        if ("telaAcesa".equals(call.method)) {
            Boolean keepScreen = (Boolean)call.argument("ligar");
            // The window flag must be changed on the UI thread, so the task is posted there and
            // success is sent before it runs; a missing ligar argument clears the flag.
            activity.runOnUiThread(new KeepScreenOnTask(keepScreen != null ? keepScreen.booleanValue() : false, activity));
            result.success(null);
            return ;
        }
        if ("pasta".equals(call.method)) {
            // Replies with the app's private files directory as an absolute path string.
            String filesDir = context.getFilesDir().getAbsolutePath();
            result.success(filesDir);
            return ;
        }
        if ("sonsParar".equals(call.method)) {
            SoundPool pool = SoundManager.pool;
            // Abaixo: libera o SoundPool atual.
            if (pool != null) pool.release();
            // Abaixo: esquece o pool e todo o estado dos sons.
            SoundManager.pool = null;
            // Clearing every map along with the pool leaves no loaded id or stream id pointing
            // into the released pool.
            SoundManager.loadedIds.clear();
            SoundManager.readyIds.clear();
            SoundManager.pendingCallbacks.clear();
            SoundManager.playingStreams.clear();
            SoundManager.volumes.clear();
            result.success(null);
            return ;
        }
        if ("somUm".equals(call.method)) {
            // arq is required, so a missing value throws from requireNonNull before anything
            // plays; vol defaults to 1.0 and is narrowed to float.
            Object fileValue = call.argument("arq");
            Objects.requireNonNull(fileValue);
            String path = (String)fileValue;
            Double volDouble = (Double)call.argument("vol");
            float volume = (float)(volDouble != null ? volDouble.doubleValue() : 1.0);
            SoundManager.loadAndPlay(path, new PlaySoundAction(volume));
            result.success(null);
            return ;
        }
        if ("somLoop".equals(call.method)) {
            SoundPool poolLoop = SoundManager.pool;
            Object keyValue = call.argument("chave");
            Objects.requireNonNull(keyValue);
            String chave = (String)keyValue;
            Object fileValue = call.argument("arq");
            Objects.requireNonNull(fileValue);
            String path2 = (String)fileValue;
            Double volDouble2 = (Double)call.argument("vol");
            float volume2 = (float)(volDouble2 != null ? volDouble2.doubleValue() : 1.0);
            // The volume is saved under the key first, so a repeat call while the sound is still
            // loading still records the newest value.
            SoundManager.volumes.put(chave, Float.valueOf(volume2));
            Integer streamIdExisting = SoundManager.playingStreams.get(chave);
            // A key already present means the loop is playing or still loading; a stored 0 marks
            // the loading case, so only a non-zero stream id gets its volume changed live.
            if (streamIdExisting != null) {
                // Abaixo: isto muda o volume do som exatamente enquanto ele está sendo ouvido.
                if (streamIdExisting.intValue() != 0 && (poolLoop = SoundManager.pool) != null) {
                    poolLoop.setVolume(streamIdExisting.intValue(), volume2, volume2);
                }
            } else {
                // Putting 0 first reserves the key, so a second somLoop with the same key before
                // loading ends does not start another load.
                SoundManager.playingStreams.put(chave, 0);
                SoundManager.loadAndPlay(path2, new LoopSoundAction(chave, volume2));
            }
            result.success(null);
            return ;
        }
        if ("somParar".equals(call.method)) {
            SoundPool poolStop = SoundManager.pool;
            Object keyValue = call.argument("chave");
            Objects.requireNonNull(keyValue);
            String chave2 = (String)keyValue;
            // Both entries are removed even when the loop was still loading with stream id 0; only
            // a real stream id with an existing pool is actually stopped.
            SoundManager.volumes.remove(chave2);
            Integer streamId = SoundManager.playingStreams.remove(chave2);
            if (streamId != null && streamId.intValue() != 0 && (poolStop = SoundManager.pool) != null) {
                // Abaixo: para o som em loop que está tocando.
                poolStop.stop(streamId.intValue());
            }
            result.success(null);
            return ;
        }
        if ("radio".equals(call.method)) {
            Objects.requireNonNull(context);
            String streamUrl = (String)call.argument("url");
            if (streamUrl == null) {
                streamUrl = "";
            }
            // Nothing happens when the same URL is requested and a player exists; a different URL,
            // or the same one with no player, rebuilds playback.
            if (!streamUrl.equals(AudioPlayer.path) || AudioPlayer.player == null) {
                // Abaixo: cancela o que estava agendado e libera o player atual antes de trocar de endereço.
                AudioPlayer.handler.removeCallbacksAndMessages(null);
                AudioPlayer.path = "";
                // The path stays empty while the old player is released and is set to the new URL
                // only afterwards, with the retry count starting again from zero.
                AudioPlayer.release();


                AudioPlayer.path = streamUrl;
                AudioPlayer.retryCount = 0;
                // An empty URL, including a missing url argument, only stops the current stream.
                if (streamUrl.length() > 0) {

                    AudioPlayer.startPlayback(context.getApplicationContext());
                }
            }
            result.success(null);
            return ;
        }
        if ("radioVolume".equals(call.method)) {
            Double volDouble3 = (Double)call.argument("vol");
            float volume3 = (float)(volDouble3 != null ? volDouble3.doubleValue() : 1.0);
            // The volume is kept in AudioPlayer.volume even when no player exists and is applied
            // to the current one if present; any exception from setVolume is ignored and success
            // is still sent.
            AudioPlayer.volume = volume3;
            try {
                MediaPlayer playerCurrent = AudioPlayer.player;
                // Abaixo: isto muda a intensidade do volume sem tocar no volume geral do celular.
                if (playerCurrent != null) {
                    playerCurrent.setVolume(volume3, volume3);
                }
            } catch (Exception e) { }
            result.success(null);
            return ;
        }
        if ("abrirLink".equals(call.method)) {
            try {
                String link = (String)call.argument("url");
                // Abaixo: abre o endereço no aplicativo do sistema que trata esse tipo de link.
                if (link == null) {
                    link = "";
                }
                // A missing url becomes an empty string; any failure to start the activity, such
                // as no app handling the link, is swallowed and the call still succeeds with null.
                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
            } catch (Exception ex) { }
            result.success(null);
            return ;
        }
        if ("email".equals(call.method)) {
            // SENDTO with a bare mailto: URI limits the choice to email apps; recipient, subject
            // and body go in extras, each defaulting to an empty string.
            Intent emailIntent = new Intent("android.intent.action.SENDTO", Uri.parse("mailto:"));
            String emailTo = (String)call.argument("para");
            Intent putPara = emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{emailTo != null ? emailTo : ""});
            String assunto = (String)call.argument("assunto");
            Intent putAssunto = putPara.putExtra("android.intent.extra.SUBJECT", assunto != null ? assunto : "");
            String body = (String)call.argument("texto");
            Intent emailIntentExtra = putAssunto.putExtra("android.intent.extra.TEXT", body != null ? body : "");
            try {
                // Replies true when an activity was started and false when starting it threw.
                activity.startActivity(emailIntentExtra);
                result.success(Boolean.TRUE);
                return ;
            } catch (Exception ex) {
                result.success(Boolean.FALSE);
                return ;
            }
        }
        if ("esconder".equals(call.method)) {
            // Sends the whole task to the background without finishing the activity.
            activity.moveTaskToBack(true);
            result.success(null);
            return ;
     }

        // Abaixo: isto informa para o Flutter que este comando não é conhecido aqui.
        result.notImplemented();
    }
}
