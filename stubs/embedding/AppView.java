// Stand-in for the Flutter view.
package embedding;

import android.content.Context;
import android.view.View;

public class AppView extends View {
    public AppView(Context context) {
        super(context);
    }
}
