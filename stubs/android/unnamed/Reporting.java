// Stand-in for FirebaseCrashlytics' collection switch: keeps the setting it is given; nothing is sent.
package unnamed;

public class Reporting {
    private static final Reporting instance = new Reporting();
    private volatile boolean enabled;

    public static Reporting getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
