package app.audio;

import android.app.Activity;
import android.view.WindowManager;

import br.com.evneza.vlb_mobile.MainActivity;

// Liga ou desliga o sinalizador que impede o Android de apagar a tela por inatividade.
// É executada na thread da interface.
public final class KeepScreenOnTask implements Runnable {
    public final boolean keepScreenOn;
    public final MainActivity activity;

    public KeepScreenOnTask(boolean keepScreenOn, MainActivity activity) {
        this.keepScreenOn = keepScreenOn;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // This runs through runOnUiThread. Adding or clearing the same flag again leaves the
        // window in the same state.
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
