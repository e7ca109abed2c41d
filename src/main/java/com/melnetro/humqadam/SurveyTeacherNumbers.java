/*
 * Collects sanctioned, filled and regular head counts for teachers, staff and management, each
 * split into male, female and combined columns, plus attached pictures, for one survey section of
 * a school, and stores them as a JSON text file on external storage. onCreate takes the school and
 * section identity from the launching intent or the saved bundle, and onStart starts
 * LoadSectionTask, which reads any earlier section file and fills the form and the picture strip.
 * pickPhoto and onActivityResult append to the parallel pictures and titles lists, which
 * PictureAdapter renders and edits. save gathers the field texts into JSON and hands it to
 * SaveSectionTask, which copies the pictures into the per-school folder, writes the file and
 * closes the screen on success.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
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

/**
 * Registered as the focus listener on the six sanctioned male and female fields only, so
 * onFocusChange recomputes which dependent fields are editable whenever one of those six gains or
 * loses focus.
 */
public class SurveyTeacherNumbers extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * schoolId, school, code, section and sectionId come from the launching intent extras on a
     * fresh start, or from the saved bundle after recreation.
     */
    public int schoolId;
    public String school;
    /**
     * code forms the folder name EMIS<code> under humqadam, the camera file prefix EMIS<code>- and
     * every picture title, so the copy and delete rules below depend on it.
     */
    public String code;
    public String section;
    /**
     * Must be non-zero, since onCreate closes the screen otherwise; it names the stored file
     * section<sectionId>.txt and appears as -S<sectionId> in titles.
     */
    public int sectionId;
    public GridView pictureGrid;
    public PictureAdapter pictureAdapter;
    /**
     * pictures holds absolute file paths and titles holds the target file name for the same index;
     * every add, remove and addAll touches both lists together, so index i in one always matches
     * index i in the other.
     */
    public ArrayList<String> pictures = new ArrayList<>();
    public ArrayList<String> titles = new ArrayList<>();
    public LoadingDialog progressDialog;
    public File pictureDir;
    /**
     * During a camera capture this holds only the bare file name inside pictureDir;
     * onActivityResult turns it into an absolute path.
     */
    public String picturePath="";
    /**
     * Question number of the picture being added, read from the tapped icon's content description
     * in pickPhoto and written into each new title as -Q<question>.
     */
    public int question =0;
    /**
     * Key-value pairs read from the stored section file; when non-empty, onStart treats the file
     * as already loaded and does not load it again, so stored pictures are not appended a second
     * time.
     */
    public Map<String, String> savedValues = new HashMap<>();

    /**
     * Runs each time the screen becomes visible, including on return from the camera, gallery or
     * file chooser; the adapter is rebuilt over the current pictures list so the grid reflects
     * whatever is in memory.
     */
    @Override
    public void onStart() {
        super.onStart();
        pictureGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);
        pictureGrid.setAdapter(pictureAdapter);
        updatePictureGrid();
        // The file is loaded only when nothing has been restored or loaded yet; the dialog shown
        // here is closed by LoadSectionTask.onPostExecute, and the form stays empty until then.
        if (savedValues.size() == 0) {
            progressDialog = LoadingDialog.show(this);
            new LoadSectionTask().execute();
        }
    }

    /**
     * Sizes the grid as a single horizontal row of 150 dp per picture, converted to pixels with
     * the screen density, with one column per picture. For example 3 pictures on a density 2.0
     * screen give 3 * 150 * 2.0 = 900 px and 3 columns; with no pictures the surrounding
     * llPictures layout is hidden.
     */
    public void updatePictureGrid(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int gridWidth = (int) (pictures.size() * 150 * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.FILL_PARENT);
        pictureGrid.setLayoutParams(params);
        pictureGrid.setNumColumns(pictures.size());
        LinearLayout llPictures = (LinearLayout) findViewById(R.id.llPictures);
        llPictures.setVisibility((pictures.size() == 0) ? View.GONE : View.VISIBLE );
    }

    /**
     * Handles the results of the three picture sources started by pickPhoto, dispatching on the
     * request code; each branch appends a path and a matching title, then refreshes the adapter
     * and the grid width. A result other than RESULT_OK changes nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == App.cameraRequestCode) {
                // picturePath holds the camera file name set in pickPhoto; when it is empty there
                // is no file to attach, so the result is ignored.
                if (picturePath == null || picturePath.equalsIgnoreCase("")) {
                    return;
                }
                // The camera wrote to pictureDir/picturePath through the FileProvider URI; the
                // file goes through AppUtil.preparePicture and AppUtil.compressImage before its
                // absolute path is listed.
                File src = new File(pictureDir, picturePath);
                AppUtil.preparePicture(src);
                AppUtil.compressImage(src);
                picturePath = src.getAbsolutePath();
                pictures.add(picturePath);
                // Title format is EMIS<code>-S<sectionId>-Q<question>-<millis>.jpg, for example
                // EMIS123-S4-Q2-<millis>.jpg; SaveSectionTask uses it as the file name of the copy
                // in the EMIS<code> folder.
                titles.add("EMIS"+ code +"-S"+ sectionId +"-Q"+question+"-"+System.currentTimeMillis()+".jpg");
                pictureAdapter.notifyDataSetChanged();
                updatePictureGrid();
            } else if (requestCode == App.galleryRequestCode) {
                // The picked content URI is resolved to a filesystem path through the MediaStore
                // DATA column, reading the first row of the cursor.
                String[] dataColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(
                        data.getData(), dataColumn, null, null, null);
                int columnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picturePath = cursor.getString(columnIndex);
                picturePath = new File(picturePath).getAbsolutePath();
                pictures.add(picturePath);
                titles.add("EMIS"+ code +"-S"+ sectionId +"-Q"+question+"-"+System.currentTimeMillis()+".jpg");
                pictureAdapter.notifyDataSetChanged();
                updatePictureGrid();
            } else if (requestCode == App.fileRequestCode && data!=null) {
                picturePath = new File(data.getData().getPath()).getAbsolutePath();
                pictures.add(picturePath);
                titles.add("EMIS"+ code +"-S"+ sectionId +"-Q"+question+"-"+System.currentTimeMillis()+".jpg");
                pictureAdapter.notifyDataSetChanged();
                updatePictureGrid();
            }
        }
    }

    /**
     * Adapts the activity's pictures list to grid cells; it reads and changes the activity's
     * pictures and titles directly, so a removal here keeps both lists in step.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;
        /**
         * context is the activity passed in onStart and is used to get the inflater for new rows.
         */
        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        /**
         * Builds or reuses a cell showing the picture at position with a remove button; both views
         * carry the position in their content description so the click handler can find its item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureHolder holder = null;
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the layout params of the item XML root are not
                // applied.
                row = inflater.inflate(R.layout.survey_pictures_grid_item, null);
                holder = new PictureHolder(row);
                row.setTag(holder);
            } else {
                holder = (PictureHolder) row.getTag();
            }

            ImageView picture = holder.getPictureView();
            // Reset to the placeholder first because a recycled row may still show the previous
            // picture.
            picture.setImageResource(R.mipmap.no_image);
            picture.setContentDescription(String.valueOf(position));
            String pictureUrl =  pictures.get(position);
            if (pictureUrl.startsWith("/")) {
                pictureUrl = "file://"+pictureUrl;
            }
            ImageLoader.with(SurveyTeacherNumbers.this).load(pictureUrl).signature(new CacheKey(pictureUrl))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(ImageTransitions.crossFade())
                    .into(picture);

            ImageView remove = holder.getRemoveView();
            remove.setContentDescription(String.valueOf(position));
            // A new listener is set on every bind, replacing the one from the row's previous use;
            // the position is re-read from the clicked view's content description, and the local
            // variable shadows the outer position.
            remove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = Integer.valueOf(((ImageView) v).getContentDescription().toString());
                    // Only files under pictureDir but outside its EMIS<code> subfolder, and whose
                    // names start with EMIS<code>-, are deleted from disk, which is how pickPhoto
                    // names camera captures; files elsewhere and copies already stored in
                    // EMIS<code> are only dropped from the list.
                    if (pictures.get(position).startsWith(pictureDir.getAbsolutePath() + "/") && !pictures.get(position).startsWith(pictureDir.getAbsolutePath() + "/EMIS" + code + "/")) {
                        File picFile = new File(pictures.get(position));
                        if (picFile.exists() && picFile.getName().startsWith("EMIS"+ code +"-")) {
                            picFile.delete();
                        }
                    }
                    // The same index is removed from both lists to keep them parallel, then the
                    // grid is re-laid out because its width depends on the count.
                    pictures.remove(position);
                    titles.remove(position);
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureGrid();
                }
            });
            return row;
        }

        //===WRAPPER to store VIEWS of each PictureItem=====
        public class PictureHolder {
            /**
             * Views are looked up on first access and cached, so findViewById runs at most once
             * per inflated row for each view.
             */
            public ImageView pictureView=null;
            public ImageView removeView=null;
            public View itemView;

            public PictureHolder(View itemView) {
                this.itemView = itemView;
            }

            public ImageView getPictureView() {
                if (pictureView==null) pictureView=(ImageView)itemView.findViewById(R.id.ivPicture);
                return(pictureView);
            }

            public ImageView getRemoveView() {
                if (removeView==null) removeView=(ImageView)itemView.findViewById(R.id.ivRemove);
                return(removeView);
            }
        }
    }

    /**
     * Sets up the form from the bundle when the activity is recreated, otherwise from the intent
     * extras, then attaches the focus listener to the six sanctioned male and female fields and
     * creates pictureDir.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_teacher_numbers);

        // An empty App.userId closes the screen; the same check is repeated in onResume.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // Cleared before restoring; when a bundle exists the two lists are then replaced by the
        // saved ones.
        pictures.clear();
        titles.clear();
        if (savedInstanceState != null) {
            //Restore the activity's state here
            schoolId = savedInstanceState.getInt("SchoolId");
            school = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            section = savedInstanceState.getString("Section");
            sectionId = savedInstanceState.getInt("SectionId");
            question = savedInstanceState.getInt("Question");
            picturePath = savedInstanceState.getString("Picture");
            pictures = savedInstanceState.getStringArrayList("Pictures");
            titles = savedInstanceState.getStringArrayList("Titles");
            // When the restored map is non-empty, onStart skips reloading the file, so the
            // restored pictures are not appended again by LoadSectionTask.
            savedValues = (HashMap<String, String>) savedInstanceState.getSerializable("Values");
        } else {
            Intent activityLaunchingIntent = getIntent();
            // Missing integer extras default to 0, which the check below rejects for sectionId.
            schoolId = activityLaunchingIntent.getIntExtra("SchoolId", 0);
            school = activityLaunchingIntent.getStringExtra("School");
            code = activityLaunchingIntent.getStringExtra("Code");
            section = activityLaunchingIntent.getStringExtra("Section");
            sectionId = activityLaunchingIntent.getIntExtra("SectionId", 0);
        }

        // A blank section name or a sectionId of 0 shows a toast and closes the screen.
        if (section.equalsIgnoreCase("") || sectionId == 0) {
            Toast.makeText(getBaseContext(),"Invalid Request, Please re-login in the App.",Toast.LENGTH_LONG).show();
            finish();
        }

        TextView schoolView = (TextView) findViewById(R.id.tvSchool);
        schoolView.setText(school);
        TextView codeView = (TextView) findViewById(R.id.tvCode);
        codeView.setText("EMIS CODE: "+code);

        EditText etTeachersSanctionedMale = (EditText) findViewById(R.id.etTeachersSanctionedMale);
        etTeachersSanctionedMale.setOnFocusChangeListener(this);

        EditText etTeachersSanctionedFemale = (EditText) findViewById(R.id.etTeachersSanctionedFemale);
        etTeachersSanctionedFemale.setOnFocusChangeListener(this);

        EditText etStaffSanctionedMale = (EditText) findViewById(R.id.etStaffSanctionedMale);
        etStaffSanctionedMale.setOnFocusChangeListener(this);

        EditText etStaffSanctionedFemale = (EditText) findViewById(R.id.etStaffSanctionedFemale);
        etStaffSanctionedFemale.setOnFocusChangeListener(this);

        EditText etManagementSanctionedMale = (EditText) findViewById(R.id.etManagementSanctionedMale);
        etManagementSanctionedMale.setOnFocusChangeListener(this);

        EditText etManagementSanctionedFemale = (EditText) findViewById(R.id.etManagementSanctionedFemale);
        etManagementSanctionedFemale.setOnFocusChangeListener(this);

        // Base folder humqadam on external storage: camera captures are written here directly, and
        // saved section data goes into its EMIS<code> subfolder. mkdirs creates missing parents
        // and does nothing when the folder already exists.
        String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        pictureDir = new File(path);
        pictureDir.mkdirs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume as well as in onCreate, so the screen closes if App.userId has
        // become empty in the meantime.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        if (AppUtil.shouldPrompt(getBaseContext())) {
            AppUtil.showPrompt(getBaseContext(), this);
        }
    }

    /**
     * Recomputes enabled state for the three groups in turn from each group's sanctioned male and
     * female counts; v and hasFocus are not used. Empty text counts as 0, and non-numeric text
     * makes Integer.valueOf throw NumberFormatException. Example for a group with male 3 and
     * female 0: the female filled and regular fields are cleared and disabled, the male ones stay
     * enabled, and the three Both fields are cleared and disabled. With both counts 0, every field
     * in the group is enabled.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus){
        int sanctMale=0,sanctFemale=0;
        if (!((EditText) findViewById(R.id.etTeachersSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            sanctMale = Integer.valueOf(((EditText) findViewById(R.id.etTeachersSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            sanctFemale = Integer.valueOf(((EditText) findViewById(R.id.etTeachersSanctionedFemale)).getText().toString());
        }
        // Only male posts sanctioned: the female filled and regular counts are wiped and locked;
        // any other combination re-enables them.
        if (sanctMale > 0 && sanctFemale == 0) {
            ((EditText) findViewById(R.id.etTeachersFilledFemale)).setText("");
            ((EditText) findViewById(R.id.etTeachersRegularFemale)).setText("");
            ((EditText) findViewById(R.id.etTeachersFilledFemale)).setEnabled(false);
            ((EditText) findViewById(R.id.etTeachersRegularFemale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etTeachersFilledFemale)).setEnabled(true);
            ((EditText) findViewById(R.id.etTeachersRegularFemale)).setEnabled(true);
        }
        // Mirror rule: only female posts sanctioned wipes and locks the male filled and regular
        // counts.
        if (sanctMale == 0 && sanctFemale > 0) {
            ((EditText) findViewById(R.id.etTeachersFilledMale)).setText("");
            ((EditText) findViewById(R.id.etTeachersRegularMale)).setText("");
            ((EditText) findViewById(R.id.etTeachersFilledMale)).setEnabled(false);
            ((EditText) findViewById(R.id.etTeachersRegularMale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etTeachersFilledMale)).setEnabled(true);
            ((EditText) findViewById(R.id.etTeachersRegularMale)).setEnabled(true);
        }
        // Any gender-specific sanctioned count clears and locks the combined columns, so a group
        // is recorded either by gender or as Both, not both ways at once.
        if (sanctMale > 0 || sanctFemale > 0) {
            ((EditText) findViewById(R.id.etTeachersSanctionedBoth)).setText("");
            ((EditText) findViewById(R.id.etTeachersFilledBoth)).setText("");
            ((EditText) findViewById(R.id.etTeachersRegularBoth)).setText("");
            ((EditText) findViewById(R.id.etTeachersSanctionedBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etTeachersFilledBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etTeachersRegularBoth)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etTeachersSanctionedBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etTeachersFilledBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etTeachersRegularBoth)).setEnabled(true);
        }


        // Staff group: the same three rules as for teachers, applied to the staff fields.
        sanctMale=0;sanctFemale=0;
        if (!((EditText) findViewById(R.id.etStaffSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            sanctMale = Integer.valueOf(((EditText) findViewById(R.id.etStaffSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            sanctFemale = Integer.valueOf(((EditText) findViewById(R.id.etStaffSanctionedFemale)).getText().toString());
        }
        if (sanctMale > 0 && sanctFemale == 0) {
            ((EditText) findViewById(R.id.etStaffFilledFemale)).setText("");
            ((EditText) findViewById(R.id.etStaffRegularFemale)).setText("");
            ((EditText) findViewById(R.id.etStaffFilledFemale)).setEnabled(false);
            ((EditText) findViewById(R.id.etStaffRegularFemale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etStaffFilledFemale)).setEnabled(true);
            ((EditText) findViewById(R.id.etStaffRegularFemale)).setEnabled(true);
        }
        if (sanctMale == 0 && sanctFemale > 0) {
            ((EditText) findViewById(R.id.etStaffFilledMale)).setText("");
            ((EditText) findViewById(R.id.etStaffRegularMale)).setText("");
            ((EditText) findViewById(R.id.etStaffFilledMale)).setEnabled(false);
            ((EditText) findViewById(R.id.etStaffRegularMale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etStaffFilledMale)).setEnabled(true);
            ((EditText) findViewById(R.id.etStaffRegularMale)).setEnabled(true);
        }
        if (sanctMale > 0 || sanctFemale > 0) {
            ((EditText) findViewById(R.id.etStaffSanctionedBoth)).setText("");
            ((EditText) findViewById(R.id.etStaffFilledBoth)).setText("");
            ((EditText) findViewById(R.id.etStaffRegularBoth)).setText("");
            ((EditText) findViewById(R.id.etStaffSanctionedBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etStaffFilledBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etStaffRegularBoth)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etStaffSanctionedBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etStaffFilledBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etStaffRegularBoth)).setEnabled(true);
        }


        // Management group: the same three rules, applied to the management fields.
        sanctMale=0;sanctFemale=0;
        if (!((EditText) findViewById(R.id.etManagementSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            sanctMale = Integer.valueOf(((EditText) findViewById(R.id.etManagementSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            sanctFemale = Integer.valueOf(((EditText) findViewById(R.id.etManagementSanctionedFemale)).getText().toString());
        }
        if (sanctMale > 0 && sanctFemale == 0) {
            ((EditText) findViewById(R.id.etManagementFilledFemale)).setText("");
            ((EditText) findViewById(R.id.etManagementRegularFemale)).setText("");
            ((EditText) findViewById(R.id.etManagementFilledFemale)).setEnabled(false);
            ((EditText) findViewById(R.id.etManagementRegularFemale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etManagementFilledFemale)).setEnabled(true);
            ((EditText) findViewById(R.id.etManagementRegularFemale)).setEnabled(true);
        }
        if (sanctMale == 0 && sanctFemale > 0) {
            ((EditText) findViewById(R.id.etManagementFilledMale)).setText("");
            ((EditText) findViewById(R.id.etManagementRegularMale)).setText("");
            ((EditText) findViewById(R.id.etManagementFilledMale)).setEnabled(false);
            ((EditText) findViewById(R.id.etManagementRegularMale)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etManagementFilledMale)).setEnabled(true);
            ((EditText) findViewById(R.id.etManagementRegularMale)).setEnabled(true);
        }
        if (sanctMale > 0 || sanctFemale > 0) {
            ((EditText) findViewById(R.id.etManagementSanctionedBoth)).setText("");
            ((EditText) findViewById(R.id.etManagementFilledBoth)).setText("");
            ((EditText) findViewById(R.id.etManagementRegularBoth)).setText("");
            ((EditText) findViewById(R.id.etManagementSanctionedBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etManagementFilledBoth)).setEnabled(false);
            ((EditText) findViewById(R.id.etManagementRegularBoth)).setEnabled(false);
        } else {
            ((EditText) findViewById(R.id.etManagementSanctionedBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etManagementFilledBoth)).setEnabled(true);
            ((EditText) findViewById(R.id.etManagementRegularBoth)).setEnabled(true);
        }
    }

    /**
     * Stores everything onCreate restores, including the in-memory picture lists and loaded
     * values, so a recreated activity keeps pictures that are not yet saved.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Save the activity's state here
        outState.putInt("SchoolId",schoolId);
        outState.putString("School",school);
        outState.putString("Code",code);
        outState.putString("Section",section);
        outState.putInt("SectionId",sectionId);
        outState.putInt("Question",question);
        outState.putString("Picture", picturePath);
        outState.putStringArrayList("Pictures", pictures);
        outState.putStringArrayList("Titles", titles);
        outState.putSerializable("Values", (HashMap<String, String>) savedValues);
    }

    /**
     * Called from a picture icon whose content description must be an integer question number,
     * since Integer.valueOf throws otherwise. Offers three sources, each started with its own
     * request code that onActivityResult dispatches on.
     */
    public void pickPhoto(View view) {
        question = Integer.valueOf(((ImageView) view).getContentDescription().toString());
        final CharSequence[] items = {"Take Photo","Choose from Gallery","Choose from Device"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Picture Options");

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their label text, so these strings must stay identical to
                // the entries in items.
                if (items[item].equals("Take Photo")) {
                    // If pictureDir does not exist, the camera option does nothing.
                    if (pictureDir.exists()) {
                        // Only the bare file name is kept in picturePath, and onActivityResult
                        // rebuilds the File from pictureDir. The EMIS<code>- prefix is what the
                        // remove handler checks before deleting a file.
                        picturePath = "EMIS"+ code +"-"+System.currentTimeMillis()+".jpg";
                        File file = new File(pictureDir, picturePath);

                        // The authority must match the FileProvider declared in the app manifest;
                        // the grant flags let the camera app write the picture through this URI.
                        Uri fileUri = FileProvider.getUriForFile(getBaseContext(), "com.melnetro.humqadam.provider", file);

                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        startActivityForResult(cameraIntent, App.cameraRequestCode);
                    }
                } else if (items[item].equals("Choose from Gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Requests a single JPEG image from MediaStore; onActivityResult expects a URI
                    // it can query for the DATA column.
                    intent.setType("image/jpg");
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    startActivityForResult(Intent.createChooser(intent,
                            "Select Picture"), App.galleryRequestCode);
                } else if (items[item].equals("Choose from Device")) {
                    // FileChooser is limited to single selection of .jpg or .jpeg files;
                    // onActivityResult uses the path of its result URI as a file path.
                    Intent intent = new Intent(SurveyTeacherNumbers.this, FileChooser.class);
                    intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
                    intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
                    startActivityForResult(intent,App.fileRequestCode);
                }
            }
        });
        builder.show();
    }

    /**
     * Disables the save button so repeated taps do nothing until SaveSectionTask finishes or JSON
     * building fails.
     */
    public void save(View view) {
        Button saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setEnabled(false);

        int tsm=0,tsf=0,tsb=0,tfm=0,tff=0,tfb=0,trm=0,trf=0,trb=0,ssm=0,ssf=0,ssb=0,sfm=0,sff=0,sfb=0,srm=0,srf=0,srb=0,msm=0,msf=0,msb=0,mfm=0,mff=0,mfb=0,mrm=0,mrf=0,mrb=0;
        if (!((EditText) findViewById(R.id.etTeachersSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            tsm = Integer.valueOf(((EditText) findViewById(R.id.etTeachersSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            tsf = Integer.valueOf(((EditText) findViewById(R.id.etTeachersSanctionedFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersSanctionedBoth)).getText().toString().equalsIgnoreCase("")) {
            tsb = Integer.valueOf(((EditText) findViewById(R.id.etTeachersSanctionedBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersFilledMale)).getText().toString().equalsIgnoreCase("")) {
            tfm = Integer.valueOf(((EditText) findViewById(R.id.etTeachersFilledMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersFilledFemale)).getText().toString().equalsIgnoreCase("")) {
            tff = Integer.valueOf(((EditText) findViewById(R.id.etTeachersFilledFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersFilledBoth)).getText().toString().equalsIgnoreCase("")) {
            tfb = Integer.valueOf(((EditText) findViewById(R.id.etTeachersFilledBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersRegularMale)).getText().toString().equalsIgnoreCase("")) {
            trm = Integer.valueOf(((EditText) findViewById(R.id.etTeachersRegularMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersRegularFemale)).getText().toString().equalsIgnoreCase("")) {
            trf = Integer.valueOf(((EditText) findViewById(R.id.etTeachersRegularFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etTeachersRegularBoth)).getText().toString().equalsIgnoreCase("")) {
            trb = Integer.valueOf(((EditText) findViewById(R.id.etTeachersRegularBoth)).getText().toString());
        }

        if (!((EditText) findViewById(R.id.etStaffSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            ssm = Integer.valueOf(((EditText) findViewById(R.id.etStaffSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            ssf = Integer.valueOf(((EditText) findViewById(R.id.etStaffSanctionedFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffSanctionedBoth)).getText().toString().equalsIgnoreCase("")) {
            ssb = Integer.valueOf(((EditText) findViewById(R.id.etStaffSanctionedBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffFilledMale)).getText().toString().equalsIgnoreCase("")) {
            sfm = Integer.valueOf(((EditText) findViewById(R.id.etStaffFilledMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffFilledFemale)).getText().toString().equalsIgnoreCase("")) {
            sff = Integer.valueOf(((EditText) findViewById(R.id.etStaffFilledFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffFilledBoth)).getText().toString().equalsIgnoreCase("")) {
            sfb = Integer.valueOf(((EditText) findViewById(R.id.etStaffFilledBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffRegularMale)).getText().toString().equalsIgnoreCase("")) {
            srm = Integer.valueOf(((EditText) findViewById(R.id.etStaffRegularMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffRegularFemale)).getText().toString().equalsIgnoreCase("")) {
            srf = Integer.valueOf(((EditText) findViewById(R.id.etStaffRegularFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etStaffRegularBoth)).getText().toString().equalsIgnoreCase("")) {
            srb = Integer.valueOf(((EditText) findViewById(R.id.etStaffRegularBoth)).getText().toString());
        }

        if (!((EditText) findViewById(R.id.etManagementSanctionedMale)).getText().toString().equalsIgnoreCase("")) {
            msm = Integer.valueOf(((EditText) findViewById(R.id.etManagementSanctionedMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementSanctionedFemale)).getText().toString().equalsIgnoreCase("")) {
            msf = Integer.valueOf(((EditText) findViewById(R.id.etManagementSanctionedFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementSanctionedBoth)).getText().toString().equalsIgnoreCase("")) {
            msb = Integer.valueOf(((EditText) findViewById(R.id.etManagementSanctionedBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementFilledMale)).getText().toString().equalsIgnoreCase("")) {
            mfm = Integer.valueOf(((EditText) findViewById(R.id.etManagementFilledMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementFilledFemale)).getText().toString().equalsIgnoreCase("")) {
            mff = Integer.valueOf(((EditText) findViewById(R.id.etManagementFilledFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementFilledBoth)).getText().toString().equalsIgnoreCase("")) {
            mfb = Integer.valueOf(((EditText) findViewById(R.id.etManagementFilledBoth)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementRegularMale)).getText().toString().equalsIgnoreCase("")) {
            mrm = Integer.valueOf(((EditText) findViewById(R.id.etManagementRegularMale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementRegularFemale)).getText().toString().equalsIgnoreCase("")) {
            mrf = Integer.valueOf(((EditText) findViewById(R.id.etManagementRegularFemale)).getText().toString());
        }
        if (!((EditText) findViewById(R.id.etManagementRegularBoth)).getText().toString().equalsIgnoreCase("")) {
            mrb = Integer.valueOf(((EditText) findViewById(R.id.etManagementRegularBoth)).getText().toString());
        }

        // The raw field text, not a parsed number, is stored for each of the 27 fields, so an
        // empty field is saved as an empty string and LoadSectionTask can put the text back
        // unchanged.
        try {
            JSONObject sectionObj = new JSONObject();

            sectionObj.put("TeachersSanctionedMale",((EditText) findViewById(R.id.etTeachersSanctionedMale)).getText().toString());
            sectionObj.put("TeachersSanctionedFemale",((EditText) findViewById(R.id.etTeachersSanctionedFemale)).getText().toString());
            sectionObj.put("TeachersSanctionedBoth",((EditText) findViewById(R.id.etTeachersSanctionedBoth)).getText().toString());

            sectionObj.put("TeachersFilledMale",((EditText) findViewById(R.id.etTeachersFilledMale)).getText().toString());
            sectionObj.put("TeachersFilledFemale",((EditText) findViewById(R.id.etTeachersFilledFemale)).getText().toString());
            sectionObj.put("TeachersFilledBoth",((EditText) findViewById(R.id.etTeachersFilledBoth)).getText().toString());

            sectionObj.put("TeachersRegularMale",((EditText) findViewById(R.id.etTeachersRegularMale)).getText().toString());
            sectionObj.put("TeachersRegularFemale",((EditText) findViewById(R.id.etTeachersRegularFemale)).getText().toString());
            sectionObj.put("TeachersRegularBoth",((EditText) findViewById(R.id.etTeachersRegularBoth)).getText().toString());

            sectionObj.put("StaffSanctionedMale",((EditText) findViewById(R.id.etStaffSanctionedMale)).getText().toString());
            sectionObj.put("StaffSanctionedFemale",((EditText) findViewById(R.id.etStaffSanctionedFemale)).getText().toString());
            sectionObj.put("StaffSanctionedBoth",((EditText) findViewById(R.id.etStaffSanctionedBoth)).getText().toString());

            sectionObj.put("StaffFilledMale",((EditText) findViewById(R.id.etStaffFilledMale)).getText().toString());
            sectionObj.put("StaffFilledFemale",((EditText) findViewById(R.id.etStaffFilledFemale)).getText().toString());
            sectionObj.put("StaffFilledBoth",((EditText) findViewById(R.id.etStaffFilledBoth)).getText().toString());

            sectionObj.put("StaffRegularMale",((EditText) findViewById(R.id.etStaffRegularMale)).getText().toString());
            sectionObj.put("StaffRegularFemale",((EditText) findViewById(R.id.etStaffRegularFemale)).getText().toString());
            sectionObj.put("StaffRegularBoth",((EditText) findViewById(R.id.etStaffRegularBoth)).getText().toString());

            sectionObj.put("ManagementSanctionedMale",((EditText) findViewById(R.id.etManagementSanctionedMale)).getText().toString());
            sectionObj.put("ManagementSanctionedFemale",((EditText) findViewById(R.id.etManagementSanctionedFemale)).getText().toString());
            sectionObj.put("ManagementSanctionedBoth",((EditText) findViewById(R.id.etManagementSanctionedBoth)).getText().toString());

            sectionObj.put("ManagementFilledMale",((EditText) findViewById(R.id.etManagementFilledMale)).getText().toString());
            sectionObj.put("ManagementFilledFemale",((EditText) findViewById(R.id.etManagementFilledFemale)).getText().toString());
            sectionObj.put("ManagementFilledBoth",((EditText) findViewById(R.id.etManagementFilledBoth)).getText().toString());

            sectionObj.put("ManagementRegularMale",((EditText) findViewById(R.id.etManagementRegularMale)).getText().toString());
            sectionObj.put("ManagementRegularFemale",((EditText) findViewById(R.id.etManagementRegularFemale)).getText().toString());
            sectionObj.put("ManagementRegularBoth",((EditText) findViewById(R.id.etManagementRegularBoth)).getText().toString());

            // This dialog is closed in SaveSectionTask.onPostExecute.
            progressDialog = LoadingDialog.show(this);
            new SaveSectionTask().execute(sectionObj.toString());
        } catch (JSONException e1) {
            Toast.makeText(getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
            saveButton.setEnabled(true);
        }
    }

    /**
     * Runs the file work off the UI thread and reads code, sectionId, section, pictures, titles
     * and pictureDir from the activity while it runs, so these must not change during a save.
     */
    public class SaveSectionTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String...args) {
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS"+code+File.separator;
            File destDir = new File(path);
            destDir.mkdirs();
            try {
                // Walks the pictures by index. Any picture not already inside the target folder is
                // copied there under its title. The source is deleted only when it lies in
                // pictureDir outside the target folder, as camera captures do. Pictures loaded
                // from an earlier save already sit in the target folder and are skipped. Any
                // exception from copying or writing skips the rest and returns the ERROR status.
                for(int count=0;count<pictures.size();count++) {
                    File currentFile = new File(pictures.get(count));
                    if (!currentFile.getAbsoluteFile().toString().startsWith(destDir.getAbsolutePath().toString() + "/")) {
                        AppUtil.copyFile(currentFile,new File(path+File.separator+titles.get(count)));
                    }
                    if (currentFile.getAbsoluteFile().toString().startsWith(pictureDir.getAbsolutePath().toString() + "/") && !currentFile.getAbsoluteFile().toString().startsWith(destDir.getAbsolutePath().toString() + "/")) {
                        currentFile.delete();
                    }
                }

                // Timestamp in the device's default locale, in the format yyyy-MM-dd HH:mm:ss.
                String logTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                File sectionFile = new File(path,"section"+sectionId+".txt");

                // Metadata is put first and the form fields are merged in after it, so a form key
                // equal to a metadata key would overwrite the metadata value.
                JSONObject sectionObj = new JSONObject();
                sectionObj.put("School", String.valueOf(schoolId));
                sectionObj.put("Code", code);
                sectionObj.put("Section", sectionId);
                sectionObj.put("DateTime", logTime);
                // titles.toString() gives the list form [a.jpg, b.jpg]; LoadSectionTask parses
                // exactly this form back by stripping the brackets and splitting on comma-space.
                sectionObj.put("Pictures", titles.toString());
                // Latitude falls back to the network value when the GPS latitude is empty,
                // longitude likewise depends on the GPS longitude, and LocationProvider is chosen
                // from the GPS latitude alone.
                sectionObj.put("Latitude", App.gpsLatitude.equalsIgnoreCase("") ? App.networkLatitude : App.gpsLatitude );
                sectionObj.put("Longitude", App.gpsLongitude.equalsIgnoreCase("") ? App.networkLongitude : App.gpsLongitude );
                sectionObj.put("LocationProvider",App.gpsLatitude.equalsIgnoreCase("") ? "Network" : "GPS");
                // args[0] is the JSON text built in save; every value is re-read with getString
                // and copied as a string.
                JSONObject questionObj = new JSONObject(args[0]);
                Iterator<String> keys = questionObj.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    sectionObj.put(key,questionObj.getString(key));
                }

                // FileWriter truncates any earlier section file, so each save replaces the
                // previous one completely.
                BufferedWriter writer = new BufferedWriter(new FileWriter(sectionFile));
                writer.write(sectionObj.toString());
                writer.close();

                // The result is JSON-like text with single quotes, which org.json accepts when
                // onPostExecute parses it; the section name is embedded in the message.
                return "{'Status':'OK','Message':'" + section + " Section has been saved successfully'}";
            }
            catch (Exception e) {
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        /**
         * Runs on the UI thread. On OK it shows the message and finishes the activity; on ERROR it
         * shows the message and stays so the user can retry. In every case the button is
         * re-enabled and the dialog closed, with exceptions from closing ignored.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject response = new JSONObject(result);
                if (response.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e1) {
                Toast.makeText(SurveyTeacherNumbers.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            Button saveButton = (Button) findViewById(R.id.btnSave);
            saveButton.setEnabled(true);
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception exp) {
            }
        }
    }

    /**
     * Reads section<sectionId>.txt from humqadam/EMIS<code>/ in the background, copies every key
     * into savedValues and collects stored pictures into its own lists; only onPostExecute, on the
     * UI thread, adds them to the activity's lists and fields.
     */
    public class LoadSectionTask extends AsyncTask<Void, Void, String> {
        public ArrayList<String> loadedPictures = new ArrayList<>();
        public ArrayList<String> loadedTitles = new ArrayList<>();

        @Override
        public String doInBackground(Void... args) {
            try {
                // mkdirs here makes the target folder exist even before the first save.
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS"+code+File.separator;
                File destDir = new File(path);
                destDir.mkdirs();
                File sectionFile = new File(path, "section" + sectionId + ".txt");
                JSONObject sectionObj;
                StringBuilder text = new StringBuilder("");
                // If the file does not exist, FileReader throws and the empty catch below leaves
                // savedValues empty, so the form stays blank.
                BufferedReader br = new BufferedReader(new FileReader(sectionFile));
                String line;
                // Lines are joined without separators; SaveSectionTask writes the JSON as a single
                // line, so its content is kept intact.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                // An empty file is treated like a missing one.
                if (!text.toString().equalsIgnoreCase("")) {
                    sectionObj = new JSONObject(text.toString());
                    Iterator<String> keys = sectionObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = sectionObj.getString(key);
                        savedValues.put(key, value);
                    }
                    // Example: a stored Pictures value of [EMIS123-S4-Q1-5.jpg,
                    // EMIS123-S4-Q2-6.jpg] loses its brackets and splits on ", " into two names;
                    // each becomes an absolute path inside the EMIS<code> folder, and the bare
                    // name is kept as its title. An empty value or [] means no pictures.
                    if (sectionObj.has("Pictures") && !sectionObj.getString("Pictures").equalsIgnoreCase("")
                            && !sectionObj.getString("Pictures").equalsIgnoreCase("[]")) {
                        String pictureNames = sectionObj.getString("Pictures").replace("[", "").replace("]", "");
                        String[] picsArray = pictureNames.split(", ");
                        for (int i = 0; i < picsArray.length; i++) {
                            loadedPictures.add(new File(path, picsArray[i].trim()).getAbsolutePath());
                            loadedTitles.add(picsArray[i].trim());
                        }
                    }
                }
            }
            catch (Exception e) {
            }
            return "";
        }

        /**
         * Fills all 27 fields from savedValues, where missing keys give null. Setting text does
         * not fire the focus listener, so the enabled and disabled state from onFocusChange is not
         * recomputed here. Any exception while filling is ignored.
         */
        @Override
        public void onPostExecute(String result) {
            if (savedValues.size() > 0) {
                try {
                    ((EditText) findViewById(R.id.etTeachersSanctionedMale)).setText(savedValues.get("TeachersSanctionedMale"));
                    ((EditText) findViewById(R.id.etTeachersSanctionedFemale)).setText(savedValues.get("TeachersSanctionedFemale"));
                    ((EditText) findViewById(R.id.etTeachersSanctionedBoth)).setText(savedValues.get("TeachersSanctionedBoth"));
                    ((EditText) findViewById(R.id.etTeachersFilledMale)).setText(savedValues.get("TeachersFilledMale"));
                    ((EditText) findViewById(R.id.etTeachersFilledFemale)).setText(savedValues.get("TeachersFilledFemale"));
                    ((EditText) findViewById(R.id.etTeachersFilledBoth)).setText(savedValues.get("TeachersFilledBoth"));
                    ((EditText) findViewById(R.id.etTeachersRegularMale)).setText(savedValues.get("TeachersRegularMale"));
                    ((EditText) findViewById(R.id.etTeachersRegularFemale)).setText(savedValues.get("TeachersRegularFemale"));
                    ((EditText) findViewById(R.id.etTeachersRegularBoth)).setText(savedValues.get("TeachersRegularBoth"));
                    ((EditText) findViewById(R.id.etStaffSanctionedMale)).setText(savedValues.get("StaffSanctionedMale"));
                    ((EditText) findViewById(R.id.etStaffSanctionedFemale)).setText(savedValues.get("StaffSanctionedFemale"));
                    ((EditText) findViewById(R.id.etStaffSanctionedBoth)).setText(savedValues.get("StaffSanctionedBoth"));
                    ((EditText) findViewById(R.id.etStaffFilledMale)).setText(savedValues.get("StaffFilledMale"));
                    ((EditText) findViewById(R.id.etStaffFilledFemale)).setText(savedValues.get("StaffFilledFemale"));
                    ((EditText) findViewById(R.id.etStaffFilledBoth)).setText(savedValues.get("StaffFilledBoth"));
                    ((EditText) findViewById(R.id.etStaffRegularMale)).setText(savedValues.get("StaffRegularMale"));
                    ((EditText) findViewById(R.id.etStaffRegularFemale)).setText(savedValues.get("StaffRegularFemale"));
                    ((EditText) findViewById(R.id.etStaffRegularBoth)).setText(savedValues.get("StaffRegularBoth"));
                    ((EditText) findViewById(R.id.etManagementSanctionedMale)).setText(savedValues.get("ManagementSanctionedMale"));
                    ((EditText) findViewById(R.id.etManagementSanctionedFemale)).setText(savedValues.get("ManagementSanctionedFemale"));
                    ((EditText) findViewById(R.id.etManagementSanctionedBoth)).setText(savedValues.get("ManagementSanctionedBoth"));
                    ((EditText) findViewById(R.id.etManagementFilledMale)).setText(savedValues.get("ManagementFilledMale"));
                    ((EditText) findViewById(R.id.etManagementFilledFemale)).setText(savedValues.get("ManagementFilledFemale"));
                    ((EditText) findViewById(R.id.etManagementFilledBoth)).setText(savedValues.get("ManagementFilledBoth"));
                    ((EditText) findViewById(R.id.etManagementRegularMale)).setText(savedValues.get("ManagementRegularMale"));
                    ((EditText) findViewById(R.id.etManagementRegularFemale)).setText(savedValues.get("ManagementRegularFemale"));
                    ((EditText) findViewById(R.id.etManagementRegularBoth)).setText(savedValues.get("ManagementRegularBoth"));
                } catch (Exception exp) {
                }
            }
            // Closes the dialog opened in onStart; failures to close are ignored.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception exp) {
            }

            // Stored pictures are appended after any already in the lists, then the grid is
            // resized for the new count.
            pictures.addAll(loadedPictures);
            titles.addAll(loadedTitles);
            pictureAdapter.notifyDataSetChanged();
            updatePictureGrid();
        }
    }
}
