// Stand-in for the Carbon (solralio) SDK logger: hands on to android.util.Log.
package com.solralio.utilities;

import android.app.Application;

public class Log {

    /** The Android log needs no set-up. */
    public static void initialize(Application application) {
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
