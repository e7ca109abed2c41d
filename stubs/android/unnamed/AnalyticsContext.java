// Stand-in for Google Analytics' service context: the application Context and a logger, for ConfigReader.
package unnamed;

import android.content.Context;
import android.util.Log;

public class AnalyticsContext {
    private final Context context;
    private final Logger logger = new Logger();

    public AnalyticsContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public Logger getLogger() {
        return logger;
    }

    public static class Logger {
        public void logMessage(String message) {
            Log.w("Analytics", message);
        }
    }
}
