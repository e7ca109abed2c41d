package unnamed;

import android.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Public no-argument constructor, so the framework can recreate the fragment after a restart.
     */
    public BaseDialogFragment() {
        super();
    }
}
