// Stand-in for FirebaseMessagingService: a start Intent carrying title/body extras is delivered to p(ek1) as a push message.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import unnamed.ek1;

public class FirebaseMessagingService extends Service {
    public void p(ek1 message) { }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            p(new ek1(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
