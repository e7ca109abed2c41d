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
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

public class SorSectionA extends BaseActivity
{
    /**
     * Id of the school being surveyed. LoadSurveyTask matches it against the parsed "School"
     * values in login.txt, and SaveTask writes it as a string into every section file.
     */
    public int schoolId = 0;
    /**
     * Name shown in tvSchool. It is only displayed and is not written to any file.
     */
    public String schoolName = "-";
    /**
     * Code that names the storage folder SOR<code> and prefixes each generated attachment name as
     * SOR<code>-SectionA-. For code "123" the folder is humqadam/SOR123/.
     */
    public String code = "-";
    /**
     * Only compared with 2 in SaveTask, where it is one of the conditions that add a section3.txt
     * file.
     */
    public int province = 0;
    /**
     * A "Y" here or in dangerous makes llDangerous visible and forces section3.txt on a prefilled
     * save. onCreate calls equalsIgnoreCase on both, so the launching intent has to supply them.
     */
    public String hss = "";
    public String dangerous = "";

    /**
     * Root folder humqadam/ on external storage, set in onResume and LoadSurveyTask. Camera
     * captures are written here first and only moved into the SOR<code> subfolder by SaveTask.
     */
    public File picturesDir;
    /**
     * Between takePhoto and the camera result this holds only the bare file name, which
     * onActivityResult resolves against picturesDir; afterwards it holds an absolute path. It is
     * saved in the instance state so a capture still resolves if the activity is recreated while
     * the camera is open.
     */
    public String picturePath = "";

    /**
     * Grid laid out as a single horizontal row with one column per attachment; see
     * updateGridLayout.
     */
    public GridView pictureGrid;
    /**
     * Adapter over the pictures list, rebuilt in each onStart.
     */
    public PictureAdapter adapter;
    /**
     * Source path of each attachment, kept at the same index as its entry in titles. An entry may
     * point into picturesDir, the SOR<code> folder, the gallery or a chosen file.
     */
    public ArrayList<String> pictures = new ArrayList<String>();
    /**
     * File name under which the attachment at the same index is stored in the SOR<code> folder.
     * SaveTask writes this list into section1.txt as "Pictures" and LoadSavedTask rebuilds both
     * lists from it.
     */
    public ArrayList<String> titles = new ArrayList<String>();

    /**
     * Every key of a loaded section1.txt as a string. An empty map means nothing has been loaded,
     * which makes onStart start LoadSavedTask; SaveTask reads its previous InfoCorrect and
     * Qualified to decide whether to delete the section2 to section4 files.
     */
    public Map<String, String> savedValues = new HashMap<String, String>();

    /**
     * Progress dialog shared by LoadSavedTask (shown in onStart) and SaveTask (shown in save);
     * each task's onPostExecute hides and dismisses whichever one is current.
     */
    public LoadingDialog loadingDialog;

    /**
     * Sizes the grid so every attachment sits in one row 150 dp wide. The dp value is converted to
     * pixels with the screen density: 3 attachments at density 2.0 give 3 * 150 * 2.0 = 900 px and
     * 3 columns. It must be called after every change to pictures, since neither width nor column
     * count follows the adapter on its own.
     */
    public void updateGridLayout()
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int mediaCount = pictures.size();
        // The width is explicit rather than MATCH_PARENT so the row can grow past the screen width
        // inside its parent. With 0 attachments it becomes 0 px wide.
        int width = (int)(mediaCount * 150 * displayMetrics.density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, android.widget.LinearLayout.LayoutParams.MATCH_PARENT);
        pictureGrid.setLayoutParams(layoutParams);
        pictureGrid.setNumColumns(mediaCount);

        // The whole picture block is hidden while the list is empty and shown again as soon as one
        // entry exists.
        LinearLayout llPictures = findViewById(R.id.llPictures);
        llPictures.setVisibility((mediaCount == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles the results of takePhoto, pickPhoto and pickFile. Cancelled or failed results are
     * ignored, and the grid is refreshed only when one of the three request codes added an entry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == RESULT_OK)
        {
            // The school folder is created here so it exists before any later step uses it.
            // SaveTask builds the same path again and copies the attachments into it.
            String destPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + code + File.separator;
            File destDir = new File(destPath);
            destDir.mkdirs();

            // Camera result: the image was written to picturesDir under the name takePhoto stored
            // in picturePath.
            if (requestCode == App.cameraRequestCode)
            {
                // An empty or null name means no capture from takePhoto is pending, so nothing is
                // added.
                if (picturePath == null || picturePath.equalsIgnoreCase("")) return;

                File file = new File(picturesDir, picturePath);

                // The captured file is processed in place by the two AppUtil helpers before it is
                // listed. Its name already starts with SOR<code>-SectionA-, so that name doubles
                // as its title.
                AppUtil.preparePicture(file);
                AppUtil.compressImage(file);

                // From here on picturePath holds the absolute path, not the bare name.
                picturePath = file.getAbsolutePath();
                pictures.add(picturePath);
                titles.add(file.getName());
            }
            else if (requestCode == App.galleryRequestCode)
            {
                // Gallery result: the MediaStore DATA column is queried to turn the returned
                // content Uri into a file path. The picture stays where it is until SaveTask
                // copies it, and its title is a fresh SOR<code>-SectionA-<millis>.jpg name.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = getContentResolver().query(imageReturnedIntent.getData(), filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                cursor.moveToFirst();

                picturePath = cursor.getString(columnIndex);
                File file = new File(picturePath);
                picturePath = file.getAbsolutePath();

                picturePath = file.getAbsolutePath();
                pictures.add(picturePath);
                titles.add("SOR" + code + "-SectionA-" + System.currentTimeMillis() + ".jpg");
            }
            else if (requestCode == App.fileRequestCode)
            {
                // File-chooser result: the Uri path is used directly as a file path. The title
                // keeps the source extension, so with code 123 a chosen plan.pdf is listed as
                // SOR123-SectionA-<millis>.pdf and the grid shows the PDF icon for it.
                if (imageReturnedIntent == null) return;

                picturePath = new File(imageReturnedIntent.getData().getPath()).getAbsolutePath();
                pictures.add(picturePath);
                titles.add("SOR" + code + "-SectionA-" + System.currentTimeMillis() + "." + AppUtil.getExtension(picturePath));
            }
            else
            {
                // Unknown request codes leave the lists and the grid untouched.
                return;
            }

            // The adapter wraps the same pictures list that was just appended to, so notifying it
            // and re-sizing the grid is enough to show the new entry.
            adapter.notifyDataSetChanged();
            updateGridLayout();
        }
    }

    /**
     * Sets up the form for one school. The school fields come from the saved Bundle when the
     * activity is being recreated and from the intent otherwise; the radio buttons get a shared
     * drawable, the extra block is revealed when needed, and LoadSurveyTask is started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sor_section_a);

        // Without a logged-in user the activity is closed. finish only schedules the close, so the
        // rest of onCreate still runs.
        if (App.userId.equalsIgnoreCase(""))
            finish();

        // Both lists start empty. On recreation they are replaced below by the lists saved in the
        // Bundle, which is why the adapter is only built later in onStart.
        pictures.clear();
        titles.clear();

        // Restoring savedValues as well keeps it non-empty after a rotation, so onStart does not
        // reload section1.txt over answers still being edited.
        if (savedInstanceState != null)
        {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            schoolName = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            province = savedInstanceState.getInt("Province", 0);
            hss = savedInstanceState.getString("Hss");
            dangerous = savedInstanceState.getString("Dangerous");
            picturePath = savedInstanceState.getString("Picture");
            pictures = savedInstanceState.getStringArrayList("Pictures");
            titles = savedInstanceState.getStringArrayList("Titles");
            savedValues = (HashMap<String, String>) savedInstanceState.getSerializable("SavedValues");
        }
        else
        {
            // First launch: the caller passes the school through extras with the same keys that
            // onSaveInstanceState uses.
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            schoolName = intent.getStringExtra("School");
            code = intent.getStringExtra("Code");
            province = intent.getIntExtra("Province", 0);
            hss = intent.getStringExtra("Hss");
            dangerous = intent.getStringExtra("Dangerous");
        }

        TextView tvSchool = findViewById(R.id.tvSchool);
        tvSchool.setText(schoolName);
        TextView tvCode = findViewById(R.id.tvCode);
        tvCode.setText("EMIS CODE: " + code);

        // Looks up a framework drawable by name once and applies it as the button image to every
        // Y/N radio button below.
        int id = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");

        RadioButton rbAttendanceY = findViewById(R.id.rbAttendanceY);
        rbAttendanceY.setButtonDrawable(id);
        RadioButton rbAttendanceN = findViewById(R.id.rbAttendanceN);
        rbAttendanceN.setButtonDrawable(id);

        RadioButton rbBlocksY = findViewById(R.id.rbBlocksY);
        rbBlocksY.setButtonDrawable(id);
        RadioButton rbBlocksN = findViewById(R.id.rbBlocksN);
        rbBlocksN.setButtonDrawable(id);

        RadioButton rbGradesY = findViewById(R.id.rbGradesY);
        rbGradesY.setButtonDrawable(id);
        RadioButton rbGradesN = findViewById(R.id.rbGradesN);
        rbGradesN.setButtonDrawable(id);

        RadioButton rbClassroomsY = findViewById(R.id.rbClassroomsY);
        rbClassroomsY.setButtonDrawable(id);
        RadioButton rbClassroomsN = findViewById(R.id.rbClassroomsN);
        rbClassroomsN.setButtonDrawable(id);

        RadioButton rbNormalToiletsY = findViewById(R.id.rbNormalToiletsY);
        rbNormalToiletsY.setButtonDrawable(id);
        RadioButton rbNormalToiletsN = findViewById(R.id.rbNormalToiletsN);
        rbNormalToiletsN.setButtonDrawable(id);

        RadioButton rbDisableToiletsY = findViewById(R.id.rbDisableToiletsY);
        rbDisableToiletsY.setButtonDrawable(id);
        RadioButton rbDisableToiletsN = findViewById(R.id.rbDisableToiletsN);
        rbDisableToiletsN.setButtonDrawable(id);

        RadioButton rbToiletRampsY = findViewById(R.id.rbToiletRampsY);
        rbToiletRampsY.setButtonDrawable(id);
        RadioButton rbToiletRampsN = findViewById(R.id.rbToiletRampsN);
        rbToiletRampsN.setButtonDrawable(id);

        RadioButton rbClassroomRampsY = findViewById(R.id.rbClassroomRampsY);
        rbClassroomRampsY.setButtonDrawable(id);
        RadioButton rbClassroomRampsN = findViewById(R.id.rbClassroomRampsN);
        rbClassroomRampsN.setButtonDrawable(id);

        RadioButton rbScienceLabY = findViewById(R.id.rbScienceLabY);
        rbScienceLabY.setButtonDrawable(id);
        RadioButton rbScienceLabN = findViewById(R.id.rbScienceLabN);
        rbScienceLabN.setButtonDrawable(id);

        RadioButton rbItLabY = findViewById(R.id.rbItLabY);
        rbItLabY.setButtonDrawable(id);
        RadioButton rbItLabN = findViewById(R.id.rbItLabN);
        rbItLabN.setButtonDrawable(id);

        RadioButton rbLibraryY = findViewById(R.id.rbLibraryY);
        rbLibraryY.setButtonDrawable(id);
        RadioButton rbLibraryN = findViewById(R.id.rbLibraryN);
        rbLibraryN.setButtonDrawable(id);

        RadioButton rbExamHallY = findViewById(R.id.rbExamHallY);
        rbExamHallY.setButtonDrawable(id);
        RadioButton rbExamHallN = findViewById(R.id.rbExamHallN);
        rbExamHallN.setButtonDrawable(id);

        RadioButton rbPrincipalOfficeY = findViewById(R.id.rbPrincipalOfficeY);
        rbPrincipalOfficeY.setButtonDrawable(id);
        RadioButton rbPrincipalOfficeN = findViewById(R.id.rbPrincipalOfficeN);
        rbPrincipalOfficeN.setButtonDrawable(id);

        RadioButton rbClerkOfficeY = findViewById(R.id.rbClerkOfficeY);
        rbClerkOfficeY.setButtonDrawable(id);
        RadioButton rbClerkOfficeN = findViewById(R.id.rbClerkOfficeN);
        rbClerkOfficeN.setButtonDrawable(id);

        RadioButton rbStaffRoomY = findViewById(R.id.rbStaffRoomY);
        rbStaffRoomY.setButtonDrawable(id);
        RadioButton rbStaffRoomN = findViewById(R.id.rbStaffRoomN);
        rbStaffRoomN.setButtonDrawable(id);

        RadioButton rbChowkidarHutY = findViewById(R.id.rbChowkidarHutY);
        rbChowkidarHutY.setButtonDrawable(id);
        RadioButton rbChowkidarHutN = findViewById(R.id.rbChowkidarHutN);
        rbChowkidarHutN.setButtonDrawable(id);

        RadioButton rbCycleStandY = findViewById(R.id.rbCycleStandY);
        rbCycleStandY.setButtonDrawable(id);
        RadioButton rbCycleStandN = findViewById(R.id.rbCycleStandN);
        rbCycleStandN.setButtonDrawable(id);

        RadioButton rbInfoCorrectY = findViewById(R.id.rbInfoCorrectY);
        rbInfoCorrectY.setButtonDrawable(id);
        RadioButton rbInfoCorrectN = findViewById(R.id.rbInfoCorrectN);
        rbInfoCorrectN.setButtonDrawable(id);

        RadioButton rbDesignCorrectY = findViewById(R.id.rbDesignCorrectY);
        rbDesignCorrectY.setButtonDrawable(id);
        RadioButton rbDesignCorrectN = findViewById(R.id.rbDesignCorrectN);
        rbDesignCorrectN.setButtonDrawable(id);

        RadioButton rbQualifiedY = findViewById(R.id.rbQualifiedY);
        rbQualifiedY.setButtonDrawable(id);
        RadioButton rbQualifiedN = findViewById(R.id.rbQualifiedN);
        rbQualifiedN.setButtonDrawable(id);

        // The llDangerous block is only shown when hss or dangerous is "Y" (case-insensitive);
        // otherwise it keeps the visibility set in the layout.
        if (hss.equalsIgnoreCase("Y") || dangerous.equalsIgnoreCase("Y"))
        {
            LinearLayout llDangerous = findViewById(R.id.llDangerous);
            llDangerous.setVisibility(View.VISIBLE);
        }

        // The baseline lookup runs once per creation; a new instance is needed each time because
        // an AsyncTask can only be executed once.
        new LoadSurveyTask().execute();
    }

    /**
     * Checks the login again, shows the AppUtil prompt when AppUtil asks for it, and makes sure
     * the humqadam/ root folder exists, since takePhoto only opens the camera when picturesDir
     * exists.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (App.userId.equalsIgnoreCase(""))
            finish();

        if (AppUtil.shouldPrompt(getBaseContext()))
        {
            AppUtil.showPrompt(getBaseContext(), this);
        }

        // Same root path that LoadSurveyTask builds; whichever of the two runs last sets
        // picturesDir.
        String directoryPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        picturesDir = new File(directoryPath);
        picturesDir.mkdirs();
    }

    /**
     * Stores the school fields, the pending camera name, both attachment lists and savedValues.
     * The keys must match the ones read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("SchoolId", schoolId);
        outState.putString("School", schoolName);
        outState.putString("Code", code);
        outState.putInt("Province", province);
        outState.putString("Hss", hss);
        outState.putString("Dangerous", dangerous);
        outState.putString("Picture", picturePath);
        outState.putStringArrayList("Pictures", pictures);
        outState.putStringArrayList("Titles", titles);
        outState.putSerializable("SavedValues", (HashMap<String, String>) savedValues);
    }

    /**
     * Builds the adapter around the current pictures list (after onCreate may have swapped it for
     * the restored one) and decides whether the saved section still needs loading.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        pictureGrid = findViewById(R.id.gvPictures);

        // A new adapter is created on every start, so it always wraps whatever list object
        // pictures refers to at that moment.
        adapter = new PictureAdapter(SorSectionA.this, R.layout.sor_pictures_grid_item, R.id.ivPicture, pictures);
        pictureGrid.setAdapter(adapter);
        updateGridLayout();

        // Only loads from disk while nothing has been loaded. If section1.txt does not exist,
        // savedValues stays empty and each later onStart tries again; once it loads, later starts
        // skip this.
        if (savedValues.size() == 0)
        {
            loadingDialog = LoadingDialog.show(this);
            new LoadSavedTask().execute();
        }
    }

    /**
     * Opens the file browser in single-selection mode, limited to pdf, png, jpg and jpeg files.
     * The result arrives under App.fileRequestCode in onActivityResult.
     */
    public void pickFile(View v)
    {
        Intent fileChooserIntent = new Intent(this, FileChooser.class);
        fileChooserIntent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        fileChooserIntent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;png;jpg;jpeg");
        startActivityForResult(fileChooserIntent, App.fileRequestCode);
    }

    /**
     * Opens a picker for one image from the media store; the result arrives under
     * App.galleryRequestCode.
     */
    public void pickPhoto(View v)
    {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    /**
     * Validates the form and starts SaveTask. The three groups info, design and qualified are
     * required and checked in that order, each failing with its own message. The other answers may
     * stay blank.
     */
    public void save(View v)
    {
        RadioGroup rgInfoCorrect = findViewById(R.id.rgInfoCorrect);
        if (rgInfoCorrect.getCheckedRadioButtonId() == -1)
        {
            Toast.makeText(getBaseContext(), "Is all information as per Baseline Survey Correct?", Toast.LENGTH_LONG).show();
            return;
        }

        RadioGroup rgDesignCorrect = findViewById(R.id.rgDesignCorrect);
        if (rgDesignCorrect.getCheckedRadioButtonId() == -1)
        {
            Toast.makeText(getBaseContext(), "Is the fast-track design Correct as per requirements?", Toast.LENGTH_LONG).show();
            return;
        }

        RadioGroup rgQualified = findViewById(R.id.rgQualified);
        if (rgQualified.getCheckedRadioButtonId() == -1)
        {
            Toast.makeText(getBaseContext(), "Is the School Qualified?", Toast.LENGTH_LONG).show();
            return;
        }

        // Each Y/N pair becomes "Y", "N" or "" when neither button is checked; the same mapping is
        // repeated for every pair down to qualified.
        String attendance = "";
        if (((RadioButton) findViewById(R.id.rbAttendanceY)).isChecked())
            attendance = "Y";
        else if (((RadioButton) findViewById(R.id.rbAttendanceN)).isChecked())
            attendance = "N";

        String blocks = "";
        if (((RadioButton) findViewById(R.id.rbBlocksY)).isChecked())
            blocks = "Y";
        else if (((RadioButton) findViewById(R.id.rbBlocksN)).isChecked())
            blocks = "N";

        String grades = "";
        if (((RadioButton) findViewById(R.id.rbGradesY)).isChecked())
            grades = "Y";
        else if (((RadioButton) findViewById(R.id.rbGradesN)).isChecked())
            grades = "N";

        String classrooms = "";
        if (((RadioButton) findViewById(R.id.rbClassroomsY)).isChecked())
            classrooms = "Y";
        else if (((RadioButton) findViewById(R.id.rbClassroomsN)).isChecked())
            classrooms = "N";

        String normalToilets = "";
        if (((RadioButton) findViewById(R.id.rbNormalToiletsY)).isChecked())
            normalToilets = "Y";
        else if (((RadioButton) findViewById(R.id.rbNormalToiletsN)).isChecked())
            normalToilets = "N";

        String disableToilets = "";
        if (((RadioButton) findViewById(R.id.rbDisableToiletsY)).isChecked())
            disableToilets = "Y";
        else if (((RadioButton) findViewById(R.id.rbDisableToiletsN)).isChecked())
            disableToilets = "N";

        String toiletRamps = "";
        if (((RadioButton) findViewById(R.id.rbToiletRampsY)).isChecked())
            toiletRamps = "Y";
        else if (((RadioButton) findViewById(R.id.rbToiletRampsN)).isChecked())
            toiletRamps = "N";

        String classroomRamps = "";
        if (((RadioButton) findViewById(R.id.rbClassroomRampsY)).isChecked())
            classroomRamps = "Y";
        else if (((RadioButton) findViewById(R.id.rbClassroomRampsN)).isChecked())
            classroomRamps = "N";

        String scienceLab = "";
        if (((RadioButton) findViewById(R.id.rbScienceLabY)).isChecked())
            scienceLab = "Y";
        else if (((RadioButton) findViewById(R.id.rbScienceLabN)).isChecked())
            scienceLab = "N";

        String itLab = "";
        if (((RadioButton) findViewById(R.id.rbItLabY)).isChecked())
            itLab = "Y";
        else if (((RadioButton) findViewById(R.id.rbItLabN)).isChecked())
            itLab = "N";

        String library = "";
        if (((RadioButton) findViewById(R.id.rbLibraryY)).isChecked())
            library = "Y";
        else if (((RadioButton) findViewById(R.id.rbLibraryN)).isChecked())
            library = "N";

        String examHall = "";
        if (((RadioButton) findViewById(R.id.rbExamHallY)).isChecked())
            examHall = "Y";
        else if (((RadioButton) findViewById(R.id.rbExamHallN)).isChecked())
            examHall = "N";

        String principalOffice = "";
        if (((RadioButton) findViewById(R.id.rbPrincipalOfficeY)).isChecked())
            principalOffice = "Y";
        else if (((RadioButton) findViewById(R.id.rbPrincipalOfficeN)).isChecked())
            principalOffice = "N";

        String clerkOffice = "";
        if (((RadioButton) findViewById(R.id.rbClerkOfficeY)).isChecked())
            clerkOffice = "Y";
        else if (((RadioButton) findViewById(R.id.rbClerkOfficeN)).isChecked())
            clerkOffice = "N";

        String staffRoom = "";
        if (((RadioButton) findViewById(R.id.rbStaffRoomY)).isChecked())
            staffRoom = "Y";
        else if (((RadioButton) findViewById(R.id.rbStaffRoomN)).isChecked())
            staffRoom = "N";

        String chowkidarHut = "";
        if (((RadioButton) findViewById(R.id.rbChowkidarHutY)).isChecked())
            chowkidarHut = "Y";
        else if (((RadioButton) findViewById(R.id.rbChowkidarHutN)).isChecked())
            chowkidarHut = "N";

        String cycleStand = "";
        if (((RadioButton) findViewById(R.id.rbCycleStandY)).isChecked())
            cycleStand = "Y";
        else if (((RadioButton) findViewById(R.id.rbCycleStandN)).isChecked())
            cycleStand = "N";

        String infoCorrect = "";
        if (((RadioButton) findViewById(R.id.rbInfoCorrectY)).isChecked())
            infoCorrect = "Y";
        else if (((RadioButton) findViewById(R.id.rbInfoCorrectN)).isChecked())
            infoCorrect = "N";

        String designCorrect = "";
        if (((RadioButton) findViewById(R.id.rbDesignCorrectY)).isChecked())
            designCorrect = "Y";
        else if (((RadioButton) findViewById(R.id.rbDesignCorrectN)).isChecked())
            designCorrect = "N";

        // The comment text is passed as typed, and an empty field is saved as an empty string.
        String comments = ((EditText) findViewById(R.id.etComments)).getText().toString();

        String qualified = "";
        if (((RadioButton) findViewById(R.id.rbQualifiedY)).isChecked())
            qualified = "Y";
        else if (((RadioButton) findViewById(R.id.rbQualifiedN)).isChecked())
            qualified = "N";

        // Marking the baseline information as correct is refused while any facility answer is "N".
        // For example, infoCorrect "Y" with library "N" shows the warning and saves nothing, while
        // blank answers never trigger it. designCorrect and qualified are not part of this check.
        if (infoCorrect.equalsIgnoreCase("Y") && (attendance.equalsIgnoreCase("N") || blocks.equalsIgnoreCase("N") || grades.equalsIgnoreCase("N") || classrooms.equalsIgnoreCase("N")
                || normalToilets.equalsIgnoreCase("N") || disableToilets.equalsIgnoreCase("N") || toiletRamps.equalsIgnoreCase("N") || classroomRamps.equalsIgnoreCase("N") ||
                scienceLab.equalsIgnoreCase("N") || itLab.equalsIgnoreCase("N") || library.equalsIgnoreCase("N") || examHall.equalsIgnoreCase("N") || principalOffice.equalsIgnoreCase("N") ||
                clerkOffice.equalsIgnoreCase("N") || staffRoom.equalsIgnoreCase("N") || chowkidarHut.equalsIgnoreCase("N") || cycleStand.equalsIgnoreCase("N")))
        {
            Toast.makeText(getBaseContext(), "You have Disagreement with Baseline Survey results, you cannot Mark All Info Correct check as 'Yes'?", Toast.LENGTH_LONG).show();
            return;
        }

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        loadingDialog = LoadingDialog.show(this);

        // The save button is disabled and the dialog shown before the task starts, so a second tap
        // cannot start another save. The argument order is the contract with SaveTask's params
        // indices: 0 attendance through 16 cycleStand, 17 infoCorrect, 18 designCorrect, 19
        // comments, 20 qualified.
        new SaveTask().execute(attendance, blocks, grades, classrooms, normalToilets, disableToilets, toiletRamps, classroomRamps, scienceLab, itLab, library, examHall,
                principalOffice, clerkOffice, staffRoom, chowkidarHut, cycleStand, infoCorrect, designCorrect, comments, qualified);
    }

    /**
     * Starts the camera with a new SOR<code>-SectionA-<millis>.jpg file in picturesDir as its
     * output. Only the name is kept in picturePath, and onActivityResult rebuilds the file from
     * picturesDir.
     */
    public void takePhoto(View v)
    {
        if (picturesDir.exists())
        {
            picturePath = "SOR" + code + "-SectionA-" + System.currentTimeMillis() + ".jpg";
            // The file is shared through the app's FileProvider authority; the read and write
            // grant flags let the camera app write to that Uri.
            Uri imageUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(picturesDir, picturePath));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, App.cameraRequestCode);
        }
    }

    /**
     * Grid adapter over the attachment paths. Each cell shows a thumbnail or a PDF icon plus a
     * remove button that deletes the entry from both parallel lists.
     */
    public class PictureAdapter extends ArrayAdapter<String>
    {
        /**
         * Context used to get the layout inflater in getView.
         */
        public Context context;

        /**
         * The resource ids are passed to ArrayAdapter, but getView inflates and fills its own
         * layout, so only the list and context matter here.
         */
        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> pictures)
        {
            super(context, resource, textViewResourceId, pictures);
            this.context = context;
        }

        /**
         * Builds one cell. A recycled view keeps its ViewHolder in the tag, so the child lookups
         * are done once per inflated view.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewHolder;

            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.sor_pictures_grid_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageView imageView = viewHolder.getPictureView();
            // The placeholder is set first because a recycled cell may still show the previous
            // entry's image while the new one loads.
            imageView.setImageResource(R.mipmap.no_image);
            // The position is stored in the content description so the click listener can read
            // back which entry the cell currently shows.
            imageView.setContentDescription(String.valueOf(position));

            // Reads from the outer pictures field, which is the same list this adapter was built
            // on.
            String imagePath = pictures.get(position);

            // Only a ".pdf" suffix gets the PDF icon, so an upper-case ".PDF" path is passed to
            // the image loader instead.
            if (imagePath.endsWith(".pdf"))
            {
                imageView.setImageResource(R.mipmap.pdf);
            }
            else
            {
                if (imagePath.startsWith("/"))
                {
                    imagePath = "file://" + imagePath;
                }

                // The path itself is the cache key, so two different files with the same path
                // share one cached image. A 0.2 thumbnail is shown first, and no_image stays until
                // the load completes.
                ImageLoader.with(SorSectionA.this).load(imagePath).signature(new CacheKey(imagePath)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(imageView);
            }

            final ImageView imageRemoveView = viewHolder.getRemoveView();
            imageRemoveView.setContentDescription(String.valueOf(position));
            // A new listener is set each time the cell is bound, replacing the one from any
            // earlier position.
            imageRemoveView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view)
                {
                    // The index is read from the content description set during the latest bind,
                    // not from the captured position, so it follows the recycled cell.
                    int pos = Integer.valueOf(imageRemoveView.getContentDescription().toString());

                    // Only a file directly in picturesDir, outside the SOR<code>/ folder, and
                    // named with the SOR<code>-SectionA- prefix is deleted, which matches an
                    // unsaved camera capture. With code 123, humqadam/SOR123-SectionA-1.jpg is
                    // deleted, while humqadam/SOR123/SOR123-SectionA-1.jpg and gallery or chosen
                    // files are only removed from the list.
                    if (pictures.get(pos).startsWith(picturesDir.getAbsolutePath()) && !pictures.get(pos).startsWith(new File(picturesDir, "SOR" + code).getAbsolutePath() + "/"))
                    {
                        File photoRemoved = new File(pictures.get(pos));
                        if (photoRemoved.exists() && photoRemoved.getName().startsWith("SOR" + code + "-SectionA-"))
                        {
                            photoRemoved.delete();
                        }
                    }

                    // Removing the same index from both lists keeps each path paired with its
                    // title; the grid is then refreshed and re-sized.
                    pictures.remove(pos);
                    titles.remove(pos);
                    adapter.notifyDataSetChanged();
                    updateGridLayout();
                }
            });

            return convertView;
        }
    }

    /**
     * Holds a cell's root view and looks up its picture and remove views lazily, caching each on
     * first use.
     */
    public class ViewHolder
    {
        public View itemView;
        public ImageView pictureView = null;
        public ImageView removeView = null;

        public ViewHolder(View base)
        {
            this.itemView = base;
        }

        /**
         * Finds ivPicture on the first call and returns the cached view afterwards.
         */
        public ImageView getPictureView()
        {
            if (pictureView == null)
            {
                pictureView = (ImageView)itemView.findViewById(R.id.ivPicture);
            }
            return pictureView;
        }

        public ImageView getRemoveView()
        {
            if (removeView == null)
            {
                removeView = (ImageView)itemView.findViewById(R.id.ivRemove);
            }
            return removeView;
        }
    }

    /**
     * Writes the section on a background thread, using the answers passed as params and the
     * activity's pictures, titles, savedValues and school fields. Returns a single-quoted JSON
     * status string that onPostExecute parses.
     */
    public class SaveTask extends AsyncTask<String, Void, String>
    {
        public String doInBackground(String... params)
        {
            // Same SOR<code>/ path that onActivityResult and LoadSavedTask use, including its
            // trailing separator.
            String destPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + code + File.separator;
            File destDir = new File(destPath);
            destDir.mkdirs();

            try
            {
                // Each attachment is copied into the school folder under its title, unless it
                // already lives there.
                for (int i = 0; i < pictures.size(); i++)
                {
                    File picture = new File(pictures.get(i));
                    // The "/" after the folder path stops a sibling folder from matching as a
                    // prefix. For example, a file in humqadam/SOR1234/ does not count as inside
                    // humqadam/SOR123/, so it is still copied.
                    if (!picture.getAbsoluteFile().toString().startsWith(destDir.getAbsolutePath().toString() + "/"))
                        AppUtil.copyFile(picture, new File(destPath + File.separator + titles.get(i)));

                    // The source is deleted only when it is picturesDir/<title>, which holds for
                    // camera captures because their title is their file name. Gallery and chosen
                    // files get generated titles that differ from their own names, so they are
                    // never deleted here.
                    if (picture.getAbsoluteFile().equals(new File(picturesDir, titles.get(i)).getAbsoluteFile()))
                        picture.delete();
                }

                // Local time stamp, shared by every section file written in this save.
                String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

                // section1.txt is overwritten on every save with all 21 answers, the picture
                // titles and the location.
                File file1 = new File(destPath, "section1.txt");
                JSONObject obj1 = new JSONObject();
                obj1.put("School", String.valueOf(schoolId));
                obj1.put("Code", code);
                obj1.put("DateTime", timeStamp);
                obj1.put("Section", "1");
                obj1.put("Attendance", params[0]);
                obj1.put("Blocks", params[1]);
                obj1.put("Grades", params[2]);
                obj1.put("Classrooms", params[3]);
                obj1.put("NormalToilets", params[4]);
                obj1.put("DisableToilets", params[5]);
                obj1.put("ToiletRamps", params[6]);
                obj1.put("ClassroomRamps", params[7]);
                obj1.put("ScienceLab", params[8]);
                obj1.put("ItLab", params[9]);
                obj1.put("Library", params[10]);
                obj1.put("ExamHall", params[11]);
                obj1.put("PrincipalOffice", params[12]);
                obj1.put("ClerkOffice", params[13]);
                obj1.put("StaffRoom", params[14]);
                obj1.put("ChowkidarHut", params[15]);
                obj1.put("CycleStand", params[16]);
                obj1.put("InfoCorrect", params[17]);
                obj1.put("DesignCorrect", params[18]);
                obj1.put("Comments", params[19]);
                obj1.put("Qualified", params[20]);
                // titles.toString() gives "[a.jpg, b.pdf]", the exact form LoadSavedTask strips
                // and splits on ", ". That parsing relies on titles containing no ", " or
                // brackets, which the generated titles meet.
                obj1.put("Pictures", titles.toString());
                // The GPS value is used when it is non-empty and the network value otherwise;
                // latitude and longitude are chosen separately.
                obj1.put("Latitude",!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                obj1.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                // The provider label follows the latitude check only, so it reads "GPS" whenever
                // gpsLatitude is non-empty.
                obj1.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                // Writing replaces any earlier content of the file.
                BufferedWriter writer1 = new BufferedWriter(new FileWriter(file1));
                writer1.write(obj1.toString());
                writer1.close();

                // Sections 2 to 4 are pre-filled when the info is correct or the school is not qualified,
                // otherwise the ones written by such an earlier save are removed
                if (params[17].equalsIgnoreCase("Y") || params[20].equalsIgnoreCase("N"))
                {
                    // section2 carries empty Data and OverallComments with the same school, time
                    // and location fields as section1.
                    File file2 = new File(destPath, "section2.txt");
                    JSONObject obj2 = new JSONObject();
                    obj2.put("School", String.valueOf(schoolId));
                    obj2.put("Code", code);
                    obj2.put("DateTime", timeStamp);
                    obj2.put("Section", "2");
                    obj2.put("Data", "");
                    obj2.put("OverallComments", "");
                    obj2.put("Latitude",!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                    obj2.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                    obj2.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                    BufferedWriter writer2 = new BufferedWriter(new FileWriter(file2));
                    writer2.write(obj2.toString());
                    writer2.close();

                    // section3 is written only when province is 2, hss or dangerous is "Y", or the
                    // school is not qualified. Otherwise an existing section3.txt is left as it
                    // is.
                    if (province == 2 || hss.equalsIgnoreCase("Y") || dangerous.equalsIgnoreCase("Y") || params[20].equalsIgnoreCase("N"))
                    {
                        File file3 = new File(destPath, "section3.txt");
                        JSONObject obj3 = new JSONObject();
                        obj3.put("School", String.valueOf(schoolId));
                        obj3.put("Code", code);
                        obj3.put("DateTime", timeStamp);
                        obj3.put("Section", "3");
                        obj3.put("Comments", "");
                        obj3.put("Latitude",!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                        obj3.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                        obj3.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                        BufferedWriter writer3 = new BufferedWriter(new FileWriter(file3));
                        writer3.write(obj3.toString());
                        writer3.close();
                    }

                    // section4 is always written in this branch, with empty height and comment
                    // fields.
                    File file4 = new File(destPath, "section4.txt");
                    JSONObject obj4 = new JSONObject();
                    obj4.put("School", String.valueOf(schoolId));
                    obj4.put("Code", code);
                    obj4.put("DateTime", timeStamp);
                    obj4.put("Section", "4");
                    obj4.put("Height", "");
                    obj4.put("HeightComments", "");
                    obj4.put("Comments", "");
                    obj4.put("Latitude",!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                    obj4.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                    obj4.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                    BufferedWriter writer4 = new BufferedWriter(new FileWriter(file4));
                    writer4.write(obj4.toString());
                    writer4.close();
                }
                else
                {
                    // The three files are deleted only when the earlier saved section1 had
                    // InfoCorrect "Y" or Qualified "N", the conditions under which an earlier save
                    // would have written them. With no earlier section1 (empty savedValues)
                    // nothing is deleted.
                    if (savedValues.size() > 0 && (savedValues.get("InfoCorrect").equalsIgnoreCase("Y") || savedValues.get("Qualified").equalsIgnoreCase("N")))
                    {
                        File file2 = new File(destPath, "section2.txt");
                        if (file2.exists())
                            file2.delete();

                        File file3 = new File(destPath, "section3.txt");
                        if (file3.exists())
                            file3.delete();

                        File file4 = new File(destPath, "section4.txt");
                        if (file4.exists())
                            file4.delete();
                    }
                }

                // Single-quoted strings are accepted by org.json, so onPostExecute can parse this
                // as an object.
                return "{'Status':'OK','Message':'SOR Section A saved successfully!'}";
            }
            catch (Exception e)
            {
            }

            // Any exception during copying or writing ends up here. Files already copied or
            // written before the failure stay on disk.
            return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
        }

        /**
         * On "OK" shows the message and closes the screen. Otherwise it shows the error and
         * re-enables the save button for a retry. The dialog is then hidden and dismissed in a
         * separate try so a failure there is ignored.
         */
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject objResponse = new JSONObject(result);

                if (objResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(getBaseContext(), objResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    Toast.makeText(getBaseContext(), objResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            }
            catch (JSONException e)
            {
                // Reached only if the status string cannot be parsed; the button is re-enabled
                // here as well.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }

            // Closes the dialog shown by save; any exception from hide or dismiss is swallowed.
            try
            {
                loadingDialog.hide();
                loadingDialog.dismiss();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Finds the school's baseline record and shows its Existing and Proposed values next to the
     * questions.
     */
    public class LoadSurveyTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Also makes sure picturesDir is set, since this can run before onResume. It reads
         * login.txt from internal storage, walks the SurveySorsInfo array, and returns the JSON
         * text of the first entry whose School parses to schoolId. It returns "" when nothing
         * matches or anything fails.
         */
        public String doInBackground(Void... params)
        {
            try
            {
                String picturesDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
                picturesDir = new File(picturesDirectory);
                picturesDir.mkdirs();

                File file = new File(getFilesDir(), "login.txt");
                StringBuilder builder = new StringBuilder("");

                BufferedReader br = new BufferedReader(new FileReader(file));
                String text;

                while ((text = br.readLine()) != null)
                {
                    builder.append(text);
                }

                br.close();

                JSONObject jsonAllResponse = new JSONObject(builder.toString());
                JSONArray jsonResponse = jsonAllResponse.getJSONArray("SurveySorsInfo");

                for (int i = 0; i < jsonResponse.length(); i++)
                {
                    String surveySchoolId = jsonResponse.getJSONObject(i).getString("School");
                    // Integer.valueOf parses the stored School string. A non-numeric value throws,
                    // which ends the search through the catch and returns "".
                    if (schoolId == Integer.valueOf(surveySchoolId))
                    {
                        return jsonResponse.getJSONObject(i).toString();
                    }
                }
            }
            catch (Exception e)
            {
            }

            // An empty result makes onPostExecute fail its parse and leave the labels as they are.
            return "";
        }

        /**
         * Parses the matched record and fills the label pairs; any failure is swallowed.
         */
        public void onPostExecute(String result)
        {
            try
            {
                JSONObject objSurveySor = new JSONObject(result);

                // All thirteen values are read before any label is set, so a missing key leaves
                // every label unchanged rather than half filled. Attendance, Blocks and Grades get
                // fixed Proposed texts because the record has no proposed value for them.
                String existingAttendance = objSurveySor.getString("Attendance");
                String existingBlocks = objSurveySor.getString("Blocks");
                String existingGrades = objSurveySor.getString("Grades");
                String existingClassrooms = objSurveySor.getString("Classrooms");
                String existingNormalToilets = objSurveySor.getString("NormalToilets");
                String existingDisableToilets = objSurveySor.getString("DisableToilets");
                String existingToiletRamps = objSurveySor.getString("ToiletRamps");
                String existingClassroomRamps = objSurveySor.getString("ClassroomRamps");
                String existingClassroomsProposed = objSurveySor.getString("ClassroomsProposed");
                String existingNormalToiletsProposed = objSurveySor.getString("NormalToiletsProposed");
                String existingDisableToiletsProposed = objSurveySor.getString("DisableToiletsProposed");
                String existingToiletsRampsProposed = objSurveySor.getString("ToiletRampsProposed");
                String existingClassroomsRampsProposed = objSurveySor.getString("ClassroomRampsProposed");

                ((TextView) findViewById(R.id.tvAttendance)).setText("Existing: " + existingAttendance);
                ((TextView) findViewById(R.id.tvAttendanceProposed)).setText("Proposed: Not Applicable");
                ((TextView) findViewById(R.id.tvBlocks)).setText("Existing: " + existingBlocks);
                ((TextView) findViewById(R.id.tvBlocksProposed)).setText("Proposed: Not Available");
                ((TextView) findViewById(R.id.tvGrades)).setText("Existing: " + existingGrades);
                ((TextView) findViewById(R.id.tvGradesProposed)).setText("Proposed: Not Applicable");
                ((TextView) findViewById(R.id.tvClassrooms)).setText("Existing: " + existingClassrooms);
                ((TextView) findViewById(R.id.tvClassroomsProposed)).setText("Proposed: " + existingClassroomsProposed);
                ((TextView) findViewById(R.id.tvNormalToilets)).setText("Existing: " + existingNormalToilets);
                ((TextView) findViewById(R.id.tvNormalToiletsProposed)).setText("Proposed: " + existingNormalToiletsProposed);
                ((TextView) findViewById(R.id.tvDisableToilets)).setText("Existing: " + existingDisableToilets);
                ((TextView) findViewById(R.id.tvDisableToiletsProposed)).setText("Proposed: " + existingDisableToiletsProposed);
                ((TextView) findViewById(R.id.tvToiletRamps)).setText("Existing: " + existingToiletRamps);
                ((TextView) findViewById(R.id.tvToiletRampsProposed)).setText("Proposed: " + existingToiletsRampsProposed);
                ((TextView) findViewById(R.id.tvClassroomRamps)).setText("Existing: " + existingClassroomRamps);
                ((TextView) findViewById(R.id.tvClassroomRampsProposed)).setText("Proposed: " + existingClassroomsRampsProposed);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Restores an earlier save from SOR<code>/section1.txt into savedValues, the radio buttons,
     * the comments and the picture grid.
     */
    public class LoadSavedTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Collected off the UI thread and merged into pictures and titles only in onPostExecute,
         * so the list the adapter shows is not changed from the background.
         */
        public ArrayList<String> loadedPictures = new ArrayList<String>();
        public ArrayList<String> loadedTitles = new ArrayList<String>();

        /**
         * savedValues is filled on the background thread while the attachments are staged in the
         * task's own lists. A missing or unreadable file, or invalid JSON, leaves savedValues
         * empty and returns "".
         */
        public String doInBackground(Void... params)
        {
            try
            {
                String directoryPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + code + File.separator;
                File sorDir = new File(directoryPath);
                // Creates the school folder if needed, so the same path is ready for later saves.
                sorDir.mkdirs();

                // A missing section1.txt throws FileNotFoundException, caught below, which is the
                // normal case before the first save.
                File file1 = new File(directoryPath, "section1.txt");
                StringBuilder builder1 = new StringBuilder("");
                BufferedReader br1 = new BufferedReader(new FileReader(file1));
                String text1;
                while ((text1 = br1.readLine()) != null)
                {
                    builder1.append(text1);
                }
                br1.close();

                // An empty file is treated as no earlier save.
                if (!builder1.toString().equalsIgnoreCase(""))
                {
                    JSONObject obj = new JSONObject(builder1.toString());
                    // Every key is copied as a string, including School, Code, DateTime, Pictures
                    // and the location fields, not only the answers.
                    Iterator iter = obj.keys();

                    while (iter.hasNext())
                    {
                        String key = (String) iter.next();
                        String value = obj.getString(key);
                        savedValues.put(key, value);
                    }

                    // Both a missing value and the empty-list form "[]" mean there are no
                    // attachments.
                    if (obj.has("Pictures") && !obj.getString("Pictures").equalsIgnoreCase("") && !obj.getString("Pictures").equalsIgnoreCase("[]"))
                    {
                        // Reverses the list's toString form. "[SOR123-SectionA-1.jpg,
                        // SOR123-SectionA-2.pdf]" becomes two titles, each pointing into the
                        // SOR123 folder, where SaveTask copied them.
                        String[] picturesTitles = obj.getString("Pictures").replace("[", "").replace("]", "").split(", ");
                        for (int i = 0; i < picturesTitles.length; i++)
                        {
                            loadedPictures.add(new File(directoryPath, picturesTitles[i].trim()).getAbsolutePath());
                            loadedTitles.add(picturesTitles[i].trim());
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }

            return "";
        }

        /**
         * When something was loaded, it checks the matching radio button for each stored "Y" or
         * "N" and restores the comments. It then closes the dialog and appends the staged
         * attachments to the grid.
         */
        public void onPostExecute(String result)
        {
            if (savedValues.size() > 0)
            {
                try
                {
                    // A key absent from the file gives null here, and the first equalsIgnoreCase
                    // on it throws into the catch, skipping every answer after it, the comments
                    // included.
                    String attendance = savedValues.get("Attendance");
                    String blocks = savedValues.get("Blocks");
                    String grades = savedValues.get("Grades");
                    String classrooms = savedValues.get("Classrooms");
                    String normalToilets = savedValues.get("NormalToilets");
                    String disableToilets = savedValues.get("DisableToilets");
                    String toiletRamps = savedValues.get("ToiletRamps");
                    String classroomRamps = savedValues.get("ClassroomRamps");
                    String scienceLab = savedValues.get("ScienceLab");
                    String itLab = savedValues.get("ItLab");
                    String library = savedValues.get("Library");
                    String examHall = savedValues.get("ExamHall");
                    String principalOffice = savedValues.get("PrincipalOffice");
                    String clerkOffice = savedValues.get("ClerkOffice");
                    String staffRoom = savedValues.get("StaffRoom");
                    String chowkidarHut = savedValues.get("ChowkidarHut");
                    String cycleStand = savedValues.get("CycleStand");
                    String infoCorrect = savedValues.get("InfoCorrect");
                    String designCorrect = savedValues.get("DesignCorrect");
                    String comments = savedValues.get("Comments");
                    String qualified = savedValues.get("Qualified");

                    // Values other than "Y" or "N", such as the "" saved for an unanswered
                    // question, leave both buttons of the pair unchecked.
                    if (attendance.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbAttendanceY = findViewById(R.id.rbAttendanceY);
                        rbAttendanceY.setChecked(true);
                    }
                    else if (attendance.equalsIgnoreCase("N"))
                    {
                        RadioButton rbAttendanceN = findViewById(R.id.rbAttendanceN);
                        rbAttendanceN.setChecked(true);
                    }

                    if (blocks.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbBlocksY = findViewById(R.id.rbBlocksY);
                        rbBlocksY.setChecked(true);
                    }
                    else if (blocks.equalsIgnoreCase("N"))
                    {
                        RadioButton rbBlocksN = findViewById(R.id.rbBlocksN);
                        rbBlocksN.setChecked(true);
                    }

                    if (grades.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbGradesY = findViewById(R.id.rbGradesY);
                        rbGradesY.setChecked(true);
                    }
                    else if (grades.equalsIgnoreCase("N"))
                    {
                        RadioButton rbGradesN = findViewById(R.id.rbGradesN);
                        rbGradesN.setChecked(true);
                    }

                    if (classrooms.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbClassroomsY = findViewById(R.id.rbClassroomsY);
                        rbClassroomsY.setChecked(true);
                    }
                    else if (classrooms.equalsIgnoreCase("N"))
                    {
                        RadioButton rbClassroomsN = findViewById(R.id.rbClassroomsN);
                        rbClassroomsN.setChecked(true);
                    }

                    if (normalToilets.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbNormalToiletsY = findViewById(R.id.rbNormalToiletsY);
                        rbNormalToiletsY.setChecked(true);
                    }
                    else if (normalToilets.equalsIgnoreCase("N"))
                    {
                        RadioButton rbNormalToiletsN = findViewById(R.id.rbNormalToiletsN);
                        rbNormalToiletsN.setChecked(true);
                    }

                    if (disableToilets.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbDisableToiletsY = findViewById(R.id.rbDisableToiletsY);
                        rbDisableToiletsY.setChecked(true);
                    }
                    else if (disableToilets.equalsIgnoreCase("N"))
                    {
                        RadioButton rbDisableToiletsN = findViewById(R.id.rbDisableToiletsN);
                        rbDisableToiletsN.setChecked(true);
                    }

                    if (toiletRamps.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbToiletRampsY = findViewById(R.id.rbToiletRampsY);
                        rbToiletRampsY.setChecked(true);
                    }
                    else if (toiletRamps.equalsIgnoreCase("N"))
                    {
                        RadioButton rbToiletRampsN = findViewById(R.id.rbToiletRampsN);
                        rbToiletRampsN.setChecked(true);
                    }

                    if (classroomRamps.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbClassroomRampsY = findViewById(R.id.rbClassroomRampsY);
                        rbClassroomRampsY.setChecked(true);
                    }
                    else if (classroomRamps.equalsIgnoreCase("N"))
                    {
                        RadioButton rbClassroomRampsN = findViewById(R.id.rbClassroomRampsN);
                        rbClassroomRampsN.setChecked(true);
                    }

                    if (scienceLab.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbScienceLabY = findViewById(R.id.rbScienceLabY);
                        rbScienceLabY.setChecked(true);
                    }
                    else if (scienceLab.equalsIgnoreCase("N"))
                    {
                        RadioButton rbScienceLabN = findViewById(R.id.rbScienceLabN);
                        rbScienceLabN.setChecked(true);
                    }

                    if (itLab.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbItLabY = findViewById(R.id.rbItLabY);
                        rbItLabY.setChecked(true);
                    }
                    else if (itLab.equalsIgnoreCase("N"))
                    {
                        RadioButton rbItLabN = findViewById(R.id.rbItLabN);
                        rbItLabN.setChecked(true);
                    }

                    if (library.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbLibraryY = findViewById(R.id.rbLibraryY);
                        rbLibraryY.setChecked(true);
                    }
                    else if (library.equalsIgnoreCase("N"))
                    {
                        RadioButton rbLibraryN = findViewById(R.id.rbLibraryN);
                        rbLibraryN.setChecked(true);
                    }

                    if (examHall.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbExamHallY = findViewById(R.id.rbExamHallY);
                        rbExamHallY.setChecked(true);
                    }
                    else if (examHall.equalsIgnoreCase("N"))
                    {
                        RadioButton rbExamHallN = findViewById(R.id.rbExamHallN);
                        rbExamHallN.setChecked(true);
                    }

                    if (principalOffice.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbPrincipalOfficeY = findViewById(R.id.rbPrincipalOfficeY);
                        rbPrincipalOfficeY.setChecked(true);
                    }
                    else if (principalOffice.equalsIgnoreCase("N"))
                    {
                        RadioButton rbPrincipalOfficeN = findViewById(R.id.rbPrincipalOfficeN);
                        rbPrincipalOfficeN.setChecked(true);
                    }

                    if (clerkOffice.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbClerkOfficeY = findViewById(R.id.rbClerkOfficeY);
                        rbClerkOfficeY.setChecked(true);
                    }
                    else if (clerkOffice.equalsIgnoreCase("N"))
                    {
                        RadioButton rbClerkOfficeN = findViewById(R.id.rbClerkOfficeN);
                        rbClerkOfficeN.setChecked(true);
                    }

                    if (staffRoom.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbStaffRoomY = findViewById(R.id.rbStaffRoomY);
                        rbStaffRoomY.setChecked(true);
                    }
                    else if (staffRoom.equalsIgnoreCase("N"))
                    {
                        RadioButton rbStaffRoomN = findViewById(R.id.rbStaffRoomN);
                        rbStaffRoomN.setChecked(true);
                    }

                    if (chowkidarHut.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbChowkidarHutY = findViewById(R.id.rbChowkidarHutY);
                        rbChowkidarHutY.setChecked(true);
                    }
                    else if (chowkidarHut.equalsIgnoreCase("N"))
                    {
                        RadioButton rbChowkidarHutN = findViewById(R.id.rbChowkidarHutN);
                        rbChowkidarHutN.setChecked(true);
                    }

                    if (cycleStand.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbCycleStandY = findViewById(R.id.rbCycleStandY);
                        rbCycleStandY.setChecked(true);
                    }
                    else if (cycleStand.equalsIgnoreCase("N"))
                    {
                        RadioButton rbCycleStandN = findViewById(R.id.rbCycleStandN);
                        rbCycleStandN.setChecked(true);
                    }

                    if (infoCorrect.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbInfoCorrectY = findViewById(R.id.rbInfoCorrectY);
                        rbInfoCorrectY.setChecked(true);
                    }
                    else if (infoCorrect.equalsIgnoreCase("N"))
                    {
                        RadioButton rbInfoCorrectN = findViewById(R.id.rbInfoCorrectN);
                        rbInfoCorrectN.setChecked(true);
                    }

                    if (designCorrect.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbDesignCorrectY = findViewById(R.id.rbDesignCorrectY);
                        rbDesignCorrectY.setChecked(true);
                    }
                    else if (designCorrect.equalsIgnoreCase("N"))
                    {
                        RadioButton rbDesignCorrectN = findViewById(R.id.rbDesignCorrectN);
                        rbDesignCorrectN.setChecked(true);
                    }

                    if (qualified.equalsIgnoreCase("Y"))
                    {
                        RadioButton rbQualifiedY = findViewById(R.id.rbQualifiedY);
                        rbQualifiedY.setChecked(true);
                    }
                    else if (qualified.equalsIgnoreCase("N"))
                    {
                        RadioButton rbQualifiedN = findViewById(R.id.rbQualifiedN);
                        rbQualifiedN.setChecked(true);
                    }

                    ((EditText) findViewById(R.id.etComments)).setText(comments);
                }
                catch (Exception e)
                {
                }
            }

            // Closes the dialog that onStart showed before starting this task; any exception from
            // it is ignored.
            try
            {
                loadingDialog.hide();
                loadingDialog.dismiss();
            }
            catch (Exception e)
            {
            }

            // Runs even when nothing was loaded, in which case nothing is appended. The entries
            // are added after any existing ones, keeping the two lists index-aligned.
            pictures.addAll(loadedPictures);
            titles.addAll(loadedTitles);
            // The adapter is notified and the grid re-sized so the restored attachments become
            // visible.
            adapter.notifyDataSetChanged();
            updateGridLayout();
        }
    }
}
