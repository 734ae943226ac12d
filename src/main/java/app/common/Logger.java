/*
 * Sends every log message to Android's debug level under the given tag.
 */
package app.common;

import android.util.Log;

public class Logger {

    public static void log(String tag, String content) {
        Log.d(tag, content);
    }

}
