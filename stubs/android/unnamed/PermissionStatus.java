// Stand-in for androidx ContextCompat.checkSelfPermission.
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Process;

public class PermissionStatus {
    public static int check(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(permission);
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
