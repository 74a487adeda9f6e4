package app.audio;

import android.view.View;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.SystemUiVisibilityListener;

import java.util.Arrays;

// Tarefa executada depois: com kind 0 apaga um item da cena; nos demais casos avisa o
// Flutter se a interface do sistema está visível.
public final class DeferredTask implements Runnable {
    // Qual das tarefas executar.
    public final int kind;
    // Objeto sobre o qual a tarefa age.
    public final Object target;
    // Id do item a apagar, ou os sinalizadores de visibilidade da interface do sistema.
    public final int argument;

    /**
     * The argument order is target, argument, kind. For example, new DeferredTask(renderer, id, 0)
     * deletes mesh id.
     */
    public DeferredTask(Object target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Abaixo: o aplicativo decide o que fazer conforme o tipo de tarefa.
        switch (kind) {
            // Kind 0 needs a Scene3dRenderer target, and every other kind needs the platform
            // object; a mismatch throws ClassCastException.
            case 0:
                ((Scene3dRenderer)this.target).releaseMesh(this.argument);
                break;
            default:
                // Only the 4 bit of mode is read. Mode 6 sends false, and mode 2 sends true.
                int mode = argument;
                // Bit 4 (tela cheia) desligado: a interface do sistema está visível.
                if ((mode & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    MethodChannel channel = ((SystemUiVisibilityListener) this.target).plugin.platformChannel.channel;
                    // Flutter gets a one-element list and no reply callback.
                    channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
                } else {
                    MethodChannel channel = ((SystemUiVisibilityListener) this.target).plugin.platformChannel.channel;
                    channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
                }
                break;
        }
    }
}
