/*
 * Stand-in for the hybrid host framework's foreground service (not the real framework): a plain
 * service with no behaviour of its own.
 */
package com.worklight.androidgap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WLForegroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
