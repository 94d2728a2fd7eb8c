/*
 * Stand-in for the GPS plugin's service (outside code, not served by any registry): the app only
 * stops it.
 */
package com.vitorventurin.gps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class GPS extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
