/*
 * Sends each message to Android logcat at debug level under the package tag, prefixed with a fixed
 * label.
 */
package at.wana.schutzengel;

import android.util.Log;

public class FileLogger {

    public static void log(String s) {
        Log.d("at.wana.schutzengel", "FileLogger: " + s);
    }
}
