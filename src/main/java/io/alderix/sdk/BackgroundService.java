package io.alderix.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's process, and so the SDK's scanning, alive in the background.
 */
public class BackgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate this service after it kills the process, which
        // keeps scanning going.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means nothing can bind to this service; it is only ever started.
        return null;
    }
}
