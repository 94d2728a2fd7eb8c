/*
 * Keeps the MainActivity and the Handler passed in, for calls that the page makes through this
 * bridge object.
 */
package com.lanvazo.main;

import android.os.Handler;

/**
 * The page's bridge, added to the web view as "NativeHandler" by MainActivity.registerNativeHandler().
 */
public class NativeHandler {
    public static final String TAG = "NativeHandler";

    MainActivity activity;
    Handler handler;

    public NativeHandler(MainActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }
}
