/*
 * Stand-in for ActiveAndroid's Log: a small working replacement written for this project. It
 * forwards to android.util.Log.
 */
package com.activeandroid.util;

public final class Log {
    private static final String TAG = "ActiveAndroid";

    private Log() {
    }

    public static int i(String msg) {
        return android.util.Log.i(TAG, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }
}
