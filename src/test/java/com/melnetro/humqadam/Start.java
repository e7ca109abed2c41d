package com.melnetro.humqadam;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// Starts the app in its host (README: mvn test -Dtest=Start): the backend stand-in, the granted permissions, the
// launcher Activity; its screen goes to target/screens/start.png and its visible texts are printed.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Resolves the launcher from the manifest's launch intent, so the test follows whichever
     * Activity the manifest names. A package without a launcher entry makes the intent null and
     * the test fails here.
     */
    @Test
    public void start() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TextView version = activity.findViewById(R.id.tvVersion);
        // Captures only after tvVersion has text, so the image and the printout show the filled
        // label rather than an empty one.
        Host.waitFor(() -> version.getText().length() > 0);

        View root = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup(). A width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/start.png");
        // FileOutputStream does not create directories, so target/screens must exist before it
        // opens.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + launcher.getSimpleName() + " -> " + png);
        print(root);
        server.stop();
    }

    /**
     * Prints the visible texts depth-first. A view that is not VISIBLE is skipped together with
     * its whole subtree.
     */
    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // The hint, in brackets, is used only when the text is empty. A field with neither
            // text nor hint prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  " + shown);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
