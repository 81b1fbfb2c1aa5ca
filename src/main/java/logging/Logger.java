/*
 * Sends debug and error lines to Logcat under one tag, formatting messages with String.format.
 */
package logging;

import android.util.Log;

/**
 * The app's logger, to android.util.Log.
 */
public final class Logger {
    private static final String TAG = "BeginnerApp";

    public static void debug(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void error(Throwable throwable) {
        // String.valueOf turns a throwable without a message into the text null.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void error(Throwable throwable, String format, Object... args) {
        Log.e(TAG, String.format(format, args), throwable);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, String.format(format, args));
    }
}
