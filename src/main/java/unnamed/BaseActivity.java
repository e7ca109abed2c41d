package unnamed;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Plain framework Activity.
 */
public class BaseActivity extends Activity {

    /**
     * Gives callers the support-library method name, backed by the framework FragmentManager.
     */
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
