/*
 * Reacts to connectivity broadcasts. When the active network is both available and connected, it
 * starts SyncService; otherwise it broadcasts the "INTERNET_DISCONNECTED" action for other
 * components.
 */
package com.melnetro.humqadam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class InternetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which sends that case to
        // the disconnected branch.
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            Log.e("Humqadam", "Internet Connected");
            context.startService(new Intent(context, SyncService.class));
        } else {
            Log.e("Humqadam", "Internet Disconnected");
            context.sendBroadcast(new Intent("INTERNET_DISCONNECTED"));
        }
    }
}
