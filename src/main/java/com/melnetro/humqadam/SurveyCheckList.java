/*
 * An Android activity that records a site-plan checklist for one school section: two required
 * numeric-style text fields, sixteen checkboxes and a list of site-plan pictures. The school and
 * section come from the launching Intent, or from the saved-state Bundle after a restart. onStart
 * binds the picture grid to picturePaths and, when sectionData is still empty, SectionLoadTask
 * reads the section's JSON file from external storage to refill the form and picture list.
 * Pictures arrive from the camera, gallery or file chooser through onActivityResult into two
 * parallel lists, picturePaths and pictureTitles. save validates the form, builds a JSON object
 * and hands it to SectionSaveTask, which copies pictures into the EMIS folder, writes the section
 * file and closes the activity on success.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

public class SurveyCheckList extends BaseActivity {
    // Variables
    public int schoolId;
    public String schoolName;
    public String emisCode;
    public int sectionId;
    public String sectionName;
    /**
     * Holds every key/value from the section file last read by SectionLoadTask, or restored from
     * the Bundle. onStart only starts a load while this is empty, so a restored, non-empty map
     * prevents the saved pictures from being appended a second time.
     */
    public Map<String, String> sectionData = new HashMap<String, String>();
    /**
     * Between takePhoto and the camera result this holds only the generated file name, relative to
     * picturesDir; onActivityResult then replaces it with an absolute path.
     */
    public String pendingPicturePath = "";
    /**
     * Parallel to pictureTitles: index i in both lists describes the same picture, so every add
     * and remove must touch both lists at the same index. This list object is the one handed to
     * PictureAdapter.
     */
    public ArrayList<String> picturePaths = new ArrayList<String>();
    /**
     * File names under which SectionSaveTask copies each picture into the EMIS folder; they are
     * also written to the section file as the "Pictures" value.
     */
    public ArrayList<String> pictureTitles = new ArrayList<String>();

    public GridView pictureGrid;
    public PictureAdapter pictureAdapter;
    /**
     * Root "humqadam" folder on external storage. Camera captures land here, and each EMIS<code>
     * folder is a subfolder of it, which the delete rules in SectionSaveTask and the remove button
     * depend on.
     */
    public File picturesDir;

    public LoadingDialog progressDialog;

    /**
     * Sizes the grid so all pictures fit on one row: one column per picture and a width of 150 dp
     * each. For example, three pictures at density 2.0 give 3 * 150 * 2.0 = 900 px. With no
     * pictures the width is 0 and the surrounding llPictures container is hidden.
     */
    public void refreshPictureLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int pictureWidth = (int) (picturePaths.size() * 150
                * metrics.density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pictureWidth,
                LinearLayout.LayoutParams.MATCH_PARENT);
        pictureGrid.setLayoutParams(lp);
        pictureGrid.setNumColumns(picturePaths.size());

        LinearLayout llPictures = (LinearLayout) findViewById(R.id.llPictures);
        llPictures.setVisibility((picturePaths.size() == 0) ? View.GONE
                : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // If the call was Successful
        if (resultCode == RESULT_OK) {
            // Local Variable to hold the EMIS Folder Path
            String folderName = Environment.getExternalStorageDirectory()
                    .toString()
                    + File.separator
                    + "humqadam"
                    + File.separator
                    + "EMIS"
                    + emisCode + File.separator;
            // Making sure the EMIS Folder exists
            File folderDir = new File(folderName);
            // Creates the folder for this school's EMIS code before any branch uses it; mkdirs
            // does nothing when the folder already exists.
            folderDir.mkdirs();

            // If the Request was to Take Photo
            if (requestCode == App.cameraRequestCode) {
                // Nothing to do, if the Picture Path is Empty
                if (pendingPicturePath == null
                        || pendingPicturePath.equalsIgnoreCase("")) {
                    // Nothing to add if takePhoto never set a file name, for example after a
                    // restore where the saved value was empty.
                    return;
                }
                // The camera wrote the image to picturesDir under the name takePhoto generated, so
                // the same name locates it again here.
                File picture = new File(picturesDir, pendingPicturePath);
                AppUtil.preparePicture(picture);
                AppUtil.compressImage(picture);
                pendingPicturePath = picture.getAbsolutePath();
                picturePaths.add(pendingPicturePath);
                // For camera shots, the title is the generated file name itself, such as
                // EMIS<code>-site-plan-<millis>.jpg.
                pictureTitles.add(picture.getName());
            }
            // If the Request was to Pick Photo
            else if (requestCode == App.galleryRequestCode) {
                // Local Variable to hold the Picture Path
                String[] projection = {MediaStore.Images.Media.DATA};
                // Asks the content resolver for the DATA column, which holds the image's
                // file-system path behind the gallery Uri.
                Uri selectedImageUri = returnedIntent.getData();
                Cursor cursor = getContentResolver().query(selectedImageUri,
                        projection, null, null, null);
                if (cursor == null) {
                    // No cursor means the Uri could not be resolved, so the pick is dropped
                    // without touching the lists.
                    return;
                }
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                pendingPicturePath = cursor.getString(column_index);
                if (pendingPicturePath == null) {
                    // Some providers return no file path in the DATA column; such a pick is
                    // ignored.
                    return;
                }
                File picture = new File(pendingPicturePath);
                pendingPicturePath = picture.getAbsolutePath();

                picturePaths.add(pendingPicturePath);
                // Gallery files keep their own path but get a fresh site-plan title, because
                // SectionSaveTask copies them into the EMIS folder under this title.
                pictureTitles.add("EMIS" + emisCode + "-site-plan-"
                        + System.currentTimeMillis() + ".jpg");
            }
            // If the Request was to Pick File
            else if (requestCode == App.fileRequestCode && returnedIntent != null) {
                // Local Variable to hold the Picture Path
                File picture = new File(returnedIntent.getData().getPath());
                pendingPicturePath = picture.getAbsolutePath();
                picturePaths.add(pendingPicturePath);
                pictureTitles.add("EMIS" + emisCode + "-site-plan-"
                        + System.currentTimeMillis() + ".jpg");
            } else {
                // Any other request code leaves the lists and grid untouched.
                return;
            }

            // Both branches that reach here appended one entry to each list, so the grid is
            // redrawn and resized once.
            pictureAdapter.notifyDataSetChanged();
            refreshPictureLayout();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the Base Implementation of this Method
        super.onCreate(savedInstanceState);

        // Map this Class with its XML Layout
        setContentView(R.layout.survey_check_list);

        // finish() only schedules the activity to close, so the rest of onCreate still runs.
        if (App.userId.equalsIgnoreCase(""))
            finish();

        // Starts from empty lists; on a restore they are replaced below by the lists kept in the
        // Bundle.
        picturePaths.clear();
        pictureTitles.clear();

        // A restore takes every value, including the pictures and loaded section data, from the
        // Bundle keys written by onSaveInstanceState, so the form is not reloaded from disk.
        if (savedInstanceState != null) {
            this.schoolId = savedInstanceState.getInt("SchoolId", 0);
            this.schoolName = savedInstanceState.getString("School");
            this.emisCode = savedInstanceState.getString("Code");
            this.sectionId = savedInstanceState.getInt("SectionId", 0);
            this.sectionName = savedInstanceState.getString("Section");
            this.pendingPicturePath = savedInstanceState.getString("Picture");
            this.picturePaths = savedInstanceState.getStringArrayList("Pictures");
            this.pictureTitles = savedInstanceState.getStringArrayList("Titles");
            // The cast is unchecked. onSaveInstanceState stores sectionData as a HashMap under
            // "Data".
            this.sectionData = (Map<String, String>) savedInstanceState.getSerializable("Data");
        } else {
            // Read the Intent
            Intent callerIntent = getIntent();
            this.schoolId = callerIntent.getIntExtra("SchoolId", 0);
            this.schoolName = callerIntent.getStringExtra("School");
            this.emisCode = callerIntent.getStringExtra("Code");
            this.sectionId = callerIntent.getIntExtra("SectionId", 0);
            this.sectionName = callerIntent.getStringExtra("Section");

        }

        // If invalid SectionId either SectionName is received
        if (sectionName.equalsIgnoreCase("") || sectionId == 0) {
            Toast.makeText(getBaseContext(),
                    "Invalid Request, Please re-login in the App.",
                    Toast.LENGTH_LONG).show();
            finish();
        }

        // Binding the School Name and EMIS Code to their TextViews
        TextView textBox = (TextView) findViewById(R.id.tvSchool);
        textBox.setText(this.schoolName);
        textBox = (TextView) findViewById(R.id.tvCode);
        textBox.setText("EMIS CODE: " + this.emisCode);

        // Resource Variable to hold the Resource for Checked Image
        int id = Resources.getSystem().getIdentifier("btn_check_holo_light",
                "drawable", "android");
        // Applying the Resource to the CheckBoxes
        CheckBox checkBox = (CheckBox) findViewById(R.id.cbNorthArrow);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbClassRooms);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbClassRoomSize);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbToilets);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbPlaygrounds);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbWaterTanks);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbSepticTanks);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbBoundaryWall);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbDrainage);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbNewDevelopment);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbMeasurements);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbSlopes);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbTreesSmaller);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbTreesLarger);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbElectricity1Phase);
        checkBox.setButtonDrawable(id);
        checkBox = (CheckBox) findViewById(R.id.cbElectricity3Phase);
        checkBox.setButtonDrawable(id);

        // Define the Pictures Folder
        picturesDir = new File(Environment.getExternalStorageDirectory()
                .toString() + File.separator + "humqadam" + File.separator);
        picturesDir.mkdirs();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (App.userId.equalsIgnoreCase(""))
            finish();

        // Request the Location, if needed
        if (AppUtil.shouldPrompt(getBaseContext())) {
            AppUtil.showPrompt(getBaseContext(), this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving all the Filled Out Values
        savedInstanceState.putInt("SchoolId", this.schoolId);
        savedInstanceState.putString("School", this.schoolName);
        savedInstanceState.putString("Code", this.emisCode);
        savedInstanceState.putInt("SectionId", this.sectionId);
        savedInstanceState.putString("Section", this.sectionName);
        savedInstanceState.putString("Picture", this.pendingPicturePath);
        savedInstanceState.putStringArrayList("Pictures", this.picturePaths);
        savedInstanceState.putStringArrayList("Titles", this.pictureTitles);
        // putSerializable needs a Serializable type; the cast holds because sectionData is a
        // HashMap both from its initializer and from the restore in onCreate.
        savedInstanceState.putSerializable("Data", (HashMap<String, String>) this.sectionData);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onCreate, so the adapter is built on the picturePaths list that a restore may
        // have just swapped in. An adapter built earlier would keep pointing at the old list.
        pictureGrid = (GridView) findViewById(R.id.gvPictures);

        this.pictureAdapter = new PictureAdapter(this,
                R.layout.survey_pictures_grid_item, R.id.ivPicture,
                this.picturePaths);

        pictureGrid.setAdapter(this.pictureAdapter);
        refreshPictureLayout();

        // If no section file exists, sectionData stays empty and every onStart repeats the
        // attempt, which adds nothing to the lists.
        if (sectionData.size() == 0) {
            progressDialog = LoadingDialog.show(SurveyCheckList.this);
            new SectionLoadTask().execute();
        }
    }

    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        // The chooser receives the selection mode as the enum's ordinal and the allowed extensions
        // as a semicolon-separated list.
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
        startActivityForResult(intent, App.fileRequestCode);
    }

    public void pickPhoto(View view) {
        // The gallery result comes back to onActivityResult under galleryRequestCode and is
        // resolved to a file path there.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(
                Intent.createChooser(intent, "Select Picture"),
                App.galleryRequestCode);
    }

    // This Method is Fired whenever the User clicks the Save Button
    public void save(View view) {
        Button saveButton = (Button) findViewById(R.id.btnSave);
        // Disabled first so repeated taps cannot start two saves. Every failed check re-enables it
        // at the end of the method, while a started save leaves it disabled until
        // SectionSaveTask.onPostExecute.
        saveButton.setEnabled(false);

        // Site Plan Picture is Required
        if (pictureTitles.size() == 0) {
            // The picture check uses pictureTitles, which stays the same size as picturePaths.
            Toast.makeText(getBaseContext(),
                    "Please select select/take a Site Plan Picture.",
                    Toast.LENGTH_SHORT).show();
        }
        // Total Area is Required
        else if (((EditText) findViewById(R.id.etTotalArea)).getText()
                .toString().equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Total Area (sq ft)",
                    Toast.LENGTH_LONG).show();
            ((EditText) findViewById(R.id.etTotalArea)).requestFocus();
        }
        // No of Students is Required
        else if (((EditText) findViewById(R.id.etStudents)).getText()
                .toString().equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "No of Students",
                    Toast.LENGTH_LONG).show();
            ((EditText) findViewById(R.id.etStudents)).requestFocus();
        }
        // All Kind of Actions Performed in this Task Background Processor in
        // order to
        // maintain the App response
        else {
            try {
                // Each checkbox is stored as "Y" when checked and "" otherwise; SectionLoadTask
                // only re-checks a box whose value is "Y". The key names here must match the ones
                // read back there, for example cbMeasurements is stored as
                // "InspectionMeasurements".
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("TotalArea",
                        ((EditText) findViewById(R.id.etTotalArea)).getText()
                                .toString());
                jsonObject.put("Students",
                        ((EditText) findViewById(R.id.etStudents)).getText()
                                .toString());
                jsonObject.put("NorthArrow",
                        ((CheckBox) findViewById(R.id.cbNorthArrow)).isChecked() ? "Y"
                                : "");
                jsonObject.put("ClassRooms",
                        ((CheckBox) findViewById(R.id.cbClassRooms)).isChecked() ? "Y"
                                : "");
                jsonObject.put("ClassRoomSize",
                        ((CheckBox) findViewById(R.id.cbClassRoomSize)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Toilets",
                        ((CheckBox) findViewById(R.id.cbToilets)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Playgrounds",
                        ((CheckBox) findViewById(R.id.cbPlaygrounds)).isChecked() ? "Y"
                                : "");
                jsonObject.put("WaterTanks",
                        ((CheckBox) findViewById(R.id.cbWaterTanks)).isChecked() ? "Y"
                                : "");
                jsonObject.put("SepticTanks",
                        ((CheckBox) findViewById(R.id.cbSepticTanks)).isChecked() ? "Y"
                                : "");
                jsonObject.put("BoundaryWall",
                        ((CheckBox) findViewById(R.id.cbBoundaryWall)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Drainage",
                        ((CheckBox) findViewById(R.id.cbDrainage)).isChecked() ? "Y" :
                                "");
                jsonObject.put("NewDevelopment",
                        ((CheckBox) findViewById(R.id.cbNewDevelopment)).isChecked() ? "Y"
                                : "");
                jsonObject.put("InspectionMeasurements",
                        ((CheckBox) findViewById(R.id.cbMeasurements)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Slopes",
                        ((CheckBox) findViewById(R.id.cbSlopes)).isChecked() ? "Y" :
                                "");
                jsonObject.put("TreesSmaller",
                        ((CheckBox) findViewById(R.id.cbTreesSmaller)).isChecked() ? "Y"
                                : "");
                jsonObject.put("TreesLarger",
                        ((CheckBox) findViewById(R.id.cbTreesLarger)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Electricity1Phase",
                        ((CheckBox) findViewById(R.id.cbElectricity1Phase)).isChecked() ? "Y"
                                : "");
                jsonObject.put("Electricity3Phase",
                        ((CheckBox) findViewById(R.id.cbElectricity3Phase)).isChecked() ? "Y"
                                : "");

                progressDialog = LoadingDialog.show(SurveyCheckList.this);
                // The form JSON is passed as a string and merged into the section record on the
                // background thread.
                new SectionSaveTask().execute(jsonObject.toString());
            } catch (Exception ex) {
                Toast.makeText(getBaseContext(),
                        "An ERROR occcured, please re-try", Toast.LENGTH_LONG)
                        .show();
                // Only a failure while building the JSON re-enables the button here; the return
                // below skips the re-enable at the end of the method.
                saveButton.setEnabled(true);
            }
            // The Save Button is enabled again once the Task has finished
            return;
        }

        saveButton.setEnabled(true);
    }

    public void takePhoto(View view) {
        // Does nothing when the pictures folder could not be created.
        if (picturesDir.exists() == true) {
            // Uses the current time in milliseconds to give each capture its own name;
            // onActivityResult reads this field back to find the file.
            pendingPicturePath = "EMIS" + this.emisCode + "-site-plan-"
                    + System.currentTimeMillis() + ".jpg";
            File imagesFile = new File(picturesDir, pendingPicturePath);
            // The authority must match a FileProvider declared for the app; the camera app gets a
            // content Uri rather than a raw file path.
            Uri uri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", imagesFile);
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Grants the camera app permission to write the full-size image through the Uri passed
            // as EXTRA_OUTPUT.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, App.cameraRequestCode);
        }
    }

    // This class allows us to manage all the Asynchronous Calls
    public class SectionLoadTask extends AsyncTask<Void, Void, String> {
        /**
         * Pictures found in the file are gathered here on the background thread and only added to
         * the activity's lists in onPostExecute on the UI thread.
         */
        public ArrayList<String> loadedPaths = new ArrayList<String>();
        public ArrayList<String> loadedTitles = new ArrayList<String>();

        // All the Calls should be initiated on BackGround
        @Override
        public String doInBackground(Void... params) {
            // Any failure, including a missing section file, is caught below and leaves this
            // empty, so nothing is loaded.
            String lastSavedSection = "";

            try {
                // Local Variable to hold the EMIS Folder Path
                String folderName = Environment.getExternalStorageDirectory()
                        .toString()
                        + File.separator
                        + "humqadam"
                        + File.separator
                        + "EMIS"
                        + emisCode + File.separator;
                File folderDir = new File(folderName);
                // Making sure the Folder exists
                folderDir.mkdirs();

                // Opening the File for Reading the Latest Section Info
                File sectionFile = new File(folderName, "section"
                        + sectionId + ".txt");
                BufferedReader reader = new BufferedReader(new FileReader(
                        sectionFile));
                StringBuilder lastSavedSectionBuilder = new StringBuilder("");
                String line = "";

                // Getting the Information from File
                while ((line = reader.readLine()) != null) {
                    lastSavedSectionBuilder.append(line);
                }
                reader.close();

                lastSavedSection = lastSavedSectionBuilder.toString();
                // Every value is read with getString, so numbers such as "Section" end up in
                // sectionData as strings.
                if (!(lastSavedSection.equalsIgnoreCase(""))) {
                    // Looping Through the Saved Section
                    JSONObject jso = new JSONObject(lastSavedSection);
                    Iterator<String> iter = jso.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jso.getString(key);
                        sectionData.put(key, value);
                    }

                    // "Pictures" holds the result of ArrayList.toString on the titles, so "[]"
                    // means no pictures were saved.
                    if (jso.has("Pictures")
                            && !jso.getString("Pictures")
                            .equalsIgnoreCase("")
                            && !jso.getString("Pictures")
                            .equalsIgnoreCase("[]")) {
                        // Strips the brackets and splits on ", ". For example,
                        // "[EMIS12-site-plan-1.jpg, EMIS12-site-plan-2.jpg]" gives two titles,
                        // each paired with a path inside this school's EMIS folder.
                        String[] pictures = jso
                                .getString("Pictures")
                                .replace("[", "")
                                .replace("]", "")
                                .split(", ");
                        for (int i = 0; i < pictures.length; i++) {
                            loadedPaths.add(new File(folderName,
                                    pictures[i].trim()).getAbsolutePath());
                            loadedTitles.add(pictures[i].trim());
                        }
                    }
                }
            } catch (Exception ignored) {
            }

            // The result is not used; onPostExecute reads the fields this task filled.
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            // Any checkbox key missing from the file yields null here; the resulting exception is
            // caught and stops the remaining boxes from being set.
            if (sectionData.size() > 0) {
                try {
                    ((EditText) findViewById(R.id.etTotalArea))
                            .setText(sectionData.get("TotalArea"));
                    ((EditText) findViewById(R.id.etStudents))
                            .setText(sectionData.get("Students"));
                    if (sectionData.get("NorthArrow").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbNorthArrow))
                                .setChecked(true);
                    if (sectionData.get("ClassRooms").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbClassRooms))
                                .setChecked(true);
                    if (sectionData.get("ClassRoomSize")
                            .equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbClassRoomSize))
                                .setChecked(true);
                    if (sectionData.get("Toilets").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbToilets))
                                .setChecked(true);
                    if (sectionData.get("Playgrounds").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbPlaygrounds))
                                .setChecked(true);
                    if (sectionData.get("WaterTanks").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbWaterTanks))
                                .setChecked(true);
                    if (sectionData.get("SepticTanks").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbSepticTanks))
                                .setChecked(true);
                    if (sectionData.get("BoundaryWall").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbBoundaryWall))
                                .setChecked(true);
                    if (sectionData.get("Drainage").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbDrainage))
                                .setChecked(true);
                    if (sectionData.get("NewDevelopment").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbNewDevelopment))
                                .setChecked(true);
                    if (sectionData.get("InspectionMeasurements")
                            .equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbMeasurements))
                                .setChecked(true);
                    if (sectionData.get("Slopes").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbSlopes))
                                .setChecked(true);
                    if (sectionData.get("TreesSmaller").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbTreesSmaller))
                                .setChecked(true);
                    if (sectionData.get("TreesLarger").equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbTreesLarger))
                                .setChecked(true);
                    if (sectionData.get("Electricity1Phase")
                            .equalsIgnoreCase("Y"))
                        ((CheckBox) findViewById(R.id.cbElectricity1Phase))
                                .setChecked(true);
                    if (sectionData.get("Electricity3Phase").equalsIgnoreCase(
                            "Y"))
                        ((CheckBox) findViewById(R.id.cbElectricity3Phase))
                                .setChecked(true);
                } catch (Exception ignored) {
                }
            }

            try {
                // Errors from closing the dialog are ignored so the pictures are still added
                // below.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }

            // Appended rather than replaced, so any pictures already in the lists stay ahead of
            // the loaded ones.
            picturePaths.addAll(loadedPaths);
            pictureTitles.addAll(loadedTitles);
            pictureAdapter.notifyDataSetChanged();
            refreshPictureLayout();
        }
    }

    // This class allows us to manage all the Asynchronous Calls
    public class SectionSaveTask extends AsyncTask<String, Void, String> {
        // All the Calls should be initiated on BackGround
        @Override
        public String doInBackground(String... params) {
            // Local Variable to hold the EMIS Folder Path
            String folderName = Environment.getExternalStorageDirectory()
                    .toString()
                    + File.separator
                    + "humqadam"
                    + File.separator
                    + "EMIS"
                    + emisCode + File.separator;

            // Local Variable to hold the EMIS Folder Path
            File folderDir = new File(folderName);
            // Making sure the Folder exists
            folderDir.mkdirs();

            // Each picture that is not already inside this school's EMIS folder is copied there
            // under its title.
            try {
                // Local Variable to hold the Copied To Folder
                File pictureCopy = null;

                for (int i = 0; i < picturePaths.size(); i++) {
                    // Local Variable to hold the Picture
                    File picture = new File(picturePaths.get(i));

                    // Appending "/" makes the prefix test exact: a folder named EMIS12 does not
                    // match a file inside EMIS123. File drops the trailing separator from
                    // folderName, so the path has none before "/" is added.
                    if (picture.getAbsoluteFile().toString()
                            .startsWith(folderDir.getAbsolutePath().toString() + "/") == false) {
                        // Copying the Picture to EMIS Section Folder
                        pictureCopy = new File(folderName
                                + File.separator + pictureTitles.get(i));
                        AppUtil.copyFile(picture, pictureCopy);
                    }
                    // Delete the Picture, if it was selected/captured from
                    // the Pictures folder
                    if (picture.getAbsoluteFile().toString()
                            .startsWith(picturesDir.getAbsolutePath().toString() + "/")
                            && picture.getAbsoluteFile().toString()
                            .startsWith(folderDir.getAbsolutePath().toString() + "/") == false)
                        picture.delete();
                }

                JSONObject jsonObject = new JSONObject();

                // Opening the File for Writing the Section Info
                String dateTimeStamp = (new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.getDefault()))
                        .format(new Date());
                File sectionFile = new File(folderName, "section"
                        + sectionId + ".txt");

                // Fixed fields come first; the form values merged below are put afterwards and
                // would replace any key with the same name.
                jsonObject.put("School", String.valueOf(schoolId));
                jsonObject.put("Code", emisCode);
                jsonObject.put("Section", sectionId);
                jsonObject.put("DateTime", dateTimeStamp);
                jsonObject.put("Pictures", pictureTitles.toString());
                // GPS values are used whenever the GPS latitude is non-empty; otherwise both
                // coordinates come from the network values, and LocationProvider records which
                // source was used.
                jsonObject.put("Latitude", !App.gpsLatitude
                        .equalsIgnoreCase("") ? App.gpsLatitude
                        : App.networkLatitude);
                jsonObject.put("Longitude", !App.gpsLongitude
                        .equalsIgnoreCase("") ? App.gpsLongitude
                        : App.networkLongitude);
                jsonObject.put("LocationProvider", !App.gpsLatitude
                        .equalsIgnoreCase("") ? "GPS" : "Network");

                JSONObject params0 = new JSONObject(params[0]);
                Iterator<String> keys = params0.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Every form value is stored as a string, matching how SectionLoadTask reads
                    // them back.
                    jsonObject.put(key, params0.getString(key));
                }

                // FileWriter replaces the whole section file, so each save overwrites the previous
                // record for this section.
                BufferedWriter writer = new BufferedWriter(new FileWriter(
                        sectionFile));
                writer.write(jsonObject.toString());
                writer.close();

                // Return the Result
                return "{'Status':'OK','Message':'" + sectionName
                        + " Section has been saved successfully'}";
            } catch (Exception ex) {
                // Return the Result
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        // All the Calls should be performed, and received from Background
        @Override
        public void onPostExecute(String result) {
            // Local Variable to hold the Returned Result
            JSONObject resultObject;
            try {
                // Local Variable to hold the Returned Result
                resultObject = new JSONObject(result);
                // Only an OK status closes the activity. An error keeps the form open so the user
                // can retry.
                if (resultObject.getString("Status").equalsIgnoreCase("OK")) {
                    // Showing a Toast Message
                    Toast.makeText(getBaseContext(),
                            resultObject.getString("Message"),
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // Showing a Toast Message
                    Toast.makeText(getBaseContext(),
                            resultObject.getString("Message"),
                            Toast.LENGTH_LONG).show();
                }
            } catch (JSONException ex) {
                // Reached only if the result string itself cannot be parsed.
                Toast.makeText(SurveyCheckList.this,
                        "An ERROR occurred, please re-try", Toast.LENGTH_LONG)
                        .show();
            }

            ((Button) findViewById(R.id.btnSave)).setEnabled(true);

            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Caches an item's two ImageViews after the first lookup, so recycled rows do not repeat
     * findViewById.
     */
    public class PictureViewHolder {
        /**
         * Base view which contains all other views
         */
        public View itemView;

        /**
         * View to display image
         */
        public ImageView pictureView = null;

        /**
         * View to remove image
         */
        public ImageView removeView = null;

        public PictureViewHolder(View base) {
            this.itemView = base;
        }

        /**
         * @return Image View to display Photo
         */
        public ImageView getPictureView() {
            // Looks up the view on first use only.
            if (pictureView == null) {
                pictureView = (ImageView) itemView
                        .findViewById(R.id.ivPicture);
            }
            return pictureView;
        }

        /**
         * @return Image View to remove Photo
         */
        public ImageView getRemoveView() {
            if (removeView == null) {
                removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
            }
            return removeView;
        }
    }

    /**
     * Backed by the activity's picturePaths list, so changes to that list appear after
     * notifyDataSetChanged.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;

        public PictureAdapter(Context context, int rGroupId, int rImageId,
                              ArrayList<String> list) {
            super(context, rGroupId, rImageId, list);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            PictureViewHolder holder = null;

            // A new row is inflated only when there is no recycled view; otherwise its holder is
            // taken from the tag.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.survey_pictures_grid_item, null);

                holder = new PictureViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (PictureViewHolder) row.getTag();
            }

            // Local Variable to hold the Image View
            ImageView imageView = holder.getPictureView();
            // Reset to the placeholder first so a recycled row never shows the previous position's
            // picture while the new one loads.
            imageView.setImageResource(R.mipmap.no_image);
            // The position is kept in the content description so the click handler can read it
            // back.
            imageView.setContentDescription(String.valueOf(position));

            String uri = picturePaths.get(position);
            if (uri.startsWith("/"))
                uri = "file://" + uri;

            ImageLoader.with(SurveyCheckList.this).load(uri).signature(new CacheKey(uri)).thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(imageView);

            // Local Variable to hold the Remove View
            ImageView removeView = holder.getRemoveView();
            // The listener is replaced on every bind, and it reads the position from this content
            // description rather than capturing it.
            removeView.setContentDescription(String.valueOf(position));
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = Integer.valueOf(((ImageView) v).getContentDescription()
                            .toString());
                    // Delete the Picture, if it was captured into the Pictures folder
                    if (picturePaths
                            .get(pos)
                            .startsWith(
                                    picturesDir
                                            .getAbsolutePath())
                            && !picturePaths.get(pos).startsWith(
                                    new File(picturesDir, "EMIS" + emisCode).getAbsolutePath() + "/")) {
                        File pictureFile = new File(picturePaths.get(pos));
                        if (pictureFile.exists() == true &&
                                pictureFile.getName().startsWith("EMIS" + emisCode + "-site-plan-"))
                            pictureFile.delete();
                    }

                    // Removes the same index from both lists to keep them paired, then redraws and
                    // resizes the grid.
                    picturePaths.remove(pos);
                    pictureTitles.remove(pos);
                    pictureAdapter.notifyDataSetChanged();
                    refreshPictureLayout();
                }
            });

            return row;
        }
    }
}
