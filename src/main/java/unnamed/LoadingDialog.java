package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog extends Dialog {

    private LoadingDialog(Activity activity) {
        super(activity);
    }

    /**
     * A spinner the user can't dismiss by Back or by touching outside. Callers must dismiss the
     * returned dialog themselves.
     */
    public static LoadingDialog show(Activity activity) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setPadding(40, 40, 40, 40);
        dialog.setContentView(progressBar);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
