/*
 * Shows counts of entries saved in a humqadam folder on external storage, lists those entries, and
 * opens a school by its EMIS code. CountEntriesTask scans the folder's subfolders and fills four
 * count tiles; onResume starts it, and so does each DATA_ENTRY_SYNC broadcast. Each list method
 * sets listType and starts LoadEntriesTask, which reads the matching folders' JSON files into rows
 * and gives unfinished inspections a Resume button. checkEmisCode starts CheckSchoolTask, which
 * looks the code up in cached login.txt data when offline or posts it to check-school.php when
 * online, then opens ActionsList with the school's fields as extras. The progressDialog opened by
 * checkEmisCode or a list method is closed by the onPostExecute of the task it starts.
 */
package com.melnetro.humqadam;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.ConfigStore;
import unnamed.BroadcastManager;
import unnamed.WebClient;
import unnamed.AppUtil;

/**
 * The three inner tasks are non-static, so they read this activity's fields and views directly,
 * including listType and progressDialog.
 */
public class Dashboard extends BaseActivity {

    /**
     * Set by checkEmisCode and each list method just before they start a task, and closed by that
     * task's onPostExecute. Starting another task replaces the reference, so only the newest
     * dialog is reachable from here.
     */
    public LoadingDialog progressDialog;

    /**
     * Holds one of "Inspection", "SOR", "Survey" or "Documentation" once a list method has run.
     * While it is still empty, LoadEntriesTask matches no folder branch and returns an empty list.
     */
    public String listType = "";

    /**
     * Recounts on each broadcast it receives; onCreate registers it for DATA_ENTRY_SYNC and
     * onDestroy unregisters it, so the two calls must stay paired.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new CountEntriesTask().execute();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        // Marks the config store as logged in and saves App.userId both as the user id and under
        // the "User" key, before the empty-id check below.
        ConfigStore cfg = ConfigStore.getInstance();
        cfg.setLoggedIn(true);
        cfg.setUserId(App.userId);
        cfg.putString("User", App.userId);

        // finish() does not return from onCreate, so the listener and receiver setup below still
        // runs when the user id is empty.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        EditText etEmisCode = (EditText) findViewById(R.id.etEmisCode);
        // Enter in the EMIS field submits the same way the Go button does, passing a null view.
        // Returning true consumes only Enter's key-down; every other key returns false and is
        // handled by the EditText as usual.
        etEmisCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    checkEmisCode(null);
                    return true;
                }
                return false;
            }
        });

        // Keeps the soft keyboard closed when the dashboard opens, even though the EMIS field can
        // take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Refresh the counts whenever entries get synced
        BroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("DATA_ENTRY_SYNC"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same receiver instance registered in onCreate.
        BroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the empty-user check each time the activity returns to the foreground.
        if (App.userId.equalsIgnoreCase("")) finish();
        AppUtil.checkPermissions(this, Dashboard.this);

        // Sync is requested only when AppUtil.isConnected reports a connection; the local recount
        // below runs either way.
        if (AppUtil.isConnected(getBaseContext())) {
            AppUtil.syncData(getBaseContext(), Dashboard.this);
        }

        // Recounts on every resume, so tiles reflect entries added or removed while another screen
        // was open.
        new CountEntriesTask().execute();
    }

    /**
     * params[0] is the trimmed EMIS code from checkEmisCode. The result is always a JSON string
     * with a Status key, built from cached data when offline or returned by the server when
     * online.
     */
    public class CheckSchoolTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {

            // Offline path: the school must be found in the login.txt cache. Every failure here
            // returns the same ERROR message, so a missing file, bad JSON and an unknown code all
            // look alike to the user.
            if (!AppUtil.isConnected(getBaseContext())) {
                try {
                    // Creates the external humqadam folder, although the cache itself is read from
                    // internal storage below.
                    String path = Environment.getExternalStorageDirectory().toString()+
                            File.separator+"humqadam"+
                            File.separator;
                    File file = new File(path);
                    file.mkdirs();

                    // login.txt lives in the app's internal files directory; if it does not exist,
                    // FileReader throws and the catch returns the ERROR JSON.
                    File schoolFile = new File(getFilesDir(), "login.txt");
                    StringBuilder text = new StringBuilder("");
                    String line;

                    BufferedReader br = new BufferedReader(new FileReader(schoolFile));
                    // Lines are joined without separators; JSON parsing is not affected.
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();

                    // An empty cache file gives the ERROR response instead of a parse exception.
                    if (!text.toString().equalsIgnoreCase("")) {

                        JSONObject jo = new JSONObject(text.toString());

                        // The cached response must itself have Status OK; any other value is
                        // treated as having no school access.
                        if (jo.getString("Status").equalsIgnoreCase("OK")) {

                            String allUsers = jo.getString("AllUsers");
                            JSONArray schools = jo.getJSONArray("Schools");
                            // Every field of each school is read before its code is compared. If
                            // an earlier school lacks any key, getString throws and the whole
                            // lookup returns the ERROR JSON, even when a later school would match.
                            for (int i = 0; i < schools.length(); i++) {

                                String S_Id = schools.getJSONObject(i).getString("Id");
                                String S_Code = schools.getJSONObject(i).getString("Code");
                                String S_Name = schools.getJSONObject(i).getString("Name");

                                String S_Province = schools.getJSONObject(i).getString("Province");
                                String S_District = schools.getJSONObject(i).getString("District");

                                String S_Dropped = schools.getJSONObject(i).getString("Dropped");
                                String S_Blocks = schools.getJSONObject(i).getString("Blocks");
                                String S_BlocksInfo = schools.getJSONObject(i).getString("BlocksInfo");

                                String S_Survey = schools.getJSONObject(i).getString("Survey");
                                String S_Sor = schools.getJSONObject(i).getString("Sor");
                                String S_Disqualified = schools.getJSONObject(i).getString("Disqualified");
                                String S_Dangerous = schools.getJSONObject(i).getString("Dangerous");
                                String S_Hss = schools.getJSONObject(i).getString("Hss");

                                String S_WorkStartDate = schools.getJSONObject(i).getString("WorkStartDate");
                                String S_WorkEndDate = schools.getJSONObject(i).getString("WorkEndDate");
                                String S_WorkProgress = schools.getJSONObject(i).getString("WorkProgress");

                                String S_Members = schools.getJSONObject(i).getString("Members");
                                String S_CdcMembers = schools.getJSONObject(i).getString("CdcMembers");

                                // Case-insensitive; the first matching school wins, and its fields
                                // plus the top-level AllUsers become the result.
                                if (params[0].equalsIgnoreCase(S_Code)) {

                                    // Built as a JSON object so quotes inside values stay escaped
                                    JSONObject school = new JSONObject();
                                    school.put("Status", "OK");
                                    school.put("Id", S_Id);
                                    school.put("Name", S_Name);
                                    school.put("Code", S_Code);
                                    school.put("Province", S_Province);
                                    school.put("District", S_District);
                                    school.put("Dropped", S_Dropped);
                                    school.put("Survey", S_Survey);
                                    school.put("Sor", S_Sor);
                                    school.put("Disqualified", S_Disqualified);
                                    school.put("Dangerous", S_Dangerous);
                                    school.put("Hss", S_Hss);
                                    school.put("Blocks", S_Blocks);
                                    school.put("BlocksInfo", S_BlocksInfo);
                                    school.put("WorkStartDate", S_WorkStartDate);
                                    school.put("WorkEndDate", S_WorkEndDate);
                                    school.put("WorkProgress", S_WorkProgress);
                                    school.put("Members", S_Members);
                                    school.put("CdcMembers", S_CdcMembers);
                                    school.put("AllUsers", allUsers);
                                    return school.toString();

                                }

                            }

                            // The scan found no match. org.json accepts single-quoted keys and
                            // values, and the Java text \\' reaches the parser as \' and is
                            // unescaped to an apostrophe.
                            return "{" +
                                    "'Status':'ERROR'," +
                                    "'Message':'Invalid EMIS Code or You don\\'t have permissions!'" +
                                    "}";

                        } else {
                            return "{" +
                                    "'Status':'ERROR'," +
                                    "'Message':'Invalid EMIS Code or You don\\'t have permissions!'" +
                                    "}";
                        }

                    } else {
                        return "{" +
                                "'Status':'ERROR'," +
                                "'Message':'Invalid EMIS Code or You don\\'t have permissions!'" +
                                "}";
                    }


                } catch (Exception e) {
                    // Catches I/O and JSON errors alike, giving the same message as an unknown
                    // code.
                    return "{" +
                            "'Status':'ERROR'," +
                            "'Message':'Invalid EMIS Code or You don\\'t have permissions!'" +
                            "}";
                }
            }

            // Look up the school online
            ContentValues values = new ContentValues();
            // Online path: the code goes as the School form field, and the server's reply is
            // returned unchanged for onPostExecute to parse.
            values.put("School", params[0]);
            return WebClient.post("check-school.php", values);
        }

        @Override
        public void onPostExecute(String result) {

            try {
                // A null, empty or non-JSON reply throws here and ends in the generic error toast
                // below.
                JSONObject jo = new JSONObject(result);
                // Only Status OK opens ActionsList; every other status shows the Message value and
                // returns focus to the EMIS field.
                if (jo.getString("Status").equalsIgnoreCase("OK")) {

                    Context context = getApplicationContext();
                    // CLEAR_TOP reuses an ActionsList already on the back stack and removes
                    // activities above it; NO_ANIMATION skips the transition.
                    Intent chooseInspection = new Intent(context, ActionsList.class);
                    chooseInspection.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    chooseInspection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Id, Province, District and Blocks must be integer strings. Any bad number or
                    // missing key throws before startActivity, so no screen opens and the catch
                    // shows the retry toast.
                    chooseInspection.putExtra("SchoolId", Integer.valueOf(jo.getString("Id")));
                    chooseInspection.putExtra("School", jo.getString("Name"));
                    chooseInspection.putExtra("Code", jo.getString("Code"));
                    chooseInspection.putExtra("Dropped", jo.getString("Dropped"));
                    chooseInspection.putExtra("Survey", jo.getString("Survey"));
                    chooseInspection.putExtra("Sor", jo.getString("Sor"));
                    chooseInspection.putExtra("Disqualified", jo.getString("Disqualified"));
                    chooseInspection.putExtra("Dangerous", jo.getString("Dangerous"));
                    chooseInspection.putExtra("Hss", jo.getString("Hss"));
                    chooseInspection.putExtra("Province", Integer.valueOf(jo.getString("Province")));
                    chooseInspection.putExtra("District", Integer.valueOf(jo.getString("District")));
                    chooseInspection.putExtra("Blocks", Integer.valueOf(jo.getString("Blocks")));
                    chooseInspection.putExtra("BlocksInfo", jo.getString("BlocksInfo"));
                    chooseInspection.putExtra("WorkStartDate", jo.getString("WorkStartDate"));
                    chooseInspection.putExtra("WorkEndDate", jo.getString("WorkEndDate"));
                    chooseInspection.putExtra("WorkProgress", jo.getString("WorkProgress"));
                    chooseInspection.putExtra("Members", jo.getString("Members"));
                    chooseInspection.putExtra("CdcMembers", jo.getString("CdcMembers"));
                    chooseInspection.putExtra("AllUsers", jo.getString("AllUsers"));
                    startActivity(chooseInspection);

                } else {

                    // Shows either the cached-path message or whatever Message the server sent; a
                    // reply without Message throws into the catch instead.
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    ((EditText) findViewById(R.id.etEmisCode)).requestFocus();
                }

                ((Button) findViewById(R.id.btnGo)).setEnabled(true);

            } catch (Exception e) {

                ((Button) findViewById(R.id.btnGo)).setEnabled(true);
                // The Go button is re-enabled on both paths, because checkEmisCode disabled it
                // before starting this task.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            try {

                // Any error from closing the dialog is ignored, so a missing dialog cannot crash
                // onPostExecute.
                progressDialog.hide();
                progressDialog.dismiss();

            } catch (Exception e) { }

        }
    }

    /**
     * Builds one JSONObject per saved entry folder that matches listType. Every object has the
     * same keys (Folder, InspectionCode, SchoolName, EmisCode, DateTime, DetailsLabel, Details,
     * InspectionType, Completed), and onPostExecute reads all of them.
     */
    public class LoadEntriesTask extends AsyncTask<Void, Void, JSONArray> {

        @Override
        public JSONArray doInBackground(Void... params) {

            JSONArray jsonArray = new JSONArray();

            String path = Environment.getExternalStorageDirectory().toString() + File.separator+"humqadam"+File.separator;

            try {

                File file = new File(path);
                file.mkdirs();

                // An unusable folder gives an empty list and hides the entries panel.
                if (!file.exists() ||
                        !file.canRead() ||
                        !file.canWrite() ||
                        !file.isDirectory()) {

                    return jsonArray;
                }

                // Any exception during the scan, such as a null list, a missing JSON key or bad
                // file content, jumps to the outer catch. Entries added before it are still
                // returned.
                String[] list = file.list();

                for (int i=0; i<list.length; i++) {

                    // Names are compared case-insensitively, so "Schools" and "MEMBERS" folders
                    // are skipped too.
                    if (list[i] == null || list[i].equalsIgnoreCase("") ||
                            list[i].equalsIgnoreCase("schools") ||
                            list[i].equalsIgnoreCase("members")) {
                        continue;
                    }

                    String name = list[i];
                    String newPath = path + File.separator + name;

                    File entryDir = new File(newPath);
                    // Plain files and unreadable folders are not entries.
                    if (!entryDir.exists() || !entryDir.canRead() || !entryDir.isDirectory()) {
                        continue;
                    }

                    // Folder prefixes map to list types: SOR to "SOR", DOC to "Documentation",
                    // EMIS to "Survey", and any other name to "Inspection". The prefix test is
                    // case-sensitive, but listType is compared ignoring case.
                    if (name.startsWith("SOR") && getListType(Dashboard.this).equalsIgnoreCase("SOR")) {

                        JSONObject entry = new JSONObject();

                        entry.put("Folder", name);

                        File sorFile = new File(newPath, "sor.txt");
                        // A folder without its data file is skipped before the entry is added, so
                        // it never appears in the list.
                        if (!sorFile.exists()) { continue; }

                        StringBuilder text = new StringBuilder("");
                        String line;

                        BufferedReader br = new BufferedReader(new FileReader(sorFile));
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();

                        // One malformed data file stops the whole scan through the outer catch.
                        JSONObject entryJo = new JSONObject(text.toString());

                        // SOR rows carry no inspection code or details, so onPostExecute hides
                        // both of those rows for them.
                        entry.put("InspectionCode", "");
                        entry.put("SchoolName", entryJo.getString("SchoolName"));
                        entry.put("EmisCode", entryJo.getString("EmisCode"));
                        entry.put("DateTime", entryJo.getString("DateTime"));
                        entry.put("DetailsLabel", "Document");
                        entry.put("Details", "");
                        entry.put("InspectionType", "SOR");
                        entry.put("Completed", "Y");

                        jsonArray.put(entry);

                    } else if (name.startsWith("DOC") && getListType(Dashboard.this).equalsIgnoreCase("Documentation")) {

                        JSONObject entry = new JSONObject();

                        entry.put("Folder", name);

                        File docFile = new File(newPath, "document.txt");
                        if (!docFile.exists()) { continue; }

                        StringBuilder text = new StringBuilder("");
                        String line;

                        BufferedReader br = new BufferedReader(new FileReader(docFile));
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();

                        JSONObject entryJo = new JSONObject(text.toString());

                        // Removes every "DOC" in the entry code; for example, "DOC12" is shown as
                        // 12.
                        entry.put("InspectionCode", entryJo.getString("EntryCode").replace("DOC", ""));
                        entry.put("SchoolName", entryJo.getString("SchoolName"));
                        entry.put("EmisCode", entryJo.getString("EmisCode"));
                        entry.put("DateTime", entryJo.getString("DateTime"));

                        entry.put("DetailsLabel", "Document");
                        entry.put("Details", entryJo.getString("Document"));

                        entry.put("InspectionType", "Documentation");
                        entry.put("Completed", "Y");

                        jsonArray.put(entry);

                    } else if (name.startsWith("EMIS") && getListType(Dashboard.this).equalsIgnoreCase("Survey")) {

                        JSONObject entry = new JSONObject();

                        entry.put("Folder", name);

                        File surveyFile = new File(newPath, "survey.txt");
                        if (!surveyFile.exists()) { continue; }

                        StringBuilder text = new StringBuilder("");
                        String line;

                        BufferedReader br = new BufferedReader(new FileReader(surveyFile));
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();

                        JSONObject entryJo = new JSONObject(text.toString());

                        entry.put("InspectionCode", "");
                        entry.put("SchoolName", entryJo.getString("SchoolName"));
                        // Survey files store the EMIS code under "Code", not "EmisCode".
                        entry.put("EmisCode", entryJo.getString("Code"));
                        entry.put("DateTime", entryJo.getString("DateTime"));
                        entry.put("DetailsLabel", "");
                        entry.put("Details", "");
                        entry.put("InspectionType", "Baseline Survey");
                        entry.put("Completed", "Y");

                        jsonArray.put(entry);

                    } else if (!name.startsWith("SOR") &&
                            !name.startsWith("EMIS") &&
                            !name.startsWith("DOC") &&
                            getListType(Dashboard.this).equalsIgnoreCase("Inspection")) {

                        JSONObject entry = new JSONObject();

                        entry.put("Folder", name);

                        File inspFile = new File(newPath, "inspection.txt");
                        if (!inspFile.exists()) { continue; }

                        StringBuilder text = new StringBuilder("");
                        String line;

                        BufferedReader br = new BufferedReader(new FileReader(inspFile));
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();

                        JSONObject entryJo = new JSONObject(text.toString());

                        entry.put("InspectionCode", entryJo.getString("InspectionCode"));
                        entry.put("SchoolName", entryJo.getString("SchoolName"));
                        entry.put("EmisCode", entryJo.getString("EmisCode"));
                        entry.put("DateTime", entryJo.getString("DateTime"));

                        // Prefixes are checked in order: Community, Special, QA, and any other
                        // name is a field inspection. Only QA and field inspections can be
                        // incomplete.
                        if (name.startsWith("Community")) {

                            entry.put("DetailsLabel", "Visit Type");
                            // Visit type "CL" in any case shows as Call Log; any other value shows
                            // as Site Visit.
                            entry.put("Details", entryJo.getString("VisitType").equalsIgnoreCase("CL") ? "Call Log" : "Site Visit");

                            entry.put("InspectionType", "Community Inspection");
                            entry.put("Completed", "Y");

                        } else if (name.startsWith("Special")) {

                            entry.put("DetailsLabel", "Inspection Title");
                            entry.put("Details", entryJo.getString("Title"));

                            entry.put("InspectionType", "Special Inspection");
                            entry.put("Completed", "Y");

                        } else if (name.startsWith("QA")) {

                            entry.put("DetailsLabel", "Inspection Title");
                            entry.put("Details", entryJo.getString("Title"));

                            entry.put("InspectionType", "QA/QC Inspection");

                            // status.txt marks a completed inspection; without it the entry gets
                            // Completed N and a Resume button.
                            File statusFile = new File(newPath, "status.txt");
                            if (statusFile.exists()) {

                                entry.put("Completed", "Y");

                            } else {

                                entry.put("Completed", "N");
                            }

                        } else {

                            entry.put("DetailsLabel", "Inspection Title");
                            entry.put("Details", entryJo.getString("Title"));

                            entry.put("InspectionType", "Field Inspection");

                            // Field inspections use the same status.txt test as QA ones.
                            File statusFile = new File(newPath, "status.txt");
                            if (statusFile.exists()) {

                                entry.put("Completed", "Y");

                            } else {

                                entry.put("Completed", "N");
                            }

                        }

                        jsonArray.put(entry);
                    }

                }

            } catch (Exception e) {}


            // Returned even after a caught exception, possibly holding only the entries read
            // before it.
            return jsonArray;
        }


        @Override
        public void onPostExecute(JSONArray list) {

            // The panel is hidden first and shown again only when the list is not empty, so an
            // empty result leaves only the hidden panel.
            try {

                ((LinearLayout) findViewById(R.id.llUnSyncedEntries)).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.tvUnSyncedEntries)).setText(getListType(Dashboard.this) + " Entries");

                if (list.length() > 0) {

                    ((LinearLayout) findViewById(R.id.llUnSyncedEntries)).setVisibility(View.VISIBLE);
                }

                LinearLayout llEntries = (LinearLayout) findViewById(R.id.llEntries);
                LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows from an earlier list type are removed before the new rows are added.
                llEntries.removeAllViews();

                for (int i=0; i < list.length(); i++) {

                    // Inflated without a parent, then added, so each row gets its layout params
                    // from llEntries.
                    LinearLayout view = (LinearLayout) li.inflate(R.layout.dashboard_unsynced_entry, null);
                    llEntries.addView(view);

                    ((TextView) view.findViewById(R.id.tvInspectionType)).setText(list.getJSONObject(i).getString("InspectionType"));

                    ((TextView) view.findViewById(R.id.tvSchoolName)).setText(list.getJSONObject(i).getString("SchoolName"));
                    ((TextView) view.findViewById(R.id.tvEmisCode)).setText(list.getJSONObject(i).getString("EmisCode"));

                    // Rows with empty Details, such as surveys and SORs, hide the details line.
                    if (list.getJSONObject(i).getString("Details").equalsIgnoreCase("")) {

                        ((TableRow) view.findViewById(R.id.trDetails)).setVisibility(View.GONE);

                    } else {

                        ((TableRow) view.findViewById(R.id.trDetails)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvDetailsLabel)).setText(list.getJSONObject(i).getString("DetailsLabel"));
                        ((TextView) view.findViewById(R.id.tvDetails)).setText(list.getJSONObject(i).getString("Details"));
                    }

                    // Only document and inspection entries can have a code; the row is hidden when
                    // it is empty.
                    if (list.getJSONObject(i).getString("InspectionCode").equalsIgnoreCase("")) {

                        ((TableRow) view.findViewById(R.id.trInspectionCode)).setVisibility(View.GONE);

                    } else {

                        ((TableRow) view.findViewById(R.id.trInspectionCode)).setVisibility(View.VISIBLE);
                        ((TextView) view.findViewById(R.id.tvInspectionCode)).setText(list.getJSONObject(i).getString("InspectionCode"));
                    }

                    try {
                        // Stored "yyyy-MM-dd HH:mm:ss" text is shown as day, short month name,
                        // year and 12-hour time with an AM/PM marker. Text that does not parse
                        // hides the date view without affecting the rest of the row.
                        Date date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(list.getJSONObject(i).getString("DateTime"));
                        SimpleDateFormat newFormat = new SimpleDateFormat("d-MMM-y h:mm a");
                        ((TextView) view.findViewById(R.id.tvDateTime)).setText(newFormat.format(date));

                    } catch (Exception e) {

                        ((TextView) view.findViewById(R.id.tvDateTime)).setVisibility(View.GONE);
                    }

                    // Only QA and field inspections without status.txt reach the else branch and
                    // get a Resume button.
                    if (list.getJSONObject(i).getString("Completed").equalsIgnoreCase("Y")) {

                        ((Button) view.findViewById(R.id.btnResume)).setVisibility(View.GONE);
                    } else {

                        ((Button) view.findViewById(R.id.btnResume)).setVisibility(View.VISIBLE);
                        ((Button) view.findViewById(R.id.btnResume)).setTag(list.getJSONObject(i));

                        ((Button) view.findViewById(R.id.btnResume)).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                try {
                                    // The tag holds this row's entry object, so each button knows
                                    // its own folder and type.
                                    JSONObject jo = (JSONObject) v.getTag();

                                    String path = Environment.getExternalStorageDirectory().toString()+
                                            File.separator+"humqadam"+
                                            File.separator;
                                    File file = new File(path);
                                    file.mkdirs();

                                    // Reads the full saved inspection from inspection.txt in the
                                    // entry's folder; the list entry alone lacks stage, unit and
                                    // block data.
                                    File inspFile = new File(path + File.separator + jo.getString("Folder"), "inspection.txt");
                                    // If the file has been removed since the list was built, the
                                    // click does nothing.
                                    if (!inspFile.exists()) { return; }

                                    StringBuilder text = new StringBuilder("");
                                    String line;

                                    BufferedReader br = new BufferedReader(new FileReader(inspFile));
                                    while ((line = br.readLine()) != null) {
                                        text.append(line);
                                    }
                                    br.close();

                                    JSONObject payload = new JSONObject(text.toString());

                                    Context context = getApplicationContext();
                                    Intent addObservations = new Intent(context, InspectionObservations.class);

                                    // QA/QC entries open QaObservations; every other resumable
                                    // entry opens InspectionObservations.
                                    if (jo.getString("InspectionType").equalsIgnoreCase("QA/QC Inspection")) {
                                        addObservations = new Intent(context, QaObservations.class);
                                    }

                                    // School, Stage, Blocks and Block must be integer strings; a
                                    // bad value or missing key makes the catch return without
                                    // opening anything.
                                    addObservations.putExtra("SchoolId", Integer.valueOf(payload.getString("School")));
                                    addObservations.putExtra("School", payload.getString("SchoolName"));
                                    addObservations.putExtra("Code", payload.getString("EmisCode"));
                                    addObservations.putExtra("StageId", Integer.valueOf(payload.getString("Stage")));
                                    addObservations.putExtra("Stage", payload.getString("StageName"));
                                    addObservations.putExtra("Unit", payload.getString("Unit"));
                                    addObservations.putExtra("InspectionCode", payload.getString("InspectionCode"));
                                    addObservations.putExtra("Blocks", Integer.valueOf(payload.getString("Blocks")));
                                    addObservations.putExtra("BlockId", Integer.valueOf(payload.getString("Block")));
                                    addObservations.putExtra("Block", payload.getString("BlockName"));
                                    startActivity(addObservations);

                                } catch (Exception e) {
                                    return;
                                }

                            }
                        });
                    }
                }

            } catch (Exception e) {}

            // Errors from closing the dialog are ignored.
            try {

                progressDialog.hide();
                progressDialog.dismiss();

            } catch (Exception e) {}
        }
    }

    /**
     * Counts saved entries by the same folder prefixes as LoadEntriesTask, ignoring listType. It
     * also deletes empty entry folders as it goes.
     */
    public class CountEntriesTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {

            // These zero strings are used only by the early return below; the final result is
            // built from the int counters.
            String inspectionsCount = "0",
                    sorsCount = "0",
                    surveysCount = "0",
                    documentsCount = "0";

            // Counts found before a failure are still reported
            int inspectionsFileCount = 0;
            int sorsFileCount = 0;
            int surveysFileCount = 0;
            int documentsFileCount = 0;

            String path = Environment.getExternalStorageDirectory().toString()+
                    File.separator+"humqadam"+
                    File.separator;

            try {

                File file = new File(path);
                file.mkdirs();

                if (!file.exists() ||
                        !file.canRead() ||
                        !file.canWrite() ||
                        !file.isDirectory()) {

                    // Single-quoted JSON that org.json parses in onPostExecute, reporting all four
                    // counts as 0.
                    return "{" +
                            "'Inspections':'" + inspectionsCount + "'," +
                            "'Sors':'" + sorsCount + "'," +
                            "'Surveys':'" + surveysCount + "'," +
                            "'Documents':'" + documentsCount + "'" +
                            "}";
                }

                String[] list = file.list();

                for (int i=0; i<list.length; i++) {

                    // Skips the same names as LoadEntriesTask.
                    if (list[i] == null || list[i].equalsIgnoreCase("") ||
                            list[i].equalsIgnoreCase("schools") ||
                            list[i].equalsIgnoreCase("members")) {
                        continue;
                    }

                    String name = list[i];
                    String newPath = path + File.separator + name;

                    File entryDir = new File(newPath);
                    if (!entryDir.exists() || !entryDir.canRead() || !entryDir.isDirectory()) {
                        continue;

                    } else {

                        // An empty entry folder is deleted and not counted. If listFiles returns
                        // null, the exception ends the scan through the outer catch.
                        if (entryDir.listFiles().length == 0) {

                            entryDir.delete();

                        } else {

                            // A folder counts only when its data file exists; status.txt is not
                            // checked, so incomplete inspections are counted too. For example, an
                            // SOR folder with sor.txt, a DOC folder without document.txt and an
                            // empty folder give Sors 1 and Documents 0, and the empty folder is
                            // deleted.
                            if (name.startsWith("SOR")) {

                                File sorFile = new File(newPath, "sor.txt");
                                if (sorFile.exists()) { sorsFileCount += 1; }

                            } else if (name.startsWith("DOC")) {

                                File docFile = new File(newPath, "document.txt");
                                if (docFile.exists()) { documentsFileCount += 1; }

                            } else if (name.startsWith("EMIS")) {

                                File emisFile = new File(newPath, "survey.txt");
                                if (emisFile.exists()) { surveysFileCount += 1; }

                            } else {

                                File inspFile = new File(newPath, "inspection.txt");
                                if (inspFile.exists()) { inspectionsFileCount += 1; }
                            }
                        }
                    }
                }

            } catch (Exception e) {}

            inspectionsCount = String.valueOf(inspectionsFileCount);
            sorsCount = String.valueOf(sorsFileCount);
            surveysCount = String.valueOf(surveysFileCount);
            documentsCount = String.valueOf(documentsFileCount);

            // For the example above this returns
            // {'Inspections':'0','Sors':'1','Surveys':'0','Documents':'0'}.
            return "{" +
                    "'Inspections':'" + inspectionsCount + "'," +
                    "'Sors':'" + sorsCount + "'," +
                    "'Surveys':'" + surveysCount + "'," +
                    "'Documents':'" + documentsCount + "'" +
                    "}";
        }

        @Override
        public void onPostExecute(String response) {

            // Clears and hides any open entry list, so a sync broadcast or a resume closes the
            // list the user was viewing.
            try {

                ((LinearLayout) findViewById(R.id.llUnSyncedEntries)).setVisibility(View.GONE);

                ((LinearLayout) findViewById(R.id.llEntries)).removeAllViews();

                JSONObject jo = new JSONObject(response);

                ((TextView) findViewById(R.id.tvInspections)).setText(jo.getString("Inspections"));

                ((TextView) findViewById(R.id.tvSors)).setText(jo.getString("Sors"));

                ((TextView) findViewById(R.id.tvSurveys)).setText(jo.getString("Surveys"));

                ((TextView) findViewById(R.id.tvDocuments)).setText(jo.getString("Documents"));

                // A count above 0 gets the pending style and 0 gets the none style; for example,
                // Sors 1 turns its tile pending while the other three stay none.
                if (Integer.valueOf(jo.getString("Inspections")) > 0) {

                    ((TextView) findViewById(R.id.tvInspections)).setTextColor(Color.parseColor("#666666"));
                    ((TextView) findViewById(R.id.tvInspections)).setBackgroundResource(R.drawable.entries_pending);

                } else {

                    ((TextView) findViewById(R.id.tvInspections)).setTextColor(Color.parseColor("#cccccc"));
                    ((TextView) findViewById(R.id.tvInspections)).setBackgroundResource(R.drawable.entries_none);
                }

                if (Integer.valueOf(jo.getString("Sors")) > 0) {

                    ((TextView) findViewById(R.id.tvSors)).setTextColor(Color.parseColor("#666666"));
                    ((TextView) findViewById(R.id.tvSors)).setBackgroundResource(R.drawable.entries_pending);

                } else {

                    ((TextView) findViewById(R.id.tvSors)).setTextColor(Color.parseColor("#cccccc"));
                    ((TextView) findViewById(R.id.tvSors)).setBackgroundResource(R.drawable.entries_none);
                }

                if (Integer.valueOf(jo.getString("Surveys")) > 0) {

                    ((TextView) findViewById(R.id.tvSurveys)).setTextColor(Color.parseColor("#666666"));
                    ((TextView) findViewById(R.id.tvSurveys)).setBackgroundResource(R.drawable.entries_pending);

                } else {

                    ((TextView) findViewById(R.id.tvSurveys)).setTextColor(Color.parseColor("#cccccc"));
                    ((TextView) findViewById(R.id.tvSurveys)).setBackgroundResource(R.drawable.entries_none);
                }

                if (Integer.valueOf(jo.getString("Documents")) > 0) {

                    ((TextView) findViewById(R.id.tvDocuments)).setTextColor(Color.parseColor("#666666"));
                    ((TextView) findViewById(R.id.tvDocuments)).setBackgroundResource(R.drawable.entries_pending);

                } else {

                    ((TextView) findViewById(R.id.tvDocuments)).setTextColor(Color.parseColor("#cccccc"));
                    ((TextView) findViewById(R.id.tvDocuments)).setBackgroundResource(R.drawable.entries_none);
                }

            } catch (Exception e) {

                ((TextView) findViewById(R.id.tvInspections)).setText("0");
                ((TextView) findViewById(R.id.tvSors)).setText("0");
                ((TextView) findViewById(R.id.tvSurveys)).setText("0");
                ((TextView) findViewById(R.id.tvDocuments)).setText("0");

                ((TextView) findViewById(R.id.tvInspections)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView) findViewById(R.id.tvSors)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView) findViewById(R.id.tvSurveys)).setTextColor(Color.parseColor("#cccccc"));
                ((TextView) findViewById(R.id.tvDocuments)).setTextColor(Color.parseColor("#cccccc"));

                ((TextView) findViewById(R.id.tvInspections)).setBackgroundResource(R.drawable.entries_none);
                ((TextView) findViewById(R.id.tvSors)).setBackgroundResource(R.drawable.entries_none);
                ((TextView) findViewById(R.id.tvSurveys)).setBackgroundResource(R.drawable.entries_none);
                ((TextView) findViewById(R.id.tvDocuments)).setBackgroundResource(R.drawable.entries_none);
            }

        }
    }


    /**
     * Static accessor used by LoadEntriesTask on its background thread to read the list type
     * chosen by the last list method.
     */
    public static String getListType(Dashboard dashboard) {

        return dashboard.listType;
    }


    /**
     * Also called from the Enter-key listener with a null view; the view argument is not used.
     */
    public void checkEmisCode(View v) {

        EditText etEmisCode = (EditText) findViewById(R.id.etEmisCode);
        String code = etEmisCode.getText().toString().trim();
        // A blank code, including one of only spaces since it was trimmed, stops here without
        // starting a lookup.
        if (code.equalsIgnoreCase("") && code.length() == 0) {
            Toast.makeText(getBaseContext(), "Please enter the School EMIS Code", Toast.LENGTH_LONG).show();
            etEmisCode.requestFocus();
            return;
        }

        ((Button) findViewById(R.id.btnGo)).setEnabled(false);

        // The Go button stays disabled and the dialog stays open until CheckSchoolTask's
        // onPostExecute undoes both.
        progressDialog = LoadingDialog.show(Dashboard.this);
        new CheckSchoolTask().execute(code);
    }

    /**
     * listType is set before execute so the background scan reads the new type; the same order
     * holds in the three list methods below.
     */
    public void listInspections(View v) {

        progressDialog = LoadingDialog.show(Dashboard.this);
        listType = "Inspection";
        new LoadEntriesTask().execute();
    }

    public void listSors(View v) {

        progressDialog = LoadingDialog.show(Dashboard.this);
        listType = "SOR";
        new LoadEntriesTask().execute();
    }

    public void listSurveys(View v) {

        progressDialog = LoadingDialog.show(Dashboard.this);
        listType = "Survey";
        new LoadEntriesTask().execute();
    }

    public void listDocuments(View v) {

        progressDialog = LoadingDialog.show(Dashboard.this);
        listType = "Documentation";
        new LoadEntriesTask().execute();
    }

}
