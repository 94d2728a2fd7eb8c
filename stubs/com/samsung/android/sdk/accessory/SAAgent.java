/*
 * Stand-in for the Samsung accessory SDK's SAAgent: the service that an app's agent extends.
 * Only the members SAAgent$4 calls. It has no inner classes, so that none compiles to
 * SAAgent$4.class.
 */
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

public abstract class SAAgent extends Service {
    static final String a_3 = "SAAgent";

    /** The agent's own thread, on which find results reach it. */
    Handler c_2;
    private HandlerThread thread;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(a_3);
        thread.start();
        c_2 = new Handler(thread.getLooper());
    }

    @Override
    public void onDestroy() {
        thread.quit();
        c_2 = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called on c_2's thread when a find result arrives, before the agent hears of it. */
    static void access$5000(SAAgent agent) {
        Log.d(a_3, "find result for " + agent.getClass().getSimpleName());
    }

    protected void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result) {
    }

    protected void onPeerAgentUpdated(SAPeerAgent peerAgent, int result) {
    }
}
