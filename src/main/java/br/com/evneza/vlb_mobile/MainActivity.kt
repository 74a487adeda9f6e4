package br.com.evneza.vlb_mobile

import android.app.Activity
import android.os.Bundle

import app.audio.NativeChannelHandler
import app.audio.Scene3dRenderer
import app.audio.SceneChannelHandler

import channel.MethodCaller

import engine.Engine
import engine.EngineCache

// Tela inicial: cria o engine do Flutter, guarda-o no cache com o nome que o ServicoConexao
// procura e registra os canais dos comandos nativos e da cena.
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = Engine()
        if (EngineCache.instance == null) {
            EngineCache.instance = EngineCache(0)
        }
        EngineCache.instance!!.engines["vlb"] = engine
        MethodCaller(engine.executor.messenger, "vlb/nativo").setHandler(NativeChannelHandler(applicationContext, this))
        MethodCaller(engine.executor.messenger, "vlb/cena").setHandler(SceneChannelHandler(engine))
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
