package com.melnetro.humqadam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The host's part for the tests and the start launcher: the backend stand-in, the permissions a user grants,
// and waiting for the app's background work to post back to the main looper.
public final class Host
{
    /**
     * Static so that it spans tests; each test clears it at startServer.
     */
    private static final List<SyncService> syncPasses = new ArrayList<SyncService>();

    /** Starts the backend stand-in for a new test, after ending the sync passes earlier tests left waiting. */
    public static BackendServer startServer() throws Exception
    {
        // A pass from an earlier test can still have work waiting on its executor. Shutting it
        // down first stops that work from rescanning storage or reaching this test's server.
        for (SyncService pass : syncPasses) if (pass.executor != null) pass.executor.shutdownNow();
        syncPasses.clear();
        // The port the server reports goes into the humqadam.server property, so the app's
        // requests reach this instance and not one from an earlier test.
        BackendServer server = BackendServer.start(0, Files.createTempDirectory("humqadam-server").toFile());
        System.setProperty("humqadam.server", "http://localhost:" + server.port() + "/");
        return server;
    }

    public static void grantPermissions()
    {
        // Granted on the shadow application, so the app's runtime permission checks pass without a
        // dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
    }

    /** Logs in through the login screen as a user does, and returns the Intent of the Dashboard it opens. */
    public static Intent login(String username, String password) throws Exception
    {
        // App keeps these as statics that survive between tests. userId must start empty, or the
        // wait after the click returns at once.
        App.userId = "";
        App.queuedUploads.clear();
        App.isSyncRunning = false;
        grantPermissions();
        App app = Robolectric.buildActivity(App.class).setup().get();
        waitFor(() -> app.loadingDialog == null || !app.loadingDialog.isShowing()); // the version check's dialog covers the form until it answers
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        app.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> !App.userId.isEmpty());
        Intent started;
        // The login screen may start other screens as well. Started intents are drained in order
        // and the first Dashboard one is returned; an empty queue fails the test.
        while ((started = shadowOf(app).getNextStartedActivity()) != null)
            if (started.getComponent().getClassName().equals(Dashboard.class.getName())) return started;
        throw new AssertionError("Dashboard not opened");
    }

    /** Starts one pass of SyncService as the system does for startService, on a new instance. */
    public static SyncService runSync()
    {
        // Reset first, because the flag is static and outlives the pass that set it.
        App.isSyncRunning = false;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SyncService.class);
        // onHandleIntent is called on the test thread, so the pass runs to its return before this
        // method goes on. Work it leaves on its executor keeps running, so the pass is kept for
        // startServer to shut down.
        SyncService service = Robolectric.buildIntentService(SyncService.class, intent).create().get();
        service.onHandleIntent(intent);
        syncPasses.add(service);
        return service;
    }

    /** Writes a real JPEG where a camera or picker would leave one. */
    public static File writeJpeg(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        // 64×48 solid blue, saved as a JPEG file. Such a file begins with byte 0xFF, which the
        // upload checks look for.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return file;
    }

    /**
     * For example, storage("QA7") is <external storage>/humqadam/QA7.
     */
    public static File storage(String path) { return new File(Environment.getExternalStorageDirectory(), "humqadam/" + path); }

    public static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    public static String text(Activity activity, int id) { return text(activity.getWindow().getDecorView(), id); }

    public static void type(View root, int id, String value) { ((EditText) root.findViewById(id)).setText(value); }

    public static void type(Activity activity, int id, String value) { type(activity.getWindow().getDecorView(), id, value); }

    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // The limit is 60 s. Between checks a 20 ms sleep lets background threads go on.
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            // Idling before each check runs callbacks the app's background work has posted, so a
            // result posted just before the check counts.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            Thread.sleep(20);
        }
    }
}
