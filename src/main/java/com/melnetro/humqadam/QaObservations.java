/*
 * Records quality-assurance observations for one school, stage and block. The user enters a title,
 * description, closure date, remedy and critical flag, and attaches pictures or documents from the
 * camera, the gallery or a file chooser. Attachments are kept as path strings in `pictures`, which
 * the grid adapter shares directly, so each change to the list is followed by
 * `notifyDataSetChanged` and `updatePictureGrid`. Location listeners fill the coordinate strings
 * in `App`, which save reads before starting `SaveObservationTask`. That task writes one JSON text
 * file per observation, with base64 attachment data, into a folder per inspection code. The static
 * `date` is shared with `DatePickerFragment`.
 */
package com.melnetro.humqadam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.BaseDialogFragment;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

public class QaObservations extends BaseActivity {
    /**
     * Both default to 0 and are written into each saved observation as strings, then passed on to
     * `QaDocuments` by skip.
     */
    public int schoolId = 0;
    public int stageId = 0;
    /**
     * Block count for the stage; a value of 1 hides the block label in `onCreate`.
     */
    public int blocks;
    public int blockId;
    public String school = "-";
    public String stage = "-";
    public String code = "-";
    public String block;
    public String unit = "";
    public String pictureName = "";
    public String inspectionCode = "";
    /**
     * Static so that `DatePickerFragment.onDateSet` can write it without a reference to the
     * activity; it holds `yyyy-MM-dd` text and is reset on a fresh create and after each
     * successful save.
     */
    public static String date = "";
    public GridView picturesGrid = null;
    public PictureAdapter pictureAdapter = null;
    /**
     * Rebuilt in `onCreate` when restoring and in `onResume`; camera captures are created here,
     * and paths inside it mark files this screen owns and may delete.
     */
    public File humqadamDir = null;
    /**
     * Once set, a later save press goes ahead even if no coordinates have arrived.
     */
    public boolean locationWarningShown = false;
    /**
     * The same list instance is handed to `PictureAdapter` in `onStart`, so the list is changed in
     * place rather than replaced after that point.
     */
    public ArrayList<String> pictures = new ArrayList<String>();
    /**
     * Assigned in `startLocationUpdates` from `onResume`, so `onPause` finds it set.
     */
    public LocationManager locationManager = null;
    public LoadingDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_observations);
        // `finish` only schedules closing, so the rest of `onCreate` still runs.
        if(App.userId.equalsIgnoreCase("")) {
            finish();
        }
        if(savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            stageId = savedInstanceState.getInt("StageId",0);
            school = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            stage = savedInstanceState.getString("Stage");
            unit = savedInstanceState.getString("Unit");
            pictureName = savedInstanceState.getString("Picture");
            // Set here as well as in `onResume` because a camera result can be delivered to a
            // recreated activity before `onResume`, and that result looks up the capture by name
            // in this directory.
            humqadamDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
            date = savedInstanceState.getString("Date");
            inspectionCode = savedInstanceState.getString("InspectionCode");
            blocks = savedInstanceState.getInt("Blocks", 1);
            blockId = savedInstanceState.getInt("BlockId", 0);
            block = savedInstanceState.getString("Block");
            // Restores the attachment list before `onStart` binds it to the adapter.
            pictures = savedInstanceState.getStringArrayList("Pictures");
            ((EditText) findViewById(R.id.etTitle)).setText(savedInstanceState.getString("Title"));
            ((EditText) findViewById(R.id.etDescription)).setText(savedInstanceState.getString("Description"));
            ((EditText) findViewById(R.id.etRemedy)).setText(savedInstanceState.getString("Remedy"));
        }
        else {
            Intent i = getIntent();
            // Clears the static date left by an earlier instance so a fresh screen starts with an
            // empty date field.
            date = "";
            schoolId = i.getIntExtra("SchoolId", 0);
            stageId = i.getIntExtra("StageId", 0);
            school = i.getStringExtra("School");
            code = i.getStringExtra("Code");
            unit = i.getStringExtra("Unit");
            stage = i.getStringExtra("Stage");
            blocks = i.getIntExtra("Blocks", 1);
            blockId = i.getIntExtra("BlockId", 1);
            block = i.getStringExtra("Block");
            inspectionCode = i.getStringExtra("InspectionCode");
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);
        ((TextView) findViewById(R.id.tvStage)).setText(stage.startsWith(" - ") ? stage.replace(" - ", "") : stage);
        ((TextView) findViewById(R.id.tvBlock)).setText(block);
        if(blocks == 1) {
            ((TextView) findViewById(R.id.tvBlock)).setVisibility(View.GONE);
        }
        // After a restore, `date` holds the field text that `onSaveInstanceState` stored.
        if(date != null && !date.equalsIgnoreCase("")) {
            ((EditText) findViewById(R.id.etDate)).setText(date);
        }

        // Looks up a platform checkbox drawable by name; `getIdentifier` returns 0 if no such
        // resource exists.
        int resID = Resources.getSystem().getIdentifier("btn_check_" + "holo_light", "drawable", "android");
        ((CheckBox) findViewById(R.id.cbCritical)).setButtonDrawable(resID);
        // "Critical" holds the "Y" or "N" string written in `onSaveInstanceState`.
        if(savedInstanceState != null && savedInstanceState.getString("Critical").equalsIgnoreCase("Y")) {
            ((CheckBox) findViewById(R.id.cbCritical)).setChecked(true);
        }
        // Clears the shared coordinates so that save waits for readings taken on this screen and
        // does not reuse earlier ones.
        App.gpsLatitude = "";
        App.gpsLongitude = "";
        App.networkLatitude = "";
        App.networkLongitude = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        if(App.userId.equalsIgnoreCase("")) {
            finish();
        }
        // `mkdirs` does nothing if the folder already exists, so it is safe to call on every
        // resume.
        String root = Environment.getExternalStorageDirectory().toString();
        String path = root + File.separator + "humqadam" + File.separator;
        humqadamDir = new File(path);
        humqadamDir.mkdirs();
        // Checks permissions before location updates are requested; without them, the
        // `SecurityException` is swallowed in `startLocationUpdates`.
        AppUtil.checkPermissions(this,QaObservations.this);
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing both listeners is harmless even if one provider was never registered or has
        // already removed itself.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys here must match those read back in `onCreate`.
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putInt("StageId", stageId);
        savedInstanceState.putString("School", school);
        savedInstanceState.putString("Code", code);
        savedInstanceState.putString("Stage", stage);
        savedInstanceState.putString("Unit", unit);
        savedInstanceState.putString("Picture", pictureName);
        savedInstanceState.putString("InspectionCode", inspectionCode);
        // Stores the field text rather than the static `date`, so a date typed or cleared in the
        // field is what comes back.
        savedInstanceState.putString("Date", ((EditText) findViewById(R.id.etDate)).getText().toString());
        savedInstanceState.putString("Title", ((EditText) findViewById(R.id.etTitle)).getText().toString());
        savedInstanceState.putString("Description", ((EditText) findViewById(R.id.etDescription)).getText().toString());
        savedInstanceState.putString("Remedy", ((EditText) findViewById(R.id.etRemedy)).getText().toString());
        savedInstanceState.putString("Critical", ((CheckBox) findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N");
        savedInstanceState.putInt("Blocks", blocks);
        savedInstanceState.putInt("BlockId", blockId);
        savedInstanceState.putString("Block", block);
        savedInstanceState.putStringArrayList("Pictures", pictures);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Built on every start, so the adapter always wraps whichever list `pictures` refers to at
        // that moment.
        picturesGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.qa_observation_picture, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        updatePictureGrid();
    }

    // DATE PICKER

    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Expects a `yyyy-MM-dd` string in the "Date" argument; a string with fewer parts or
         * non-numeric parts throws here.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the date passed in the arguments as the default date in the picker
            Bundle args = getArguments();
            String[] dates = args.getString("Date").split("-");
            int year = Integer.valueOf(dates[0]).intValue();
            int month = Integer.valueOf(dates[1]).intValue();
            // The stored month is 1-based, but `DatePickerDialog` takes a 0-based month, so month
            // "03" is passed as 2.
            int day = Integer.valueOf(dates[2]).intValue();

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month - 1, day);
        }

        /**
         * Reverses the offset and zero-pads both parts, so month index 0 and day 5 become "01" and
         * "05".
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Show the chosen date and remember it
            String selectedDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
            ((EditText) getActivity().findViewById(R.id.etDate)).setText(selectedDate);
            // Also written to the static field so that `pickDate` reopens on this date and save
            // reads a value even before the field is re-read.
            QaObservations.date = selectedDate;
        }
    }

    /**
     * Opens the picker on the stored date, or on today's date if none is stored yet.
     */
    public void pickDate(View view) {
        DatePickerFragment newFragment = new DatePickerFragment();
        String currentDate = QaObservations.date;
        if(currentDate == null || currentDate.equalsIgnoreCase("")) {
            final Calendar c = Calendar.getInstance();
            // `Calendar.MONTH` is 0-based, hence the +1 that keeps the same format the fragment
            // parses.
            currentDate = c.get(Calendar.YEAR) + "-" + String.format("%02d", (c.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", c.get(Calendar.DATE));
        }
        Bundle args = new Bundle();
        args.putString("Date", currentDate);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "Date");
    }

    /**
     * Registers only providers that are currently enabled. A min time and min distance of 0 ask
     * for every fix, but each listener removes itself after its first fix, so each resume yields
     * at most one reading per provider.
     */
    public void startLocationUpdates() {
        // A `SecurityException` from missing location permission is swallowed, leaving the
        // coordinates empty.
        try{
            // Get the location manager
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            //---use the LocationManager class to obtain locations data---
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }
            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
        }
        catch(SecurityException e)
        {
        }
    }

    /**
     * Stores the fix as strings in `App` for save and `SaveObservationTask`, then unregisters
     * itself.
     */
    public final LocationListener gpsListener = new LocationListener(){
        public void onLocationChanged(Location location) {
            //---when the location has changed---
            App.gpsLatitude = String.valueOf(location.getLatitude());
            App.gpsLongitude = String.valueOf(location.getLongitude());
            Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider());
            locationManager.removeUpdates(gpsListener);
        }
        public void onProviderDisabled(String provider){
        }
        public void onProviderEnabled(String provider){
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
        }
    };

    /**
     * Same as `gpsListener`, but fills the network coordinate fields, which are only used when no
     * GPS value exists.
     */
    public final LocationListener networkListener = new LocationListener(){
        public void onLocationChanged(Location location) {
            //---when the location has changed---
            App.networkLatitude = String.valueOf(location.getLatitude());
            App.networkLongitude = String.valueOf(location.getLongitude());
            Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " + location.getProvider());
            locationManager.removeUpdates(networkListener);
        }
        public void onProviderDisabled(String provider){
        }
        public void onProviderEnabled(String provider){
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
        }
    };

    /**
     * Sizes the grid to one 150 dp column per attachment in a single row; for example, 3 items at
     * density 2.0 give 3 × 150 × 2.0 = 900 px. The container is hidden when the list is empty.
     */
    public void updatePictureGrid() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int gridWidth = (int)(pictures.size() * 150 * metrics.density);
        LinearLayout.LayoutParams gridParam = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(gridParam);
        picturesGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility((pictures.size() == 0) ? View.GONE : View.VISIBLE);
    }

    /**
     * Adapter over the activity's `pictures` list. Each row shows an icon or thumbnail, the file
     * name and a remove button.
     */
    public class PictureAdapter extends ArrayAdapter<String> {

        public Context context;

        /**
         * `getView` is overridden, so the text view id given to the base class is never used for
         * binding.
         */
        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> pictures) {
            super(context, resource, textViewResourceId, pictures);
            this.context = context;
        }

        // holder pattern
        public class ViewHolder {
            public View itemView;
            public ImageView pictureView = null;
            public ImageView removeView = null;
            public TextView nameView = null;

            public ViewHolder(View itemView) {
                this.itemView = itemView;
            }

            public ImageView getPictureView() {
                if (pictureView == null) {
                    pictureView = (ImageView) itemView.findViewById(R.id.ivPicture);
                }
                return pictureView;
            }

            public ImageView getRemoveView() {
                if (removeView == null) {
                    removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
                }
                return removeView;
            }

            public TextView getNameView() {
                if (nameView == null) {
                    nameView = (TextView) itemView.findViewById(R.id.tvName);
                }
                return nameView;
            }
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {

            ViewHolder holder;
            if (itemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent; the grid sets the layout parameters.
                itemView = inflater.inflate(R.layout.qa_observation_picture, null);

                // set the holder
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            ImageView pictureImage = holder.getPictureView();
            // Resets a recycled row to the placeholder before the file type decides what it shows.
            pictureImage.setImageResource(R.mipmap.no_image);
            // The row position is stored as the content description so that the remove handler and
            // the image can be tied back to a list index.
            pictureImage.setContentDescription(String.valueOf(position));
            String pictureFileName = QaObservations.this.pictures.get(position);
            // The file type is chosen by extension, ignoring case: PDF icon, loaded thumbnail for
            // jpg/jpeg/png, and a generic document icon for anything else.
            if(pictureFileName.toLowerCase().endsWith(".pdf")) {
                pictureImage.setImageResource(R.mipmap.pdf);
            }
            else if(pictureFileName.toLowerCase().endsWith(".jpg") || pictureFileName.toLowerCase().endsWith(".jpeg") || pictureFileName.toLowerCase().endsWith(".png") ) {
                if(pictureFileName.startsWith("/")) {
                    pictureFileName = "file://" + pictureFileName;
                }
                ImageLoader.with(QaObservations.this)
                        .load(pictureFileName)
                        .signature(new CacheKey(pictureFileName))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.no_image)
                        .transition(ImageTransitions.crossFade())
                        .into(pictureImage);
            }
            else {
                pictureImage.setImageResource(R.mipmap.document);
            }
            ImageView removeImage = holder.getRemoveView();
            removeImage.setContentDescription(String.valueOf(position));
            removeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the index back from the content description set when the row was
                    // bound.
                    int itemPosition = Integer.valueOf(((ImageView) v).getContentDescription().toString());
                    // Deletes the file from disk only when its path lies inside `humqadamDir`
                    // (camera captures); gallery and chooser files are only dropped from the list.
                    if(QaObservations.this.pictures.get(itemPosition).contains(QaObservations.this.humqadamDir.getAbsolutePath())) {
                        File pictureFile = new File(QaObservations.this.pictures.get(itemPosition));
                        if(pictureFile.exists()) {
                            pictureFile.delete();
                        }
                    }
                    // Removes the entry, then refreshes the adapter and the grid width so the
                    // column count matches the new size.
                    QaObservations.this.pictures.remove(itemPosition);
                    QaObservations.this.pictureAdapter.notifyDataSetChanged();
                    updatePictureGrid();
                }
            });

            // set the values
            File pictureFile = new File(pictureFileName);
            TextView nameText = holder.getNameView();
            nameText.setText(pictureFile.getName());

            return itemView;
        }
    }

    /**
     * Allows several images; results arrive in `onActivityResult` under `App.galleryRequestCode`,
     * either as `ClipData` or as a single URI.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), App.galleryRequestCode);
    }

    /**
     * The chooser returns URIs in the "SELECTED_ITEMS" extra, handled under `App.fileRequestCode`.
     */
    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(intent, App.fileRequestCode);
    }

    // CAMERA

    public void takePhoto(View view) {
        // Does nothing if the folder is missing. The generated name is kept in `pictureName`, and
        // saved in the bundle, so the result handler can find the file even after the activity is
        // recreated.
        if(humqadamDir.exists()) {
            pictureName = System.currentTimeMillis() + ".jpg";
            File imageFile = new File(humqadamDir, pictureName);
            // The authority string must match the `FileProvider` declared for the app, or
            // `getUriForFile` throws.
            Uri cameraUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", imageFile);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            // Lets the camera app write the capture through the content URI.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, App.cameraRequestCode);
        }
    }

    /**
     * With no coordinates at all, the first press only shows a wait message; any later press goes
     * ahead, even without a location. The checks then run in order (title, description, date,
     * remedy, at least one attachment), and only the first one that fails is reported.
     */
    public void save(View view) {
        if(App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase("") && !locationWarningShown) {
            Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
            locationWarningShown = true;
        }
        else {
            // Takes the date from the field, so the value saved is what the field shows.
            date = ((EditText) findViewById(R.id.etDate)).getText().toString();
            String title = ((EditText) findViewById(R.id.etTitle)).getText().toString();
            String description = ((EditText) findViewById(R.id.etDescription)).getText().toString();
            String remedy = ((EditText) findViewById(R.id.etRemedy)).getText().toString();
            String critical = ((CheckBox) findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N";
            if(title.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Observation Title.", Toast.LENGTH_SHORT).show();
                (findViewById(R.id.etTitle)).requestFocus();
            }
            else if(description.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Description.", Toast.LENGTH_SHORT).show();
                (findViewById(R.id.etDescription)).requestFocus();
            }
            else if(date == null || date.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please select the Date of Closure.", Toast.LENGTH_SHORT).show();
                (findViewById(R.id.etDate)).requestFocus();
            }
            else if(remedy.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Suggested Remedial Measure.", Toast.LENGTH_SHORT).show();
                (findViewById(R.id.etRemedy)).requestFocus();
            }
            else if(pictures.size() == 0) {
                Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
            }
            else {
                (findViewById(R.id.btnSave)).setEnabled(false);
                progressDialog = LoadingDialog.show(this);
                SaveObservationTask saveObservationTask = new SaveObservationTask();
                // `doInBackground` reads these by position: title, description, remedy, then
                // critical.
                saveObservationTask.execute(title, description, remedy,critical);
            }
        }
    }

    /**
     * Writes the observation off the UI thread and returns a status JSON string, which
     * `onPostExecute` turns into a toast and a form reset.
     */
    public class SaveObservationTask extends AsyncTask<String, Void, String> {
        /*** The system calls this to perform work in a worker thread and
         * delivers it the parameters given to AsyncTask.execute() ***/
        @Override
        public String doInBackground(String... params) {
            // save the entry
            String root = Environment.getExternalStorageDirectory().toString();
            // One folder per inspection, named "QA" followed by the inspection code.
            String path = root + File.separator + "humqadam" + File.separator + "QA" + inspectionCode + File.separator;
            File dir = new File(path);
            dir.mkdirs();
            ArrayList<File> cameraPictures = new ArrayList<File>();
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String dateTime = dateFormat.format(new Date());
                // Picks the first unused number; if observation-1 and observation-2 exist, the
                // entry is written to observation-3.txt.
                int observationNumber = 1;
                File dataFile = new File(path, "observation-" + observationNumber + ".txt");
                while(dataFile.exists()) {
                    observationNumber = observationNumber + 1;
                    dataFile = new File(path, "observation-" + observationNumber + ".txt");
                }
                JSONObject json = new JSONObject();
                json.put("InspectionCode", inspectionCode);
                json.put("School", String.valueOf(QaObservations.this.schoolId));
                json.put("Block", String.valueOf(QaObservations.this.blockId));
                json.put("Stage", String.valueOf(QaObservations.this.stageId));
                json.put("Title", params[0]);
                json.put("Description", params[1]);
                json.put("Date", QaObservations.date);
                json.put("Remedy", params[2]);
                json.put("Critical", params[3]);
                // GPS is preferred for each coordinate separately. The provider label follows the
                // GPS latitude only, so with no fix at all both values are empty and the label is
                // "Network".
                json.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("")) ? App.gpsLatitude : App.networkLatitude);
                json.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("")) ? App.gpsLongitude : App.networkLongitude);
                json.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("")) ? "GPS" : "Network");
                json.put("DateTime", dateTime);
                // The count tells the reader how many `Document_<i>` pairs follow, indexed from 0.
                json.put("Documents", String.valueOf(pictures.size()));
                for (int i = 0; i < pictures.size(); i++) {
                    File pictureFile = new File(pictures.get(i));
                    String fileType = AppUtil.getExtension(pictures.get(i));
                    String fileData = "";
                    if(fileType.equalsIgnoreCase("png") || fileType.equalsIgnoreCase("jpg") || fileType.equalsIgnoreCase("jpeg")) {
                        // Images are resized into a temporary "TMP-" file in `humqadamDir` before
                        // encoding; the original is encoded if `resizeImage` reports false.
                        File compressedPictureFile = new File(humqadamDir, "TMP-" + pictureFile.getName());
                        boolean resized = AppUtil.resizeImage(pictureFile, compressedPictureFile, 1000);
                        fileData = AppUtil.encodeBase64(resized ? compressedPictureFile.getAbsolutePath() : pictures.get(i));
                        if(compressedPictureFile.exists()) {
                            compressedPictureFile.delete();
                        }
                        // Camera captures are queued for deletion only after the JSON file has
                        // been written, so a failure before that leaves them on disk.
                        if(pictureFile.getAbsoluteFile().toString().contains(humqadamDir.getAbsolutePath())) {
                            cameraPictures.add(pictureFile);
                        }

                    }
                    else {
                        fileData = AppUtil.encodeBase64(pictures.get(i));
                    }
                    json.put("Document_" + i + "_Data", fileData);
                    json.put("Document_" + i + "_Name", pictureFile.getName());
                }
                // All attachment data goes into one JSON string, so the whole observation is held
                // in memory before writing.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(dataFile));
                bufferedWriter.write(json.toString());
                bufferedWriter.close();
                for (File cameraPicture : cameraPictures) {
                    cameraPicture.delete();
                }
                // Single-quoted JSON, which the `org.json` parser used in `onPostExecute` accepts.
                return "{'Status':'OK','InspectionCode':'" + inspectionCode + "','Message':'Observation Entry saved successfully!'}";
            }
            catch(Exception e)
            {
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        /*** The system calls this to perform work in the UI thread and delivers
         * the result from doInBackground() ***/
        @Override
        public void onPostExecute(String jsonMessage) {
            // Wrapped because the dialog may already be gone when the task finishes.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) { }
            try {
                JSONObject resultJson = new JSONObject(jsonMessage);
                // On success, the form is cleared for the next observation of the same inspection,
                // and the skip button is relabelled to continue.
                if(resultJson.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), resultJson.getString("Message"), Toast.LENGTH_LONG).show();
                    ((EditText) findViewById(R.id.etTitle)).setText("");
                    ((EditText) findViewById(R.id.etDescription)).setText("");
                    ((EditText) findViewById(R.id.etRemedy)).setText("");
                    ((EditText) findViewById(R.id.etDate)).setText("");
                    date = "";
                    QaObservations.this.pictureName = "";
                    // Cleared in place because the adapter holds this same list.
                    QaObservations.this.pictures.clear();
                    updatePictureGrid();
                    ((CheckBox) findViewById(R.id.cbCritical)).setChecked(false);
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                    ((ScrollView) findViewById(R.id.svContents)).fullScroll(View.FOCUS_UP);
                    ((Button) findViewById(R.id.btnSkip)).setText("CONTINUE >");
                }
                else {
                    // On an error status the entered data is kept, so the user can retry.
                    Toast.makeText(getBaseContext(), resultJson.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            }
            catch(JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }
        }
    }

    /**
     * Forwards the same identifiers to `QaDocuments` and closes this screen; anything not yet
     * saved is discarded.
     */
    public void skip(View view) {
        Intent intent = new Intent(getApplicationContext(), QaDocuments.class);
        intent.putExtra("SchoolId", schoolId);
        intent.putExtra("School", school);
        intent.putExtra("Code", code);
        intent.putExtra("StageId", stageId);
        intent.putExtra("Stage", stage);
        intent.putExtra("Unit", unit);
        intent.putExtra("InspectionCode", inspectionCode);
        intent.putExtra("Blocks", blocks);
        intent.putExtra("BlockId", blockId);
        intent.putExtra("Block", block);
        startActivity(intent);
        finish();
    }

    /**
     * Only `RESULT_OK` is handled. Each branch adds absolute paths, skipping duplicates, and falls
     * through to the shared refresh at the end; the early returns skip that refresh.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == App.cameraRequestCode) {
                // An empty or missing `pictureName` means no capture was started from this screen,
                // so nothing is added.
                if (pictureName != null && !pictureName.equalsIgnoreCase("")) {
                    File imageFile = new File(humqadamDir, pictureName);
                    if (imageFile.exists()) {
                        // The capture is processed in place before its path is recorded.
                        AppUtil.preparePicture(imageFile);
                        AppUtil.compressImage(imageFile);
                        pictures.add(imageFile.getAbsolutePath());
                    } else {
                        return;
                    }
                }
                else {
                    return;
                }
            }
            else if(requestCode == App.galleryRequestCode) {
                // A null `ClipData` means a single pick delivered through `data.getData()`.
                ClipData clipData = data.getClipData();
                if (clipData == null) {
                    // Single Item
                    Cursor cursor = null;
                    // Asks the media store for the file system path of the picked URI.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    try {
                        cursor = getContentResolver().query(data.getData(), projection, null, null, null);
                        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        // Returns if there is no cursor, no such column, no row or no path; the
                        // attachment list is unchanged.
                        if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
                            return;
                        }
                        File imageFile = new File(cursor.getString(column_index));
                        if (!pictures.contains(imageFile.getAbsolutePath())) {
                            pictures.add(imageFile.getAbsolutePath());
                            // Refreshes here because the return below skips the shared refresh at
                            // the end.
                            pictureAdapter.notifyDataSetChanged();
                            updatePictureGrid();
                        }
                    }
                    finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return;
                }
                else {
                    // Multiple Items
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        Cursor cursor = null;
                        String[] projection = {MediaStore.Images.Media.DATA};
                        try {
                            cursor = getContentResolver().query(item.getUri(), projection, null, null, null);
                            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            // An item without a readable path is skipped, and the rest are still
                            // processed.
                            if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
                                continue;
                            }
                            File imageFile = new File(cursor.getString(column_index));
                            if (!pictures.contains(imageFile.getAbsolutePath())) {
                                pictures.add(imageFile.getAbsolutePath());
                            }
                        }
                        finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            else if(requestCode == App.fileRequestCode) {
                // Each URI's path is taken as a file path.
                ArrayList<Uri> files = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                for(int i = 0; i < files.size(); i++) {
                    File selectedFile = new File(files.get(i).getPath());
                    if(!pictures.contains(selectedFile.getAbsolutePath())) {
                        pictures.add(selectedFile.getAbsolutePath());
                    }
                }
            }
            else {
                return;
            }
            // Shared refresh for the camera, multi-select gallery and file chooser branches.
            pictureAdapter.notifyDataSetChanged();
            updatePictureGrid();
        }
    }

    /**
     * Left empty, so the back key does not close this screen; the user leaves it through skip.
     */
    @Override
    public void onBackPressed() {

    }
}
