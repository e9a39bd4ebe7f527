/*
 * A base service that cannot be bound: onBind returns null, so subclasses run only as started
 * services.
 */
package com.teldedex.batteryguru.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CustomService extends Service {

    public String TAG;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
