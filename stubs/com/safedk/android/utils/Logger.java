// Stand-in for SafeDK's Logger, which no registry serves: it writes each message to the Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
