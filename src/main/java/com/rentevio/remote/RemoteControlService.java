package com.rentevio.remote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The remote-control service that AppState binds.
 */
public class RemoteControlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
