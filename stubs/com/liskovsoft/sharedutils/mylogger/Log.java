// Stand-in for the shared utilities' logger: formats the message and hands it on to android.util.Log.
package com.liskovsoft.sharedutils.mylogger;

public final class Log {
    private Log() {}

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }
}
