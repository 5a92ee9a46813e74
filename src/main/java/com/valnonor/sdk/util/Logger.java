/*
 * Writes debug-level lines under the single tag "ValnonorSDK".
 */
package com.valnonor.sdk.util;

import android.util.Log;

public class Logger {
    public static void msg(String msg) {
        Log.d("ValnonorSDK", msg);
    }
}
