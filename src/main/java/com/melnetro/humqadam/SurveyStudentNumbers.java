/*
 * Runs a form screen that records morning and evening student counts for grades 0 to 12 of one
 * school section, attaches pictures, and saves everything as a JSON text file in an EMIS<code>
 * folder on external storage. When the screen starts, a LoadSectionTask reads any earlier file for
 * this section, two other section files and survey.txt. It fills the fields and then hides or
 * clears rows and whole shifts according to the loaded shift, school level and gender answers.
 * Focus changes recompute the four shift totals. save() checks the visible fields in order, stops
 * at the first gap, and hands the collected values to a SaveSectionTask, which copies the pictures
 * into the folder and writes the file. Picture paths and their output file names live in two
 * parallel lists that must keep the same length and order.
 */
package com.melnetro.humqadam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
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
import unnamed.BaseDialogFragment;
import unnamed.FileChooserOptions;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.CacheKey;
import unnamed.LoadingDialog;

/**
 * Activity for one section's student-number form. It also listens for focus changes on every count
 * field, so entering or leaving any of them refreshes the totals. Its instance fields are read and
 * written directly by the inner adapter and by both tasks, so they are state shared between the UI
 * thread and the tasks' background work.
 */
public class SurveyStudentNumbers extends BaseActivity implements View.OnFocusChangeListener
{
    /**
     * Shift times are kept as HH:mm:ss strings, and an empty string means no time has been chosen.
     * They are static because TimePickerFragment is a static nested class and can reach only
     * static members. save() refuses to continue while a time of a present shift is empty.
     * onCreate clears all four when the screen starts from an intent, so one section's choices do
     * not carry into the next.
     */
    public static String morningFromTime   =   "";
    public static String morningToTime     =   "";
    public static String eveningFromTime   =   "";
    public static String eveningToTime     =   "";

    /**
     * Identity of the school and section, taken from the intent or from the saved instance state.
     * code also names the storage folder EMIS<code> and prefixes picture file names, and sectionId
     * picks the section<sectionId>.txt file that is read and written.
     */
    public String                   school              =   "";
    public int                      schoolId            =   0;
    public String                   code                =   "";
    public String                   section             =   "";
    public int                      sectionId           =   0;
    /**
     * Parsed from the AvgAttendance value in survey.txt by LoadSectionTask. A non-integer value
     * throws there, and the throw is swallowed.
     */
    public int                      avgAttendance       =   0;

    /**
     * Directory at the external storage root where camera shots are written first; onCreate
     * creates it. Files under it but outside its EMIS<code> subfolder count as temporary and may
     * be deleted after a save or a removal.
     */
    public File                     picturesDir;
    public GridView                 pictureGrid;
    public PictureAdapter           pictureAdapter;
    /**
     * pictures holds absolute file paths, and pictureTitles at the same index holds the file name
     * that picture gets inside the EMIS<code> folder when saved. Every add and remove touches both
     * lists at the same index, and SaveSectionTask pairs them by index, so they must stay equal in
     * length and order.
     */
    public ArrayList<String>        pictures            =   new ArrayList<String>();
    public ArrayList<String>        pictureTitles       =   new ArrayList<String>();
    /**
     * Holds the camera file name between pickPhoto and the camera result, and afterwards the
     * absolute path of the last picture added. It is kept in the instance state because the camera
     * app may cause this activity to be recreated before onActivityResult arrives.
     */
    public String                   currentPicture      =   "";
    /**
     * Grade of the picture being added. pickPhoto reads it from the tapped ImageView's content
     * description, and it is embedded as -G<grade> in the picture's title.
     */
    public int                      grade               =   0;

    /**
     * Every key and value from the earlier section<sectionId>.txt, stored as strings. Its
     * emptiness decides in onStart whether LoadSectionTask runs. When no earlier file exists it
     * stays empty, so the load repeats on every onStart.
     */
    public Map<String,String>       savedValues         =   new HashMap<String,String>();

    /**
     * Loading dialog shown while LoadSectionTask or SaveSectionTask runs. Each task's
     * onPostExecute hides and dismisses it inside a try that ignores failures.
     */
    public LoadingDialog            progressDialog;

    /**
     * Answers loaded from section1.txt and section2.txt by LoadSectionTask. They decide which rows
     * are hidden and which fields save() requires. Until loading finishes they are empty, and an
     * empty shift contains neither Morning nor Evening, so a save at that point checks no field.
     */
    public String                   schoolLevel         =   "";
    public String                   gender              =   "";
    public String                   shift               =   "";

    /**
     * Restores identity and the picture lists from saved state when the activity is recreated, and
     * otherwise reads identity from the launching intent. The lists are filled here, before
     * onStart builds the adapter over them, so the grid shows the restored pictures. Every count
     * field then gets this activity as its focus listener so the totals stay current.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_student_numbers);

        // With no user id set, the activity is finished.
        if (App.userId.equalsIgnoreCase(""))
        {
            finish();
        }

        // Both lists are emptied before either source fills them. On the restore path the bundle's
        // lists then replace these objects outright.
        pictures.clear();
        pictureTitles.clear();

        if (savedInstanceState != null)
        {
            schoolId            =   savedInstanceState.getInt("SchoolId");
            school              =   savedInstanceState.getString("School");
            code                =   savedInstanceState.getString("Code");
            section             =   savedInstanceState.getString("Section");
            sectionId           =   savedInstanceState.getInt("SectionId");
            grade               =   savedInstanceState.getInt("Grade");
            currentPicture      =   savedInstanceState.getString("Picture");
            // This replacement works because pictureAdapter is created later, in onStart, and so
            // wraps these new list objects. An adapter built before this point would keep showing
            // the old lists.
            pictures            =   savedInstanceState.getStringArrayList("Pictures");
            pictureTitles       =   savedInstanceState.getStringArrayList("Titles");
        }
        else
        {
            Intent intent       =   getIntent();
            schoolId            =   intent.getIntExtra("SchoolId", 0);
            school              =   intent.getStringExtra("School");
            code                =   intent.getStringExtra("Code");
            section             =   intent.getStringExtra("Section");
            sectionId           =   intent.getIntExtra("SectionId", 0);
            // The chained assignment clears all four static shift times, so a new section starts
            // with no times even if an earlier screen in the same process set them.
            morningFromTime     =   morningToTime = eveningFromTime = eveningToTime = "";
        }

        // A non-empty section name and a non-zero section id are both needed: sectionId names the
        // file that is read and written, and section appears in the success message.
        if (section.equalsIgnoreCase("") || sectionId == 0)
        {
            Toast.makeText(getBaseContext(), "Invalid Request, Please re-login in the App.", Toast.LENGTH_LONG).show();
            finish();
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);

        ((EditText) findViewById(R.id.etMorningBoys0)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls0)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys1)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls1)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys2)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls2)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys3)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls3)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys4)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls4)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys5)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls5)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys6)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls6)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys7)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls7)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys8)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls8)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys9)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls9)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys10)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls10)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys11)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls11)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoys12)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirls12)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningBoysTotal)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etMorningGirlsTotal)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys0)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls0)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys1)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls1)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys2)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls2)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys3)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls3)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys4)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls4)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys5)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls5)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys6)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls6)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys7)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls7)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys8)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls8)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys9)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls9)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys10)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls10)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys11)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls11)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoys12)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirls12)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningBoysTotal)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etEveningGirlsTotal)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etBoys)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etBoyGrades)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etGirls)).setOnFocusChangeListener(this);
        ((EditText) findViewById(R.id.etGirlGrades)).setOnFocusChangeListener(this);

        // Camera pictures land in this directory at the external storage root. mkdirs creates it
        // when it is missing and does nothing when it already exists.
        String root = Environment.getExternalStorageDirectory().toString();
        picturesDir = new File(root + File.separator + "humqadam" + File.separator);
        picturesDir.mkdirs();
    }

    /**
     * Sizes the grid to one column per picture and hides the whole llPictures block when the list
     * is empty. It is called after every change to pictures, and from onStart, onResume and the
     * load task.
     */
    public void refreshPictureGrid()
    {
        // Screen density is needed to turn the dp column width into pixels.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // One 150dp column per picture
        int width = (int) (pictures.size() * 150 * metrics.density);
        // For three pictures on a density-2.0 screen, the width is 3 * 150 * 2.0 = 900 pixels, and
        // the grid gets three columns of about 300 pixels each.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        pictureGrid.setLayoutParams(params);
        // With an empty list this sets zero columns, but the block around the grid is hidden on
        // the next line anyway.
        pictureGrid.setNumColumns(pictures.size());

        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Recomputes the four shift totals from the per-grade fields whenever any listened field gains
     * or loses focus; the view and the focus state are ignored. Empty fields count as zero, and
     * text that is not an integer makes Integer.valueOf throw NumberFormatException. For example,
     * morning boys entries of 12, empty and 30 give etMorningBoysTotal = 42. The totals are
     * written back as text and overwrite anything typed into a total field.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // Each call starts from zero, so the totals reflect only what the fields hold now.
        int morningBoysTotal    =   0;
        int morningGirlsTotal   =   0;
        int eveningBoysTotal    =   0;
        int eveningGirlsTotal   =   0;

        // Every block below follows the same rule: skip empty text, otherwise add the integer
        // value to the running total for that shift and gender. Morning boys come first, grades 0
        // to 12.
        if (!((EditText) findViewById(R.id.etMorningBoys0)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys0)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys1)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys1)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys2)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys2)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys3)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys3)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys4)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys4)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys5)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys5)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys6)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys6)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys7)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys7)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys8)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys8)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys9)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys9)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys10)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys10)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys11)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys11)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningBoys12)).getText().toString().equalsIgnoreCase(""))
        {
            morningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningBoys12)).getText().toString());
        }
        // Morning girls, grades 0 to 12.
        if (!((EditText) findViewById(R.id.etMorningGirls0)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls0)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls1)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls1)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls2)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls2)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls3)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls3)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls4)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls4)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls5)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls5)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls6)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls6)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls7)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls7)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls8)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls8)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls9)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls9)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls10)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls10)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls11)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls11)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etMorningGirls12)).getText().toString().equalsIgnoreCase(""))
        {
            morningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etMorningGirls12)).getText().toString());
        }
        // Evening boys, grades 0 to 12.
        if (!((EditText) findViewById(R.id.etEveningBoys0)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys0)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys1)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys1)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys2)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys2)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys3)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys3)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys4)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys4)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys5)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys5)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys6)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys6)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys7)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys7)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys8)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys8)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys9)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys9)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys10)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys10)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys11)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys11)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningBoys12)).getText().toString().equalsIgnoreCase(""))
        {
            eveningBoysTotal            +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningBoys12)).getText().toString());
        }
        // Evening girls, grades 0 to 12.
        if (!((EditText) findViewById(R.id.etEveningGirls0)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls0)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls1)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls1)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls2)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls2)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls3)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls3)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls4)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls4)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls5)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls5)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls6)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls6)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls7)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls7)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls8)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls8)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls9)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls9)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls10)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls10)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls11)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls11)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etEveningGirls12)).getText().toString().equalsIgnoreCase(""))
        {
            eveningGirlsTotal           +=  Integer.valueOf(((EditText) findViewById(R.id.etEveningGirls12)).getText().toString());
        }

        ((EditText) findViewById(R.id.etMorningBoysTotal)).setText(String.valueOf(morningBoysTotal));
        ((EditText) findViewById(R.id.etMorningGirlsTotal)).setText(String.valueOf(morningGirlsTotal));
        ((EditText) findViewById(R.id.etEveningBoysTotal)).setText(String.valueOf(eveningBoysTotal));
        ((EditText) findViewById(R.id.etEveningGirlsTotal)).setText(String.valueOf(eveningGirlsTotal));
    }

    /**
     * Repeats the user check each time the screen becomes active. It shows AppUtil's prompt when
     * AppUtil.shouldPrompt returns true. It also resizes the grid, in case the picture list
     * changed while the screen was paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (App.userId.equalsIgnoreCase(""))
        {
            finish();
        }
        if (AppUtil.shouldPrompt(getBaseContext()))
        {
            AppUtil.showPrompt(getBaseContext(), this);
        }
        refreshPictureGrid();
    }

    /**
     * Adds one picture from the source chosen in pickPhoto, identified by request code; cancelled
     * or failed results are ignored. Each branch appends to pictures and pictureTitles together,
     * then notifies the adapter and resizes the grid. The title uses the grade stored by
     * pickPhoto, so with code 123, section id 4 and grade 2 a picture gets a title like
     * EMIS123-S4-G2-<current millis>.jpg.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == App.cameraRequestCode)
            {
                // currentPicture holds the bare file name set in pickPhoto. An empty name means no
                // capture was started from this screen, so nothing is added.
                if (currentPicture != null && !currentPicture.equalsIgnoreCase(""))
                {
                    // The camera wrote into picturesDir under that name through the FileProvider
                    // URI. The file goes to AppUtil.preparePicture and then AppUtil.compressImage
                    // before its absolute path replaces the bare name.
                    File pictureFile  =   new File(picturesDir, currentPicture);
                    AppUtil.preparePicture(pictureFile);
                    AppUtil.compressImage(pictureFile);

                    currentPicture      =   pictureFile.getAbsolutePath();
                    pictures.add(currentPicture);
                    // The title is built at result time, so two pictures for the same grade differ
                    // only by the millisecond stamp.
                    pictureTitles.add("EMIS" + code + "-S" + sectionId + "-G" + grade + "-" + System.currentTimeMillis() + ".jpg");

                    pictureAdapter.notifyDataSetChanged();
                    refreshPictureGrid();
                }
            }
            else if (requestCode == App.galleryRequestCode)
            {
                // The picker returns a content URI. Querying its MediaStore DATA column gives a
                // filesystem path, which the grid and SaveSectionTask need because they work with
                // File paths.
                String[]    projection  =   {MediaStore.Images.Media.DATA};
                Cursor      cursor      =   getContentResolver().query(data.getData(), projection, null, null, null);
                int         columnIndex =   cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read, since a single image was requested.
                cursor.moveToFirst();
                currentPicture          =   cursor.getString(columnIndex);
                // Wrapping the path in a File and taking getAbsolutePath makes it comparable with
                // the absolute paths checked in the remove handler and the save task.
                currentPicture          =   (new File(currentPicture)).getAbsolutePath();
                pictures.add(currentPicture);
                pictureTitles.add("EMIS" + code + "-S" + sectionId + "-G" + grade + "-" + System.currentTimeMillis() + ".jpg");

                pictureAdapter.notifyDataSetChanged();
                refreshPictureGrid();
            }
            else if (requestCode == App.fileRequestCode)
            {
                if (data != null)
                {
                    // The file chooser returns a URI whose path part is used directly as the file
                    // path. A null data intent adds nothing.
                    currentPicture          =   (new File(data.getData().getPath())).getAbsolutePath();
                    pictures.add(currentPicture);
                    pictureTitles.add("EMIS" + code + "-S" + sectionId + "-G" + grade + "-" + System.currentTimeMillis() + ".jpg");

                    pictureAdapter.notifyDataSetChanged();
                    refreshPictureGrid();
                }
            }
        }
    }

    /**
     * Saves identity, the grade and camera file name in progress, and both picture lists, so
     * unsaved pictures survive recreation. The shift times are static and are not stored here;
     * they last as long as the process does.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("SchoolId", schoolId);
        outState.putString("School", school);
        outState.putString("Code", code);
        outState.putString("Section", section);
        outState.putInt("SectionId", sectionId);
        outState.putInt("Grade", grade);
        outState.putString("Picture", currentPicture);
        outState.putStringArrayList("Pictures", pictures);
        outState.putStringArrayList("Titles", pictureTitles);
    }

    /**
     * Builds the grid adapter over the current pictures list each time the activity starts, then
     * starts LoadSectionTask only while savedValues is empty. The adapter must exist before the
     * load finishes, because LoadSectionTask.onPostExecute calls
     * pictureAdapter.notifyDataSetChanged.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        pictureGrid     =   (GridView) findViewById(R.id.gvPictures);
        // The adapter wraps the pictures list itself, so later adds and removes on that list
        // appear after notifyDataSetChanged.
        pictureAdapter  =   new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);

        pictureGrid.setAdapter(pictureAdapter);
        refreshPictureGrid();

        // After a load that found an earlier file, savedValues has entries, so later onStart calls
        // skip reloading and the user's edits are kept. With no earlier section file the load runs
        // again on every start.
        if (savedValues.size() == 0)
        {
            // The dialog goes into the field so that LoadSectionTask.onPostExecute can dismiss it.
            progressDialog = LoadingDialog.show(SurveyStudentNumbers.this);

            new LoadSectionTask().execute();
        }
    }

    /**
    * UI / ACTION METHODS
    */

    public void pickPhoto(View view)
    {
        // Called from a grade's picture ImageView, whose content description must hold the grade
        // number as text; anything else makes Integer.valueOf throw. It then shows a three-choice
        // dialog, and each choice starts an activity for result with its own request code, handled
        // in onActivityResult.
        grade          =    Integer.valueOf(((ImageView) view).getContentDescription().toString());

        // Select Picture Option
        final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Choose from Device" };
        AlertDialog.Builder builder  = new AlertDialog.Builder(SurveyStudentNumbers.this);
        builder.setTitle("Picture Options");
        builder.setItems(options, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // Choices are matched by their label text, so the strings here and in options must
                // stay identical.
                if (options[item].equals("Take Photo"))
                {
                    // If picturesDir could not be created, the Take Photo choice does nothing.
                    if (picturesDir.exists())
                    {
                        // Only the file name is kept; onActivityResult rebuilds the path under
                        // picturesDir. The name starts with EMIS<code>-, which the remove handler
                        // checks before deleting a file.
                        currentPicture      =   "EMIS" + code + "-" + System.currentTimeMillis() + ".jpg";

                        File photo;
                        photo = new File(picturesDir, currentPicture);

                        // The camera app gets a content URI from the FileProvider with this
                        // authority instead of a raw file path. The flags grant it read and write
                        // access to that URI so it can store the image there.
                        Uri uriImage = FileProvider.getUriForFile(getBaseContext(), "com.melnetro.humqadam.provider", photo);
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, uriImage);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivityForResult(intent, App.cameraRequestCode);
                    }
                }
                else if (options[item].equals("Choose from Gallery"))
                {
                    // Asks the picker for one image from external media. onActivityResult reads
                    // only the first row of the result.
                    Intent pictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pictureIntent.setType("image/jpg");
                    pictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                    startActivityForResult(Intent.createChooser(pictureIntent, "Select Picture"), App.galleryRequestCode);
                }
                else if (options[item].equals("Choose from Device"))
                {
                    // The FileChooser activity is asked for one file with a jpg or jpeg extension.
                    // Its result is read by the fileRequestCode branch.
                    Intent i = new Intent(SurveyStudentNumbers.this, FileChooser.class);

                    i.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
                    i.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");

                    startActivityForResult(i, App.fileRequestCode);
                }
            }
        });
        builder.show();
    }

    /**
     * Opens the time picker preset to the chosen morning start, or to 07:30 when none is chosen
     * yet. The fragment tag MorningFromTime tells TimePickerFragment.onTimeSet which static field
     * and button to update, so the tags here and there must match.
     */
    public void selectMorningFromTime(View view)
    {
        TimePickerFragment fragment     =   new TimePickerFragment();
        Bundle             fragmentArgs =   new Bundle();
        fragmentArgs.putString("Time", (morningFromTime.equalsIgnoreCase("") ? "07:30:00" : morningFromTime));
        fragment.setArguments(fragmentArgs);
        fragment.show(getSupportFragmentManager(), "MorningFromTime");
    }

    /**
     * Same pattern for the morning end, with a 13:00 default and the tag MorningToTime.
     */
    public void selectMorningToTime(View view)
    {
        TimePickerFragment fragment     =   new TimePickerFragment();
        Bundle             fragmentArgs =   new Bundle();
        fragmentArgs.putString("Time", (morningToTime.equalsIgnoreCase("") ? "13:00:00" : morningToTime));
        fragment.setArguments(fragmentArgs);
        fragment.show(getSupportFragmentManager(), "MorningToTime");
    }

    /**
     * Same pattern for the evening start, with a 15:00 default and the tag EveningFromTime.
     */
    public void selectEveningFromTime(View view)
    {
        TimePickerFragment fragment     =   new TimePickerFragment();
        Bundle             fragmentArgs =   new Bundle();
        fragmentArgs.putString("Time", (eveningFromTime.equalsIgnoreCase("") ? "15:00:00" : eveningFromTime));
        fragment.setArguments(fragmentArgs);
        fragment.show(getSupportFragmentManager(), "EveningFromTime");
    }

    /**
     * Same pattern for the evening end, with a 19:00 default and the tag EveningToTime.
     */
    public void selectEveningToTime(View view)
    {
        TimePickerFragment fragment     =   new TimePickerFragment();
        Bundle             fragmentArgs =   new Bundle();
        fragmentArgs.putString("Time", (eveningToTime.equalsIgnoreCase("") ? "19:00:00" : eveningToTime));
        fragment.setArguments(fragmentArgs);
        fragment.show(getSupportFragmentManager(), "EveningToTime");
    }

    /**
     * Validates and saves the form. The button is disabled first so a second tap cannot start
     * another save. Every exit that does not start SaveSectionTask enables the button again; after
     * a started save, SaveSectionTask.onPostExecute does it. Checks run in this order: morning
     * times, morning grade fields, then the same for evening, and only for shifts named in shift.
     * The first empty required field sets hasError and shows its grade in a toast, and later
     * checks are skipped, so focus lands on that one field.
     */
    public void save(View view)
    {
        final Button  btnSave   =   (Button) findViewById(R.id.btnSave);
        btnSave.setEnabled(false);

        boolean hasError    =   false;
        View focusView      =   null;

        // contains is used rather than equals, so a shift value naming both shifts validates both
        // blocks.
        if (shift.contains("Morning"))
        {
            // A missing time returns at once without marking a field, since a time has no EditText
            // to focus.
            if (morningFromTime.equalsIgnoreCase(""))
            {
                Toast.makeText(getBaseContext(), "Please select the Morning Shift Time (From)", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
                return;
            }
            if (morningToTime.equalsIgnoreCase(""))
            {
                Toast.makeText(getBaseContext(), "Please select the Morning Shift Time (To)", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
                return;
            }

            // Grades 0 to 5 are required for every school level except exactly Middle (6-8), whose
            // rows onPostExecute hides and clears.
            if (!schoolLevel.equalsIgnoreCase("Middle (6-8)"))
            {
                // The gender test is true for any gender other than Female, so boys fields are
                // required for Male and for an empty or other value. The girls test mirrors it and
                // is false only for Male. For gender Female, only the girls fields are checked.
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys0)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 0 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys0);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls0)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 0 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls0);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys1)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 1 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys1);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls1)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 1 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls1);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys2)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 2 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys2);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls2)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 2 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls2);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys3)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 3 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys3);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls3)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 3 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls3);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys4)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 4 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys4);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls4)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 4 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls4);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys5)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 5 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys5);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls5)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 5 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls5);
                }
            }
            // Grades 6 to 8 are required when the level contains Middle or High, and a level
            // containing Higher also matches.
            if (schoolLevel.contains("Middle") || schoolLevel.contains("High"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys6)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 6 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys6);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls6)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 6 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls6);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys7)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 7 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys7);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls7)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 7 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls7);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys8)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 8 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys8);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls8)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 8 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls8);
                }
            }
            // Grades 9 and 10 are required when the level contains High. For High School this
            // makes grades 0 to 10 required, but not 11 and 12.
            if (schoolLevel.contains("High"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys9)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 9 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys9);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls9)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 9 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls9);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys10)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 10 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys10);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls10)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 10 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls10);
                }
            }
            // Grades 11 and 12 are required only when the level contains Higher.
            if (schoolLevel.contains("Higher"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys11)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 11 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys11);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls11)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 11 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls11);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etMorningBoys12)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 12 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningBoys12);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etMorningGirls12)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 12 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etMorningGirls12);
                }
            }

            // The totals are only parsed; a non-numeric total throws
            if (!hasError && !((EditText) findViewById(R.id.etMorningBoysTotal)).getText().toString().equalsIgnoreCase(""))
            {
                Integer.valueOf(((EditText) findViewById(R.id.etMorningBoysTotal)).getText().toString());
            }
            if (!hasError && !((EditText) findViewById(R.id.etMorningGirlsTotal)).getText().toString().equalsIgnoreCase(""))
            {
                Integer.valueOf(((EditText) findViewById(R.id.etMorningGirlsTotal)).getText().toString());
            }
        }

        // The evening block runs only when the morning block found no gap, so the user still sees
        // one error at a time.
        if (!hasError && shift.contains("Evening"))
        {
            if (eveningFromTime.equalsIgnoreCase(""))
            {
                Toast.makeText(getBaseContext(), "Please select the Evening Shift Time (From)", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
                return;
            }
            if (eveningToTime.equalsIgnoreCase(""))
            {
                Toast.makeText(getBaseContext(), "Please select the Evening Shift Time (To)", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
                return;
            }

            // The evening grade checks repeat the morning rules on the Evening fields.
            if (!schoolLevel.equalsIgnoreCase("Middle (6-8)"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys0)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 0 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys0);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls0)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 0 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls0);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys1)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 1 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys1);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls1)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 1 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls1);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys2)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 2 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys2);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls2)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 2 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls2);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys3)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 3 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys3);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls3)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 3 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls3);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys4)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 4 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys4);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls4)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 4 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls4);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys5)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 5 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys5);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls5)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 5 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls5);
                }
            }
            if (schoolLevel.contains("Middle") || schoolLevel.contains("High"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys6)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 6 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys6);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls6)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 6 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls6);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys7)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 7 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys7);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls7)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 7 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls7);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys8)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 8 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys8);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls8)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 8 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls8);
                }
            }
            if (schoolLevel.contains("High"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys9)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 9 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys9);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls9)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 9 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls9);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys10)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 10 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys10);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls10)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 10 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls10);
                }
            }
            if (schoolLevel.contains("Higher"))
            {
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys11)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 11 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys11);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls11)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 11 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls11);
                }
                if (!hasError && (gender.equalsIgnoreCase("Male") || !gender.equalsIgnoreCase("Female")) && ((EditText) findViewById(R.id.etEveningBoys12)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 12 (Boys)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningBoys12);
                }
                if (!hasError && (gender.equalsIgnoreCase("Female") || !gender.equalsIgnoreCase("Male")) && ((EditText) findViewById(R.id.etEveningGirls12)).getText().toString().equalsIgnoreCase(""))
                {
                    hasError        =   true;
                    Toast.makeText(getBaseContext(), "Grade 12 (Girls)", Toast.LENGTH_LONG).show();
                    focusView       =   (EditText) findViewById(R.id.etEveningGirls12);
                }
            }

            // The totals are only parsed; a non-numeric total throws
            if (!hasError && !((EditText) findViewById(R.id.etEveningBoysTotal)).getText().toString().equalsIgnoreCase(""))
            {
                Integer.valueOf(((EditText) findViewById(R.id.etEveningBoysTotal)).getText().toString());
            }
            if (!hasError && !((EditText) findViewById(R.id.etEveningGirlsTotal)).getText().toString().equalsIgnoreCase(""))
            {
                Integer.valueOf(((EditText) findViewById(R.id.etEveningGirlsTotal)).getText().toString());
            }
        }

        // All sixty EditText values and the four times are collected whether visible or not. Rows
        // hidden for the shift or the school level were cleared by LoadSectionTask, so they save
        // as empty strings.
        if (!hasError)
        {
            try
            {
                JSONObject json         =   new JSONObject();
                // The times are stored as HH:mm:ss, in the same form TimePickerFragment writes and
                // LoadSectionTask parses back.
                json.put("MorningFromTime", morningFromTime);
                json.put("MorningToTime", morningToTime);
                json.put("MorningBoys0", ((EditText) findViewById(R.id.etMorningBoys0)).getText().toString());
                json.put("MorningGirls0", ((EditText) findViewById(R.id.etMorningGirls0)).getText().toString());
                json.put("MorningBoys1", ((EditText) findViewById(R.id.etMorningBoys1)).getText().toString());
                json.put("MorningGirls1", ((EditText) findViewById(R.id.etMorningGirls1)).getText().toString());
                json.put("MorningBoys2", ((EditText) findViewById(R.id.etMorningBoys2)).getText().toString());
                json.put("MorningGirls2", ((EditText) findViewById(R.id.etMorningGirls2)).getText().toString());
                json.put("MorningBoys3", ((EditText) findViewById(R.id.etMorningBoys3)).getText().toString());
                json.put("MorningGirls3", ((EditText) findViewById(R.id.etMorningGirls3)).getText().toString());
                json.put("MorningBoys4", ((EditText) findViewById(R.id.etMorningBoys4)).getText().toString());
                json.put("MorningGirls4", ((EditText) findViewById(R.id.etMorningGirls4)).getText().toString());
                json.put("MorningBoys5", ((EditText) findViewById(R.id.etMorningBoys5)).getText().toString());
                json.put("MorningGirls5", ((EditText) findViewById(R.id.etMorningGirls5)).getText().toString());
                json.put("MorningBoys6", ((EditText) findViewById(R.id.etMorningBoys6)).getText().toString());
                json.put("MorningGirls6", ((EditText) findViewById(R.id.etMorningGirls6)).getText().toString());
                json.put("MorningBoys7", ((EditText) findViewById(R.id.etMorningBoys7)).getText().toString());
                json.put("MorningGirls7", ((EditText) findViewById(R.id.etMorningGirls7)).getText().toString());
                json.put("MorningBoys8", ((EditText) findViewById(R.id.etMorningBoys8)).getText().toString());
                json.put("MorningGirls8", ((EditText) findViewById(R.id.etMorningGirls8)).getText().toString());
                json.put("MorningBoys9", ((EditText) findViewById(R.id.etMorningBoys9)).getText().toString());
                json.put("MorningGirls9", ((EditText) findViewById(R.id.etMorningGirls9)).getText().toString());
                json.put("MorningBoys10", ((EditText) findViewById(R.id.etMorningBoys10)).getText().toString());
                json.put("MorningGirls10", ((EditText) findViewById(R.id.etMorningGirls10)).getText().toString());
                json.put("MorningBoys11", ((EditText) findViewById(R.id.etMorningBoys11)).getText().toString());
                json.put("MorningGirls11", ((EditText) findViewById(R.id.etMorningGirls11)).getText().toString());
                json.put("MorningBoys12", ((EditText) findViewById(R.id.etMorningBoys12)).getText().toString());
                json.put("MorningGirls12", ((EditText) findViewById(R.id.etMorningGirls12)).getText().toString());
                json.put("MorningBoysTotal", ((EditText) findViewById(R.id.etMorningBoysTotal)).getText().toString());
                json.put("MorningGirlsTotal", ((EditText) findViewById(R.id.etMorningGirlsTotal)).getText().toString());
                json.put("EveningFromTime", eveningFromTime);
                json.put("EveningToTime", eveningToTime);
                json.put("EveningBoys0", ((EditText) findViewById(R.id.etEveningBoys0)).getText().toString());
                json.put("EveningGirls0", ((EditText) findViewById(R.id.etEveningGirls0)).getText().toString());
                json.put("EveningBoys1", ((EditText) findViewById(R.id.etEveningBoys1)).getText().toString());
                json.put("EveningGirls1", ((EditText) findViewById(R.id.etEveningGirls1)).getText().toString());
                json.put("EveningBoys2", ((EditText) findViewById(R.id.etEveningBoys2)).getText().toString());
                json.put("EveningGirls2", ((EditText) findViewById(R.id.etEveningGirls2)).getText().toString());
                json.put("EveningBoys3", ((EditText) findViewById(R.id.etEveningBoys3)).getText().toString());
                json.put("EveningGirls3", ((EditText) findViewById(R.id.etEveningGirls3)).getText().toString());
                json.put("EveningBoys4", ((EditText) findViewById(R.id.etEveningBoys4)).getText().toString());
                json.put("EveningGirls4", ((EditText) findViewById(R.id.etEveningGirls4)).getText().toString());
                json.put("EveningBoys5", ((EditText) findViewById(R.id.etEveningBoys5)).getText().toString());
                json.put("EveningGirls5", ((EditText) findViewById(R.id.etEveningGirls5)).getText().toString());
                json.put("EveningBoys6", ((EditText) findViewById(R.id.etEveningBoys6)).getText().toString());
                json.put("EveningGirls6", ((EditText) findViewById(R.id.etEveningGirls6)).getText().toString());
                json.put("EveningBoys7", ((EditText) findViewById(R.id.etEveningBoys7)).getText().toString());
                json.put("EveningGirls7", ((EditText) findViewById(R.id.etEveningGirls7)).getText().toString());
                json.put("EveningBoys8", ((EditText) findViewById(R.id.etEveningBoys8)).getText().toString());
                json.put("EveningGirls8", ((EditText) findViewById(R.id.etEveningGirls8)).getText().toString());
                json.put("EveningBoys9", ((EditText) findViewById(R.id.etEveningBoys9)).getText().toString());
                json.put("EveningGirls9", ((EditText) findViewById(R.id.etEveningGirls9)).getText().toString());
                json.put("EveningBoys10", ((EditText) findViewById(R.id.etEveningBoys10)).getText().toString());
                json.put("EveningGirls10", ((EditText) findViewById(R.id.etEveningGirls10)).getText().toString());
                json.put("EveningBoys11", ((EditText) findViewById(R.id.etEveningBoys11)).getText().toString());
                json.put("EveningGirls11", ((EditText) findViewById(R.id.etEveningGirls11)).getText().toString());
                json.put("EveningBoys12", ((EditText) findViewById(R.id.etEveningBoys12)).getText().toString());
                json.put("EveningGirls12", ((EditText) findViewById(R.id.etEveningGirls12)).getText().toString());
                json.put("EveningBoysTotal", ((EditText) findViewById(R.id.etEveningBoysTotal)).getText().toString());
                json.put("EveningGirlsTotal", ((EditText) findViewById(R.id.etEveningGirlsTotal)).getText().toString());
                // These four extra fields are saved outside the shift blocks and are not checked
                // by the validation above.
                json.put("Boys", ((EditText) findViewById(R.id.etBoys)).getText().toString());
                json.put("BoyGrades", ((EditText) findViewById(R.id.etBoyGrades)).getText().toString());
                json.put("Girls", ((EditText) findViewById(R.id.etGirls)).getText().toString());
                json.put("GirlGrades", ((EditText) findViewById(R.id.etGirlGrades)).getText().toString());

                // The values travel to the background as one JSON string, and the task merges them
                // into the object it writes.
                progressDialog = LoadingDialog.show(SurveyStudentNumbers.this);

                new SaveSectionTask().execute(json.toString());
            }
            catch (JSONException e)
            {
                // Shown only if building the JSON fails; the button is released so the user can
                // retry.
                Toast.makeText(getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
            }
        }
        else
        {
            // focusView is set whenever hasError is, and points at the first empty required field.
            focusView.requestFocus();
            btnSave.setEnabled(true);
        }
    }

    /**
     * Dialog fragment that shows a TimePickerDialog preset from its Time argument. When a time is
     * set, it writes that time into one of the four static shift times, chosen by the fragment's
     * tag, and shows it on the matching button. It reaches the activity's views through
     * getActivity(), so it must be attached to a SurveyStudentNumbers screen.
     */
    public static class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Time must have at least hour and minute parts separated by colons, and only the
            // first two are used, so 07:30:00 opens at hour 7, minute 30. The constructor's last
            // argument, false, shows a 12-hour picker.
            String time                =   getArguments().getString("Time");
            String[] timeParts         =   time.split(":");
            return new TimePickerDialog(getActivity(), this, Integer.valueOf(timeParts[0]), Integer.valueOf(timeParts[1]), false);
        }

        @Override
        public void onTimeSet(TimePicker tp, int hour, int minute)
        {
            // The tag passed to show() in the select methods picks the target. An unknown tag
            // changes nothing.
            if (getTag().toString().equalsIgnoreCase("MorningFromTime"))
            {
                // Stored zero-padded with seconds fixed at 00, so hour 15 and minute 5 become
                // 15:05:00. That is the same shape the select methods pass back in as the Time
                // argument and that save() writes.
                morningFromTime        =   String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":00";
                try
                {
                    // The stored string is parsed back only to format it as 12-hour text: 15:05:00
                    // shows as 03:05 PM in an English default locale. If parsing fails, the raw
                    // HH:mm:ss string is shown instead.
                    Date date = (new SimpleDateFormat("HH:mm:ss")).parse(morningFromTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a") ;

                    ((Button) getActivity().findViewById(R.id.btnMorningFromTime)).setText(sdf.format(date));
                }
                catch (ParseException e)
                {
                    ((Button) getActivity().findViewById(R.id.btnMorningFromTime)).setText(morningFromTime);
                }
            }
            else if (getTag().toString().equalsIgnoreCase("MorningToTime"))
            {
                // Same conversion and display for the morning end time.
                morningToTime          =   String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":00";
                try
                {
                    Date date = (new SimpleDateFormat("HH:mm:ss")).parse(morningToTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a") ;

                    ((Button) getActivity().findViewById(R.id.btnMorningToTime)).setText(sdf.format(date));
                }
                catch (ParseException e)
                {
                    ((Button) getActivity().findViewById(R.id.btnMorningToTime)).setText(morningToTime);
                }
            }
            else if (getTag().toString().equalsIgnoreCase("EveningFromTime"))
            {
                // Same conversion and display for the evening start time.
                eveningFromTime        =   String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":00";
                try
                {
                    Date date = (new SimpleDateFormat("HH:mm:ss")).parse(eveningFromTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a") ;

                    ((Button) getActivity().findViewById(R.id.btnEveningFromTime)).setText(sdf.format(date));
                }
                catch (ParseException e)
                {
                    ((Button) getActivity().findViewById(R.id.btnEveningFromTime)).setText(eveningFromTime);
                }
            }
            else if (getTag().toString().equalsIgnoreCase("EveningToTime"))
            {
                // Same conversion and display for the evening end time.
                eveningToTime          =   String.format("%02d", hour) + ":" + String.format("%02d", minute) + ":00";
                try
                {
                    Date date = (new SimpleDateFormat("HH:mm:ss")).parse(eveningToTime);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a") ;

                    ((Button) getActivity().findViewById(R.id.btnEveningToTime)).setText(sdf.format(date));
                }
                catch (ParseException e)
                {
                    ((Button) getActivity().findViewById(R.id.btnEveningToTime)).setText(eveningToTime);
                }
            }
        }
    }

    /**
     * Caches the two ImageViews of one grid cell, so repeated getView calls for a recycled cell
     * skip findViewById. Each view is looked up on its first request and reused after that.
     */
    public class PictureViewHolder
    {
        public View        view        =   null;
        public ImageView   picture     =   null;
        public ImageView   remove      =   null;

        public PictureViewHolder(View view)
        {
            this.view          =   view;
        }

        public ImageView getPictureView()
        {
            // The lookup happens only once per holder; later calls return the cached view.
            if (picture == null)
            {
                picture    =    (ImageView) view.findViewById(R.id.ivPicture);
            }
            return picture;
        }

        public ImageView getRemoveView()
        {
            if (remove == null)
            {
                remove    =   (ImageView) view.findViewById(R.id.ivRemove);
            }
            return remove;
        }
    }

    /**
     * ArrayAdapter over the pictures list whose cells show a thumbnail and a remove button. It
     * reads and changes the outer activity's pictures, pictureTitles and picturesDir directly, not
     * through the adapter's own data methods.
     */
    public class PictureAdapter extends ArrayAdapter<String>
    {
        public Context     context  =   null;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> strings)
        {
            super(context, resource, textViewResourceId, strings);
            // context is kept to get the layout inflater in getView.
            this.context    =   context;
        }

        /**
         * Inflates a cell on first use and stores a PictureViewHolder in its tag; recycled cells
         * reuse that holder. The position is written into both ImageViews' content descriptions,
         * so a click handler can tell which list entry the cell shows now.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View                row             =   convertView;
            PictureViewHolder   pictureHolder   =   null;

            if (row == null)
            {
                // Inflate Layout
                LayoutInflater inflater =   (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflating with a null parent means the item layout's own root layout parameters
                // are not applied; the GridView sizes the cell.
                row         =   inflater.inflate(R.layout.survey_pictures_grid_item, null);

                pictureHolder    =   new PictureViewHolder(row);
                row.setTag(pictureHolder);
            }
            else
            {
                pictureHolder    =   (PictureViewHolder) row.getTag();
            }

            ImageView picture   =   pictureHolder.getPictureView();
            // Resetting to the placeholder first stops a recycled cell from showing its previous
            // picture while the new one loads.
            picture.setImageResource(R.mipmap.no_image);
            picture.setContentDescription(String.valueOf(position));

            String pictureUrl   =   pictures.get(position);
            if (pictureUrl.startsWith("/"))
            {
                pictureUrl = "file://" + pictureUrl;
            }

            // Loads a 20% thumbnail first, with a cache key built from the URL so each path is
            // cached separately, and cross-fades into the cell.
            ImageLoader.with(SurveyStudentNumbers.this)
                    .load(pictureUrl)
                    .signature(new CacheKey(pictureUrl))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(ImageTransitions.crossFade())
                    .into(picture);

            ImageView remove  =   pictureHolder.getRemoveView();
            remove.setContentDescription(String.valueOf(position));
            // A new listener is attached on every getView call and replaces the one from an
            // earlier binding of a recycled cell.
            remove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The position comes from the content description set above, so it reflects
                    // this cell's latest binding.
                    int itemPosition    =   Integer.valueOf(((ImageView) view).getContentDescription().toString());
                    // A file can be deleted only if it lies under picturesDir but outside its
                    // EMIS<code> subfolder, and only if its name starts with EMIS<code>-, the
                    // pattern pickPhoto gives camera shots. For example,
                    // picturesDir/EMIS123-<millis>.jpg is deleted, while
                    // picturesDir/EMIS123/x.jpg, a saved copy, and gallery files elsewhere are
                    // only dropped from the list.
                    if (pictures.get(itemPosition).startsWith(picturesDir.getAbsolutePath() + "/") && !pictures.get(itemPosition).startsWith(picturesDir.getAbsolutePath() + "/EMIS" + code + "/"))
                    {
                        File pictureFile     =   new File(pictures.get(itemPosition));
                        if (pictureFile.exists())
                        {
                            if (pictureFile.getName().startsWith("EMIS" + code + "-"))
                            {
                                pictureFile.delete();
                            }
                        }
                    }

                    // Both lists lose the same index, so paths and titles stay paired. Removing an
                    // already saved picture here only drops its title from what the next save
                    // writes.
                    pictures.remove(itemPosition);
                    pictureTitles.remove(itemPosition);

                    // The adapter and the grid width are refreshed together, so the column count
                    // follows the new list size.
                    pictureAdapter.notifyDataSetChanged();
                    refreshPictureGrid();
                }
            });

            return row;
        }
    }

    /**
     * Background save. It copies each picture into EMIS<code> under its title, deletes temporary
     * camera files, then writes section<sectionId>.txt with section metadata, location, the
     * picture titles and the form values passed as params[0]. Any exception becomes an ERROR
     * status string, which onPostExecute reports.
     */
    public class SaveSectionTask extends AsyncTask<String, Void, String>
    {
        @Override
        public String doInBackground(String... params)
        {
            try
            {
                // The folder path ends with a separator; LoadSectionTask rebuilds the same path
                // and reads the file from it.
                String          path        =   Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + code + File.separator;
                File            emisFolder  =   new File(path);
                emisFolder.mkdirs();

                for (int i = 0; i < pictures.size(); i++)
                {
                    File picture            =   new File(pictures.get(i));
                    // Pictures already inside the EMIS folder were saved earlier and are left
                    // alone. Any other file is copied there under its title, so the folder ends up
                    // holding titles, not original names.
                    if (!picture.getAbsoluteFile().toString().startsWith(emisFolder.getAbsolutePath().toString() + "/"))
                    {
                        // The copy target is the folder plus the picture's title, for example
                        // EMIS123/EMIS123-S4-G2-<millis>.jpg; AppUtil.copyFile does the copying.
                        File actualPicture  =   new File(path + File.separator + pictureTitles.get(i));
                        AppUtil.copyFile(picture, actualPicture);
                    }
                    // After copying, the original is deleted only when it sits in picturesDir and
                    // outside the EMIS folder, which is where camera captures go; gallery and
                    // device files elsewhere are kept.
                    if (picture.getAbsoluteFile().toString().startsWith(picturesDir.getAbsolutePath().toString() + "/"))
                    {
                        if (!picture.getAbsoluteFile().toString().startsWith(emisFolder.getAbsolutePath().toString() + "/"))
                        {
                            picture.delete();
                        }
                    }
                }

                // Local time of the save in yyyy-MM-dd HH:mm:ss, stored as DateTime.
                SimpleDateFormat        sdf     =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String                  today   =   sdf.format(new Date());

                // Writing this file replaces any earlier save of the same section.
                File                    file        =   new File(path, "section" + sectionId + ".txt");
                JSONObject              json        =   new JSONObject();
                // School goes in as a string and Section as a number; LoadSectionTask reads every
                // value back as a string either way.
                json.put("School", String.valueOf(schoolId));
                json.put("Code", code);
                json.put("Section", sectionId);
                json.put("DateTime", today);
                // List toString gives a bracketed, comma-and-space separated string: for two
                // titles, [a.jpg, b.jpg]. LoadSectionTask reads it back by stripping the brackets
                // and splitting on a comma followed by a space.
                json.put("Pictures", pictureTitles.toString());
                // Each coordinate falls back to its network value when its GPS value is empty.
                // LocationProvider records GPS whenever the GPS latitude is non-empty, and Network
                // otherwise.
                json.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                json.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                json.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                // The form values are copied on top of the metadata, so a form key with the same
                // name as a metadata key would replace it.
                JSONObject valuesJson    =   new JSONObject(params[0]);
                Iterator<String>    keys;
                String              key;
                String              value;
                keys            =       valuesJson.keys();
                while(keys.hasNext())
                {
                    key         =       keys.next();
                    value       =       valuesJson.getString(key);
                    json.put(key, value);
                }

                // The whole object is written as a single line of JSON.
                BufferedWriter bw   =   new BufferedWriter(new FileWriter(file));
                bw.write(json.toString());
                bw.close();

                // The result is JSON text with single-quoted strings, which the org.json parser
                // accepts; onPostExecute reads it back.
                return "{'Status':'OK','Message':'" + section + " Section has been saved successfully'}";
            }
            catch (Exception e)
            {
                // Any failure in copying, building the JSON or writing gives this status. Files
                // already copied or deleted before the failure stay that way.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        /**
         * On OK, shows the message and finishes the activity; otherwise shows the error message
         * and stays. Either way the save button is re-enabled and the loading dialog is closed.
         */
        @Override
        public void onPostExecute(String result)
        {
            JSONObject json;
            try
            {
                json    =   new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(SurveyStudentNumbers.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // The button is re-enabled on every outcome, matching the disable in save().
            final Button  btnSave   =   (Button) findViewById(R.id.btnSave);
            btnSave.setEnabled(true);

            try
            {
                // Both calls sit inside a try whose failures are ignored, so a dialog that is
                // already gone does not stop this method.
                progressDialog.hide();
                progressDialog.dismiss();
            }
            catch (Exception e){}
        }
    }

    /**
     * Reads the section's earlier save and the related files on a background thread. It stores
     * values in savedValues, schoolLevel, gender, shift and avgAttendance, and collects earlier
     * pictures into its own lists. onPostExecute then fills the form on the UI thread, merges the
     * pictures, and hides or clears rows by shift, school level and gender. Any exception in the
     * background ends the reading silently at that point, and whatever was read before it stays.
     */
    public class LoadSectionTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Pictures from the earlier save, kept apart from the activity's lists until onPostExecute
         * merges them on the UI thread.
         */
        public ArrayList<String>    loadedPictures  =   new ArrayList<String>();
        public ArrayList<String>    loadedTitles    =   new ArrayList<String>();

        @Override
        public String doInBackground(Void... voids)
        {
            File                    file;
            BufferedReader          br;
            String                  line;

            try
            {
                // Load Saved Values
                StringBuilder       schoolBuilder   =   new StringBuilder("");
                StringBuilder       sectionBuilder  =   new StringBuilder("");

                String              path            =   Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + code + File.separator;
                File                emisFolder      =   new File(path);
                // Creates the EMIS folder even when nothing has been saved yet.
                emisFolder.mkdirs();

                // The same file name SaveSectionTask writes, so a saved section reloads into this
                // screen.
                file                                =   new File(path, "section" + sectionId + ".txt");
                if (file.exists())
                {
                    // Lines are appended without separators, which leaves single-line JSON intact.
                    br                          =   new BufferedReader(new FileReader(file));
                    while ((line = br.readLine()) != null)
                    {
                        sectionBuilder.append(line);
                    }
                    br.close();
                    // An empty file is skipped. Otherwise each value is read as a string, so
                    // numbers such as Section land in savedValues as text.
                    if (!sectionBuilder.toString().equalsIgnoreCase(""))
                    {
                        JSONObject          valuesJson  =   new JSONObject(sectionBuilder.toString());
                        Iterator<String>    keys;
                        String              key;
                        String              value;
                        keys            =       valuesJson.keys();
                        while(keys.hasNext())
                        {
                            key         =       keys.next();
                            value       =       valuesJson.getString(key);
                            savedValues.put(key, value);
                        }

                        if (valuesJson.has("Pictures"))
                        {
                            // A Pictures value that is empty or [] means no pictures. Otherwise
                            // [a.jpg, b.jpg] becomes a.jpg and b.jpg; each is mapped to an
                            // absolute path inside the EMIS folder and kept as its own title.
                            // Those paths lie inside the EMIS folder, so the save task neither
                            // copies nor deletes them again.
                            if (!valuesJson.getString("Pictures").equalsIgnoreCase("") && !valuesJson.getString("Pictures").equalsIgnoreCase("[]"))
                            {
                                String[]    pics    =   valuesJson.getString("Pictures").replace("[", "").replace("]", "").split(", ");
                                for (int i = 0; i < pics.length; i++)
                                {
                                    loadedPictures.add(new File(path, pics[i].trim()).getAbsolutePath());
                                    loadedTitles.add(pics[i].trim());
                                }
                            }
                        }
                    }
                }

                // section1.txt holds Answers, a list of objects with Question and Answer. The
                // answer to question 75 becomes schoolLevel and the answer to question 77 becomes
                // gender; if a question appears twice, the later one wins.
                file                                =   new File(path, "section1.txt");
                if (file.exists())
                {
                    sectionBuilder              =   new StringBuilder("");
                    br                          =   new BufferedReader(new FileReader(file));
                    while ((line = br.readLine()) != null)
                    {
                        sectionBuilder.append(line);
                    }
                    br.close();
                    if (!sectionBuilder.toString().equalsIgnoreCase(""))
                    {
                        JSONObject valuesJson = new JSONObject(sectionBuilder.toString());
                        // Answers is fetched with getString and parsed again, so it works whether
                        // it was stored as a JSON array or as that array's text.
                        JSONArray answers = new JSONArray(valuesJson.getString("Answers"));

                        int question = 0;
                        String answer = "";
                        for (int a = 0; a < answers.length(); a++) {
                            // A Question that is not an integer throws here and ends the rest of
                            // the background reading.
                            question = Integer.valueOf(answers.getJSONObject(a).getString("Question"));
                            answer = answers.getJSONObject(a).getString("Answer");

                            if (question == 75) {
                                schoolLevel = answer;
                            }
                            if (question == 77) {
                                gender = answer;
                            }
                        }
                    }
                }

                // section2.txt has the same layout; the answer to question 6 becomes shift.
                file                                =   new File(path, "section2.txt");
                if (file.exists())
                {
                    sectionBuilder              =   new StringBuilder("");
                    br                          =   new BufferedReader(new FileReader(file));
                    while ((line = br.readLine()) != null)
                    {
                        sectionBuilder.append(line);
                    }
                    br.close();
                    if (!sectionBuilder.toString().equalsIgnoreCase(""))
                    {
                        JSONObject valuesJson = new JSONObject(sectionBuilder.toString());
                        JSONArray answers = new JSONArray(valuesJson.getString("Answers"));

                        int question = 0;
                        String answer = "";
                        for (int a = 0; a < answers.length(); a++) {
                            question = Integer.valueOf(answers.getJSONObject(a).getString("Question"));
                            answer = answers.getJSONObject(a).getString("Answer");

                            if (question == 6) {
                                shift = answer;
                            }
                        }
                    }
                }

                // survey.txt is opened without an existence check. If it is missing, the
                // FileReader throws, and the catch below ends the reading with everything read so
                // far kept.
                file                                =   new File(path, "survey.txt");
                br                          =   new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null)
                {
                    schoolBuilder.append(line);
                }
                br.close();
                if (!schoolBuilder.toString().equalsIgnoreCase(""))
                {
                    JSONObject          valuesJson  =   new JSONObject(schoolBuilder.toString());
                    Iterator<String>    keys;
                    String              key;
                    String              value;
                    keys            =       valuesJson.keys();
                    while(keys.hasNext())
                    {
                        key         =       keys.next();
                        value       =       valuesJson.getString(key);

                        // Only AvgAttendance is taken from survey.txt; a non-integer value throws
                        // and ends the reading.
                        if (key.equalsIgnoreCase("AvgAttendance"))
                        {
                            avgAttendance       =   Integer.valueOf(value);
                        }
                    }
                }
            }
            catch (Exception e)
            {}

            return "";
        }

        /**
         * Runs on the UI thread after loading. It restores the times and field texts from
         * savedValues, closes the dialog, merges earlier pictures, then applies the shift, level
         * and gender rules. The rules run last so that their clearing of hidden fields overrides
         * any restored values.
         */
        @Override
        public void onPostExecute(String result)
        {
            if (savedValues.size() > 0)
            {
                try
                {
                    // savedValues.get returns null for a missing key, and the resulting exception
                    // skips the remaining time restores. Each time that is found goes into its
                    // static field and is shown in 12-hour form, as TimePickerFragment does.
                    if (!savedValues.get("MorningFromTime").equalsIgnoreCase(""))
                    {
                        morningFromTime =   savedValues.get("MorningFromTime");
                        Date date = (new SimpleDateFormat("HH:mm:ss")).parse(morningFromTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        ((Button) findViewById(R.id.btnMorningFromTime)).setText(sdf.format(date));
                    }
                    if (!savedValues.get("MorningToTime").equalsIgnoreCase(""))
                    {
                        morningToTime =   savedValues.get("MorningToTime");
                        Date date = (new SimpleDateFormat("HH:mm:ss")).parse(morningToTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        ((Button) findViewById(R.id.btnMorningToTime)).setText(sdf.format(date));
                    }
                    if (!savedValues.get("EveningFromTime").equalsIgnoreCase(""))
                    {
                        eveningFromTime =   savedValues.get("EveningFromTime");
                        Date date = (new SimpleDateFormat("HH:mm:ss")).parse(eveningFromTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        ((Button) findViewById(R.id.btnEveningFromTime)).setText(sdf.format(date));
                    }
                    if (!savedValues.get("EveningToTime").equalsIgnoreCase(""))
                    {
                        eveningToTime =   savedValues.get("EveningToTime");
                        Date date = (new SimpleDateFormat("HH:mm:ss")).parse(eveningToTime);
                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");

                        ((Button) findViewById(R.id.btnEveningToTime)).setText(sdf.format(date));
                    }
                }
                catch (Exception e){}

                // Field texts are restored by the same keys save() writes. A missing key gives
                // null, which an EditText shows as empty. The totals come back as saved and are
                // not recomputed until the next focus change.
                try
                {
                    ((EditText) findViewById(R.id.etMorningBoys0)).setText(savedValues.get("MorningBoys0"));
                    ((EditText) findViewById(R.id.etMorningGirls0)).setText(savedValues.get("MorningGirls0"));
                    ((EditText) findViewById(R.id.etMorningBoys1)).setText(savedValues.get("MorningBoys1"));
                    ((EditText) findViewById(R.id.etMorningGirls1)).setText(savedValues.get("MorningGirls1"));
                    ((EditText) findViewById(R.id.etMorningBoys2)).setText(savedValues.get("MorningBoys2"));
                    ((EditText) findViewById(R.id.etMorningGirls2)).setText(savedValues.get("MorningGirls2"));
                    ((EditText) findViewById(R.id.etMorningBoys3)).setText(savedValues.get("MorningBoys3"));
                    ((EditText) findViewById(R.id.etMorningGirls3)).setText(savedValues.get("MorningGirls3"));
                    ((EditText) findViewById(R.id.etMorningBoys4)).setText(savedValues.get("MorningBoys4"));
                    ((EditText) findViewById(R.id.etMorningGirls4)).setText(savedValues.get("MorningGirls4"));
                    ((EditText) findViewById(R.id.etMorningBoys5)).setText(savedValues.get("MorningBoys5"));
                    ((EditText) findViewById(R.id.etMorningGirls5)).setText(savedValues.get("MorningGirls5"));
                    ((EditText) findViewById(R.id.etMorningBoys6)).setText(savedValues.get("MorningBoys6"));
                    ((EditText) findViewById(R.id.etMorningGirls6)).setText(savedValues.get("MorningGirls6"));
                    ((EditText) findViewById(R.id.etMorningBoys7)).setText(savedValues.get("MorningBoys7"));
                    ((EditText) findViewById(R.id.etMorningGirls7)).setText(savedValues.get("MorningGirls7"));
                    ((EditText) findViewById(R.id.etMorningBoys8)).setText(savedValues.get("MorningBoys8"));
                    ((EditText) findViewById(R.id.etMorningGirls8)).setText(savedValues.get("MorningGirls8"));
                    ((EditText) findViewById(R.id.etMorningBoys9)).setText(savedValues.get("MorningBoys9"));
                    ((EditText) findViewById(R.id.etMorningGirls9)).setText(savedValues.get("MorningGirls9"));
                    ((EditText) findViewById(R.id.etMorningBoys10)).setText(savedValues.get("MorningBoys10"));
                    ((EditText) findViewById(R.id.etMorningGirls10)).setText(savedValues.get("MorningGirls10"));
                    ((EditText) findViewById(R.id.etMorningBoys11)).setText(savedValues.get("MorningBoys11"));
                    ((EditText) findViewById(R.id.etMorningGirls11)).setText(savedValues.get("MorningGirls11"));
                    ((EditText) findViewById(R.id.etMorningBoys12)).setText(savedValues.get("MorningBoys12"));
                    ((EditText) findViewById(R.id.etMorningGirls12)).setText(savedValues.get("MorningGirls12"));
                    ((EditText) findViewById(R.id.etMorningBoysTotal)).setText(savedValues.get("MorningBoysTotal"));
                    ((EditText) findViewById(R.id.etMorningGirlsTotal)).setText(savedValues.get("MorningGirlsTotal"));
                    ((EditText) findViewById(R.id.etEveningBoys0)).setText(savedValues.get("EveningBoys0"));
                    ((EditText) findViewById(R.id.etEveningGirls0)).setText(savedValues.get("EveningGirls0"));
                    ((EditText) findViewById(R.id.etEveningBoys1)).setText(savedValues.get("EveningBoys1"));
                    ((EditText) findViewById(R.id.etEveningGirls1)).setText(savedValues.get("EveningGirls1"));
                    ((EditText) findViewById(R.id.etEveningBoys2)).setText(savedValues.get("EveningBoys2"));
                    ((EditText) findViewById(R.id.etEveningGirls2)).setText(savedValues.get("EveningGirls2"));
                    ((EditText) findViewById(R.id.etEveningBoys3)).setText(savedValues.get("EveningBoys3"));
                    ((EditText) findViewById(R.id.etEveningGirls3)).setText(savedValues.get("EveningGirls3"));
                    ((EditText) findViewById(R.id.etEveningBoys4)).setText(savedValues.get("EveningBoys4"));
                    ((EditText) findViewById(R.id.etEveningGirls4)).setText(savedValues.get("EveningGirls4"));
                    ((EditText) findViewById(R.id.etEveningBoys5)).setText(savedValues.get("EveningBoys5"));
                    ((EditText) findViewById(R.id.etEveningGirls5)).setText(savedValues.get("EveningGirls5"));
                    ((EditText) findViewById(R.id.etEveningBoys6)).setText(savedValues.get("EveningBoys6"));
                    ((EditText) findViewById(R.id.etEveningGirls6)).setText(savedValues.get("EveningGirls6"));
                    ((EditText) findViewById(R.id.etEveningBoys7)).setText(savedValues.get("EveningBoys7"));
                    ((EditText) findViewById(R.id.etEveningGirls7)).setText(savedValues.get("EveningGirls7"));
                    ((EditText) findViewById(R.id.etEveningBoys8)).setText(savedValues.get("EveningBoys8"));
                    ((EditText) findViewById(R.id.etEveningGirls8)).setText(savedValues.get("EveningGirls8"));
                    ((EditText) findViewById(R.id.etEveningBoys9)).setText(savedValues.get("EveningBoys9"));
                    ((EditText) findViewById(R.id.etEveningGirls9)).setText(savedValues.get("EveningGirls9"));
                    ((EditText) findViewById(R.id.etEveningBoys10)).setText(savedValues.get("EveningBoys10"));
                    ((EditText) findViewById(R.id.etEveningGirls10)).setText(savedValues.get("EveningGirls10"));
                    ((EditText) findViewById(R.id.etEveningBoys11)).setText(savedValues.get("EveningBoys11"));
                    ((EditText) findViewById(R.id.etEveningGirls11)).setText(savedValues.get("EveningGirls11"));
                    ((EditText) findViewById(R.id.etEveningBoys12)).setText(savedValues.get("EveningBoys12"));
                    ((EditText) findViewById(R.id.etEveningGirls12)).setText(savedValues.get("EveningGirls12"));
                    ((EditText) findViewById(R.id.etEveningBoysTotal)).setText(savedValues.get("EveningBoysTotal"));
                    ((EditText) findViewById(R.id.etEveningGirlsTotal)).setText(savedValues.get("EveningGirlsTotal"));
                    ((EditText) findViewById(R.id.etBoys)).setText(savedValues.get("Boys"));
                    ((EditText) findViewById(R.id.etBoyGrades)).setText(savedValues.get("BoyGrades"));
                    ((EditText) findViewById(R.id.etGirls)).setText(savedValues.get("Girls"));
                    ((EditText) findViewById(R.id.etGirlGrades)).setText(savedValues.get("GirlGrades"));
                }
                catch (Exception e){}
            }

            // The dialog is closed before the visibility work, inside a try that ignores failures.
            try
            {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            catch (Exception e){}

            // a recreated screen holds the saved pictures already
            for (int i = 0; i < loadedPictures.size(); i++)
            {
                // Pictures already in the list, as after recreation from saved state, are not
                // added twice; the comparison is by exact path string.
                if (!pictures.contains(loadedPictures.get(i)))
                {
                    pictures.add(loadedPictures.get(i));
                    pictureTitles.add(loadedTitles.get(i));
                }
            }
            // The grid is refreshed here because pictures may have grown since onStart's refresh.
            pictureAdapter.notifyDataSetChanged();
            refreshPictureGrid();


            // A shift not named in shift is hidden, and its times and fields are cleared, so
            // save() writes empty values for it and skips its checks. An empty shift hides both
            // blocks.
            if (!shift.contains("Morning"))
            {
                ((LinearLayout) findViewById(R.id.llMorning)).setVisibility(View.GONE);

                morningFromTime =   "";
                morningToTime   =   "";

                ((Button) findViewById(R.id.btnMorningFromTime)).setText("");
                ((Button) findViewById(R.id.btnMorningToTime)).setText("");

                ((EditText) findViewById(R.id.etMorningBoys0)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls0)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys1)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls1)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys2)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls2)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys3)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls3)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys4)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls4)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys5)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls5)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys6)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls6)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys7)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls7)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys8)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls8)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys9)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls9)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys10)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls10)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys11)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls11)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys12)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls12)).setText("");
                ((EditText) findViewById(R.id.etMorningBoysTotal)).setText("");
                ((EditText) findViewById(R.id.etMorningGirlsTotal)).setText("");
            }
            // Same treatment for the evening block when shift does not name Evening.
            if (!shift.contains("Evening"))
            {
                ((LinearLayout) findViewById(R.id.llEvening)).setVisibility(View.GONE);

                eveningFromTime =   "";
                eveningToTime   =   "";

                ((Button) findViewById(R.id.btnEveningFromTime)).setText("");
                ((Button) findViewById(R.id.btnEveningToTime)).setText("");

                ((EditText) findViewById(R.id.etEveningBoys0)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls0)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys1)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls1)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys2)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls2)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys3)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls3)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys4)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls4)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys5)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls5)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys6)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls6)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys7)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls7)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys8)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls8)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys9)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls9)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys10)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls10)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys11)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls11)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys12)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls12)).setText("");
                ((EditText) findViewById(R.id.etEveningBoysTotal)).setText("");
                ((EditText) findViewById(R.id.etEveningGirlsTotal)).setText("");
            }

            // The level rules below cover four exact level values. For each of them, the grades
            // left visible match the grades save() requires; Primary, for example, keeps only
            // grades 0 to 5 visible, and save() requires only those. High School hides and clears
            // grades 11 and 12.
            if (schoolLevel.equalsIgnoreCase("High School"))
            {
                ((LinearLayout) findViewById(R.id.llMorning11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls12)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etMorningBoys11)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls11)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys12)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls12)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys11)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls11)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys12)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls12)).setText("");
            }
            // Middle (6-8) hides grades 0 to 5 in both shifts and clears their fields, which
            // matches save() skipping them for this exact level.
            if (schoolLevel.equalsIgnoreCase("Middle (6-8)"))
            {
                ((LinearLayout) findViewById(R.id.llMorning0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning5)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys5)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls5)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening5)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys5)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls0)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls1)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls2)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls3)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls4)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls5)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etMorningBoys0)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls0)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys1)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls1)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys2)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls2)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys3)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls3)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys4)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls4)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys5)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls5)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys0)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls0)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys1)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls1)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys2)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls2)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys3)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls3)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys4)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls4)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys5)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls5)).setText("");
            }
            // Grades 9 to 12 are hidden and cleared for Primary and for both Middle values.
            if (schoolLevel.equalsIgnoreCase("Primary") || schoolLevel.equalsIgnoreCase("Middle (1-8)") || schoolLevel.equalsIgnoreCase("Middle (6-8)"))
            {
                ((LinearLayout) findViewById(R.id.llMorning9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys12)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls9)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls10)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls11)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls12)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etMorningBoys9)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls9)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys10)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls10)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys11)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls11)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys12)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls12)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys9)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls9)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys10)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls10)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys11)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls11)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys12)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls12)).setText("");
            }
            // Primary also loses grades 6 to 8, leaving only grades 0 to 5 visible.
            if (schoolLevel.equalsIgnoreCase("Primary"))
            {
                ((LinearLayout) findViewById(R.id.llMorning6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorning8)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningBoys8)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llMorningGirls8)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEvening8)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningBoys8)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls6)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls7)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llEveningGirls8)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etMorningBoys6)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls6)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys7)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls7)).setText("");
                ((EditText) findViewById(R.id.etMorningBoys8)).setText("");
                ((EditText) findViewById(R.id.etMorningGirls8)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys6)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls6)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys7)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls7)).setText("");
                ((EditText) findViewById(R.id.etEveningBoys8)).setText("");
                ((EditText) findViewById(R.id.etEveningGirls8)).setText("");
            }

            // A Male gender hides the girls sections and a Female gender hides the boys sections;
            // any other value shows both. The hidden side's four extra fields get their saved
            // values written back.
            if (gender.equalsIgnoreCase("Male"))
            {
                ((LinearLayout) findViewById(R.id.llMorningGirls)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llAbledGirls)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etGirls)).setText(savedValues.get("Girls"));
                ((EditText) findViewById(R.id.etGirlGrades)).setText(savedValues.get("GirlGrades"));
            }
            else if (gender.equalsIgnoreCase("Female"))
            {
                ((LinearLayout) findViewById(R.id.llMorningBoys)).setVisibility(View.GONE);
                ((LinearLayout) findViewById(R.id.llAbledBoys)).setVisibility(View.GONE);
                ((EditText) findViewById(R.id.etBoys)).setText(savedValues.get("Boys"));
                ((EditText) findViewById(R.id.etBoyGrades)).setText(savedValues.get("BoyGrades"));
            }
        }
    }
}
