package com.melnetro.humqadam;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppServices;
import unnamed.AppUtil;
import unnamed.DeviceIdResult;
import unnamed.LoadingDialog;
import unnamed.PermissionRequester;
import unnamed.PermissionStatus;
import unnamed.ProviderUpdater;
import unnamed.Reporting;
import unnamed.SuccessListener;
import unnamed.WebClient;

public class App extends Activity
{
    public String deviceId = "";

    public SharedPreferences preferences;
    public static String userId = "";
    /**
     * Replaced by the section count from each login and restored from SurveySections on start.
     */
    public static int surveySectionCount = 18;

    public static int cameraRequestCode = 10001;
    public static String gpsLatitude = "";
    public static String gpsLongitude = "";
    public static int galleryRequestCode = 10002;
    public static String networkLatitude = "";
    public static String networkLongitude = "";
    public static int fileRequestCode = 10003;
    public static boolean isSyncRunning = false;
    public static ArrayList<String> queuedUploads = new ArrayList<String>();

    public LocationManager locationManager;
    public final LocationListener gpsListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(android.location.Location location)
        {
            gpsLatitude = String.valueOf(location.getLatitude());
            gpsLongitude = String.valueOf(location.getLongitude());
            Log.e("Humqadam", "Global :: Latitude: " + gpsLatitude + "  ,  Longitude: " + gpsLongitude + " ,  Provider: " + location.getProvider());

            // Positions are uploaded only while a user is logged in.
            if (!userId.equalsIgnoreCase("")) {
                new LocationUploadTask().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    public final LocationListener networkListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(android.location.Location location)
        {
            networkLatitude = String.valueOf(location.getLatitude());
            networkLongitude = String.valueOf(location.getLongitude());
            Log.e("Humqadam", "Global :: Latitude: " + networkLatitude + "  ,  Longitude: " + networkLongitude + " ,  Provider: " + location.getProvider());
            if(!App.userId.equalsIgnoreCase(""))
            {
                new LocationUploadTask().execute(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    };

    public LoadingDialog loadingDialog;
    /**
     * Fetches the latest published version; the label shows green only when the installed code is
     * at least the server's, and red otherwise or when the reply is not valid JSON.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public String doInBackground(Void... voids)
        {
            return WebClient.post("version.php", null);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonResults = new JSONObject(result);
                String status = jsonResults.getString("Status");
                if (status.equalsIgnoreCase("OK"))
                {
                    String latestVersion = jsonResults.getString("Version");
                    int latestVersionCode = Integer.parseInt(jsonResults.getString("Code"));

                    String installedVersion = "";
                    int versionCode = 0;
                    try {
                        installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                    }
                    catch (PackageManager.NameNotFoundException e) { }

                    // Both codes must be positive: 0 means the installed code could not be read,
                    // so an unreadable install is shown as outdated rather than current.
                    if(versionCode > 0 && latestVersionCode > 0 && versionCode >= latestVersionCode)
                    {
                        ((TextView)findViewById(R.id.tvVersion)).setText("Version: " + latestVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#6f9017"));
                    }
                    else
                    {
                        ((TextView)findViewById(R.id.tvVersion)).setText("Installed Version: " + installedVersion + "\nLatest     Version: " + latestVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
                    }
                }
            }
            catch (JSONException e)
            {
                ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
            }
            // Runs whether or not the reply parsed; any failure while closing the dialog is
            // ignored.
            try { loadingDialog.hide(); loadingDialog.dismiss(); } catch (Exception e){}
        }
    }

    /**
     * Tries an online login, or, when there is no connection, replays the last cached server reply
     * if the typed credentials match the stored username and password hash.
     */
    public class LoginTask extends AsyncTask<String, Void, String>
    {
        public String[] credentials;

        @Override
        public String doInBackground(String... params)
        {
            // Kept for onPostExecute, which stores the username and a fresh salted hash of this
            // password.
            credentials = params;
            String outputPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
            File outputDir = new File(outputPath);
            outputDir.mkdirs();
            // Every attempt first deletes EMIS*.jpg and SOR*.jpg in the humqadam folder; prefix
            // and extension are matched case-insensitively.
            String[] fileNames = outputDir.list(new FilenameFilter() { public boolean accept(File dir, String name) { return (name.toUpperCase().startsWith("EMIS") && name.toLowerCase().endsWith(".jpg")) || (name.toUpperCase().startsWith("SOR") && name.toLowerCase().endsWith(".jpg")); } });
            for (int i = 0; i < fileNames.length; i++)
            {
                new File(outputPath, fileNames[i]).delete();
            }

            if (!AppUtil.isConnected(getBaseContext()))
            {
                String username = getPreferences(App.this).getString("Username", "");
                String password = getPreferences(App.this).getString("Password", "");
                // Offline login needs a stored username that equals the typed one ignoring case, a
                // non-empty stored hash, and the typed password hashed with the stored salt to
                // give that same hash.
                if (!username.equalsIgnoreCase("") && username.equalsIgnoreCase(params[0]) && !password.equalsIgnoreCase("") && password.equals(hashPassword(params[1], getPreferences(App.this).getString("Salt", ""))))
                {
                    File loginFile = new File(getFilesDir(), "login.txt");
                    try
                    {
                        StringBuilder result = new StringBuilder("");
                        BufferedReader reader = new BufferedReader(new FileReader(loginFile));
                        String line;
                        while ((line = reader.readLine()) != null) { result.append(line); }
                        reader.close();

                        // An empty login.txt counts as no cached session.
                        if (!result.toString().equalsIgnoreCase(""))
                        {
                            return result.toString();
                        }
                        else
                        {
                            return "{'Status':'ERROR','Message':'Unable to Login, no Internet Connection found!'}";
                        }
                    }
                    catch (Exception e) { }
                }
                // Also reached when the credentials do not match or login.txt cannot be read.
                return "{'Status':'ERROR','Message':'Unable to Login, no Internet Connection found!'}";
            }

            ContentValues nameValuePairs = new ContentValues();
            nameValuePairs.put("Username", params[0]);
            nameValuePairs.put("Password", params[1]);
            nameValuePairs.put("DeviceId", getDeviceId(App.this));
            nameValuePairs.put("Version", String.valueOf(getCurrentVersionCode(getApplicationContext())));
            return WebClient.post("login.php", nameValuePairs);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonResults = new JSONObject(result);
                String status = jsonResults.getString("Status");
                if(status.equalsIgnoreCase("OK"))
                {
                    userId = jsonResults.getString("User");
                    // The number of survey sections comes from the Sections array and is saved
                    // below as SurveySections.
                    App.surveySectionCount = jsonResults.getJSONArray("Sections").length();

                    // Only a live login rewrites login.txt, so an offline replay never overwrites
                    // the cache; the members folder is emptied only then too.
                    if(AppUtil.isConnected(getBaseContext()))
                    {
                        try
                        {
                            File loginFile = new File(getFilesDir(), "login.txt");
                            BufferedWriter loginWriter = new BufferedWriter(new FileWriter(loginFile));
                            loginWriter.write(result);
                            loginWriter.close();
                        }
                        catch (Exception e) { }

                        String membersPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "members" + File.separator;
                        File membersFolder = new File(membersPath);
                        membersFolder.mkdirs();
                        String[] list = membersFolder.list();

                        for(int i = 0; i < list.length; i++)
                        {
                            String fileName = list[i];
                            if(fileName != null && !fileName.equalsIgnoreCase(""))
                            {
                                new File(membersPath + File.separator + fileName).delete();
                            }
                        }
                    }

                    SharedPreferences.Editor prefEditor = getPreferences(App.this).edit();
                    prefEditor.putString("Username", credentials[0]);
                    // A new random salt on every successful login; the hash is recomputed with it,
                    // so the offline check always pairs the latest salt and hash.
                    String salt = UUID.randomUUID().toString();
                    prefEditor.putString("Salt", salt);
                    // Only the salted hash is stored, never the typed password.
                    prefEditor.putString("Password", hashPassword(credentials[1], salt));
                    prefEditor.putString("User", userId);
                    prefEditor.putString("Name", jsonResults.getString("Name"));
                    prefEditor.putString("BoqItems", jsonResults.getString("BoqItems"));
                    prefEditor.putString("BoqUnits", jsonResults.getString("BoqUnits"));
                    prefEditor.putString("Reasons", jsonResults.getString("Reasons"));
                    prefEditor.putString("DocumentTypes", jsonResults.getString("DocumentTypes"));
                    prefEditor.putInt("SurveySections", App.surveySectionCount);
                    prefEditor.commit();

                    Intent startDashboard = new Intent(getApplicationContext(), Dashboard.class);
                    startActivity(startDashboard);
                    // Location updates start here as well because userId is set only now.
                    startLocationUpdates();
                }
                else
                {
                    Toast.makeText(getBaseContext(), jsonResults.getString("Message"), Toast.LENGTH_LONG).show();
                    ((EditText)findViewById(R.id.etUsername)).requestFocus();
                    ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
                }
            }
            catch (JSONException e)
            {
                ((Button) findViewById(R.id.btnLogin)).setEnabled(true);
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            try { loadingDialog.hide(); loadingDialog.dismiss(); } catch (Exception e){}
        }
    }

    /**
     * Called from onCreate, onResume and after login. Re-registering the same listener replaces
     * its earlier request rather than adding a second one.
     */
    public void startLocationUpdates()
    {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                // At most one update per 10 minutes (600000 ms) and only after moving 50 m; GPS
                // and network each have their own listener.
                locationManager.requestLocationUpdates (LocationManager.GPS_PROVIDER, 600000, 50, gpsListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                locationManager.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 600000, 50, networkListener);
            }
        }
        catch (SecurityException e) {}
    }

    /**
     * Sends the device id and version code; on OK the id and AppVersion are saved, otherwise the
     * in-memory device id is cleared.
     */
    public class DeviceRegistrationTask extends AsyncTask<Void, Void, String>
    {
        @Override
        public String doInBackground(Void... params)
        {
            try
            {
                if (userId == "")
                {
                    return "{'Status':'OK','Message':'Please Login first.'}";
                }

                ContentValues nameValuePairs = new ContentValues();
                nameValuePairs.put("DeviceId", getDeviceId(App.this));
                nameValuePairs.put("Version", String.valueOf(getCurrentVersionCode(getApplicationContext())));
                return WebClient.post("register.php", nameValuePairs);
            }
            catch (Exception e) { return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try.'}"; }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject jsonResults = new JSONObject(result);
                String status = jsonResults.getString("Status");
                if (status.equalsIgnoreCase("OK"))
                {
                    SharedPreferences.Editor prefEditor = getPreferences(App.this).edit();
                    int versionCode = getCurrentVersionCode(getApplicationContext());
                    prefEditor.putString("DeviceId", getDeviceId(App.this));
                    prefEditor.putInt("AppVersion", versionCode);
                    prefEditor.commit();
                } else {
                    // With the id cleared, later logins and registrations send an empty DeviceId.
                    setDeviceId(App.this, "");
                }
            }
            catch (JSONException e) { }
        }
    }

    /**
     * Sends one position; when offline it returns an empty string and the point is dropped, and
     * the reply is never read.
     */
    public class LocationUploadTask extends AsyncTask<String, Void, String>
    {
        @Override
        public String doInBackground(String... params)
        {
            if (!AppUtil.isConnected(getBaseContext()))
            {
                return "";
            }
            ContentValues nameValuePairs = new ContentValues();
            nameValuePairs.put("Latitude", params[0]);
            nameValuePairs.put("Longitude", params[1]);
            return WebClient.post("location.php", nameValuePairs);
        }

        @Override
        public void onPostExecute(String result) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app);

        AppServices.initialize(this);
        Reporting.getInstance().setEnabled(true);
        // Lets the screen turn on and show over the lock screen, and keeps it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        preferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
        ((EditText)findViewById(R.id.etPassword)).setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter triggers login, so one press submits once; returning
                // true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    login(null);
                    return true;
                }
                return false;
            }
        });

        // SyncService is forced to "N" on every start.
        if(!preferences.getString("SyncService", "").equalsIgnoreCase("N"))
        {
            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putString("SyncService", "N");
            prefEditor.commit();
        }

        // Only on API level 21 and below; if starting the update throws, the activity closes.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                ProviderUpdater.updateAsync(this, new ProviderUpdater.ProviderUpdateCallback()
                {
                    @Override
                    public void onUpdateFailed(int i, Intent intent) { }

                    @Override
                    public void onUpdated() {}
                });
            }
            catch (Exception e) { finish(); e.printStackTrace(); }
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The old assemblage folder is moved to humqadam only when humqadam does not exist yet.
        String prevPath = Environment.getExternalStorageDirectory().toString() + File.separator + "assemblage" + File.separator;
        File prevFolder = new File(prevPath);
        String newPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        File newFolder = new File(newPath);
        if(!newFolder.exists())
        {
            if(prevFolder.exists())
            {
                prevFolder.renameTo(newFolder);
            }
        }
        // If any of the four permissions is missing, all four are requested under code 999999,
        // which onRequestPermissionsResult matches.
        if (PermissionStatus.check(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || PermissionStatus.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || PermissionStatus.check(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || PermissionStatus.check(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA };
            PermissionRequester.requestPermissions(this, permissions, 999999);
        }

        userId = preferences.getString("User", "");
        // 18 is the same fallback as the field's initial value when no login has saved a count
        // yet.
        App.surveySectionCount = preferences.getInt("SurveySections", 18);
        startLocationUpdates();

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new SuccessListener<DeviceIdResult>()
        {
            @Override
            public void onSuccess(DeviceIdResult instanceIdResult)
            {
                // The id is stored first so the registration task below can send it; registration
                // runs only for a logged-in user.
                String deviceId = instanceIdResult.getId();
                setDeviceId(App.this, deviceId);
                if (!userId.equalsIgnoreCase(""))
                {
                    new DeviceRegistrationTask().execute();
                }
            }
        });

        try
        {
            ProviderUpdater.update(getApplicationContext());
            SSLContext sc = SSLContext.getInstance("TLSv1.2");
            sc.init(null, null, null);
            sc.createSSLEngine();
        }
        catch (Exception e) { }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 999999:
                // An empty result array, as from a cancelled request, counts as denied; every
                // entry must be granted.
                boolean granted = grantResults.length > 0;
                for (int result : grantResults) granted = granted && result == PackageManager.PERMISSION_GRANTED;
                if (granted)
                {
                    // The activity restarts so onCreate runs again with the permissions in place.
                    finish();
                    startActivity(new Intent(getApplicationContext(), App.class));
                }
                else
                {
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Nothing here runs until all four permissions are granted.
        if (PermissionStatus.check(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && PermissionStatus.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && PermissionStatus.check(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && PermissionStatus.check(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            AppUtil.checkPermissions(this, this);

            // Integer.MIN_VALUE as default makes the first run always differ from any real code,
            // including 0, so a fresh install takes the reset path.
            int oldVersionCode = preferences.getInt("AppVersion", Integer.MIN_VALUE);
            int newVersionCode = getCurrentVersionCode(getBaseContext());
            if (oldVersionCode != newVersionCode)
            {
                // A version change logs the user out: User is cleared, the cached login reply is
                // deleted so offline login cannot replay it, and saved members are removed before
                // the restart.
                SharedPreferences.Editor prefEditor = preferences.edit();
                prefEditor.putInt("AppVersion", newVersionCode);
                prefEditor.putString("SyncService", "N");
                prefEditor.putString("User", "");
                prefEditor.commit();

                File loginFile = new File(getFilesDir(), "login.txt");
                if (loginFile.exists())
                {
                    loginFile.delete();
                }
                userId = "";
                String membersPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "members" + File.separator;
                File membersFolder = new File(membersPath);
                membersFolder.mkdirs();
                String[] list = membersFolder.list();

                for (int i = 0; i < list.length; i++)
                {
                    String fileName = list[i];
                    if (fileName != null && !fileName.equalsIgnoreCase(""))
                    {
                        new File(membersPath + File.separator + fileName).delete();
                    }
                }

                finish();
                Intent startApp = new Intent(getApplicationContext(), App.class);
                startApp.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startApp.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startApp);
            }

            userId = preferences.getString("User", "");
            startLocationUpdates();
            // A logged-in user goes straight to the Dashboard; otherwise the login form is reset
            // and the version check runs.
            if (!userId.equalsIgnoreCase(""))
            {
                Intent startDashboard = new Intent(getApplicationContext(), Dashboard.class);
                startDashboard.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(startDashboard);
            }
            else
            {
                String username = preferences.getString("Username", "");
                EditText etUsername = (EditText) findViewById(R.id.etUsername);
                EditText etPassword = (EditText) findViewById(R.id.etPassword);
                Button btnLogin = (Button) findViewById(R.id.btnLogin);
                etUsername.setText(username);
                // The password field is always cleared; focus goes to it when a username is
                // remembered.
                etPassword.setText("");
                if (username.equalsIgnoreCase(""))
                {
                    etUsername.requestFocus();
                }
                else
                {
                    etPassword.requestFocus();
                }
                btnLogin.setEnabled(true);
                loadingDialog = LoadingDialog.show(App.this);
                new VersionCheckTask().execute();
            }

            // Sync runs only while online and logged in.
            if (AppUtil.isConnected(getBaseContext()) && !userId.equalsIgnoreCase(""))
            {
                AppUtil.syncData(getBaseContext(), this);
            }
        }
    }

    /**
     * Bound to the login button and to Enter in the password field. Both fields must be non-empty;
     * the button stays disabled until LoginTask reports a failure.
     */
    public void login(View view)
    {
        EditText username = (EditText) findViewById(R.id.etUsername);
        EditText password = (EditText) findViewById(R.id.etPassword);
        Button login = (Button) findViewById(R.id.btnLogin);
        String usernameValue = username.getText().toString();
        String passwordValue = password.getText().toString();
        if (usernameValue.length() == 0)
        {
            Toast.makeText(getBaseContext(), "Please enter your Username", Toast.LENGTH_LONG).show();
            username.requestFocus();
            return;
        }
        if (passwordValue.length() == 0)
        {
            Toast.makeText(getBaseContext(), "Please enter your Password", Toast.LENGTH_LONG).show();
            password.requestFocus();
            return;
        }
        login.setEnabled(false);
        loadingDialog = LoadingDialog.show(App.this);
        new LoginTask().execute(usernameValue, passwordValue);
    }

    public void playStore(View view)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getCurrentVersionCode(Context context)
    {
        return readVersionCode(context);
    }

    public static int readVersionCode(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e) { return 0; }
    }

    public static String getDeviceId(App app)
    {
        return app.deviceId;
    }

    /**
     * Returns the value it was given.
     */
    public static String setDeviceId(App app, String value)
    {
        app.deviceId = value;
        return value;
    }

    // Salted PBKDF2 of the password: the preferences keep no password for the offline login
    public static String hashPassword(String password, String salt)
    {
        try
        {
            // PBKDF2 with HMAC-SHA1, 10000 iterations and a 256-bit output: 32 bytes, which Base64
            // without wrapping turns into 44 characters. Any failure returns an empty string,
            // which the offline check never accepts as a stored hash.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        }
        catch (Exception e) { return ""; }
    }

    /**
     * Returns the preferences opened in onCreate; null before onCreate has run.
     */
    public static SharedPreferences getPreferences(App app)
    {
        return app.preferences;
    }
}
