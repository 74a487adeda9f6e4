package app.compat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsCompat;

// Lê os "insets" atuais da janela (área ocupada pelas barras de sistema) a partir das
// métricas de janela do WindowManager.
public final class WindowInsetsReader {
    /**
     * One shared instance; the class holds no fields, so every caller can use it.
     */
    public static final WindowInsetsReader instance = new WindowInsetsReader();

    // Retorna os insets atuais da janela.
    public final WindowInsetsCompat currentWindowInsets(Context context) {
        // getCurrentWindowMetrics exists only from API 30, so callers must check the version
        // before calling this.
        WindowInsets insets = context.getSystemService(WindowManager.class)
            .getCurrentWindowMetrics().getWindowInsets();
        return WindowInsetsCompat.toWindowInsetsCompat(insets, null);
    }
}
