/*
 * Runs a form for one block of a school survey's Section C (saved with Section "3"). The user
 * names a block and fills facility panels, each with a facility choice, an existing count, a rehab
 * count and comments, and the result is written as JSON to a per-school text file on external
 * storage. onCreate reads the school context and builds the shared facility adapter, then
 * LoadFacilitiesTask fills that adapter from the stored login file. onStart runs LoadBlockTask
 * while savedData is empty; it reads section3-block<index>.txt and rebuilds the panels. save
 * validates every panel and passes the data to SaveBlockTask, which writes the file and finishes
 * with RESULT_OK.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.LoadingDialog;

public class SorSectionCBlock extends BaseActivity {

    /**
     * Shown by onStart and save, then hidden and dismissed in the onPostExecute of LoadBlockTask
     * and SaveBlockTask.
     */
    public LoadingDialog progressDialog;

    /**
     * School context is filled in onCreate and written back in onSaveInstanceState. The string
     * getters used there have no default, so a missing key replaces these initial strings with
     * null.
     */
    public int schoolId = 0;
    public String schoolName = "-";
    public String code = "-";
    public int province = 0;
    /**
     * If either this flag or dangerousFlag equals "Y", ignoring case, LoadFacilitiesTask also
     * appends the HSS facility list to the adapter.
     */
    public String hssFlag = "";
    public String dangerousFlag = "";
    public File appDir;
    /**
     * One adapter is shared by every panel's spinner. Position 0 is the "Select Facility"
     * placeholder with an empty id, so real facilities start at position 1.
     */
    public ArrayAdapter<BoqItem> facilityAdapter;
    public String blockName = "";
    /**
     * Chooses the block file, section3-block<index>.txt, used by both the load and the save tasks.
     * It defaults to 1 when the key is absent.
     */
    public int index = 1;
    /**
     * Holds the top-level keys and string values of the saved block file. onStart reloads only
     * while this map is empty, so panels are not added a second time once a saved block has been
     * read.
     */
    public Map<String, String> savedData = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // standard setup
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sor_section_c_block);

        // finish() does not return from onCreate, so the rest of the setup still runs before the
        // activity closes.
        if (App.userId.equalsIgnoreCase("")) finish();

        // A restored bundle takes priority over the intent, so recreation keeps the same block
        // context.
        if (savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            schoolName = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            province = savedInstanceState.getInt("Province", 0);
            hssFlag = savedInstanceState.getString("Hss");
            dangerousFlag = savedInstanceState.getString("Dangerous");
            blockName = savedInstanceState.getString("Block");
            index = savedInstanceState.getInt("Index", 1);
        } else {
            Intent schoolIntent = getIntent();
            schoolId = schoolIntent.getIntExtra("SchoolId", 0);
            schoolName = schoolIntent.getStringExtra("School");
            code = schoolIntent.getStringExtra("Code");
            province = schoolIntent.getIntExtra("Province", 0);
            hssFlag = schoolIntent.getStringExtra("Hss");
            dangerousFlag = schoolIntent.getStringExtra("Dangerous");
            blockName = schoolIntent.getStringExtra("Block");
            index = schoolIntent.getIntExtra("Index", 1);
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);

        // prepare the adapter
        facilityAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        facilityAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        // The placeholder must be added first: save rejects position 0 and the add-button limit
        // subtracts one for it.
        facilityAdapter.add(new BoqItem("", "Select Facility"));

        // load the facility list
        new LoadFacilitiesTask().execute();
    }

    @Override
    public void onResume() {
        // standard process
        super.onResume();

        // The login check is repeated here so that returning to a live activity after logout also
        // closes it.
        if (App.userId.equalsIgnoreCase("")) finish();

        if (AppUtil.shouldPrompt(getBaseContext())) {
            AppUtil.showPrompt(getBaseContext(), this);
        }

        // Recreates the app folder on each resume. The same path is also built in
        // LoadFacilitiesTask.
        String baseDir = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        appDir = new File(baseDir);
        appDir.mkdirs();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putString("School", schoolName);
        savedInstanceState.putString("Code", code);
        savedInstanceState.putInt("Province", province);
        savedInstanceState.putString("Hss", hssFlag);
        savedInstanceState.putString("Dangerous", dangerousFlag);
        savedInstanceState.putString("Block", blockName);
        savedInstanceState.putInt("Index", index);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The map is empty on first start, and also after a load that found no file. In that case
        // each start reloads, and LoadBlockTask adds a panel only when none exists.
        if (savedData.size() == 0) {
            // create and render the progress dialog
            progressDialog = LoadingDialog.show(this);

            // load the saved block if available
            new LoadBlockTask().execute();
        }
    }

    public void removeFacility(View view) {
        // The remove button sits three layouts below its panel, so three getParent calls reach the
        // panel's LinearLayout. Changing the facility layout's nesting changes what is removed.
        final LinearLayout facility = (LinearLayout) view.getParent().getParent().getParent();
        AppUtil.collapse(facility);

        Handler handler = new Handler();
        // Removal waits 350 ms so the collapse started above can play before the panel is
        // detached.
        handler.postDelayed(new Runnable() {

            public void run() {
                facility.removeAllViews();
                ((LinearLayout) facility.getParent()).removeView(facility);
                // After a removal there is one panel fewer than the limit that hid the button in
                // addFacility, so the button is shown again.
                Button addButton = (Button) findViewById(R.id.btnAdd);
                addButton.setVisibility(View.VISIBLE);
                // Renumbering keeps headings and content descriptions contiguous after a panel in
                // the middle is removed.
                renumberFacilities();
            }

        }, 350L);
    }

    /**
     * view is not used, so LoadBlockTask can call this with null to build panels for saved
     * entries.
     */
    public void addFacility(View view) {
        final LinearLayout facilitiesLayout = (LinearLayout) findViewById(R.id.llFacilities);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout facility = (LinearLayout) inflater.inflate(R.layout.sor_section_c_block_facility, null);

        facilitiesLayout.addView(facility);

        // scroll to the bottom of the scroll view
        Handler handler = new Handler();
        // Scrolling and renumbering wait 500 ms for the new panel to be laid out. The scroll is
        // skipped for the first panel, which is already at the top.
        handler.postDelayed(new Runnable() {

            public void run() {
                LinearLayout facilitiesLayout = (LinearLayout) findViewById(R.id.llFacilities);
                if (facilitiesLayout.getChildCount() > 1) {
                    ScrollView scrollView = (ScrollView) SorSectionCBlock.this.findViewById(R.id.svContents);
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
                renumberFacilities();
            }

        }, 500L);

        ImageButton removeButton;

        // check if we have only 1
        if (facilitiesLayout.getChildCount() == 1) {
            // hide its remove button
            removeButton = (ImageButton) facility.findViewById(R.id.btnRemove);
            removeButton.setVisibility(View.GONE);
        }

        // add the facility adapter to this panel
        Spinner facilitySpinner = (Spinner) facility.findViewById(R.id.spnrFacility);
        facilitySpinner.setAdapter(facilityAdapter);

        // if we have as many panels as there are facilities, hide the add button
        if (facilitiesLayout.getChildCount() == facilityAdapter.getCount() - 1 && facilityAdapter.getCount() > 1) {
            Button addButton = (Button) findViewById(R.id.btnAdd);
            addButton.setVisibility(View.GONE);
        }

    }

    /**
     * Gives each panel its 0-based position as its content description and a 1-based heading.
     * Example: the third child gets "2" and "Facility - 3".
     */
    public void renumberFacilities() {

        LinearLayout facilitiesLayout = (LinearLayout) findViewById(R.id.llFacilities);

        for (int l = 0; l < facilitiesLayout.getChildCount(); l++) {
            // get the facility panel
            LinearLayout facility = (LinearLayout) facilitiesLayout.getChildAt(l);

            // get its heading
            TextView heading = (TextView) facility.findViewById(R.id.tvHeading);

            // set this ordinal as its CD
            facility.setContentDescription(String.valueOf(l));

            // set the heading text
            heading.setText("Facility - " + (l + 1));
        }

    }

    /**
     * Panels are checked in order. The first failure shows a toast and returns, and nothing is
     * written or disabled.
     */
    public void save(View view) {
        // get data
        blockName = ((EditText) findViewById(R.id.etBlock)).getText().toString();

        // validate
        if (blockName.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Block Name.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etBlock)).requestFocus();
            return;
        }

        // create a json array object to serialize into
        final JSONArray facilityDataJSON = new JSONArray();
        // Collects chosen facility ids so the same facility cannot appear twice. Example: if
        // panels 1 and 3 share an id, the message is "Facility # 3 is already selected".
        ArrayList<String> selectedFacilities = new ArrayList<String>();

        // get the parent layout
        LinearLayout facilitiesLayout = (LinearLayout) findViewById(R.id.llFacilities);

        // get key values
        for (int l = 0; l < facilitiesLayout.getChildCount(); l++) {
            // get the facility that we want to update
            final LinearLayout facility = (LinearLayout) facilitiesLayout.getChildAt(l);
            final LinearLayout mainRow = (LinearLayout) facility.findViewById(R.id.llMainRow);

            final Spinner facilitySpinner = (Spinner) facility.findViewById(R.id.spnrFacility);
            // Maps the spinner position back to its adapter item. Position 0 is the placeholder,
            // which is rejected just below.
            BoqItem facilityItem = facilityAdapter.getItem(facilitySpinner.getSelectedItemPosition());

            final EditText existing = (EditText) facility.findViewById(R.id.etExisting);
            final EditText rehab = (EditText) facility.findViewById(R.id.etRehab);
            final EditText comments = (EditText) facility.findViewById(R.id.etComments);

            // validate
            if (facilitySpinner.getSelectedItemPosition() == 0) {
                // The scroll is posted to the main-thread queue, so it runs after the current
                // click handling and the focus request that follows.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) SorSectionCBlock.this.findViewById(R.id.svContents);
                        scrollView.smoothScrollTo(0, mainRow.getTop());
                    }
                });
                facilitySpinner.requestFocus();
                Toast.makeText(this.getBaseContext(), "Please select the Facility # " + (l + 1), Toast.LENGTH_LONG).show();
                return;
            }
            if (selectedFacilities.contains(facilityItem.getId())) {
                Toast.makeText(this.getBaseContext(), "Facility # " + (l + 1) + " is already selected", Toast.LENGTH_LONG).show();
                return;
            } else {
                selectedFacilities.add(facilityItem.getId());
            }
            // An empty Existing field stops the save. Any non-empty text is accepted, since the
            // value is kept as a string.
            if (existing.getText().toString().equalsIgnoreCase("") || existing.getText().toString().length() == 0) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) SorSectionCBlock.this.findViewById(R.id.svContents);
                        scrollView.smoothScrollTo(0, mainRow.getTop());
                    }
                });
                existing.requestFocus();
                Toast.makeText(this.getBaseContext(), "Please enter the Existing # " + (l + 1), Toast.LENGTH_LONG).show();
                return;
            }
            if (rehab.getText().toString().equalsIgnoreCase("") || rehab.getText().toString().length() == 0) {
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ScrollView scrollView = (ScrollView) SorSectionCBlock.this.findViewById(R.id.svContents);
                        scrollView.smoothScrollTo(0, mainRow.getTop());
                    }
                });
                rehab.requestFocus();
                Toast.makeText(this.getBaseContext(), "Please enter the Rehab # " + (l + 1), Toast.LENGTH_LONG).show();
                return;
            }

            // add
            try {
                // create the json object and add it to the array
                JSONObject jo = new JSONObject();
                // Each entry stores the facility id and the raw text of the three fields, in panel
                // order.
                jo.put("Facility", facilityItem.getId());
                jo.put("Existing", existing.getText().toString());
                jo.put("Rehab", rehab.getText().toString());
                jo.put("Comments", comments.getText().toString());
                facilityDataJSON.put(jo);
            } catch (JSONException e) {
                // shouldn't happen
            }

        }

        // disable the button
        Button saveButton = (Button) findViewById(R.id.btnSave);
        // Disabling prevents a second save while the file is being written. Every failure path in
        // SaveBlockTask.onPostExecute enables the button again.
        saveButton.setEnabled(false);

        // show the progress dialog
        progressDialog = LoadingDialog.show(this);

        // request the launch of a backgrond task
        new SaveBlockTask().execute(blockName, facilityDataJSON.toString());
    }

    /**
     * Writes the block as one JSON object on a background thread, then reports the outcome on the
     * UI thread through a small status JSON.
     */
    public class SaveBlockTask extends AsyncTask<String, Void, String> {

        public String doInBackground(String... params) {
            // initialize and return result
            String result = "";

            // get the external storage path
            String baseDir = Environment.getExternalStorageDirectory().toString();
            // Example: code "1234" gives <external storage>/humqadam/SOR1234/. LoadBlockTask
            // builds the same path, which is how saved blocks are found again.
            String sorPath = baseDir + File.separator + "humqadam" + File.separator + "SOR" + code + File.separator;

            // make sure exist
            File sorDir = new File(sorPath);
            sorDir.mkdirs();

            // create the writer
            BufferedWriter writer = null;

            try {
                // get the current date time
                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                // create the file
                File blockFile = new File(sorPath, "section3-block" + index + ".txt");

                // prepare the json object
                JSONObject joBlock = new JSONObject();
                // Every value is stored as a string, including the numeric school id and index,
                // which lets LoadBlockTask read them all back with getString.
                joBlock.put("School", String.valueOf(schoolId));
                joBlock.put("Code", code);
                joBlock.put("DateTime", currentDateTime);
                joBlock.put("Section", "3");
                joBlock.put("Index", String.valueOf(index));
                joBlock.put("Block", params[0]);
                joBlock.put("Data", params[1]);
                // GPS coordinates are used when the GPS latitude is non-empty, otherwise the
                // network values. LocationProvider is decided from the latitude alone.
                joBlock.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude));
                joBlock.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude));
                joBlock.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network"));

                // create the writer
                writer = new BufferedWriter(new FileWriter(blockFile));
                writer.write(joBlock.toString());
                writer.close();

                // everything is successfully updated
                result = "{'Status':'OK','Message':'SOR Section C Block saved successfully!'}";
            } catch (Exception e) {
                // something happened so inform the user
                result = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            // return the result
            return result;
        }

        public void onPostExecute(String result) {
            try {
                // parse result
                JSONObject jo = new JSONObject(result);

                // On OK the caller receives RESULT_OK and this activity closes. Otherwise the
                // message is shown and the user can retry.
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    // just return
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();

                    // enable the save button
                    Button saveButton = (Button) findViewById(R.id.btnSave);
                    saveButton.setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();

                // enable the save button
                Button saveButton = (Button) findViewById(R.id.btnSave);
                saveButton.setEnabled(true);
            }

            // get rid of the progress dialog
            try {
                // The try absorbs the case where the dialog was never created or was already
                // dismissed.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing to do? already hidden or never open?
            }
        }
    }

    /**
     * Reads the saved block file into savedData in the background, then on the UI thread rebuilds
     * one panel per saved facility and restores the block name.
     */
    public class LoadBlockTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            try {
                // get the external storage path
                String baseDir = Environment.getExternalStorageDirectory().toString();
                String sorPath = baseDir + File.separator + "humqadam" + File.separator + "SOR" + code + File.separator;

                // make sure exist
                File sorDir = new File(sorPath);
                sorDir.mkdirs();

                // create the file
                File blockFile = new File(sorPath, "section3-block" + index + ".txt");

                // When the file is absent, savedData stays empty and onPostExecute only ensures
                // one blank panel.
                if (blockFile.exists()) {
                    // create the builder
                    StringBuilder blockContents = new StringBuilder("");

                    // create the reader and initialize
                    BufferedReader reader = new BufferedReader(new FileReader(blockFile));
                    String line = "";

                    // Lines are joined without separators. SaveBlockTask writes a single line, so
                    // nothing is lost.
                    while ((line = reader.readLine()) != null) {
                        blockContents.append(line);
                    }

                    reader.close();

                    if (!blockContents.toString().equalsIgnoreCase("")) {
                        // prepare the JSON object
                        JSONObject jo = new JSONObject(blockContents.toString());

                        // iterate
                        Iterator<String> keys = jo.keys();

                        // Each top-level value is copied as a string. "Data" arrives as the
                        // facility array text that SaveBlockTask stored.
                        while (keys.hasNext()) {
                            // get each key
                            String key = keys.next();

                            // get its value
                            String value = jo.getString(key);

                            // add to the map
                            savedData.put(key, value);
                        }
                    }
                }
            } catch (Exception e) {
                // file may be empty or does not exist
            }

            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // check if we have the saved data
            if (savedData.size() > 0) {
                try {
                    // we have the data
                    String data = savedData.get("Data");

                    // set the properties
                    blockName = savedData.get("Block");

                    // create the JSON array from the data
                    JSONArray ja = new JSONArray(data);

                    // All panels are created first and filled afterwards. When the layout started
                    // empty, child l matches array entry l.
                    for (int l = 0; l < ja.length(); l++) {
                        // add the facilities
                        addFacility(null);
                    }

                    // get the parent layout
                    LinearLayout facilitiesLayout = (LinearLayout) findViewById(R.id.llFacilities);

                    // set values
                    for (int l = 0; l < ja.length(); l++) {
                        // get the facility that we want to update
                        LinearLayout facility = (LinearLayout) facilitiesLayout.getChildAt(l);

                        // get the properties
                        String facilityData = ja.getJSONObject(l).getString("Facility");
                        String existingData = ja.getJSONObject(l).getString("Existing");
                        String rehabData = ja.getJSONObject(l).getString("Rehab");
                        String commentsData = ja.getJSONObject(l).getString("Comments");

                        // loop through items to preset facility
                        for (int k = 0; k < facilityAdapter.getCount(); k++) {
                            BoqItem item = facilityAdapter.getItem(k);

                            if (item.getId().equalsIgnoreCase(facilityData)) {
                                Spinner facilitySpinner = (Spinner) facility.findViewById(R.id.spnrFacility);
                                facilitySpinner.setSelection(k);
                                break;
                            }
                        }

                        // get the properties of the facility
                        EditText existing = (EditText) facility.findViewById(R.id.etExisting);
                        EditText rehab = (EditText) facility.findViewById(R.id.etRehab);
                        EditText comments = (EditText) facility.findViewById(R.id.etComments);

                        // set this one
                        existing.setText(existingData);
                        rehab.setText(rehabData);
                        comments.setText(commentsData);
                    }

                    EditText block = (EditText) SorSectionCBlock.this.findViewById(R.id.etBlock);
                    block.setText(blockName);
                } catch (Exception e) {
                    // file may contain invalid JSON data
                }
            }

            // make sure to add atleast 1
            if (((LinearLayout) findViewById(R.id.llFacilities)).getChildCount() == 0) {
                addFacility(null);
            }

            // get rid of the progress dialog
            try {
                // Closes the dialog that onStart opened before this task ran.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
                // nothing to do? already hidden or never open?
            }
        }

    }

    /**
     * Loads the facility list for the spinners from login.txt in app-private storage, adding the
     * HSS list for flagged schools.
     */
    public class LoadFacilitiesTask extends AsyncTask<Void, Void, String> {

        public String doInBackground(Void... voids) {

            try {
                // get the external storage path
                String baseDir = Environment.getExternalStorageDirectory().toString();
                String appDir = baseDir + File.separator + "humqadam" + File.separator;

                // make sure exist
                SorSectionCBlock.this.appDir = new File(appDir);
                SorSectionCBlock.this.appDir.mkdirs();

                // login.txt must hold "Facilities" and "HssFacilities" keys. Both are read before
                // anything is added, so if either is missing no facility is added.
                File loginFile = new File(getFilesDir(), "login.txt");

                // create the builder and get the file contents
                StringBuilder loginContents = new StringBuilder("");

                // create the reader and initialize
                BufferedReader reader = new BufferedReader(new FileReader(loginFile));
                String line = "";

                while ((line = reader.readLine()) != null) {
                    loginContents.append(line);
                }

                reader.close();

                JSONObject jo = new JSONObject(loginContents.toString());

                // get the facilities and the hss facilities
                String facilities = jo.getString("Facilities");
                String hssFacilities = jo.getString("HssFacilities");

                // add to the facility adapter
                facilityAdapter.addAll(BoqItem.parseList(facilities));

                if (hssFlag.equalsIgnoreCase("Y") || dangerousFlag.equalsIgnoreCase("Y")) {
                    facilityAdapter.addAll(BoqItem.parseList(hssFacilities));
                }
            } catch (Exception e) {
                // file may not exist so just avoid going further
            }

            return "";
        }

        public void onPostExecute(String result) {

        }
    }

}
