package com.liskovsoft.smartyoutubetv2.common.misc;

import com.liskovsoft.sharedutils.mylogger.Log;

/** One-line trace of the app's network work. */
public final class NetPath {
    private static final String TAG = "NetPath";

    private NetPath() {}

    public static void log(String line) {
        Log.d(TAG, "%s", line);
    }
}
