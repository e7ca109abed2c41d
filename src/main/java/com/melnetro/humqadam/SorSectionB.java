/*
 * Collects a list of facility entries plus attached pictures and files for one school, saves them
 * as JSON in section2.txt inside a per-school folder on external storage, and reloads them when
 * the screen opens again. onCreate reads the school details from the intent or the saved state and
 * starts InitTask, which fills facilityAdapter from login.txt. onStart binds the picture grid and,
 * while savedData is empty, runs LoadTask, which reads the saved file in the background and then
 * rebuilds the facility rows on the main thread. Camera, gallery and file-chooser results arrive
 * in onActivityResult and are appended to the parallel lists pictures and pictureTitles. save
 * checks each row and hands the JSON to SaveTask, which copies the pictures, writes the file and
 * closes the screen on success.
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
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import unnamed.BoqItem;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

/**
 * Its fields are shared between the UI callbacks and three AsyncTasks. AsyncTask.execute runs
 * tasks one after another on the default serial executor, so InitTask fills facilityAdapter before
 * LoadTask's background work starts.
 */
public class SorSectionB extends BaseActivity {
    /**
     * Shown by onStart and save, and dismissed in the onPostExecute of LoadTask or SaveTask.
     */
    public LoadingDialog progressDialog;
    /**
     * Root humqadam folder on external storage, set in onResume and InitTask; camera captures are
     * written here first and later copied into the SOR<emisCode> subfolder.
     */
    public File baseDir;
    public int schoolId = 0;
    public String schoolName = "-";
    public String emisCode = "-";
    public int province = 0;
    /**
     * When hss or dangerous equals "Y", InitTask appends the HssFacilities list to the spinner
     * choices.
     */
    public String hss = "";
    public String dangerous = "";
    /**
     * Top-level keys of section2.txt as strings. While it is empty, onStart starts LoadTask, so
     * the file is loaded once per activity instance rather than on every start.
     */
    public Map<String, String> savedData = new HashMap<>();
    /**
     * Holds only the file name between takePhoto and the camera result, and then the absolute
     * path. It is kept in the saved state so a capture still resolves if the activity is recreated
     * while the camera is open.
     */
    public String pendingPicture = "";
    /**
     * Absolute paths of attachments; pictureTitles holds, at the same index, the file name used
     * when copying into the section folder. Every add and remove touches both lists so the indexes
     * stay aligned.
     */
    public ArrayList<String> pictures = new ArrayList<>();
    public ArrayList<String> pictureTitles = new ArrayList<>();
    public PictureAdapter pictureAdapter;
    public GridView picturesGrid;
    /**
     * Position 0 is always the "Select Facility" placeholder with id "", and save treats a spinner
     * at position 0 as not selected.
     */
    public ArrayAdapter<BoqItem> facilityAdapter;

    /**
     * Lays the grid out as a single row, one column per picture, with a width of count × 150 dp
     * converted to pixels. For example, 3 pictures at density 2.0 give 900 px and 3 columns. With
     * no pictures the container is hidden. Call it after every change to the list.
     */
    public void updatePictureLayout () {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = (int) (pictures.size() * 150 * dm.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(params);
        picturesGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0? LinearLayout.GONE : LinearLayout.VISIBLE);
    }

    /**
     * Gives the rows headings "Facility - 1" to "Facility - n" in view order and stores each row's
     * index in its content description. It runs after every add and remove so the numbers close
     * up.
     */
    public void renumberFacilities () {
        LinearLayout containerView = findViewById(R.id.llFacilities);
        for (int i = 0; i < containerView.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) containerView.getChildAt(i);
            TextView tvHeading = linearLayout.findViewById(R.id.tvHeading);
            linearLayout.setContentDescription(String.valueOf(i));
            tvHeading.setText("Facility - " + (i + 1));
        }
    }

    /**
     * Appends one inflated facility row. The view argument is unused, so LoadTask calls this with
     * null to create the rows it then fills.
     */
    public void addFacility (View v) {
        LinearLayout container = findViewById(R.id.llFacilities);

        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout linearLayout = (LinearLayout) vi.inflate(R.layout.sor_section_b_facility, null);

        container.addView(linearLayout);
        // The delay lets the new row be laid out before the view scrolls to the bottom.
        // Renumbering also happens here, so a new row's heading is set only after 500 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (((LinearLayout) findViewById(R.id.llFacilities)).getChildCount() > 1) {
                    ((ScrollView) findViewById(R.id.svContents)).fullScroll(ScrollView.FOCUS_DOWN);
                }
                renumberFacilities();
            }
        }, 500);

        // Only the row added into an empty container loses its remove button, so the first row can
        // never be removed and at least one row always stays.
        if (container.getChildCount() == 1) {
            ImageButton btnRemove = linearLayout.findViewById(R.id.btnRemove);
            btnRemove.setVisibility(View.GONE);
        }

        Spinner spnrFacility = linearLayout.findViewById(R.id.spnrFacility);
        spnrFacility.setAdapter(facilityAdapter);

        // Looks up a framework drawable by name at run time and applies it to both radio buttons
        // of the row.
        int radioDrawable = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");
        RadioButton rbSpaceAvailableY = linearLayout.findViewById(R.id.rbSpaceAvailableY);
        rbSpaceAvailableY.setButtonDrawable(radioDrawable);
        RadioButton rbSpaceAvailableN = linearLayout.findViewById(R.id.rbSpaceAvailableN);
        rbSpaceAvailableN.setButtonDrawable(radioDrawable);

        // Hides Add once there is one row per real facility. For example, with the placeholder
        // plus 5 facilities the count is 6, so Add hides when the fifth row is added.
        if (container.getChildCount() == facilityAdapter.getCount() - 1 && facilityAdapter.getCount() > 1) ((Button) findViewById(R.id.btnAdd)).setVisibility(View.GONE);

        // Facility "18" hides and clears the space-available group, relabels the number field
        // "Average Attendance:" and allows up to 4 characters. Any other facility shows the group
        // and allows 2 characters. Clearing the group keeps save from writing a stale Y or N for
        // "18".
        spnrFacility.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BoqItem facility = (BoqItem) parent.getItemAtPosition(pos);
                if (facility.getId().equalsIgnoreCase("18")) {
                    linearLayout.findViewById(R.id.rgSpaceAvailable).setVisibility(View.GONE);
                    ((RadioGroup) linearLayout.findViewById(R.id.rgSpaceAvailable)).clearCheck();
                    ((TextView) linearLayout.findViewById(R.id.tvDesignRequirements)).setText("Average Attendance:");
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(4);
                    ((EditText) linearLayout.findViewById(R.id.etNumbers)).setFilters(FilterArray);
                } else {
                    linearLayout.findViewById(R.id.rgSpaceAvailable).setVisibility(View.VISIBLE);
                    ((TextView) linearLayout.findViewById(R.id.tvDesignRequirements)).setText("Design Requirements:");
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(2);
                    ((EditText) linearLayout.findViewById(R.id.etNumbers)).setFilters(FilterArray);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Each of the three request codes adds one path and one title to the parallel lists, then
     * refreshes the grid. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            // Makes sure the per-school folder exists before any attachment is recorded.
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;
            new File(path).mkdirs();

            if (requestCode == App.cameraRequestCode) {
                // For a camera result, pendingPicture holds the bare file name set by takePhoto.
                // An empty value means there is nothing to record.
                if (pendingPicture == null || pendingPicture.equalsIgnoreCase("")) return;

                File picture = new File(baseDir, pendingPicture);
                // The capture is prepared and compressed in place. Its own file name becomes the
                // title, so in SaveTask baseDir plus the title equals its path, and that match
                // causes the temporary file to be deleted after it is copied.
                AppUtil.preparePicture(picture);
                AppUtil.compressImage(picture);
                pendingPicture = picture.getAbsolutePath();
                pictures.add(pendingPicture);
                pictureTitles.add(picture.getName());
            } else if (requestCode == App.galleryRequestCode){
                // Turns the gallery content Uri into a file path through the DATA column. The
                // title gets a new timestamped name because the source file is not renamed.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Uri selectedImage = data.getData();
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                cursor.moveToFirst();
                pendingPicture = cursor.getString(columnIndex);

                File picture = new File(pendingPicture);
                pendingPicture = picture.getAbsolutePath();
                pendingPicture = picture.getAbsolutePath();
                pictures.add(pendingPicture);
                pictureTitles.add("SOR" + emisCode + "-SectionB-" + System.currentTimeMillis() + ".jpg");
            } else if (requestCode == App.fileRequestCode){
                // Uses the Uri path from the chooser directly as a file path. The title keeps the
                // source extension, so a pdf is still saved as a pdf.
                if (data == null) return;
                pendingPicture = new File(data.getData().getPath()).getAbsolutePath();
                pictures.add(pendingPicture);
                pictureTitles.add("SOR" + emisCode + "-SectionB-" + System.currentTimeMillis() + "." + AppUtil.getExtension(pendingPicture));
            } else {
                return;
            }

            pictureAdapter.notifyDataSetChanged();
            updatePictureLayout();
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sor_section_b);

        // No logged-in user closes the screen; onResume repeats the check.
        if (App.userId.equalsIgnoreCase("")) finish();

        // Starts from empty lists. With a saved state, the lists below replace these objects,
        // which is why onStart rebuilds the adapter around the current list.
        pictures.clear();
        pictureTitles.clear();

        if (savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            province = savedInstanceState.getInt("Province", 0);
            hss = savedInstanceState.getString("Hss");
            dangerous = savedInstanceState.getString("Dangerous");
            pendingPicture = savedInstanceState.getString("Picture");
            pictures = savedInstanceState.getStringArrayList("Pictures");
            pictureTitles = savedInstanceState.getStringArrayList("Titles");
        } else {
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            schoolName = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            province = intent.getIntExtra("Province", 0);
            hss = intent.getStringExtra("Hss");
            dangerous = intent.getStringExtra("Dangerous");
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);

        // The placeholder is added here, before InitTask appends the real facilities, which keeps
        // it at position 0.
        facilityAdapter = new ArrayAdapter<>(this, R.layout.spinner);
        facilityAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        facilityAdapter.add(new BoqItem("", "Select Facility"));

        new InitTask().execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (App.userId.equalsIgnoreCase("")) finish();

        if (AppUtil.shouldPrompt(getBaseContext())) AppUtil.showPrompt(getBaseContext(), this);

        baseDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
        baseDir.mkdirs();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("SchoolId", schoolId);
        outState.putString("School", schoolName);
        outState.putString("Code", emisCode);
        outState.putInt("Province", province);
        outState.putString("Hss", hss);
        outState.putString("Dangerous", dangerous);
        outState.putString("Picture", pendingPicture);
        outState.putStringArrayList("Pictures", pictures);
        outState.putStringArrayList("Titles", pictureTitles);
    }

    @Override
    public void onStart() {
        super.onStart();

        picturesGrid = findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.sor_pictures_grid_item, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        updatePictureLayout();

        if (savedData.size() == 0) {
            progressDialog = LoadingDialog.show(this);
            new LoadTask().execute();
        }
    }

    /**
     * Single selection, limited to pdf and image extensions; the result is handled under
     * fileRequestCode.
     */
    public void pickFile (View v) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;png;jpg;jpeg");
        startActivityForResult(intent, App.fileRequestCode);
    }

    /**
     * Opens a chooser over the media store image picker; the result is handled under
     * galleryRequestCode.
     */
    public void pickPhoto (View view) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        photoPickerIntent.setType("image/jpg");
        photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), App.galleryRequestCode);
    }

    /**
     * Climbs three parents from the remove button to reach the row, so this depends on how deeply
     * the button is nested in sor_section_b_facility. The row collapses, is removed after 350 ms,
     * Add is shown again because a facility is now free, and the remaining rows are renumbered.
     */
    public void removeFacility(View v) {
        final LinearLayout facility = (LinearLayout) v.getParent().getParent().getParent();
        AppUtil.collapse(facility);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                facility.removeAllViews();
                ((LinearLayout) facility.getParent()).removeView(facility);
                ((Button) findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
                renumberFacilities();
            }
        }, 350);
    }

    /**
     * Checks rows in view order and stops at the first failure with a toast and a scroll to that
     * row. Valid rows become Facility/Numbers/SpaceAvailable/Comments objects in the array passed
     * to SaveTask.
     */
    public void save (View v) {
        String overallComments = ((EditText) findViewById(R.id.etOverallComments)).getText().toString();
        JSONArray ja = new JSONArray();
        ArrayList<String> selectedFacilities = new ArrayList<>();

        LinearLayout containerView = findViewById(R.id.llFacilities);
        for (int i = 0; i < containerView.getChildCount(); i++) {
            LinearLayout ll = (LinearLayout) containerView.getChildAt(i);
            LinearLayout llMainRow = ll.findViewById(R.id.llMainRow);

            Spinner spnrFacility = ll.findViewById(R.id.spnrFacility);
            // At position 0 this is the placeholder with id "", which the next check rejects.
            final BoqItem facility = facilityAdapter.getItem(spnrFacility.getSelectedItemPosition());

            EditText etNumbers = ll.findViewById(R.id.etNumbers);
            EditText etComments = ll.findViewById(R.id.etComments);

            String spaceAvailable = "";
            if (((RadioButton) ll.findViewById(R.id.rbSpaceAvailableY)).isChecked()) spaceAvailable = "Y";
            else if (((RadioButton) ll.findViewById(R.id.rbSpaceAvailableN)).isChecked()) spaceAvailable = "N";

            if (spnrFacility.getSelectedItemPosition() == 0) {
                new Handler().post(new Runnable() {
                    public void run() {
                        ((ScrollView) findViewById(R.id.svContents)).smoothScrollTo(0, llMainRow.getTop());
                    }
                });
                spnrFacility.requestFocus();
                Toast.makeText(getBaseContext(), "Please select the Facility # " + (i + 1), Toast.LENGTH_LONG).show();
                return;
            }

            // The same facility may appear only once. Ids already seen in earlier rows are kept in
            // selectedFacilities.
            if (selectedFacilities.contains(facility.getId())) {
                Toast.makeText(getBaseContext(), "Facility # " + (i + 1) + " is already selected", Toast.LENGTH_LONG).show();
                return;
            }

            selectedFacilities.add(facility.getId());

            if (etNumbers.getText().toString().equalsIgnoreCase("") || etNumbers.getText().toString().length() == 0) {
                new Handler().post(new Runnable() {
                    public void run() {
                        ((ScrollView) findViewById(R.id.svContents)).smoothScrollTo(0, llMainRow.getTop());
                    }
                });
                etNumbers.requestFocus();
                if (facility.getId().equalsIgnoreCase("18")) {
                    Toast.makeText(getBaseContext(), "Please enter the Attendance Numbers # " + (i + 1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), "Please enter the Design Requirements # " + (i + 1), Toast.LENGTH_LONG).show();
                }
                return;
            }

            // A Y or N answer is required for every facility except "18", whose group is hidden.
            if (!facility.getId().equalsIgnoreCase("18") && ((RadioGroup) ll.findViewById(R.id.rgSpaceAvailable)).getCheckedRadioButtonId() == -1) {
                new Handler().post(new Runnable() {
                    public void run() {
                        ((ScrollView) findViewById(R.id.svContents)).smoothScrollTo(0, llMainRow.getTop());
                    }
                });
                Toast.makeText(getBaseContext(), "Please select the Space Available # " + (i + 1), Toast.LENGTH_LONG).show();
                return;
            }

            try {
                JSONObject jo = new JSONObject();
                jo.put("Facility", facility.getId());
                jo.put("Numbers", etNumbers.getText().toString());
                jo.put("SpaceAvailable", spaceAvailable);
                jo.put("Comments", etComments.getText().toString());
                ja.put(jo);
            } catch (JSONException e) {}
        }

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);

        progressDialog = LoadingDialog.show(this);
        new SaveTask().execute(ja.toString(), overallComments);
    }

    /**
     * If baseDir is missing, the method returns without feedback. The name follows
     * SOR<emisCode>-SectionB-<millis>.jpg, and only the name is kept because onActivityResult
     * resolves it against baseDir.
     */
    public void takePhoto (View v) {
        if (!baseDir.exists()) return;

        pendingPicture = "SOR" + emisCode + "-SectionB-" + System.currentTimeMillis() + ".jpg";
        Uri fileLocation = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(baseDir, pendingPicture));

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileLocation);
        // These flags let the camera app write through the FileProvider Uri.
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(i, App.cameraRequestCode);
    }

    /**
     * Looks up each child view once per recycled item and caches it in the tag.
     */
    public class PictureHolder {
        public ImageView pictureView = null;
        public ImageView removeView = null;
        public View itemView;

        public PictureHolder(View view) {
            itemView = view;
        }

        public ImageView getPictureView() {
            if (pictureView == null) pictureView = itemView.findViewById(R.id.ivPicture);
            return(pictureView);
        }

        public ImageView getRemoveView() {
            if (removeView == null) removeView = itemView.findViewById(R.id.ivRemove);
            return(removeView);
        }
    }

    /**
     * getView reads from the outer pictures list, which is the same list this adapter wraps, so
     * positions match.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;

        public PictureAdapter(Context c, int resource, int textViewResourceId, ArrayList<String> l) {
            super(c, resource, textViewResourceId, l);
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureHolder pictureHolder;
            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = vi.inflate(R.layout.sor_pictures_grid_item, null);
                pictureHolder = new PictureHolder(itemView);
                itemView.setTag(pictureHolder);
            } else {
                pictureHolder = (PictureHolder) itemView.getTag();
            }

            ImageView pictureView = pictureHolder.getPictureView();
            // Resetting first stops a recycled view from showing the previous picture while the
            // new one loads.
            pictureView.setImageResource(R.mipmap.no_image);
            pictureView.setContentDescription(String.valueOf(position));
            String imageUrl = pictures.get(position);
            // The check is case sensitive, so only paths ending in lowercase ".pdf" get the pdf
            // icon.
            if (imageUrl.endsWith(".pdf")) {
                pictureView.setImageResource(R.mipmap.pdf);
            } else {
                if (imageUrl.startsWith("/")) imageUrl = "file://" + imageUrl;
                ImageLoader.with(SorSectionB.this).load(imageUrl).signature(new CacheKey(imageUrl)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(pictureView);
            }

            ImageView removeView = pictureHolder.getRemoveView();
            // The click handler reads the index from the content description at click time, so a
            // recycled view always removes its current position.
            removeView.setContentDescription(String.valueOf(position));
            removeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int i = Integer.valueOf(((ImageView) view).getContentDescription().toString());
                    // Only pictures taken by this section and not saved yet are deleted from disk
                    if (pictures.get(i).startsWith(baseDir.getAbsolutePath()) && !pictures.get(i).startsWith(new File(baseDir, "SOR" + emisCode).getAbsolutePath() + "/")) {
                        File image = new File(pictures.get(i));
                        if (image.exists() && image.getName().startsWith("SOR" + emisCode + "-SectionB-")) image.delete();
                    }
                    // Both lists drop the same index to stay aligned.
                    pictures.remove(i);
                    pictureTitles.remove(i);
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureLayout();
                }
            });

            return itemView;
        }
    }

    /**
     * Reads section2.txt and copies every top-level value, as a string, into savedData. A missing
     * or unreadable file ends in the empty catch and leaves savedData empty.
     */
    public class LoadTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground (Void... p) {
            try {
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;
                new File(path).mkdirs();
                File file = new File(path, "section2.txt");
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }

                br.close();

                // An empty file counts as nothing saved.
                if (text.toString().equalsIgnoreCase("")) return "";
                JSONObject jo = new JSONObject(text.toString());
                Iterator<String> iter = jo.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = jo.getString(key);
                    savedData.put(key, value);
                }

                // No Pictures key, or an empty value or "[]", means no attachments to restore.
                if (!jo.has("Pictures") || jo.getString("Pictures").equalsIgnoreCase("") || jo.getString("Pictures").equalsIgnoreCase("[]")) return "";

                // Picture titles were saved as a list's toString(), e.g. "[a.jpg, b.jpg]"
                String[] pictureData = jo.getString("Pictures").replace("[", "").replace("]", "").split(", ");
                for (int i = 0; i < pictureData.length; i++) {
                    if (pictures.contains(new File(path, pictureData[i].trim()).getAbsolutePath())) continue; // kept with the screen's saved state
                    // Saved titles resolve inside the section folder, so SaveTask will not copy
                    // them again.
                    pictures.add(new File(path, pictureData[i].trim()).getAbsolutePath());
                    pictureTitles.add(pictureData[i].trim());
                }
            } catch (Exception e) {}

            return "";
        }

        @Override
        public void onPostExecute (String result) {
            // All rows are created first, and since addFacility appends at once, getChildAt(i)
            // exists for each entry. Each row's spinner is then matched to the saved facility id,
            // and the same "18" layout rules as the selection listener are applied.
            if (savedData.size() > 0) {
                try {
                    String data = savedData.get("Data");
                    String overallComments = savedData.get("OverallComments");
                    JSONArray ja = new JSONArray(data);
                    for (int i = 0; i < ja.length(); i++) addFacility(null);
                    LinearLayout containerView = findViewById(R.id.llFacilities);
                    for (int i = 0; i < ja.length(); i++) {
                        LinearLayout ll = (LinearLayout) containerView.getChildAt(i);
                        String facility = ja.getJSONObject(i).getString("Facility");
                        String numbers = ja.getJSONObject(i).getString("Numbers");
                        String spaceAvailable = ja.getJSONObject(i).getString("SpaceAvailable");
                        String comments = ja.getJSONObject(i).getString("Comments");
                        for (int j = 0; j < facilityAdapter.getCount(); j++) {
                            if (facilityAdapter.getItem(j).getId().equalsIgnoreCase(facility)) {
                                ((Spinner) ll.findViewById(R.id.spnrFacility)).setSelection(j);
                                break;
                            }
                        }

                        if (!facility.equalsIgnoreCase("18")) {
                            if (spaceAvailable.equalsIgnoreCase("Y")) ((RadioButton) ll.findViewById(R.id.rbSpaceAvailableY)).setChecked(true);
                            if (spaceAvailable.equalsIgnoreCase("N")) ((RadioButton) ll.findViewById(R.id.rbSpaceAvailableN)).setChecked(true);

                            InputFilter[] FilterArray = new InputFilter[1];
                            FilterArray[0] = new InputFilter.LengthFilter(2);
                            ((EditText) ll.findViewById(R.id.etNumbers)).setFilters(FilterArray);
                        } else {
                            ll.findViewById(R.id.rgSpaceAvailable).setVisibility(View.GONE);
                            ((RadioGroup) ll.findViewById(R.id.rgSpaceAvailable)).clearCheck();
                            ((TextView) ll.findViewById(R.id.tvDesignRequirements)).setText("Average Attendance:");
                            InputFilter[] FilterArray = new InputFilter[1];
                            FilterArray[0] = new InputFilter.LengthFilter(4);
                            ((EditText) ll.findViewById(R.id.etNumbers)).setFilters(FilterArray);
                        }

                        ((EditText) ll.findViewById(R.id.etNumbers)).setText(numbers);
                        ((EditText) ll.findViewById(R.id.etComments)).setText(comments);
                    }

                    ((EditText) findViewById(R.id.etOverallComments)).setText(overallComments);
                } catch (Exception e) {}
            }

            // A screen with nothing restored still starts with one empty row.
            if (((LinearLayout) findViewById(R.id.llFacilities)).getChildCount() == 0) addFacility(null);

            try {
                // Wrapped in try because the dialog may already be gone.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception exception) {}

            // Pictures were appended in the background, so the grid width and column count are
            // recomputed here.
            updatePictureLayout();
        }
    }

    /**
     * Reads login.txt from internal storage. Facilities are always added, and HssFacilities only
     * when hss or dangerous is "Y". If reading fails, the spinner offers only the placeholder plus
     * whatever was added before the failure.
     */
    public class InitTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground (Void... p) {
            try {
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
                baseDir = new File(path);
                baseDir.mkdirs();

                File f = new File(getFilesDir(), "login.txt");
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(f));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();

                JSONObject jo = new JSONObject(text.toString());
                String allFacilities = jo.getString("Facilities");
                String hssFacilities = jo.getString("HssFacilities");

                facilityAdapter.addAll(BoqItem.parseList(allFacilities));
                if (hss.equalsIgnoreCase("Y") || dangerous.equalsIgnoreCase("Y")) facilityAdapter.addAll(BoqItem.parseList(hssFacilities));
            } catch (Exception e) {}
            return "";
        }

        @Override
        public void onPostExecute (String result) {
        }
    }

    /**
     * p[0] is the facility JSON array and p[1] the overall comments, as passed by save.
     */
    public class SaveTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground (String... p) {
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;
            File pictureFolder = new File(path);
            pictureFolder.mkdirs();
            try {
                // Copy pictures into the section folder; temporary camera captures in the base folder are removed afterwards
                for (int i = 0; i < pictures.size(); i++) {
                    File pictureFile = new File(pictures.get(i));
                    // Files already inside the section folder, such as pictures restored by
                    // LoadTask, are not copied again.
                    if (!pictureFile.getAbsoluteFile().toString().startsWith(pictureFolder.getAbsolutePath().toString() + "/")) {
                        AppUtil.copyFile(pictureFile, new File(path + File.separator + pictureTitles.get(i)));
                    }
                    // This matches only camera captures. For example,
                    // baseDir/SOR123-SectionB-42.jpg is copied to
                    // baseDir/SOR123/SOR123-SectionB-42.jpg and the original is then deleted.
                    if (pictureFile.getAbsoluteFile().equals(new File(baseDir, pictureTitles.get(i)).getAbsoluteFile())) {
                        pictureFile.delete();
                    }
                }

                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                // GPS coordinates are used when a GPS latitude exists, otherwise network ones. The
                // provider label follows the latitude test only.
                String latitude = (!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                String longitude = (!App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                String locationProvider = (!App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                File sectionFile = new File(path, "section2.txt");
                JSONObject jo = new JSONObject();
                jo.put("School", String.valueOf(schoolId));
                jo.put("Code", emisCode);
                jo.put("DateTime", dateTime);
                jo.put("Section", "2");
                jo.put("Data", p[0]);
                jo.put("OverallComments", p[1]);
                // Stored as the list's toString, which LoadTask parses by stripping the brackets
                // and splitting on ", ".
                jo.put("Pictures", pictureTitles.toString());
                jo.put("Latitude", latitude);
                jo.put("Longitude", longitude);
                jo.put("LocationProvider", locationProvider);
                // Overwrites the whole file on every save.
                BufferedWriter writer = new BufferedWriter(new FileWriter(sectionFile));
                writer.write(jo.toString());
                writer.close();

                // Single-quoted JSON, which org.json accepts when onPostExecute parses it.
                return "{'Status':'OK','Message':'SOR Section B saved successfully!'}";
            } catch (Exception e) {
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        @Override
        public void onPostExecute (String result) {
            try {
                JSONObject jo = new JSONObject(result);
                if (jo.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }

            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }
}
