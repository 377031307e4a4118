package com.midevia.magicBox.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by NetSpeedTest while a speed test runs and stopped when it ends. The activity reads the
 * stream and measures the rate itself, so this service does no work: while started it only marks
 * the process as busy with a running service.
 */
public class Net_Service extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
