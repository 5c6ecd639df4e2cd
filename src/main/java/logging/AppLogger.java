/*
 * Static wrappers pass each tag and message to android.util.Log at debug, info, warn or error
 * level. The debug and error methods also have a form that takes a throwable.
 */
package logging;

import android.util.Log;

/**
 * Static logging facade over {@link Log}.
 */
public final class AppLogger {

    /**
     * The class has only static methods and cannot be instantiated.
     */
    private AppLogger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        Log.d(tag, message, t);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
