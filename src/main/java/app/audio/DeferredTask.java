package app.audio;

import channels.ChannelSender;

import java.util.Arrays;
import java.util.List;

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
                if ((mode & 4) == 0) {
                    io.flutter.plugin.platform.d_2 d = ((
                            io.flutter.plugin.platform.c_2)this.target).b;
                    // Flutter gets a one-element list and no reply callback.
                    Boolean[] boolArr = new Boolean[]{Boolean.TRUE};
                    List arrayList = Arrays.asList(boolArr);
                    ((ChannelSender) d.b.channel).send("SystemChrome.systemUIChange", arrayList, null);
                } else {
                    io.flutter.plugin.platform.d_2 d2 = ((io.flutter.plugin.platform.c_2)this.target).b;
                    Boolean[] boolArr2 = new Boolean[]{Boolean.FALSE};

                    List arrayList2 = Arrays.asList(boolArr2);
                    ((ChannelSender) d2.b.channel).send("SystemChrome.systemUIChange", arrayList2, null);

                }
                break;
        }
    }
}
