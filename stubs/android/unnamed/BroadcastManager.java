// Stand-in for androidx LocalBroadcastManager: broadcasts through the application Context, limited to this package.
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class BroadcastManager {
    private static BroadcastManager instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> filters = new HashMap<BroadcastReceiver, IntentFilter>();

    private BroadcastManager(Context context) {
        this.context = context;
    }

    public static synchronized BroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new BroadcastManager(application);
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (filters) {
            filters.put(receiver, filter);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (filters) {
            filters.remove(receiver);
        }
        context.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        // Goes through the system, unlike LocalBroadcastManager, which dispatches within the
        // process; the result only reports a matching registered filter.
        context.sendBroadcast(intent);
        synchronized (filters) {
            for (IntentFilter filter : filters.values()) {
                if (filter.match(context.getContentResolver(), intent, false, "BroadcastManager") >= 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
