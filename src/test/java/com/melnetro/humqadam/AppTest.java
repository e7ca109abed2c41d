package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.storage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric tests of the launcher activity App: permissions, online and offline login, the
 * version check, device registration, location posting and app updates. Host supplies the local
 * server and shared helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    static final String[] PERMISSIONS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA };

    @Test
    public void launcherShowsLoginFormWiredToLogin() throws Exception
    {
        Host.startServer();
        Host.grantPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(App.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(App.class, launch).setup().get();
        assertTrue(activity.findViewById(R.id.etUsername).isShown());
        assertTrue(activity.findViewById(R.id.etPassword).isShown());
        View login = activity.findViewById(R.id.btnLogin);
        // An empty username is refused before any request is made.
        assertTrue(login.performClick());
        assertEquals("Please enter your Username", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartAsksPermissionsRestartsWhenGrantedFinishesWhenRefused() throws Exception
    {
        // A cleared session makes each launch take the login path and ask for permissions.
        App.userId = "";
        App refused = Robolectric.buildActivity(App.class).setup().get();
        App partly = Robolectric.buildActivity(App.class).setup().get();
        App granted = Robolectric.buildActivity(App.class).setup().get();
        // Checks the last request: code 999999 and the four permissions in this order.
        ShadowActivity.PermissionsRequest request = shadowOf(granted).getLastRequestedPermission();
        assertEquals(999999, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        // Empties the started-activity queue, so later checks see only restarts.
        started(); // drop the permission dialogs
        // Any denied result shows the toast and finishes with no restart.
        refused.onRequestPermissionsResult(999999, PERMISSIONS, new int[] { PackageManager.PERMISSION_DENIED, -1, -1, -1 });
        assertEquals("Requested Permissions are required for this App to Operate.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertTrue(started().isEmpty());
        partly.onRequestPermissionsResult(999999, PERMISSIONS, new int[] { 0, 0, 0, PackageManager.PERMISSION_DENIED });
        assertTrue(partly.isFinishing());
        assertTrue("no restart while one is refused", started().isEmpty());

        // Granted first, so the restarted launch finds every permission.
        Host.grantPermissions();
        granted.onRequestPermissionsResult(999999, PERMISSIONS, new int[] { 0, 0, 0, 0 });
        assertTrue(granted.isFinishing());
        // A full grant finishes and restarts App exactly once.
        assertEquals(List.of(App.class.getName()), started());
    }

    @Test
    public void loginOnlineSavesAnswerEmptiesMembersAndOpensDashboard() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.grantPermissions();
        File member = write(storage("members/1001-1.txt"), "{}");
        App app = open();
        submit(app, "officer", "officer123");
        // Login runs in the background, so the test waits for userId.
        Host.waitFor(() -> !App.userId.isEmpty());
        assertEquals(List.of(Dashboard.class.getName()), started());

        JSONObject sent = server.received("login.php").get(0);
        assertEquals("officer", sent.getString("Username"));
        assertEquals("officer123", sent.getString("Password"));
        // DeviceId must match App.getDeviceId; Version is the version code as a string.
        assertEquals(App.getDeviceId(app), sent.getString("DeviceId"));
        assertEquals("1", sent.getString("Version"));
        // The server answer is kept in the app's private files folder.
        JSONObject saved = new JSONObject(read(loginFile()));
        assertFalse("not on shared storage", storage("login.txt").exists());
        assertEquals("OK", saved.getString("Status"));
        assertEquals("1", saved.getString("User"));
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", 0);
        assertEquals("1", prefs.getString("User", ""));
        for (String key : new String[] { "Name", "BoqItems", "BoqUnits", "Reasons", "DocumentTypes" })
            assertEquals(saved.getString(key), prefs.getString(key, ""));
        assertEquals(saved.getJSONArray("Sections").length(), prefs.getInt("SurveySections", 0));
        // A password is stored, but never as the typed text.
        assertFalse(prefs.getString("Password", "").isEmpty() || prefs.getString("Password", "").contains("officer123"));
        // A successful online login deletes queued member files and leaves their folder empty.
        assertFalse(member.exists());
        assertEquals(0, member.getParentFile().list().length);
    }

    @Test
    public void loginRefusesEmptyPasswordAndWrongPassword() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.grantPermissions();
        App app = open();
        Button login = (Button) app.findViewById(R.id.btnLogin);
        submit(app, "officer", "");
        assertEquals("Please enter your Password", ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("login.php").isEmpty());

        submit(app, "officer", "wrong");
        // The button stays disabled while the request runs and comes back when the answer arrives.
        assertFalse(login.isEnabled());
        Host.waitFor(login::isEnabled);
        assertEquals("Invalid Username or Password!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.received("login.php").size());
        assertEquals("", App.userId);
        assertFalse(loginFile().exists());
        assertTrue(started().isEmpty());
    }

    @Test
    public void loginOfflineAcceptsOnlyTheLastOnlineCredentials() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.login("sde", "sde123");
        String answer = read(loginFile());
        // the app has no logout: end the session, keeping login.txt and the saved credentials
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("User", "").commit();
        App.userId = "";
        App app = open();
        started();
        // Still online: the server refuses this attempt.
        submit(app, "officer", "mistyped");
        Host.waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Invalid Username or Password!", ShadowToast.getTextOfLatestToast());
        // From here there is no network, so login is checked against the saved credentials.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        submit(app, "officer", "mistyped");
        Host.waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("Unable to Login, no Internet Connection found!", ShadowToast.getTextOfLatestToast());
        assertEquals("", App.userId);
        // The password comparison is case-sensitive.
        submit(app, "sde", "SDE123");
        Host.waitFor(() -> app.findViewById(R.id.btnLogin).isEnabled());
        assertEquals("", App.userId);

        submit(app, "sde", "sde123");
        Host.waitFor(() -> !App.userId.isEmpty());
        assertEquals("4", App.userId);
        assertEquals(List.of(Dashboard.class.getName()), started());
        // Two requests in all, Host.login and the refused one; offline logins send none.
        assertEquals(2, server.received("login.php").size());
        // An offline login leaves the saved answer unchanged.
        assertEquals(answer, read(loginFile()));
    }

    @Test
    public void versionShowsGreenWhenCurrentAndRedWhenNewerPublished() throws Exception
    {
        // A separate server with an empty data folder, so no newer version is published.
        File data = Files.createTempDirectory("humqadam-server").toFile();
        BackendServer server = BackendServer.start(0, data);
        System.setProperty("humqadam.server", "http://localhost:" + server.port() + "/");
        Host.grantPermissions();
        TextView version = (TextView) open().findViewById(R.id.tvVersion);
        Host.waitFor(() -> version.getText().length() > 0);
        assertEquals("Version: 1.0", version.getText().toString());
        // Green when the installed version is current.
        assertEquals(Color.parseColor("#6f9017"), version.getCurrentTextColor());

        // Publishing a higher code makes the next launch show both versions, in red.
        write(new File(data, "version.json"), "{\"Version\": \"1.1\", \"Code\": 2}");
        TextView outdated = (TextView) open().findViewById(R.id.tvVersion);
        Host.waitFor(() -> outdated.getText().length() > 0);
        assertEquals("Installed Version: 1.0\nLatest     Version: 1.1", outdated.getText().toString());
        assertEquals(Color.parseColor("#d60000"), outdated.getCurrentTextColor());
        server.stop();
    }

    @Test
    public void loggedInStartRegistersDevice() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.login("officer", "officer123");
        // Host.login alone doesn't register the device; the next logged-in start does.
        assertTrue(server.received("register.php").isEmpty());
        App app = Robolectric.buildActivity(App.class).setup().get();
        SharedPreferences prefs = app.getSharedPreferences("UserInfo", 0);
        Host.waitFor(() -> !prefs.getString("DeviceId", "").isEmpty());
        JSONObject sent = server.received("register.php").get(0);
        // Registration uses the same device id as login.
        assertEquals(server.received("login.php").get(0).getString("DeviceId"), sent.getString("DeviceId"));
        assertEquals(sent.getString("DeviceId"), prefs.getString("DeviceId", ""));
        assertEquals("1", sent.getString("Version"));
        assertEquals(1, prefs.getInt("AppVersion", 0));
    }

    @Test
    public void locationFixesWhileLoggedInArePosted() throws Exception
    {
        BackendServer server = Host.startServer();
        Host.grantPermissions();
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so its fix is delivered too.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        App app = Robolectric.buildActivity(App.class).setup().get();
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.5, 74.3));
        // Fixes are tracked before login but not posted.
        Host.waitFor(() -> App.gpsLatitude.equals("31.5"));
        assertTrue(server.received("location.php").isEmpty());

        submit(app, "officer", "officer123");
        Host.waitFor(() -> !App.userId.isEmpty());
        // The main looper clock moves 11 minutes ahead before the next fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, 31.52, 74.35));
        shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 31.6, 74.4));
        Host.waitFor(() -> server.received("location.php").size() >= 2);
        List<String> posted = new ArrayList<String>();
        for (JSONObject sent : server.received("location.php")) posted.add(sent.getString("Latitude") + "," + sent.getString("Longitude"));
        // Post order is not fixed, so the list is sorted before comparing.
        posted.sort(null);
        assertEquals(List.of("31.52,74.35", "31.6,74.4"), posted);
    }

    @Test
    public void appUpdateClearsSessionButLoggedInStartGoesToDashboard() throws Exception
    {
        Host.startServer();
        Host.login("officer", "officer123");
        File member = write(storage("members/1001-1.txt"), "{}");
        started();
        App app = Robolectric.buildActivity(App.class).setup().get();
        assertEquals(List.of(Dashboard.class.getName()), started());
        assertFalse(app.isFinishing());

        // A higher version code stands for an app update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        App updated = Robolectric.buildActivity(App.class).setup().get();
        // After an update the session ends and App restarts.
        assertTrue(updated.isFinishing());
        assertEquals(List.of(App.class.getName()), started());
        SharedPreferences prefs = updated.getSharedPreferences("UserInfo", 0);
        assertEquals("", prefs.getString("User", "x"));
        assertEquals(2, prefs.getInt("AppVersion", 0));
        assertEquals("", App.userId);
        assertFalse(loginFile().exists());
        assertFalse(member.exists());
        // The username field is refilled; the password is not.
        assertEquals("officer", ((EditText) updated.findViewById(R.id.etUsername)).getText().toString());
        assertEquals("", ((EditText) updated.findViewById(R.id.etPassword)).getText().toString());
    }

    @Test
    public void playStoreLinksThisAppsOwnPackage() throws Exception
    {
        Host.startServer();
        Host.grantPermissions();
        App app = open();
        assertTrue(app.findViewById(R.id.tvVersion).performClick());
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The link targets this app's own package on the store.
        assertEquals("market://details?id=com.melnetro.humqadam", market.getDataString());
    }

    /** The login screen as the user sees it; a fresh install restarts it once (new version code). */
    private static App open()
    {
        App.userId = "";
        App app = Robolectric.buildActivity(App.class).setup().get();
        // A first run finishes and restarts itself, so the restarted screen is built from its
        // intent.
        return app.isFinishing() ? Robolectric.buildActivity(App.class, shadowOf(app).getNextStartedActivity()).setup().get() : app;
    }

    private static void submit(Activity app, String username, String password)
    {
        ((EditText) app.findViewById(R.id.etUsername)).setText(username);
        ((EditText) app.findViewById(R.id.etPassword)).setText(password);
        assertTrue(app.findViewById(R.id.btnLogin).performClick());
    }

    /** The activities started since the last call, in order (Robolectric hands them out last first). */
    private static List<String> started()
    {
        List<String> names = new ArrayList<String>();
        // Intents without a component, such as view intents, are listed by their action.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            names.add(0, next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
        return names;
    }

    private static Location fix(String provider, double latitude, double longitude)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Time and elapsed realtime make the fix complete and current, so the location manager
        // delivers it.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static File write(File file, String text) throws Exception
    {
        // Parent folders are made so files can be placed before the app creates them.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static File loginFile()
    {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "login.txt");
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
