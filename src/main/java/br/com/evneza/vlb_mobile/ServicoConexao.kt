/*
 * Keeps the app process and Wi-Fi active as a foreground service while the window is closed, and
 * passes notification button presses on to a running engine. onStartCommand handles two kinds of
 * start. Button actions go over the "vlb/servico" channel and return at once. Any other start
 * rebuilds the notification from its extras, picks a foreground type from the SDK level and
 * microphone permission, and then either promotes the service or only re-posts the notification.
 * foregroundType holds the last type that was applied. The wake and Wi-Fi locks are taken once and
 * released in onDestroy.
 */
package br.com.evneza.vlb_mobile

import app.audio.SurfaceHelper

import io.flutter.embedding.engine.FlutterEngineCache

import io.flutter.plugin.common.MethodChannel

import notifications.NotificationHelper

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

// Serviço em primeiro plano que mantém o processo vivo com a janela fechada.
// A notificação permite alternar o microfone ou desligar a voz.
class ServicoConexao : Service() {

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var statusText = "Conectado ao Virtual Life Brasil"
    /**
     * A value of -1 means the service has not become foreground yet. A computed type is never -1,
     * so the first normal start always reaches startForeground, even when the target type is 0.
     */
    private var foregroundType = -1

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Ações dos botões da notificação: repassadas ao engine pelo canal "vlb/servico".
        if (intent?.action == "vlb.MICROFONE" || intent?.action == "vlb.DESLIGAR_VOZ") {
            // The engine method name depends on which button was pressed. The text extra and the
            // locks are left untouched for these actions.
            val method = if (intent?.action == "vlb.MICROFONE") "alternarMicrofone" else "desligarVoz"
            if (FlutterEngineCache.instance == null) {
                FlutterEngineCache.instance = FlutterEngineCache(0)
            }
            // If no engine is registered under "vlb", the press is dropped without any effect.
            val engine = FlutterEngineCache.instance!!.engines["vlb"]
            if (engine != null) MethodChannel(engine.dartExecutor.binaryMessenger, "vlb/servico").invokeMethod(method, null, null)
            return START_NOT_STICKY
        }

        // A start without "texto" keeps the previous status text, so updates that only change voz
        // or mic keep the last message.
        statusText = intent?.getStringExtra("texto") ?: statusText
        val aiSpeech = intent?.getBooleanExtra("voz", false) ?: false
        val aiMic = intent?.getBooleanExtra("mic", false) ?: false

        NotificationHelper.ensureChannels(this)
        // The microphone state is passed only when voice is on; with voice off the last argument
        // is null.
        val notification = NotificationHelper.buildNotification(
            this,
            "conexao",
            applicationInfo.loadLabel(packageManager).toString(),
            statusText,
            true,
            if (aiSpeech) aiMic else null
        )

        // Microfone como tipo só é usado quando a permissão RECORD_AUDIO já está concedida.
        // Sem ela, no Android 14+ o FGS sobe somente com REMOTE_MESSAGING.
        val hasMicrophonePermission = aiSpeech &&
            checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // For example, on Android 14+ with voz=true and the permission granted, the type is
        // REMOTE_MESSAGING or MICROPHONE; with voz=false it is REMOTE_MESSAGING alone. On Android
        // 11–13 without the permission it is 0.
        val targetType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING or
                if (hasMicrophonePermission) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && hasMicrophonePermission) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }

        // If the type has not changed, the notification with id 1 is only re-posted and
        // startForeground is not called again.
        if (foregroundType == targetType) {
            getSystemService(NotificationManager::class.java).notify(1, notification)
        } else {
            try {
                if (targetType != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SurfaceHelper.startForegroundWithType(this, notification, targetType)
                } else {
                    startForeground(1, notification)
                }
                // The type is stored only after success, so a refused type is tried again on the
                // next start.
                foregroundType = targetType
            } catch (ex: Exception) {
                // Tipo recusado: usa o tipo padrão somente como recuperação
                // para a notificação existir.
                Log.w("VLB", "startForeground tipo=$targetType recusado", ex)
                // The fallback applies only if the service never became foreground. An
                // already-foreground service keeps its current type and only gets the new
                // notification.
                if (foregroundType == -1) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        SurfaceHelper.startForegroundDefault(this, notification)
                        foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
                    } else {
                        startForeground(1, notification)
                        foregroundType = 0
                    }
                } else {
                    getSystemService(NotificationManager::class.java).notify(1, notification)
                }
            }
        }

        // Mantém o processo ativo e a rede quente com a janela fechada.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vlbmobile:conexao")
            // With reference counting off, the single release in onDestroy undoes this acquire.
            // The null check means the lock is acquired at most once per service instance.
            wakeLock?.setReferenceCounted(false)
            wakeLock?.acquire()
        }
        if (wifiLock == null) {
            @Suppress("DEPRECATION")
            wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "vlbmobile:wifi")
            wifiLock?.setReferenceCounted(false)
            wifiLock?.acquire()
        }

        // Não recria sozinho se o sistema matar.
        return START_NOT_STICKY
    }

    /**
     * Both locks are acquired without a timeout, so they stay held until the service is destroyed.
     */
    override fun onDestroy() {
        wakeLock?.release()
        wifiLock?.release()
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_TYPE = 0
    }
}
