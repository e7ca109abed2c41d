package com.melnetro.humqadam;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

/**
 * Screen that attaches pictures and files to one document entry of a school. On save it writes the
 * entry, its location and every attachment into one JSON file in a folder of its own under
 * external storage.
 */
public class Documents extends BaseActivity {
    private int schoolId = 0;
    private String schoolName = "-", emisCode = "-", documentType = "", documentName = "", entryCode = "", pictureName = "";
    private GridView picturesGrid;
    private LocationManager locationManager;
    private LoadingDialog progressDialog;
    /**
     * Static so that the static DatePickerFragment can write the picked date back without holding
     * the activity.
     */
    private static String date = "0000-00-00";
    private boolean waitedForLocation = false;
    private ArrayList<String> pictures = new ArrayList<>();
    private PictureAdapter pictureAdapter;
    private File photoDir = new File(Environment.getExternalStorageDirectory(), "humqadam");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.documents);

        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        if (savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            documentType = savedInstanceState.getString("Type");
            documentName = savedInstanceState.getString("Document");
            pictureName = savedInstanceState.getString("Picture");
            date = savedInstanceState.getString("Date");
            entryCode = savedInstanceState.getString("EntryCode");
            pictures = savedInstanceState.getStringArrayList("Pictures");

            ((EditText)findViewById(R.id.etComments)).setText(savedInstanceState.getString("Comments"));
        } else {
            Intent intentThis = getIntent();
            schoolId = intentThis.getIntExtra("SchoolId", 0);
            schoolName = intentThis.getStringExtra("School");
            emisCode = intentThis.getStringExtra("Code");
            documentType = intentThis.getStringExtra("Type");
            documentName = intentThis.getStringExtra("Document");
            date = "0000-00-00";
        }

        ((TextView)findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView)findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);
        ((TextView)findViewById(R.id.tvDocument)).setText(documentName);

        // Uses today's date when nothing was restored. Calendar months are 0-based, so month index
        // 2 and day 5 become "-03-05".
        if (date.equalsIgnoreCase("") || date.equalsIgnoreCase("0000-00-00")) {
            Calendar cal = Calendar.getInstance();
            date = cal.get(Calendar.YEAR) + "-" + String.format("%02d", (cal.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
        }
        ((EditText)findViewById(R.id.etDate)).setText(date);

        // The entry code comes back from saved state, so the folder name stays the same after
        // recreation. A new code is made only on a fresh start: "DOC" followed by the current
        // epoch milliseconds, for example "DOC1234567890123".
        if (entryCode.equalsIgnoreCase(""))
            entryCode = "DOC" + System.currentTimeMillis();

        // Location fields are cleared on each creation, so a fix left over from an earlier screen
        // is not saved with this entry.
        App.gpsLatitude = "";
        App.gpsLongitude = "";
        App.networkLatitude = "";
        App.networkLongitude = "";
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // Rebuilt and created on every resume. takePhoto does nothing while this folder does not
        // exist.
        String storagePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        photoDir = new File(storagePath);
        photoDir.mkdirs();

        updatePicturesLayout();

        AppUtil.checkPermissions(this, this);

        requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both listeners are dropped while paused. onResume registers them again through
        // requestLocation.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putString("School", schoolName);
        savedInstanceState.putString("Code", emisCode);
        savedInstanceState.putString("Type", documentType);
        savedInstanceState.putString("Document", documentName);
        savedInstanceState.putString("Picture", pictureName);
        savedInstanceState.putString("EntryCode", entryCode);
        savedInstanceState.putString("Date", ((EditText)findViewById(R.id.etDate)).getText().toString());
        savedInstanceState.putString("Comments", ((EditText)findViewById(R.id.etComments)).getText().toString());
        savedInstanceState.putStringArrayList("Pictures", pictures);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The adapter wraps the pictures list itself, so changes to the list show up after
        // notifyDataSetChanged. It is built here, after onCreate may have replaced the list from
        // saved state.
        picturesGrid = (GridView)findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.documents_picture, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        updatePicturesLayout();
    }

    private void requestLocation() {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // Only enabled providers are asked. With time and distance set to 0, the first fix comes
        // as soon as possible, and each listener then unregisters itself.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
    }

    /**
     * Lays the grid out as one row with one column per item, each 150 dp wide. For example, 3
     * items at density 2.0 give 900 px. The row is hidden when the list is empty.
     */
    private void updatePicturesLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int totalWidth = (int) (pictures.size() * 150 * metrics.density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(params);
        picturesGrid.setNumColumns(pictures.size());

        LinearLayout layout = (LinearLayout) findViewById(R.id.llPictures);
        layout.setVisibility((pictures.size() == 0) ? View.GONE : View.VISIBLE);
    }

    public void pickDate(View view) {
        DatePickerFragment dialog = new DatePickerFragment();

        Bundle bundle = new Bundle();
        bundle.putString("Date", date);

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "Date");
    }

    /**
     * Multiple selection is allowed, so the result can arrive either as a single URI or as
     * ClipData.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        // Extensions are one semicolon-separated list. Only png, jpg and jpeg are resized when
        // saving.
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(intent, App.fileRequestCode);
    }

    /**
     * The camera writes to a FileProvider URI inside the app folder. The file name is kept in
     * pictureName, which is also saved in state, because onActivityResult rebuilds the path from
     * it.
     */
    public void takePhoto(View view) {
        if (photoDir.exists()) {
            pictureName = System.currentTimeMillis() + ".jpg";
            File photo = new File(photoDir, pictureName);

            // This authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", photo);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    public void save(View view) {
        // Without any location fix, the first attempt only warns; the next one saves anyway.
        if (App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase("") && !waitedForLocation) {
            Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
            waitedForLocation = true;
        } else {
            date = ((EditText)findViewById(R.id.etDate)).getText().toString();
            String comments = ((EditText)findViewById(R.id.etComments)).getText().toString();

            if (pictures.size() == 0)
                Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
            else {
                ((Button)findViewById(R.id.btnSave)).setEnabled(false);
                progressDialog = LoadingDialog.show(this);
                // The button stays disabled until the task reports an error. On success the
                // activity finishes.
                new SaveEntryTask().execute(comments);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results leave the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == App.cameraRequestCode) {
                // Nothing is added if no capture name was recorded or the camera did not write the
                // file.
                if (pictureName == null || pictureName.equalsIgnoreCase(""))
                    return;

                File photo = new File(photoDir, pictureName);
                if (!photo.exists())
                    return;

                // The photo is prepared and compressed in place before its path joins the list.
                AppUtil.preparePicture(photo);
                AppUtil.compressImage(photo);

                pictures.add(photo.getAbsolutePath());
            } else if (requestCode == App.galleryRequestCode) {
                Cursor cursor = null;

                ClipData clipData = data.getClipData();

                // A single pick arrives only as getData. The file path is read from the MediaStore
                // DATA column, and a path already in the list is skipped.
                if (clipData == null) {
                    String[] projection = { MediaStore.Images.Media.DATA };

                    try {
                        cursor = getContentResolver().query(data.getData(), projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        String selectedImagePath = cursor.getString(column_index);

                        File file = new File(selectedImagePath);
                        if (!pictures.contains(file.getAbsolutePath())) {
                            pictures.add(file.getAbsolutePath());
                            pictureAdapter.notifyDataSetChanged();
                            updatePicturesLayout();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Returns early because this branch has already refreshed the grid.
                    return;
                } else {
                    // A multiple pick arrives as ClipData. Each item is resolved the same way, and
                    // duplicate paths are skipped.
                    for(int i = 0; i < clipData.getItemCount(); i++){
                        ClipData.Item item = clipData.getItemAt(i);

                        try {
                            String[] filePathColumn = { MediaStore.Images.Media.DATA };
                            cursor = getContentResolver().query(item.getUri(), filePathColumn, null, null, null);

                            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            String selectedImagePath = cursor.getString(column_index);

                            File file = new File(selectedImagePath);
                            if (!pictures.contains(file.getAbsolutePath()))
                                pictures.add(file.getAbsolutePath());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            } else if (requestCode == App.fileRequestCode) {
                // The file chooser returns file URIs, so getPath gives the filesystem path
                // directly.
                ArrayList<Uri> files = data.getParcelableArrayListExtra("SELECTED_ITEMS");

                for (int i = 0; i < files.size(); i++) {
                    File file = new File(files.get(i).getPath());
                    if (!pictures.contains(file.getAbsolutePath()))
                        pictures.add(file.getAbsolutePath());
                }
            } else {
                return;
            }

            pictureAdapter.notifyDataSetChanged();
            updatePicturesLayout();
        }
    }

    /**
     * Takes one GPS reading per registration, then removes itself.
     */
    private LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            App.gpsLatitude = String.valueOf(location.getLatitude());
            App.gpsLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider());

            locationManager.removeUpdates(gpsListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Takes one network reading per registration, then removes itself.
     */
    private LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            App.networkLatitude = String.valueOf(location.getLatitude());
            App.networkLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " + location.getProvider());

            locationManager.removeUpdates(networkListener);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Round-trips "yyyy-MM-dd" text. The text month is 1-based and the dialog month is 0-based, so
     * "03" maps to 2 and back.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String finalDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);

            ((EditText) getActivity().findViewById(R.id.etDate)).setText(finalDate);

            date = finalDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Expects exactly three dash-separated numbers. Any other shape throws here.
            String[] dateParts = getArguments().getString("Date").split("-");
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(dateParts[0]), Integer.valueOf(dateParts[1]) - 1, Integer.valueOf(dateParts[2]));
        }
    }

    /**
     * Writes <entryCode>/document.txt and returns a status JSON string, which onPostExecute
     * parses.
     */
    private class SaveEntryTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String storagePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + entryCode + File.separator;
            File dir = new File(storagePath);
            dir.mkdirs();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The timestamp always uses a fixed +05:00 offset, whatever the device time zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String dateTime = dateFormat.format(new Date());

                File file = new File(storagePath, "document.txt");
                JSONObject jsonData = new JSONObject();

                jsonData.put("EntryCode", entryCode);
                jsonData.put("SchoolName", schoolName);
                jsonData.put("EmisCode", emisCode);
                jsonData.put("DateTime", dateTime);
                jsonData.put("Document", documentName);
                jsonData.put("School", String.valueOf(schoolId));
                jsonData.put("Code", emisCode);
                jsonData.put("Type", documentType);
                jsonData.put("Date", date);
                jsonData.put("Comments", params[0]);
                // A GPS fix is preferred over network. The provider label follows the latitude
                // only.
                jsonData.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("")) ? App.gpsLatitude : App.networkLatitude);
                jsonData.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("")) ? App.gpsLongitude : App.networkLongitude);
                jsonData.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("")) ? "GPS" : "Network");
                // The count is stored as a string. Item i is stored under Document_i_Data and
                // Document_i_Name, with i starting at 0.
                jsonData.put("Documents", String.valueOf(pictures.size()));
                ArrayList<File> taken = new ArrayList<>();
                for (int i = 0; i < pictures.size(); i++) {
                    String base64Image;
                    String extension = "";
                    File picture = new File(pictures.get(i));

                    extension = AppUtil.getExtension(pictures.get(i));

                    if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                        File pictureOut = new File(photoDir, "TMP-" + picture.getName());

                        boolean result = AppUtil.resizeImage(picture, pictureOut, 1000);
                        // If resizing returns false, the original file is encoded instead. The
                        // temporary copy is removed either way.
                        base64Image = AppUtil.encodeBase64(result ? pictureOut.getAbsolutePath() : pictures.get(i));

                        if (pictureOut.exists())
                            pictureOut.delete();

                        // Only files under the app folder, which are the camera photos, are marked
                        // for deletion after a successful write.
                        if (picture.getAbsoluteFile().toString().contains(photoDir.getAbsolutePath()))
                            taken.add(picture);
                    } else {
                        base64Image = AppUtil.encodeBase64(pictures.get(i));
                    }
                    jsonData.put("Document_" + i + "_Data", base64Image);
                    jsonData.put("Document_" + i + "_Name", picture.getName());
                }

                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(jsonData.toString());
                bw.close();

                // Camera pictures are deleted only once the entry is written, so a failed save can be retried
                for (File photo : taken)
                    photo.delete();
            } catch (Exception ex) {
                // Single-quoted JSON is accepted by org.json, so onPostExecute can parse these
                // replies.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            return "{'Status':'OK','Message':'Documents Entry saved successfully!'}";
        }

        @Override
        protected void onPostExecute(String result) {
            // Dialog errors are ignored so the result is still shown.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ex) {}

            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException ex) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }
        }
    }

    /**
     * Grid adapter over the paths in pictures. It shows a thumbnail, a type icon or a generic
     * icon, plus the file name and a remove button.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        private Context context;

        public PictureAdapter(Context context, int viewResourceId, int textViewResourceId, ArrayList<String> items) {
            super(context, viewResourceId, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentView) {
            PictureHolder pictureHolder = null;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.documents_picture, null);

                pictureHolder = new PictureHolder(convertView);
                convertView.setTag(pictureHolder);
            } else {
                pictureHolder = (PictureHolder)convertView.getTag();
            }

            ImageView ivPicture = pictureHolder.getPictureView();
            ivPicture.setImageResource(R.mipmap.no_image);
            // The position is stored in the content description. The remove handler reads it back
            // as the list index.
            ivPicture.setContentDescription(String.valueOf(position));

            String path = pictures.get(position);

            if (path.toLowerCase().endsWith(".pdf")) {
                ivPicture.setImageResource(R.mipmap.pdf);
            } else if (path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".png")) {
                if (path.startsWith("/"))
                    path = "file://" + path;

                ImageLoader.with(Documents.this).load(path)
                        .signature(new CacheKey(path))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.no_image)
                        .transition(ImageTransitions.crossFade())
                        .into(ivPicture);
            } else {
                ivPicture.setImageResource(R.mipmap.document);
            }

            ImageView ivRemove = pictureHolder.getRemoveButton();
            ivRemove.setContentDescription(String.valueOf(position));
            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unboxed to a primitive int, so remove below removes by position, not by
                    // value.
                    int index = Integer.valueOf(((ImageView)v).getContentDescription().toString());

                    // Only files taken by the camera into the app folder are deleted from disk.
                    if (pictures.get(index).contains(photoDir.getAbsolutePath())) {
                        File file = new File(pictures.get(index));
                        if (file.exists())
                            file.delete();
                    }

                    pictures.remove(index);

                    pictureAdapter.notifyDataSetChanged();
                    updatePicturesLayout();
                }
            });

            File file = new File(path);
            pictureHolder.getNameView().setText(file.getName());

            return convertView;
        }
    }

    /**
     * Looks up each child view on first use and caches it for recycled rows.
     */
    public class PictureHolder {
        private View itemView;
        private ImageView pictureView = null, removeButton = null;
        private TextView nameTextView = null;

        public PictureHolder(View itemView) {
            this.itemView = itemView;
        }

        public ImageView getPictureView() {
            if (pictureView == null)
                pictureView = (ImageView)itemView.findViewById(R.id.ivPicture);

            return pictureView;
        }

        public ImageView getRemoveButton() {
            if (removeButton == null)
                removeButton = (ImageView)itemView.findViewById(R.id.ivRemove);

            return removeButton;
        }

        public TextView getNameView() {
            if (nameTextView == null)
                nameTextView = (TextView)itemView.findViewById(R.id.tvName);

            return nameTextView;
        }
    }
}
