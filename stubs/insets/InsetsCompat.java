// Stand-in for androidx's window insets wrapper.
package insets;

import android.view.View;
import android.view.WindowInsets;

public final class InsetsCompat {
    public final WindowInsets insets;

    private InsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    public static InsetsCompat from(View view, WindowInsets insets) {
        return new InsetsCompat(insets);
    }
}
