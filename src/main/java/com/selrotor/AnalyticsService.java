/*
 * An empty started service: onBind returns null, so nothing can bind to it.
 */
package com.selrotor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AnalyticsService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
