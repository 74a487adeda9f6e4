package br.com.evneza.vlb_mobile

import android.app.Activity
import android.os.Bundle

import app.audio.NativeChannelHandler
import app.audio.Scene3dRenderer
import app.audio.SceneChannelHandler

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

// Tela inicial: cria o engine do Flutter, guarda-o no cache com o nome que o ServicoConexao
// procura e registra os canais dos comandos nativos e da cena.
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        if (FlutterEngineCache.instance == null) {
            FlutterEngineCache.instance = FlutterEngineCache(0)
        }
        FlutterEngineCache.instance!!.engines["vlb"] = engine
        MethodChannel(engine.dartExecutor.binaryMessenger, "vlb/nativo").setMethodCallHandler(NativeChannelHandler(applicationContext, this))
        MethodChannel(engine.dartExecutor.binaryMessenger, "vlb/cena").setMethodCallHandler(SceneChannelHandler(engine))
    }

    companion object {
        /** Id of the next "avisar" notice; limparAvisos cancels from 100 up to it. */
        @JvmField
        var notificationCounter = 100

        /** The scene renderer that "criar" made, until "liberar". */
        @JvmField
        var sceneRenderer: Scene3dRenderer? = null
    }
}
