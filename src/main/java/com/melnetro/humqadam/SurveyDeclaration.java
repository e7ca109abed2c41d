/*
 * Collects a declaration for one school section: a principal name, a serving (joining) date, a
 * sign date and one or more pictures taken by the camera, picked from the gallery or chosen with a
 * file browser. The school and section identity comes from the launch intent or, after recreation,
 * from the saved-state bundle. onStart binds the picture grid to the pictures list and, while
 * savedValues is empty, starts LoadSectionTask to read earlier answers from the school's EMIS
 * folder. The picking actions come back through onActivityResult, which appends to pictures and
 * pictureTitles together. save checks the dates and starts SaveSectionTask, which copies the
 * pictures, writes the section JSON file and closes the screen.
 */
package com.melnetro.humqadam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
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
import android.widget.DatePicker;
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
import java.util.Calendar;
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
import unnamed.CacheKey;
import unnamed.FileChooserOptions;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;

public class SurveyDeclaration extends BaseActivity {

    // Class Variables
    public int schoolId, sectionId;
    /**
     * pictureName holds the camera target file name between takePhoto and onActivityResult; after
     * a picture is added it holds that picture's absolute path.
     */
    public String schoolName, emisCode, sectionName, pictureName = "", principal = "";
    public GridView picturesGrid;
    public PictureAdapter pictureAdapter;
    public File picturesDir;
    /**
     * Static so the static DatePickerFragment can write the chosen date; "0000-00-00" marks a date
     * that has not been set yet.
     */
    public static String servingDate = "0000-00-00", signDate = "0000-00-00";
    public LoadingDialog progressDialog;
    /**
     * Parallel lists. pictures holds the paths the grid shows, and pictureTitles holds the file
     * names used inside the EMIS folder; every add and remove touches both at the same index.
     */
    public ArrayList<String> pictures = new ArrayList<>(), pictureTitles = new ArrayList<>();
    /**
     * Key/value pairs read from the section file. Once it is non-empty, onStart no longer starts
     * LoadSectionTask.
     */
    public Map<String, String> savedValues = new HashMap<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentResult) {
        super.onActivityResult(requestCode, resultCode, intentResult);

        // Only successful results are handled. The request code selects the source, and any other
        // code returns before the grid is refreshed.
        if (resultCode == RESULT_OK) {
            // Creates the per-school folder humqadam/EMIS<code>/ under external storage on every
            // successful result.
            String baseDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + emisCode + File.separator;
            new File(baseDirectory).mkdirs();
            if (requestCode == App.cameraRequestCode) {
                // An empty name means takePhoto did not prepare a capture, so there is no file to
                // add.
                if (pictureName == null || pictureName.equalsIgnoreCase(""))
                    return;
                File file = new File(picturesDir, pictureName);
                AppUtil.preparePicture(file);
                AppUtil.compressImage(file);
                pictureName = file.getAbsolutePath();
                pictures.add(pictureName);
                // A camera picture keeps its generated name, EMIS<code>-S<section>-<millis>.jpg,
                // as its title.
                pictureTitles.add(file.getName());
            } else if (requestCode == App.galleryRequestCode) {
                // Asks the media store for the DATA column of the picked URI to get a file path;
                // only the first row is read.
                String[] filePath = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(intentResult.getData(), filePath, null, null, null);
                if (c == null)
                    return;
                int columnIndex = c.getColumnIndexOrThrow(filePath[0]);
                c.moveToFirst();
                pictureName = c.getString(columnIndex);
                if (pictureName == null)
                    return;

                File file = new File(pictureName);
                pictureName = file.getAbsolutePath();
                pictures.add(pictureName);
                // A gallery file keeps its own path, but it gets a fresh title in the
                // EMIS<code>-S<section>-<millis>.jpg pattern, which SaveSectionTask uses as the
                // copy's name.
                pictureTitles.add("EMIS" + emisCode + "-S" + sectionId + "-" + System.currentTimeMillis() + ".jpg");
            } else if (requestCode == App.fileRequestCode && intentResult != null) {
                // The file browser's result URI path is used directly as a file-system path.
                File sourceFile = new File(intentResult.getData().getPath());
                pictureName = sourceFile.getAbsolutePath();
                pictures.add(pictureName);
                pictureTitles.add("EMIS" + emisCode + "-S" + sectionId + "-" + System.currentTimeMillis() + ".jpg");
            } else {
                return;
            }
            // Shared tail of the three accepted branches: it redraws the items and resizes the
            // grid to the new count.
            pictureAdapter.notifyDataSetChanged();
            updateGridLayout();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Restores the screen either from the saved-state bundle or from the launch intent. It
        // then fills the text fields and prepares picturesDir, the folder that takePhoto writes
        // into.
        super.onCreate(bundle);
        setContentView(R.layout.survey_declaration);
        if (App.userId.equalsIgnoreCase(""))
            finish();

        // Clears the lists before the restore path, which may replace them with the bundle's
        // lists. The adapter is created later in onStart, so it binds to whichever list objects
        // end up here.
        pictures.clear();
        pictureTitles.clear();

        if (bundle != null) {
            schoolId = bundle.getInt("SchoolId", 0);
            schoolName = bundle.getString("School");
            emisCode = bundle.getString("Code");
            sectionId = bundle.getInt("SectionId", 0);
            sectionName = bundle.getString("Section");
            pictureName = bundle.getString("Picture");
            pictures = bundle.getStringArrayList("Pictures");
            pictureTitles = bundle.getStringArrayList("Titles");
            servingDate = bundle.getString("ServingDate");
            // An empty restored serving date falls back to the unset marker, so the later "is set"
            // checks keep working.
            if (servingDate.equalsIgnoreCase(""))
                servingDate = "0000-00-00";
            signDate = bundle.getString("SignDate");
            principal = bundle.getString("Principal");
            savedValues = (Map<String, String>) bundle.getSerializable("Data");
        } else {
            servingDate = signDate = "0000-00-00";
            Intent intentReceived = getIntent();
            schoolId = intentReceived.getIntExtra("SchoolId", 0);
            schoolName = intentReceived.getStringExtra("School");
            emisCode = intentReceived.getStringExtra("Code");
            sectionId = intentReceived.getIntExtra("SectionId", 0);
            sectionName = intentReceived.getStringExtra("Section");
        }
        // A section name and a non-zero section id are both required; without them the user is
        // told to log in again.
        if (sectionName.equalsIgnoreCase("") || sectionId == 0) {
            Toast.makeText(getBaseContext(), "Invalid Request, Please re-login in the App.", Toast.LENGTH_LONG).show();
            finish();
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);

        ((EditText) findViewById(R.id.etPrincipal)).setText(principal);
        // The serving date field stays empty until a real date exists, and save then rejects the
        // form.
        if (!servingDate.equalsIgnoreCase("0000-00-00")) {
            ((EditText) findViewById(R.id.etServingDate)).setText(servingDate);
        }
        // When no sign date is set, today is used, with month and day zero-padded: the fifth of
        // March in year Y becomes "Y-03-05".
        if (signDate.equalsIgnoreCase("") || signDate.equalsIgnoreCase("0000-00-00")) {
            Calendar calendar = Calendar.getInstance();
            signDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
        }

        ((EditText) findViewById(R.id.etSignDate)).setText(signDate);

        // Setting Images folder
        String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        // picturesDir is the humqadam root, where camera captures are written before they are
        // saved. The EMIS<code> folder lies below it.
        picturesDir = new File(folderPath);
        picturesDir.mkdirs();
    }

    @Override
    public void onResume() {
        // Leaves the screen when no user is logged in, and triggers a data sync whenever a
        // connection is available.
        super.onResume();
        if (App.userId.equalsIgnoreCase(""))
            finish();
        if (AppUtil.isConnected(getBaseContext()))
            AppUtil.syncData(getBaseContext(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The dates are taken from the EditTexts, not the static fields, so the values on screen
        // survive recreation. The HashMap cast relies on savedValues being the HashMap created by
        // its initialiser.
        super.onSaveInstanceState(bundle);
        bundle.putInt("SchoolId", schoolId);
        bundle.putString("School", schoolName);
        bundle.putString("Code", emisCode);
        bundle.putInt("SectionId", sectionId);
        bundle.putString("Section", sectionName);
        bundle.putString("Picture", pictureName);
        bundle.putStringArrayList("Pictures", pictures);
        bundle.putStringArrayList("Titles", pictureTitles);
        bundle.putString("ServingDate", ((EditText) findViewById(R.id.etServingDate)).getText().toString());
        bundle.putString("SignDate", ((EditText) findViewById(R.id.etSignDate)).getText().toString());
        bundle.putString("Principal", principal);
        bundle.putSerializable("Data", (HashMap<String, String>) savedValues);
    }

    @Override
    public void onStart() {
        // Builds a new adapter around the current pictures list on every start, so a list restored
        // in onCreate is the one shown.
        super.onStart();
        picturesGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        updateGridLayout();

        // Loading runs only while savedValues is empty, so pictures read from the section file are
        // not appended again on later starts.
        if (savedValues.size() == 0) {
            progressDialog = LoadingDialog.show(this);
            new LoadSectionTask().execute();
        }
    }

    /**
     * Lays the pictures out as a single row of 150 dp columns. The width is count × 150 × density,
     * so three pictures at density 2.0 give 900 px and three columns. The container is hidden when
     * the list is empty.
     */
    public void updateGridLayout() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = (int) (pictures.size() * 150 * displaymetrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(params);
        picturesGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
    }

    @SuppressWarnings("UnusedParameters")
    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
        startActivityForResult(intent, App.fileRequestCode);
    }

    @SuppressWarnings("UnusedParameters")
    public void pickPhoto(View view) {
        // Create intent to Open Image applications like Gallery, Google Photos
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/jpg");
        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Start the Intent
        startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), App.galleryRequestCode);
    }

    @SuppressWarnings("UnusedParameters")
    public void pickServingDate(View view) {
        // The picker starts at the serving date if one is set, otherwise at the sign date, which
        // onCreate always fills. The fragment tag tells onDateSet which field to update.
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Date", (servingDate.equalsIgnoreCase("0000-00-00") ? signDate : servingDate));
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "ServingDate");
    }

    @SuppressWarnings("UnusedParameters")
    public void pickSignDate(View view) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Date", signDate);
        newFragment.setArguments(bundle);
        newFragment.show(getSupportFragmentManager(), "SignDate");
    }

    @SuppressWarnings("UnusedParameters")
    public void save(View view) {
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setEnabled(false);

        // Checks run in order: serving date, then sign date, then at least one picture. Only the
        // first failure is reported.
        if (((EditText) findViewById(R.id.etServingDate)).getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the principal / Head Teacher Joining Date", Toast.LENGTH_LONG).show();
            findViewById(R.id.etServingDate).requestFocus();
        } else if (((EditText) findViewById(R.id.etSignDate)).getText().toString().equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Declaration Sign Date", Toast.LENGTH_LONG).show();
            findViewById(R.id.etSignDate).requestFocus();
        } else if (pictureTitles.size() != 0) {
            try {
                // --------------- Building JSON Request ---------------
                JSONObject jsonData = new JSONObject();
                // Only the two dates travel to the task, as a JSON string. The task merges every
                // key of this string into the section file.
                jsonData.put("ServingDate", ((EditText) findViewById(R.id.etServingDate)).getText().toString());
                jsonData.put("SignDate", ((EditText) findViewById(R.id.etSignDate)).getText().toString());

                // --------------- Saving Data Locally ---------------
                progressDialog = LoadingDialog.show(this);
                new SaveSectionTask().execute(jsonData.toString());
            } catch (Exception ex) {
                // If building the request fails, the button is enabled again here, because the
                // early return below skips the common re-enable.
                Toast.makeText(getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
                btnSave.setEnabled(true);
            }
            return;
        } else {
            Toast.makeText(getBaseContext(), "Please select select/take a Declaration Picture.", Toast.LENGTH_SHORT).show();
        }
        btnSave.setEnabled(true);
    }

    @SuppressWarnings("UnusedParameters")
    public void takePhoto(View view) {
        if (picturesDir.exists()) {
            pictureName = "EMIS" + emisCode + "-S" + sectionId + "-" + System.currentTimeMillis() + ".jpg";
            Uri fileUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(picturesDir, pictureName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    /**
     * Holds a grid item's view and looks up its picture and remove views the first time each is
     * needed, then reuses them.
     */
    public class PictureViewHolder {
        public View itemView;
        public ImageView image = null, removeButton = null;

        public PictureViewHolder(View view) {
            itemView = view;
        }

        public ImageView getImage() {
            if (image == null)
                image = (ImageView) itemView.findViewById(R.id.ivPicture);
            return image;
        }

        public ImageView getRemoveButton() {
            if (removeButton == null)
                removeButton = (ImageView) itemView.findViewById(R.id.ivRemove);
            return removeButton;
        }
    }

    /**
     * Shows each path in pictures as a thumbnail with a remove button. The grid item layout is
     * passed both to the superclass and to the inflater in getView.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureViewHolder holder;
            // Recycled views carry their holder in the tag; only new views are inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.survey_pictures_grid_item, null);
                holder = new PictureViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PictureViewHolder) convertView.getTag();
            }

            ImageView image = holder.getImage();
            // Resets to the placeholder first, so a recycled view does not briefly show the
            // previous picture.
            image.setImageResource(R.mipmap.no_image);
            // The position is stored in the content description, and the remove handler reads it
            // back from there.
            image.setContentDescription(String.valueOf(position));
            String imageFilePath = pictures.get(position);
            if (imageFilePath.startsWith("/"))
                imageFilePath = "file://" + imageFilePath;

            ImageLoader.with(SurveyDeclaration.this)
                    .load(imageFilePath)
                    .signature(new CacheKey(imageFilePath))
                    .thumbnail(0.20f)
                    .placeholder(R.mipmap.no_image)
                    .transition(ImageTransitions.crossFade())
                    .into(image);

            ImageView removeButton = holder.getRemoveButton();
            removeButton.setContentDescription(String.valueOf(position));
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes the file only when it lies under picturesDir but not inside
                    // EMIS<code>/, and its name starts with EMIS<code>-S<section>-, as an unsaved
                    // camera capture does. Other pictures are only removed from both lists.
                    int position = Integer.valueOf(((ImageView) view).getContentDescription().toString());
                    if (pictures.get(position).startsWith(picturesDir.getAbsolutePath()) && !pictures.get(position).startsWith(new File(picturesDir, "EMIS" + emisCode).getAbsolutePath() + "/")) {
                        File pictureFile = new File(pictures.get(position));
                        if (pictureFile.exists() && pictureFile.getName().startsWith("EMIS" + emisCode + "-S" + sectionId + "-"))
                            pictureFile.delete();
                    }
                    pictures.remove(position);
                    pictureTitles.remove(position);
                    pictureAdapter.notifyDataSetChanged();
                    updateGridLayout();
                }
            });
            return convertView;
        }
    }

    /**
     * Runs the save off the UI thread and reports the outcome as a JSON string, which
     * onPostExecute shows.
     */
    public class SaveSectionTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            // Saved data lives in the per-school folder; section files and picture copies both go
            // there.
            String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + emisCode + File.separator;
            File folder = new File(folderPath);
            folder.mkdirs();
            try {
                // Each picture outside the EMIS folder is copied in under its title. If the source
                // sits under the humqadam root but outside the EMIS folder, it is deleted after
                // copying: humqadam/EMIS7-S2-x.jpg is copied to humqadam/EMIS7/EMIS7-S2-x.jpg and
                // then removed.
                for (int i = 0; i < pictures.size(); i++) {
                    File source = new File(pictures.get(i));
                    if (!source.getAbsoluteFile().toString().startsWith(folder.getAbsolutePath().toString() + "/"))
                        AppUtil.copyFile(source, new File(folderPath + File.separator + pictureTitles.get(i)));
                    if (source.getAbsoluteFile().toString().startsWith(picturesDir.getAbsolutePath().toString() + "/"))
                        if (!source.getAbsoluteFile().toString().startsWith(folder.getAbsolutePath().toString() + "/"))
                            source.delete();
                }
                // The save timestamp is formatted in the device's default locale.
                String sectionSyncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                File localdata = new File(folderPath, "section" + sectionId + ".txt");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School", String.valueOf(schoolId));
                jsonObject.put("Code", emisCode);
                jsonObject.put("Section", sectionId);
                jsonObject.put("DateTime", sectionSyncTime);
                // Pictures is stored as the list's toString form, for example "[a.jpg, b.jpg]",
                // which LoadSectionTask parses back by stripping the brackets and splitting on ",
                // ".
                jsonObject.put("Pictures", pictureTitles.toString());
                // The GPS latitude being non-empty chooses GPS for both coordinates and for the
                // provider label; otherwise the network values and the "Network" label are used.
                jsonObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                jsonObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                jsonObject.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network"));

                // Fields from save are copied last, so a key with the same name overwrites the
                // fixed entries above.
                JSONObject fields = new JSONObject(params[0]);
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String fieldKey = keys.next();
                    jsonObject.put(fieldKey, fields.getString(fieldKey));
                }
                // FileWriter replaces the section file, so each save keeps only the latest state.
                BufferedWriter bw = new BufferedWriter(new FileWriter(localdata));
                bw.write(jsonObject.toString());
                bw.close();
                // The reply uses single-quoted JSON, which the org.json parser in onPostExecute
                // accepts. Any exception above produces the ERROR reply instead, and the activity
                // stays open.
                return "{'Status':'OK','Message':'" + sectionName + " Section has been saved successfully'}";
            } catch (Exception e) {
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject reply = new JSONObject(result);
                if (reply.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(SurveyDeclaration.this.getBaseContext(), reply.getString("Message"), Toast.LENGTH_LONG).show();
                    SurveyDeclaration.this.finish();
                } else {
                    Toast.makeText(SurveyDeclaration.this.getBaseContext(), reply.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(SurveyDeclaration.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            Button btnSave = (Button) SurveyDeclaration.this.findViewById(R.id.btnSave);
            btnSave.setEnabled(true);
            try {
                SurveyDeclaration.this.progressDialog.hide();
                SurveyDeclaration.this.progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads in the background into its own lists, then appends them to the activity's lists in
     * onPostExecute, so the adapter's list only changes there.
     */
    public class LoadSectionTask extends AsyncTask<Void, Void, String> {
        public ArrayList<String> loadedPictures = new ArrayList<>(), loadedTitles = new ArrayList<>();

        @Override
        public String doInBackground(Void... voids) {
            try {
                String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + emisCode + File.separator;
                File folder = new File(folderPath);
                folder.mkdirs();
                File localData = new File(folderPath, "section" + sectionId + ".txt");
                // Lines are joined without separators before parsing; a missing or empty file
                // leaves savedValues unchanged.
                if (localData.exists()) {
                    StringBuilder text = new StringBuilder("");
                    BufferedReader br = new BufferedReader(new FileReader(localData));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    if (!text.toString().equalsIgnoreCase("")) {
                        JSONObject data = new JSONObject(text.toString());
                        Iterator<String> keys = data.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = data.getString(key);
                            // Every key is copied as a string, including Pictures and the dates
                            // that onPostExecute puts into the fields.
                            savedValues.put(key, value);
                        }
                        // Parses the stored list. "[a.jpg, b.jpg]" becomes "a.jpg, b.jpg", then
                        // the titles "a.jpg" and "b.jpg", each resolved inside the EMIS folder. An
                        // empty value or "[]" adds nothing.
                        if (data.has("Pictures") && !data.getString("Pictures").equalsIgnoreCase("") && !data.getString("Pictures").equalsIgnoreCase("[]")) {
                            String savedPictures = data.getString("Pictures").replace("[", "").replace("]", "");
                            String[] savedPictureTitles = savedPictures.split(", ");
                            for (int i = 0; i < savedPictureTitles.length; i++) {
                                loadedPictures.add(new File(folderPath, savedPictureTitles[i].trim()).getAbsolutePath());
                                loadedTitles.add(savedPictureTitles[i].trim());
                            }
                        }
                    }
                }

                // Also reads section1.txt and walks its Answers array; the answer whose Question
                // is 84 becomes principal, and a later match replaces an earlier one.
                localData = new File(folderPath, "section1.txt");
                if (localData.exists()) {
                    StringBuilder text = new StringBuilder("");
                    BufferedReader br = new BufferedReader(new FileReader(localData));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                    br.close();
                    if (!text.toString().equalsIgnoreCase("")) {
                        JSONObject data = new JSONObject(text.toString());
                        JSONArray answers = new JSONArray(data.getString("Answers"));
                        for (int i = 0; i < answers.length(); i++) {
                            int questionId = Integer.valueOf(answers.getJSONObject(i).getString("Question"));
                            String answer = answers.getJSONObject(i).getString("Answer");
                            if (questionId == 84) {
                                principal = answer;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            ((EditText) findViewById(R.id.etPrincipal)).setText(principal);
            if (SurveyDeclaration.this.savedValues.size() > 0) {
                try {
                    ((EditText) findViewById(R.id.etServingDate)).setText(SurveyDeclaration.this.savedValues.get("ServingDate"));
                    ((EditText) findViewById(R.id.etSignDate)).setText(SurveyDeclaration.this.savedValues.get("SignDate"));
                } catch (Exception ignored) {
                }
            }

            try {
                SurveyDeclaration.this.progressDialog.hide();
                SurveyDeclaration.this.progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            pictures.addAll(loadedPictures);
            pictureTitles.addAll(loadedTitles);
            pictureAdapter.notifyDataSetChanged();
            updateGridLayout();
        }
    }

    /**
     * Shows a date picker seeded from a "year-month-day" string argument and writes the picked
     * date back to the field named by the fragment tag.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String date[] = getArguments().getString("Date").split("-");
            // Use the passed date as the default date in the picker
            int year = Integer.valueOf(date[0]);
            // The picker counts months from zero, so "-07-15" gives month index 6 and day 15;
            // onDateSet adds the one back when formatting.
            int month = Integer.valueOf(date[1]) - 1;
            int day = Integer.valueOf(date[2]);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Formats the date as year-MM-dd with a zero-padded month and day. The tag,
            // "ServingDate" or "SignDate", picks which static field and EditText of the host
            // activity receive it.
            String date = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
            if (getTag().toString().equalsIgnoreCase("ServingDate")) {
                servingDate = date;
                ((EditText) getActivity().findViewById(R.id.etServingDate)).setText(servingDate);
            } else if (getTag().toString().equalsIgnoreCase("SignDate")) {
                signDate = date;
                ((EditText) getActivity().findViewById(R.id.etSignDate)).setText(signDate);
            }
        }
    }
}
