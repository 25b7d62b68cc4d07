// Stand-in for transport-runtime's logging.Logging: tags prefixed "TRuntime.", and its error and debug logs.
package util;

import android.util.Log;

public final class Logging {
    public static String tagFor(String tag) {
        return "TRuntime." + tag;
    }

    public static void logFailure(String tag, String message, Exception e) {
        Log.e(tagFor(tag), message, e);
    }

    public static void logFormatted(String tag, String format, Object arg) {
        String fullTag = tagFor(tag);
        if (Log.isLoggable(fullTag, Log.DEBUG)) {
            Log.d(fullTag, String.format(format, arg));
        }
    }
}
