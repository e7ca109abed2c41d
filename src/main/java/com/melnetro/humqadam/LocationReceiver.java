/*
 * Declares a broadcast receiver whose onReceive ignores the incoming intent and does nothing.
 */
package com.melnetro.humqadam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
