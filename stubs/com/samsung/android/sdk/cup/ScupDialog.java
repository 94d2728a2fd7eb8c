/*
 * Stand-in for the Samsung CUP SDK's ScupDialog: a screen on the Gear Fit watch (a device). It
 * keeps what the screen shows, calls onCreate after the constructor on the main thread as the
 * watch does, and lets a test press the watch's back key.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ScupDialog {
    public interface BackPressedListener {
        void onBackPressed(ScupDialog dialog);
    }

    private final Context context;
    private BackPressedListener backPressedListener;
    private boolean finished = false;
    final List<Object> widgets = new ArrayList<Object>();

    public ScupDialog(Context context) {
        this.context = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCreate();
            }
        });
    }

    public ScupDialog(Context context, int key) {
        this(context);
    }

    protected void onCreate() {
    }

    protected void onResume() {
    }

    public Context getContext() {
        return context;
    }

    public void setBackPressedListener(BackPressedListener listener) {
        backPressedListener = listener;
    }

    public void setWidgetAlignment(int alignment) {
    }

    public void update() {
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /** The widgets of this screen, in the order they were made. */
    public List<Object> getWidgets() {
        return widgets;
    }

    /** The watch's user presses back. */
    public void pressBack() {
        if (backPressedListener != null) backPressedListener.onBackPressed(this);
    }
}
