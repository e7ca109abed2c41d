// Stand-in for Play services' ProviderInstaller: this host has no security provider to update.
package unnamed;

import android.content.Context;
import android.content.Intent;

public class ProviderUpdater {
    public static void update(Context context) { }

    /**
     * Reports success at once; Play services reports asynchronously.
     */
    public static void updateAsync(Context context, ProviderUpdateCallback callback) {
        callback.onUpdated();
    }

    public interface ProviderUpdateCallback {
        void onUpdateFailed(int errorCode, Intent recoveryIntent);

        void onUpdated();
    }
}
