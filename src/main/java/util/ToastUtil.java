/*
 * Shows short toasts with the context App passes to init, so init must run before show.
 */
package util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
