/*
 * Logs through Log.d only while the constant isDebug flag is true.
 */
package valnorio.dailyyoga.hips;

import android.util.Log;

public class DebugTool {
    private static final boolean isDebug = true;

    public static void debug(String tag, String debugInfo) {
        if (isDebug) {
            Log.d(tag, debugInfo);
        }
    }
}
