// Stand-in for a crash-reporting key store (Crashlytics-like): keeps the values it is given; nothing is sent.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();
    private final Map<String, String> values = new HashMap<String, String>();
    private boolean loggedIn;
    private String userId;

    public static ConfigStore getInstance() {
        return instance;
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void putString(String key, String value) {
        values.put(key, value);
    }
}
