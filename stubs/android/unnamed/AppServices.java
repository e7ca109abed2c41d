// Stand-in for FirebaseApp: initialize(Context) keeps the application context for the other Firebase stand-ins; nothing is sent.
package unnamed;

import android.content.Context;

public class AppServices {
    private static Context context;

    public static void initialize(Context context) {
        AppServices.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
