/*
 * Collects one community visit record for a school and writes it, with its attached pictures and
 * documents, as JSON on external storage. onCreate fills the header from the intent or saved
 * state, builds the option spinners, filters notifiable users by district and school, and restores
 * any saved form. onStart wraps the shared pictures list in the grid adapter. onResume prepares
 * the media folder and requests locations, which the listeners store in App's static fields. save
 * validates the form against the visit type and passes 23 strings to SaveTask, which encodes each
 * document in the background.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;

/**
 * Form state lives partly in public fields and partly in the views. onSaveInstanceState copies
 * both into a Bundle under fixed keys, and onCreate reads the same keys back, so any new form
 * field needs an entry on both sides to survive recreation.
 */
public class CommunityInspection extends BaseActivity {

    /**
     * One-shot GPS listener: it stores the first reading as strings in App's static fields, where
     * save and SaveTask read them. It uses locationManager, which registerLocationUpdates assigns
     * before this listener can be called.
     */
    public final LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            App.gpsLatitude = String.valueOf(location.getLatitude());
            App.gpsLongitude = String.valueOf(location.getLongitude());

            Log.e( "Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider() );

            // Unregistering here gives one reading per registration; onResume registers again, so
            // each return to the screen can refresh the stored coordinates.
            locationManager.removeUpdates(gpsListener);
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Same one-shot pattern for the network provider; SaveTask writes these values only when the
     * GPS latitude is still empty.
     */
    public final LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            App.networkLatitude = String.valueOf(location.getLatitude());
            App.networkLongitude = String.valueOf(location.getLongitude());

            Log.e( "Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " + location.getProvider() );

            // As with GPS, only the first network reading after each registration is kept.
            locationManager.removeUpdates(networkListener);
        }

        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * schoolId and district come from the intent or the saved Bundle and decide which entries of
     * allUsers may be notified; both fall back to 0 when the extra is absent.
     */
    public int schoolId = 0;
    public int district = 0;
    public String school = "-";
    public String emisCode = "-";
    /**
     * The three work values are shown in the header and carried through the Bundle, but are not
     * written by SaveTask.
     */
    public String workStartDate;
    public String workEndDate;
    public String workProgress;
    /**
     * Raw JSON array text of candidate users. It is parsed in onCreate and saved in the Bundle so
     * a recreated screen can rebuild users from it.
     */
    public String allUsers = "";
    /**
     * Empty until onCreate assigns the current time in milliseconds, unless a saved value is
     * restored. One form therefore keeps one code, and so one output folder, across recreation.
     */
    public String inspectionCode = "";

    /**
     * Each option adapter starts with a placeholder whose id is the empty string. save treats an
     * empty id as nothing chosen, and the restore loops in onCreate start at index 1 to skip it.
     */
    public ArrayAdapter<BoqItem> visitTypeAdapter;
    public ArrayAdapter<BoqItem> activityAdapter;
    public ArrayAdapter<BoqItem> perceptionAdapter;
    public ArrayAdapter<BoqItem> progressAdapter;
    public ArrayAdapter<BoqItem> issuesAdapter;
    public ArrayAdapter<BoqItem> workIssuesAdapter;
    public ArrayAdapter<BoqItem> projectThemeAdapter;
    public ArrayAdapter<BoqItem> projectStatusAdapter;

    /**
     * Set by the first save attempt made with no coordinates, so only that first tap is held back;
     * a second tap goes on to validate and save even if every coordinate is still empty.
     */
    public boolean locationRequested = false;
    /**
     * Users allowed for this school, each a BoqItem of user id and a label made of name, a dash
     * and the user type, filled once in onCreate.
     */
    public ArrayList<BoqItem> users = new ArrayList<BoqItem>();
    /**
     * Holds the name values of chosen users, not their ids. Ids are recovered by matching names
     * against users, so every user whose name matches, ignoring case, contributes its id.
     */
    public ArrayList<String> selectedUserNames = new ArrayList<String>();

    //Pictures
    public String pictureName = "";
    /**
     * Absolute paths of attachments in display order. PictureAdapter is built around this same
     * list in onStart, so after that the list must be changed in place rather than replaced, or
     * the grid stops reflecting it.
     */
    public ArrayList<String> pictures = new ArrayList<String>();

    /**
     * Shows the chosen names on the users button, one per line, or the prompt text when nothing is
     * chosen. It runs after every dialog tick and when the notify box is checked.
     */
    public void updateSelectedUsersButton() {
        StringBuilder userNames = new StringBuilder();
        for(int i = 0; i < selectedUserNames.size(); i++) {
            userNames.append(selectedUserNames.get(i));
            // The newline goes only between names, so three names give two line breaks and none at
            // the end.
            if(i < selectedUserNames.size() - 1) {
                userNames.append("\n");
            }
        }

        if(selectedUserNames.size() == 0) {
            ((Button)findViewById(R.id.btnUsers)).setText("Select Users");
        }
        else {
            ((Button)findViewById(R.id.btnUsers)).setText(userNames.toString());
        }
    }

    /**
     * Static, so the value outlives a single activity instance. onCreate resets it on a fresh
     * start, and save copies the date field into it before SaveTask reads it through
     * getInspectionDate.
     */
    public static String inspectionDate = "0000-00-00";

    /**
     * Kept in a field because both listeners and onPause call removeUpdates on it; onPause
     * therefore relies on onResume having run first.
     */
    public LocationManager locationManager;
    /**
     * Requests updates from each enabled provider with zero minimum time and distance, so a
     * reading is delivered as soon as one is available. A disabled provider is skipped. A
     * SecurityException, raised when location permission is not granted, is swallowed, leaving the
     * App coordinates empty.
     */
    public void registerLocationUpdates() {
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        try {
            // GPS and network are requested independently, so both listeners may be active at once
            // and both sets of App fields may be filled.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0, 0, gpsListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, networkListener);
            }
        }
        catch(SecurityException ex) {}
    }

    //Media
    public File mediaDir;
    /**
     * The grid and its adapter are recreated in onStart; updatePicturesLayout resizes this grid
     * whenever the attachment count changes.
     */
    public GridView picturesGrid;
    public PictureAdapter pictureAdapter;

    /**
     * Caches a grid cell's child views, looking each one up on first use and reusing it on later
     * binds of the same recycled cell.
     */
    public class PictureHolder {
        public TextView nameView = null;
        public ImageView pictureView = null, removeView = null;
        public View rowView;

        /**
         * The holder is attached to the cell as its tag by PictureAdapter, which is how a recycled
         * cell finds it again.
         */
        public PictureHolder(View rowView) {
            this.rowView = rowView;
        }

        /**
         * Lazy lookup: findViewById runs only the first time, later calls return the cached view.
         */
        public TextView getNameView() {
            if(nameView == null) {
                nameView = (TextView) rowView.findViewById(R.id.tvName);
            }
            return nameView;
        }

        public ImageView getPictureView() {
            if(pictureView == null) {
                pictureView = (ImageView) rowView.findViewById(R.id.ivPicture);
            }
            return pictureView;
        }

        public ImageView getRemoveView() {
            if(removeView == null) {
                removeView = (ImageView) rowView.findViewById(R.id.ivRemove);
            }
            return removeView;
        }
    }

    /**
     * Sizes the grid to one column per attachment so every cell sits in a single row, and hides
     * the whole pictures section when there is nothing to show.
     */
    public void updatePicturesLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // One column per picture, each sizeInDP wide
        int gridWidth = (int) (pictures.size() * sizeInDP * metrics.density);

        // The width is the count times 150 dp converted to pixels. Three attachments at density
        // 2.0 give 3 * 150 * 2.0 = 900 pixels; an empty list gives 0.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(gridWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(layoutParams);
        // The column count follows the list size, so adding or removing an attachment must be
        // followed by a call to this method to keep cells one per column.
        picturesGrid.setNumColumns(pictures.size());

        ((LinearLayout)findViewById(R.id.llPictures)).setVisibility( pictures.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Width in dp given to each attachment column by updatePicturesLayout.
     */
    private final int sizeInDP = 150;


    /**
     * Appends one numbered name row to the Ccsi list, up to ten rows. The view argument is unused,
     * so onCreate calls it with null when restoring or seeding rows.
     */
    public void addCcsi(View view) {
        final LinearLayout llCcsi = (LinearLayout)findViewById(R.id.llCcsi);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout llNew = (LinearLayout)layoutInflater.inflate(R.layout.community_inspection_ccsi_ptc, null);
        // Every row reuses the same etName id, so the framework's per-id state restore would give
        // all rows the same text. It is turned off, and the names travel through the Ccsi JSON in
        // the saved Bundle instead.
        llNew.findViewById(R.id.etName).setSaveEnabled(false);
        llCcsi.addView(llNew);

        TextView tvSerial = (TextView) llNew.findViewById(R.id.tvSerial);
        // The serial is the 1-based position, taken as the child count right after adding, so the
        // fourth row shows 4.
        tvSerial.setText(String.valueOf(llCcsi.getChildCount()));

        ((LinearLayout)findViewById(R.id.llCcsi)).setVisibility(View.VISIBLE);

        // Reaching ten rows hides the add button; the delete handler shows it again once the count
        // drops below ten.
        if(llCcsi.getChildCount() == 10) {
            ((Button)findViewById(R.id.btnAddCcsi)).setVisibility(View.GONE);
        }

        ((ImageView)llNew.findViewById(R.id.ivDelete)).setContentDescription(String.valueOf(llCcsi.getChildCount()));
        ((ImageView)llNew.findViewById(R.id.ivDelete)).setOnClickListener(new View.OnClickListener() {
            // The delete icon's content description holds the row's 1-based position. It is set
            // when the row is added and rewritten for all rows on every delete.
            public void onClick(View v) {
                // The position is parsed back from the icon's content description, the value
                // written when the row was added or last renumbered.
                int index = Integer.valueOf(((ImageView)v).getContentDescription().toString());
                LinearLayout llCcsi = (LinearLayout)findViewById(R.id.llCcsi);
                // Removal is at position minus one: with rows 1, 2 and 3, deleting the second
                // calls removeViewAt(1) and leaves two rows.
                llCcsi.removeViewAt(index - 1);

                // Renumbers the remaining rows and their icons so each stored position matches the
                // real one. Without it, after deleting row 2 of 3 the last icon would still hold 3
                // and point past the end.
                for(int i = 0; i < llCcsi.getChildCount(); i++) {
                    LinearLayout llCurrentCcsi = (LinearLayout) llCcsi.getChildAt(i);

                    TextView tvSerial = (TextView)llCurrentCcsi.findViewById(R.id.tvSerial);
                    tvSerial.setText(String.valueOf(i + 1));

                    ImageView ivDelete = (ImageView)llCurrentCcsi.findViewById(R.id.ivDelete);
                    ivDelete.setContentDescription(String.valueOf(i + 1));
                }

                // Dropping below ten rows makes the add button available again.
                if(llCcsi.getChildCount() < 10) {
                    ((Button)findViewById(R.id.btnAddCcsi)).setVisibility(View.VISIBLE);
                }

                // An empty list hides its container. onCreate seeds one row at start, but the user
                // may still delete it, and for a site visit save then accepts an empty name array.
                if(llCcsi.getChildCount() == 0) {
                    ((LinearLayout)findViewById(R.id.llCcsi)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Mirrors addCcsi for the Ptc list: same row layout, ten-row cap and renumbering on delete, so
     * a change to one usually belongs in both.
     */
    public void addPtc(View view) {
        final LinearLayout llPtc = (LinearLayout)findViewById(R.id.llPtc);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout llNew = (LinearLayout)layoutInflater.inflate(R.layout.community_inspection_ccsi_ptc, null);
        // Turned off for the same reason as in addCcsi: all rows share the etName id, and the
        // names are restored from the Ptc JSON.
        llNew.findViewById(R.id.etName).setSaveEnabled(false);
        llPtc.addView(llNew);

        TextView tvSerial = (TextView) llNew.findViewById(R.id.tvSerial);
        // The 1-based serial equals the child count after adding.
        tvSerial.setText(String.valueOf(llPtc.getChildCount()));

        ((LinearLayout)findViewById(R.id.llPtc)).setVisibility(View.VISIBLE);

        // Ten rows hide the Ptc add button.
        if(llPtc.getChildCount() == 10) {
            ((Button)findViewById(R.id.btnAddPtc)).setVisibility(View.GONE);
        }

        ((ImageView)llNew.findViewById(R.id.ivDelete)).setContentDescription(String.valueOf(llPtc.getChildCount()));
        ((ImageView)llNew.findViewById(R.id.ivDelete)).setOnClickListener(new View.OnClickListener() {
            // Reads the 1-based position stored on the icon, just as the Ccsi handler does.
            public void onClick(View v) {
                int index = Integer.valueOf(((ImageView)v).getContentDescription().toString());
                LinearLayout llPtc = (LinearLayout)findViewById(R.id.llPtc);
                // Converts the stored 1-based position to the 0-based child index.
                llPtc.removeViewAt(index - 1);

                // Renumbers serials and icon positions so later deletes remove the intended row.
                for(int i = 0; i < llPtc.getChildCount(); i++) {
                    LinearLayout llCurrentPtc = (LinearLayout) llPtc.getChildAt(i);

                    TextView tvSerial = (TextView)llCurrentPtc.findViewById(R.id.tvSerial);
                    tvSerial.setText(String.valueOf(i + 1));

                    ImageView ivDelete = (ImageView)llCurrentPtc.findViewById(R.id.ivDelete);
                    ivDelete.setContentDescription(String.valueOf(i + 1));
                }

                // Below ten rows the add button shows again.
                if(llPtc.getChildCount() < 10) {
                    ((Button)findViewById(R.id.btnAddPtc)).setVisibility(View.VISIBLE);
                }

                // No rows left hides the Ptc container.
                if(llPtc.getChildCount() == 0) {
                    ((LinearLayout)findViewById(R.id.llPtc)).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Binds each attachment path to a grid cell with a thumbnail or file-type icon, the file name
     * and a remove icon. It reads from the activity's pictures field, which is the list it was
     * constructed with.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> fileNames) {
            super(context, resource, textViewResourceId, fileNames);
            this.context = context;
        }

        /**
         * Called by the grid for each visible position; it works out the content from the path
         * alone, so no other per-item data is kept.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureHolder holder;

            // Inflates a cell only when there is no recycled view, storing the holder as its tag
            // so reused cells skip the lookups.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.community_inspection_picture, null);
                holder = new PictureHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (PictureHolder) convertView.getTag();
            }

            ImageView pictureView = holder.getPictureView();
            // Resets the image first so a recycled cell never shows the previous file's picture
            // while the new one loads, or when the new file is not an image.
            pictureView.setImageResource(R.mipmap.no_image);
            pictureView.setContentDescription(String.valueOf(position));

            String pictureName = pictures.get(position);

            // The file type is decided by the lower-cased extension: pdf gets a fixed icon, jpg,
            // jpeg and png are loaded as images, and anything else gets a generic document icon.
            if(pictureName.toLowerCase().endsWith(".pdf")) {
                pictureView.setImageResource(R.mipmap.pdf);
            }
            else if(pictureName.toLowerCase().endsWith(".jpg") || pictureName.toLowerCase().endsWith(".jpeg") || pictureName.toLowerCase().endsWith(".png")) {
                if(pictureName.startsWith("/")) {
                    pictureName = "file://" + pictureName;
                }

                // The path is also passed as a CacheKey signature, together with a 0.2 thumbnail,
                // the no-image placeholder and a cross-fade transition, and the result is loaded
                // into this cell.
                ImageLoader.with(CommunityInspection.this).load(pictureName).signature(new CacheKey(pictureName)).
                        thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(pictureView);
            }
            else {
                pictureView.setImageResource(R.mipmap.document);
            }

            ImageView removeView = holder.getRemoveView();
            // The position is stored on the icon because the click listener must know which entry
            // it belongs to; it is rewritten on every bind as cells are recycled.
            removeView.setContentDescription(String.valueOf(position));
            removeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = Integer.valueOf(((ImageView)v).getContentDescription().toString());
                    // Only files whose path contains mediaDir, the ones taken with the camera
                    // here, are deleted from disk; files from the gallery or the file chooser are
                    // only dropped from the list.
                    if(pictures.get(position).contains(mediaDir.getAbsolutePath())) {
                        File file = new File(pictures.get(position));
                        if (file.exists()) {
                            file.delete();
                        }
                    }

                    // Removes by index, then refreshes both the grid contents and its width so the
                    // row shrinks by one column.
                    pictures.remove(position);
                    pictureAdapter.notifyDataSetChanged();

                    updatePicturesLayout();
                }
            });

            // For images pictureName may carry the file prefix by now, but getName still returns
            // the last path segment, such as a.jpg.
            File file = new File(pictureName);
            holder.getNameView().setText(file.getName());

            return convertView;
        }
    }

    /**
     * Adds results from the camera, the gallery picker and the file chooser to pictures. Any
     * result other than RESULT_OK is ignored, and unknown request codes return before the shared
     * refresh at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Cancelled pickers and camera sessions return another code and change nothing.
        if (resultCode == RESULT_OK) {
            if(requestCode == App.cameraRequestCode) {
                // pictureName is set by takePhoto and kept in the saved Bundle, so it is still
                // known if the screen was recreated while the camera was open.
                if (pictureName == null || pictureName.equalsIgnoreCase("")) {
                    return;
                }

                File file = new File(mediaDir, pictureName);
                // If the camera wrote no file, the capture is dropped and nothing is listed.
                if (!file.exists()) {
                    return;
                }

                // The captured file goes through AppUtil's preparePicture and then compressImage
                // before its path is added.
                AppUtil.preparePicture(file);
                AppUtil.compressImage(file);

                pictures.add(file.getAbsolutePath());
            }
            else if(requestCode == App.galleryRequestCode) {
                // A multi-selection arrives as ClipData; a single pick leaves ClipData null and
                // carries its Uri in getData.
                ClipData clipData = imageReturnedIntent.getClipData();
                if(clipData == null) {
                    Cursor cursor = null;
                    try {
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Uri returnUri = imageReturnedIntent.getData();

                        cursor = getContentResolver().query(returnUri, projection, null, null, null);
                        // The file path is read from the MediaStore DATA column. A null cursor, a
                        // missing column, an empty result or a null path all end this branch
                        // without adding anything.
                        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                        if (columnIndex < 0 || !cursor.moveToFirst() || cursor.getString(columnIndex) == null)
                            return;

                        File file = new File(cursor.getString(columnIndex));
                        // Paths already attached are not added twice, so picking the same image
                        // again changes nothing.
                        if (!pictures.contains(file.getAbsolutePath())) {
                            pictures.add(file.getAbsolutePath());
                            // This single-pick branch refreshes here and returns, so it does not
                            // reach the shared refresh at the end.
                            pictureAdapter.notifyDataSetChanged();

                            updatePicturesLayout();
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                    // The finally block has already closed the cursor when this return runs.
                    return;
                }

                // Each ClipData item is resolved the same way; an item that cannot be resolved is
                // skipped with continue while the others are still added.
                for(int index = 0; index < clipData.getItemCount(); index++) {
                    ClipData.Item item = clipData.getItemAt(index);
                    Cursor cursor = null;

                    try {
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Uri returnUri = item.getUri();

                        cursor = getContentResolver().query(returnUri, projection, null, null, null);
                        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                        // Skipping rather than returning keeps the rest of a multi-selection.
                        if (columnIndex < 0 || !cursor.moveToFirst() || cursor.getString(columnIndex) == null)
                            continue;

                        File file = new File(cursor.getString(columnIndex));
                        if (!pictures.contains(file.getAbsolutePath())) {
                            pictures.add(file.getAbsolutePath());
                        }
                    } finally {
                        // finally runs on continue too, so each cursor opened in the loop is
                        // closed.
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }
            else if(requestCode == App.fileRequestCode) {
                // The file chooser returns its picks as a list of Uris under SELECTED_ITEMS; the
                // path part of each Uri becomes the stored file path, with duplicates skipped.
                ArrayList<Uri> files = imageReturnedIntent.getParcelableArrayListExtra("SELECTED_ITEMS");
                for(int index = 0; index < files.size(); index++) {
                    File file = new File(files.get(index).getPath());
                    if (!pictures.contains(file.getAbsolutePath())) {
                        pictures.add(file.getAbsolutePath());
                    }
                }
            }
            else {
                return;
            }

            // Shared refresh for the camera, multi-select gallery and file chooser branches.
            pictureAdapter.notifyDataSetChanged();
            updatePicturesLayout();
        }
    }

    /**
     * Runs before onStart and onResume, so it must settle which list pictures refers to before the
     * adapter is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_inspection);

        // finish() only marks the screen to close; the rest of onCreate still runs for this
        // instance.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // Restored state takes precedence over the intent, so edits made before recreation
        // survive.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            // Absent string keys restore as null, replacing the dash defaults.
            school = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            district = savedInstanceState.getInt("District", 0);
            workStartDate = savedInstanceState.getString("WorkStartDate");
            workEndDate = savedInstanceState.getString("WorkEndDate");
            workProgress = savedInstanceState.getString("WorkProgress");
            allUsers = savedInstanceState.getString("AllUsers");
            inspectionCode = savedInstanceState.getString("InspectionCode");

            inspectionDate = savedInstanceState.getString("Date");
            pictureName = savedInstanceState.getString("Picture");
            // The saved list replaces pictures before onStart builds the adapter, so the adapter
            // wraps the restored list.
            pictures = savedInstanceState.getStringArrayList("Pictures");
            // mediaDir is given a value here too, before onResume rebuilds it, using the same
            // folder path.
            mediaDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
        }
        else {
            // On a fresh start the header values come from intent extras; string extras that were
            // not supplied come back null.
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            school = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            district = intent.getIntExtra("District", 0);
            workStartDate = intent.getStringExtra("WorkStartDate");
            workEndDate = intent.getStringExtra("WorkEndDate");
            workProgress = intent.getStringExtra("WorkProgress");
            allUsers = intent.getStringExtra("AllUsers");
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);
        ((TextView) findViewById(R.id.tvStartDate)).setText(workStartDate);
        ((TextView) findViewById(R.id.tvEndDate)).setText(workEndDate);
        ((TextView) findViewById(R.id.tvProgress)).setText(workProgress + "%");

        // Each BoqItem pairs an id with a label. save and the Bundle store the id, which for most
        // lists here equals the label; the visit type uses the short ids CL and VS.
        visitTypeAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        visitTypeAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        visitTypeAdapter.add(new BoqItem("", "Select Visit Type"));
        // The ids CL and VS decide which sections are shown and which checks save runs.
        visitTypeAdapter.add(new BoqItem("CL", "Call Log"));
        visitTypeAdapter.add(new BoqItem("VS", "Site Visit"));
        final Spinner spnrVisitType = (Spinner) findViewById(R.id.spnrVisitType);
        spnrVisitType.setAdapter(visitTypeAdapter);

        activityAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        activityAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        activityAdapter.add(new BoqItem("", "Select Community Activity"));
        activityAdapter.add(new BoqItem("Introductory Meeting with School Community", "Introductory Meeting with School Community"));
        activityAdapter.add(new BoqItem("Cluster Training", "Cluster Training"));
        activityAdapter.add(new BoqItem("Community Review Meeting (CRM)", "Community Review Meeting (CRM)"));
        activityAdapter.add(new BoqItem("Follow-up meeting", "Follow-up meeting"));
        activityAdapter.add(new BoqItem("Conflict Resolution", "Conflict Resolution"));
        activityAdapter.add(new BoqItem("Customer Services/Whistle Blower", "Customer Services/Whistle Blower"));
        activityAdapter.add(new BoqItem("Community Inspection", "Community Inspection"));
        final Spinner spnrActivity = (Spinner) findViewById(R.id.spnrActivity);
        spnrActivity.setAdapter(activityAdapter);

        perceptionAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        perceptionAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        perceptionAdapter.add(new BoqItem("", "Select Work Perception"));
        perceptionAdapter.add(new BoqItem("Excellent", "Excellent"));
        perceptionAdapter.add(new BoqItem("Good", "Good"));
        perceptionAdapter.add(new BoqItem("Average", "Average"));
        perceptionAdapter.add(new BoqItem("Poor", "Poor"));
        final Spinner spnrWorkPerception = (Spinner) findViewById(R.id.spnrWorkPerception);
        spnrWorkPerception.setAdapter(perceptionAdapter);

        progressAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        progressAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        progressAdapter.add(new BoqItem("", "Select Work Progress"));
        progressAdapter.add(new BoqItem("On schedule", "On schedule"));
        progressAdapter.add(new BoqItem("Delayed", "Delayed"));
        progressAdapter.add(new BoqItem("Stopped", "Stopped"));
        final Spinner spnrConstructionWork = (Spinner) findViewById(R.id.spnrConstructionWork);
        spnrConstructionWork.setAdapter(progressAdapter);

        issuesAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        issuesAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        issuesAdapter.add(new BoqItem("", "Select"));
        issuesAdapter.add(new BoqItem("Yes", "Yes"));
        issuesAdapter.add(new BoqItem("No", "No"));
        final Spinner spnrIssues = (Spinner) findViewById(R.id.spnrIssues);
        spnrIssues.setAdapter(issuesAdapter);

        workIssuesAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        workIssuesAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        workIssuesAdapter.add(new BoqItem("", "Select Issue/Concern"));
        workIssuesAdapter.add(new BoqItem("Quality of work", "Quality of work"));
        workIssuesAdapter.add(new BoqItem("Pace of work", "Pace of work"));
        workIssuesAdapter.add(new BoqItem("Community conflict", "Community conflict"));
        workIssuesAdapter.add(new BoqItem("Scope of work", "Scope of work"));
        workIssuesAdapter.add(new BoqItem("Others", "Others"));
        final Spinner spnrWorkIssues = (Spinner) findViewById(R.id.spnrWorkIssues);
        spnrWorkIssues.setAdapter(workIssuesAdapter);

        // spnrTheme shares issuesAdapter, so it offers the same Yes and No options and its saved
        // id is matched against that adapter.
        final Spinner spnrTheme = (Spinner) findViewById(R.id.spnrTheme);
        spnrTheme.setAdapter(issuesAdapter);

        projectThemeAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        projectThemeAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        projectThemeAdapter.add(new BoqItem("", "Select Project Theme"));
        projectThemeAdapter.add(new BoqItem("Environment", "Environment"));
        projectThemeAdapter.add(new BoqItem("Health & Safety", "Health & Safety"));
        projectThemeAdapter.add(new BoqItem("WASH", "WASH"));
        projectThemeAdapter.add(new BoqItem("Construction & Renovation", "Construction & Renovation"));
        projectThemeAdapter.add(new BoqItem("Land Acquisition", "Land Acquisition"));
        projectThemeAdapter.add(new BoqItem("Gender Equity and Social Inclusion", "Gender Equity and Social Inclusion"));
        projectThemeAdapter.add(new BoqItem("Others", "Others"));
        final Spinner spnrProjectTheme = (Spinner) findViewById(R.id.spnrProjectTheme);
        spnrProjectTheme.setAdapter(projectThemeAdapter);

        projectStatusAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        projectStatusAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        projectStatusAdapter.add(new BoqItem("", "Select Project Status"));
        projectStatusAdapter.add(new BoqItem("Not agreed yet", "Not agreed yet"));
        projectStatusAdapter.add(new BoqItem("Agreed but not initiated", "Agreed but not initiated"));
        projectStatusAdapter.add(new BoqItem("In progress", "In progress"));
        projectStatusAdapter.add(new BoqItem("Completed", "Completed"));
        final Spinner spnrProjectStatus = (Spinner) findViewById(R.id.spnrProjectStatus);
        spnrProjectStatus.setAdapter(projectStatusAdapter);


        // A fresh start clears the static date left by any earlier instance; a restored one keeps
        // the date saved from the field.
        if(savedInstanceState == null) inspectionDate = "0000-00-00";
        if(inspectionDate.equalsIgnoreCase("") || inspectionDate.equalsIgnoreCase("0000-00-00")) {
            Calendar calendar = Calendar.getInstance();

            int year = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so one is added; month 3 and day 5 become -03-05
            // through the two-digit padding.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // Today's date is used whenever no real date is held, that is for an empty value or
            // the 0000-00-00 placeholder.
            inspectionDate = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
        }
        ((EditText) findViewById(R.id.etDate)).setText(inspectionDate);

        // Looks the platform checkbox drawable up by name at runtime and applies the resulting id
        // to each checkbox on the form.
        int id = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        ((CheckBox) findViewById(R.id.cb1A)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb1B)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb1C)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb3A)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb3B)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb4A)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb4B)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb4C)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cb4D)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cbNotify)).setButtonDrawable(id);
        ((CheckBox) findViewById(R.id.cbCritical)).setButtonDrawable(id);

        // Shows sections by visit type. VS opens the activity and name-row sections, plus the
        // inspection section when the activity spinner already holds Community Inspection. CL
        // opens the call log and inspection sections. The placeholder leaves all four hidden.
        spnrVisitType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((LinearLayout)findViewById(R.id.llActivity)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llCallLog)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llCommunityInspection)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llCcsiPtc)).setVisibility(View.GONE);

                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                // Everything is hidden first, so switching between visit types never leaves a
                // section of the other type visible.
                if(item.getId().equalsIgnoreCase("VS")) {
                    ((LinearLayout)findViewById(R.id.llActivity)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.llCcsiPtc)).setVisibility(View.VISIBLE);

                    Spinner spnrActivity = (Spinner) findViewById(R.id.spnrActivity);
                    BoqItem activity = activityAdapter.getItem(spnrActivity.getSelectedItemPosition());
                    if(activity.getId().equalsIgnoreCase("Community Inspection")) {
                        ((LinearLayout) findViewById(R.id.llCommunityInspection)).setVisibility(View.VISIBLE);
                    }

                    return;
                }

                if(item.getId().equalsIgnoreCase("CL")) {
                    ((LinearLayout)findViewById(R.id.llCallLog)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.llCommunityInspection)).setVisibility(View.VISIBLE);
                    return;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Shows at most one of the four activity-specific sections, chosen by the activity id;
        // other activities, such as Cluster Training, show none of them.
        spnrActivity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((LinearLayout)findViewById(R.id.llIntroductoryMeeting)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llReviewMeeting)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llFollowUpMeeting)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llCommunityInspection)).setVisibility(View.GONE);

                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                if(item.getId().equalsIgnoreCase("Introductory Meeting with School Community")) {
                    ((LinearLayout)findViewById(R.id.llIntroductoryMeeting)).setVisibility(View.VISIBLE);
                    return;
                }

                if(item.getId().equalsIgnoreCase("Community Review Meeting (CRM)")) {
                    ((LinearLayout)findViewById(R.id.llReviewMeeting)).setVisibility(View.VISIBLE);
                    return;
                }

                if(item.getId().equalsIgnoreCase("Follow-up meeting")) {
                    ((LinearLayout)findViewById(R.id.llFollowUpMeeting)).setVisibility(View.VISIBLE);
                    return;
                }

                if(item.getId().equalsIgnoreCase("Community Inspection")) {
                    ((LinearLayout)findViewById(R.id.llCommunityInspection)).setVisibility(View.VISIBLE);
                    return;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Yes reveals the work-issue spinner; any other choice hides it together with its comment
        // field.
        spnrIssues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                if(item.getId().equalsIgnoreCase("Yes")) {
                    ((Spinner)findViewById(R.id.spnrWorkIssues)).setVisibility(View.VISIBLE);
                    return;
                }

                ((Spinner)findViewById(R.id.spnrWorkIssues)).setVisibility(View.GONE);
                ((EditText)findViewById(R.id.etWorkIssues)).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Others reveals a free-text field for the issue; the inspection checks in save then
        // require that text.
        spnrWorkIssues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                if(item.getId().equalsIgnoreCase("Others")) {
                    ((EditText)findViewById(R.id.etWorkIssues)).setVisibility(View.VISIBLE);
                    return;
                }

                ((EditText)findViewById(R.id.etWorkIssues)).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Yes reveals the project theme spinner and the status section; any other choice hides
        // them and the theme comment field.
        spnrTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                if(item.getId().equalsIgnoreCase("Yes")) {
                    ((Spinner)findViewById(R.id.spnrProjectTheme)).setVisibility(View.VISIBLE);
                    ((LinearLayout)findViewById(R.id.llProjectStatus)).setVisibility(View.VISIBLE);
                    return;
                }

                ((Spinner)findViewById(R.id.spnrProjectTheme)).setVisibility(View.GONE);
                ((EditText)findViewById(R.id.etProjectTheme)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.llProjectStatus)).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Others reveals a free-text field for the project theme, which save then requires in the
        // inspection checks.
        spnrProjectTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                BoqItem item = (BoqItem)parent.getItemAtPosition(pos);

                if(item.getId().equalsIgnoreCase("Others")) {
                    ((EditText)findViewById(R.id.etProjectTheme)).setVisibility(View.VISIBLE);
                    return;
                }

                ((EditText)findViewById(R.id.etProjectTheme)).setVisibility(View.GONE);
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });


        ((CheckBox)findViewById(R.id.cbNotify)).setOnClickListener(new View.OnClickListener() {
            // Checking shows the user picker with the current selection. Unchecking hides it and
            // resets the button text but keeps selectedUserNames, so checking again shows the
            // earlier picks.
            public void onClick(View v) {
                if(((CheckBox)findViewById(R.id.cbNotify)).isChecked()) {
                    ((LinearLayout)findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);

                    updateSelectedUsersButton();
                }
                else {
                    ((Button)findViewById(R.id.btnUsers)).setText("Select Users");
                    ((LinearLayout)findViewById(R.id.llUsers)).setVisibility(View.GONE);
                }
            }
        });

        //Loading All Users

        try {
            // allUsers must be a JSON array of objects with Id, Type, Name, Districts and Schools
            // fields. If it does not parse at all, users stays empty and the picker offers nobody.
            JSONArray arr = new JSONArray(allUsers);
            users.clear();

            for(int i = 0; i < arr.length(); i++) {
                // Each user is parsed in its own try, so one bad entry, such as a missing field or
                // a non-numeric district, skips only that user.
                try {
                String userId = arr.getJSONObject(i).getString("Id");
                String type = arr.getJSONObject(i).getString("Type");

                String name = arr.getJSONObject(i).getString("Name");

                String districts = arr.getJSONObject(i).getString("Districts");
                String schools = arr.getJSONObject(i).getString("Schools");

                // Districts and Schools are comma-separated integer lists.
                String[] districtArray = districts.split(",");
                String[] schoolArray = schools.split(",");

                // A user matches the district if any listed number equals this screen's district:
                // with Districts 3,7 and district 7 the loop stops at the second entry. An empty
                // Districts string splits into one empty entry, which fails to parse and drops the
                // user.
                int districtAuthorized = 0;
                for(int x = 0; x < districtArray.length; x++) {
                    int userDistrict = Integer.valueOf(districtArray[x]);
                    if( userDistrict == district) {
                        districtAuthorized = 1;
                        break;
                    }
                }

                // An empty school list means the user covers all schools of the district
                int schoolAuthorized = 1;
                // A non-empty list must contain schoolId: with Schools 12,40 only school 12 or 40
                // qualifies, and a non-numeric entry drops the user through the inner catch.
                if(!schools.equalsIgnoreCase("")) {
                    schoolAuthorized = 0;
                    for(int x = 0; x < schoolArray.length; x++) {
                        int userSchool = Integer.valueOf(schoolArray[x]);
                        if( userSchool == schoolId) {
                            schoolAuthorized = 1;
                            break;
                        }
                    }
                }

                if(districtAuthorized == 1 && schoolAuthorized == 1) {
                    // Type codes 6 to 9 are replaced by short labels; any other code stays as
                    // given, so a type of 5 shows as the name, a dash and 5.
                    if(type.equalsIgnoreCase("6")) {
                        type = "PCE";
                    }
                    else if(type.equalsIgnoreCase("7")) {
                        type = "DM";
                    }
                    else if(type.equalsIgnoreCase("8")) {
                        type = "SDE";
                    }
                    else if(type.equalsIgnoreCase("9")) {
                        type = "DE";
                    }

                    // The BoqItem id is the user id, later joined into the comma-separated Users
                    // value.
                    users.add(new BoqItem(userId, name + " - " + type));
                }
                } catch (Exception skipped) {
                }
            }

        } catch (Exception e) {
        }


        // Restores selections and text only after the adapters, listeners and user list exist,
        // because both the spinner lookups and the user mapping depend on them.
        if(savedInstanceState != null) {
            String visitType = savedInstanceState.getString("VisitType");
            String activityCode = savedInstanceState.getString("Activity");
            String workPerception = savedInstanceState.getString("WorkPerception");
            String constructionWork = savedInstanceState.getString("ConstructionWork");
            String issues = savedInstanceState.getString("Issues");
            String workIssues = savedInstanceState.getString("WorkIssues");
            String theme = savedInstanceState.getString("Theme");
            String projectTheme = savedInstanceState.getString("ProjectTheme");
            String projectStatus = savedInstanceState.getString("ProjectStatus");

            if(!visitType.equalsIgnoreCase("")) {
                // Each saved id is looked up from index 1, skipping the placeholder. setSelection
                // then fires the listeners above, which reopen the dependent sections.
                for(int index = 1; index < visitTypeAdapter.getCount(); index++) {
                    if (visitTypeAdapter.getItem(index).getId().equalsIgnoreCase(visitType)) {
                        spnrVisitType.setSelection(index);
                        break;
                    }
                }
            }
            if(!activityCode.equalsIgnoreCase("")) {
                for(int index = 1; index < activityAdapter.getCount(); index++) {
                    if (activityAdapter.getItem(index).getId().equalsIgnoreCase(activityCode)) {
                        spnrActivity.setSelection(index);
                        break;
                    }
                }
            }
            if(!workPerception.equalsIgnoreCase("")) {
                for(int index = 1; index < perceptionAdapter.getCount(); index++) {
                    if (perceptionAdapter.getItem(index).getId().equalsIgnoreCase(workPerception)) {
                        spnrWorkPerception.setSelection(index);
                        break;
                    }
                }
            }
            if(!constructionWork.equalsIgnoreCase("")) {
                for(int index = 1; index < progressAdapter.getCount(); index++) {
                    if (progressAdapter.getItem(index).getId().equalsIgnoreCase(constructionWork)) {
                        spnrConstructionWork.setSelection(index);
                        break;
                    }
                }
            }
            if(!issues.equalsIgnoreCase("")) {
                for(int index = 1; index < issuesAdapter.getCount(); index++) {
                    if (issuesAdapter.getItem(index).getId().equalsIgnoreCase(issues)) {
                        spnrIssues.setSelection(index);
                        break;
                    }
                }
            }
            if(!workIssues.equalsIgnoreCase("")) {
                for(int index = 1; index < workIssuesAdapter.getCount(); index++) {
                    if (workIssuesAdapter.getItem(index).getId().equalsIgnoreCase(workIssues)) {
                        spnrWorkIssues.setSelection(index);
                        break;
                    }
                }
            }
            if(!theme.equalsIgnoreCase("")) {
                for(int index = 1; index < issuesAdapter.getCount(); index++) {
                    if (issuesAdapter.getItem(index).getId().equalsIgnoreCase(theme)) {
                        spnrTheme.setSelection(index);
                        break;
                    }
                }
            }
            if(!projectTheme.equalsIgnoreCase("")) {
                for(int index = 1; index < projectThemeAdapter.getCount(); index++) {
                    if (projectThemeAdapter.getItem(index).getId().equalsIgnoreCase(projectTheme)) {
                        spnrProjectTheme.setSelection(index);
                        break;
                    }
                }
            }
            if(!projectStatus.equalsIgnoreCase("")) {
                for(int index = 1; index < projectStatusAdapter.getCount(); index++) {
                    if (projectStatusAdapter.getItem(index).getId().equalsIgnoreCase(projectStatus)) {
                        spnrProjectStatus.setSelection(index);
                        break;
                    }
                }
            }

            // Only the value Y sets a box; any other value leaves it at the layout's initial
            // state.
            if(savedInstanceState.getString("1A").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb1A)).setChecked(true);
            }
            if(savedInstanceState.getString("1B").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb1B)).setChecked(true);
            }
            if(savedInstanceState.getString("1C").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb1C)).setChecked(true);
            }
            if(savedInstanceState.getString("3A").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb3A)).setChecked(true);
            }
            if(savedInstanceState.getString("3B").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb3B)).setChecked(true);
            }
            if(savedInstanceState.getString("4A").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb4A)).setChecked(true);
            }
            if(savedInstanceState.getString("4B").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb4B)).setChecked(true);
            }
            if(savedInstanceState.getString("4C").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb4C)).setChecked(true);
            }
            if(savedInstanceState.getString("4D").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cb4D)).setChecked(true);
            }
            if(savedInstanceState.getString("Critical").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cbCritical)).setChecked(true);
            }

            ((EditText)findViewById(R.id.etPerson)).setText(savedInstanceState.getString("Person"));
            ((EditText)findViewById(R.id.etDesignation)).setText(savedInstanceState.getString("Designation"));
            ((EditText)findViewById(R.id.etContactNo)).setText(savedInstanceState.getString("ContactNo"));

            ((EditText)findViewById(R.id.etWorkIssues)).setText(savedInstanceState.getString("IssuesComments"));
            ((EditText)findViewById(R.id.etProjectTheme)).setText(savedInstanceState.getString("ThemeComments"));

            ((EditText)findViewById(R.id.etObservations)).setText(savedInstanceState.getString("Observations"));

            // Restores the notify choice, opens the user section and rebuilds the selection from
            // the saved ids.
            if(savedInstanceState.getString("Notify").equalsIgnoreCase("Y")) {
                ((CheckBox)findViewById(R.id.cbNotify)).setChecked(true);
                ((LinearLayout)findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);


                String usersStr = savedInstanceState.getString("Users");
                // Users is the comma-separated id list written by onSaveInstanceState; each id is
                // mapped back to its user to rebuild selectedUserNames and the button text,
                // joining the BoqItem string forms with newlines.
                String[] usersArr = usersStr.split(",");
                StringBuilder userNames = new StringBuilder();
                for(int i = 0; i < usersArr.length; i++) {
                    for(int x = 0; x < users.size(); x++) {
                        if(users.get(x).getId().equalsIgnoreCase(usersArr[i])) {
                            userNames.append(users.get(x));
                            selectedUserNames.add(users.get(x).name);
                            break;
                        }
                    }
                    if(i < usersArr.length - 1) {
                        userNames.append("\n");
                    }
                }
                if(usersArr.length == 0) {
                    ((Button)findViewById(R.id.btnUsers)).setText("Select Users");
                }
                else {
                    ((Button)findViewById(R.id.btnUsers)).setText(userNames.toString());
                }
            }


            // Adds one row per saved name, then fills the rows in order. A missing or malformed
            // value skips the whole step, and the seeding at the end of onCreate then adds one
            // empty row.
            try {
                JSONArray arr = new JSONArray(savedInstanceState.getString("Ccsi"));
                for(int index = 0; index < arr.length(); index++) {
                    addCcsi(null);
                }
                LinearLayout llCcsi = (LinearLayout)findViewById(R.id.llCcsi);
                for(int i = 0; i < llCcsi.getChildCount(); i++) {
                    LinearLayout llCurrentCcsi = (LinearLayout)llCcsi.getChildAt(i);
                    ((EditText)llCurrentCcsi.findViewById(R.id.etName)).setText(arr.getString(i));
                }
            }
            catch(Exception e) {}

            // Same restore for the Ptc rows, with the same fallback.
            try {
                JSONArray arr = new JSONArray(savedInstanceState.getString("Ptc"));
                for(int index = 0; index < arr.length(); index++) {
                    addPtc(null);
                }
                LinearLayout llPtc = (LinearLayout)findViewById(R.id.llPtc);
                for(int i = 0; i < llPtc.getChildCount(); i++) {
                    LinearLayout llCurrentPtc = (LinearLayout)llPtc.getChildAt(i);
                    ((EditText)llCurrentPtc.findViewById(R.id.etName)).setText(arr.getString(i));
                }
            }
            catch(Exception e) {}
        }

        // Keeps a restored code; otherwise the current time in milliseconds becomes the code and
        // names the output folder Community followed by that number.
        if(inspectionCode.equalsIgnoreCase("")){
            inspectionCode = String.valueOf(System.currentTimeMillis());
        }

        // Coordinates left by an earlier screen are cleared so this form only uses readings
        // received while it is open.
        App.gpsLatitude = "";
        App.gpsLongitude = "";
        App.networkLatitude = "";
        App.networkLongitude = "";

        ((ImageButton)findViewById(R.id.btnCalendar)).setVisibility(View.GONE);

        // Seeds one empty row in each list when nothing was restored, so the form always opens
        // with at least one row per list.
        if(((LinearLayout)findViewById(R.id.llCcsi)).getChildCount() == 0) {
            addCcsi(null);
        }
        if(((LinearLayout)findViewById(R.id.llPtc)).getChildCount() == 0) {
            addPtc(null);
        }
    }

    /**
     * Runs on every return to the foreground, after onStart.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Same check as in onCreate, repeated on each resume.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // Creates the humqadam folder under external storage if needed; takePhoto only proceeds
        // when it exists.
        String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        mediaDir = new File(dirPath);
        mediaDir.mkdirs();

        updatePicturesLayout();
        // Permission handling is delegated to AppUtil. The location request that follows only
        // succeeds once permission is granted; otherwise its SecurityException is swallowed.
        AppUtil.checkPermissions(this, this);

        // Registers afresh each time because onPause removes both listeners.
        registerLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both providers while the screen is not in front.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    /**
     * Saves every spinner by its id, every checkbox as Y or N, all text fields, the name rows as
     * JSON arrays and the chosen users as ids, under the keys onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Spinner spnrVisitType = (Spinner) findViewById(R.id.spnrVisitType);
        BoqItem visitType = visitTypeAdapter.getItem(spnrVisitType.getSelectedItemPosition());

        Spinner spnrActivity = (Spinner) findViewById(R.id.spnrActivity);
        BoqItem activity = activityAdapter.getItem(spnrActivity.getSelectedItemPosition());

        Spinner spnrWorkPerception = (Spinner) findViewById(R.id.spnrWorkPerception);
        BoqItem workPerception = perceptionAdapter.getItem(spnrWorkPerception.getSelectedItemPosition());

        Spinner spnrConstructionWork = (Spinner) findViewById(R.id.spnrConstructionWork);
        BoqItem constructionWork = progressAdapter.getItem(spnrConstructionWork.getSelectedItemPosition());

        Spinner spnrIssues = (Spinner) findViewById(R.id.spnrIssues);
        BoqItem issues = issuesAdapter.getItem(spnrIssues.getSelectedItemPosition());

        Spinner spnrWorkIssues = (Spinner) findViewById(R.id.spnrWorkIssues);
        BoqItem workIssues = workIssuesAdapter.getItem(spnrWorkIssues.getSelectedItemPosition());

        Spinner spnrTheme = (Spinner) findViewById(R.id.spnrTheme);
        BoqItem theme = issuesAdapter.getItem(spnrTheme.getSelectedItemPosition());

        Spinner spnrProjectTheme = (Spinner) findViewById(R.id.spnrProjectTheme);
        BoqItem projectTheme = projectThemeAdapter.getItem(spnrProjectTheme.getSelectedItemPosition());

        Spinner spnrProjectStatus = (Spinner) findViewById(R.id.spnrProjectStatus);
        BoqItem projectStatus = projectStatusAdapter.getItem(spnrProjectStatus.getSelectedItemPosition());

        // Names are turned back into ids the same way save does, comma-joined: two chosen users
        // with ids 4 and 9 give 4,9.
        String selectedUserCodes = "";
        for(int i = 0; i < selectedUserNames.size(); i++) {
            for(int x = 0; x < users.size(); x++) {
                if(users.get(x).name.equalsIgnoreCase(selectedUserNames.get(i))) {
                    if(!selectedUserCodes.equalsIgnoreCase("")) {
                        selectedUserCodes += ",";
                    }
                    selectedUserCodes += users.get(x).id;
                }
            }
        }

        // Rows are saved even when empty, so the restored form has the same number of rows.
        LinearLayout llCcsi = (LinearLayout)findViewById(R.id.llCcsi);
        JSONArray ccsi = new JSONArray();
        for(int i = 0; i < llCcsi.getChildCount(); i++) {
            LinearLayout llCurrentCcsi = (LinearLayout)llCcsi.getChildAt(i);
            String name = ((EditText)llCurrentCcsi.findViewById(R.id.etName)).getText().toString();
            ccsi.put(name);
        }

        LinearLayout llPtc = (LinearLayout)findViewById(R.id.llPtc);
        JSONArray ptc = new JSONArray();
        for(int i = 0; i < llPtc.getChildCount(); i++) {
            LinearLayout llCurrentPtc = (LinearLayout)llPtc.getChildAt(i);
            String name = ((EditText)llCurrentPtc.findViewById(R.id.etName)).getText().toString();
            ptc.put(name);
        }

        // The header values are saved as well, so a recreated screen does not depend on the
        // launching intent.
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putInt("District", district);
        savedInstanceState.putString("School", school);
        savedInstanceState.putString("Code", emisCode);
        savedInstanceState.putString("InspectionCode", inspectionCode);
        savedInstanceState.putString("AllUsers", allUsers);
        savedInstanceState.putString("WorkStartDate", workStartDate);
        savedInstanceState.putString("WorkEndDate", workEndDate);
        savedInstanceState.putString("WorkProgress", workProgress);

        savedInstanceState.putString("VisitType", visitType.getId());
        savedInstanceState.putString("Date", ((EditText) findViewById(R.id.etDate)).getText().toString());
        savedInstanceState.putString("Person", ((EditText) findViewById(R.id.etPerson)).getText().toString());
        savedInstanceState.putString("Designation", ((EditText) findViewById(R.id.etDesignation)).getText().toString());
        savedInstanceState.putString("ContactNo", ((EditText) findViewById(R.id.etContactNo)).getText().toString());
        savedInstanceState.putString("Activity", activity.getId());

        savedInstanceState.putString("1A", ((CheckBox) findViewById(R.id.cb1A)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("1B", ((CheckBox) findViewById(R.id.cb1B)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("1C", ((CheckBox) findViewById(R.id.cb1C)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("3A", ((CheckBox) findViewById(R.id.cb3A)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("3B", ((CheckBox) findViewById(R.id.cb3B)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("4A", ((CheckBox) findViewById(R.id.cb4A)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("4B", ((CheckBox) findViewById(R.id.cb4B)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("4C", ((CheckBox) findViewById(R.id.cb4C)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("4D", ((CheckBox) findViewById(R.id.cb4D)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("WorkPerception", workPerception.getId());
        savedInstanceState.putString("ConstructionWork", constructionWork.getId());
        savedInstanceState.putString("Issues", issues.getId());
        savedInstanceState.putString("WorkIssues", workIssues.getId());
        savedInstanceState.putString("IssuesComments", ((EditText) findViewById(R.id.etWorkIssues)).getText().toString());

        savedInstanceState.putString("Theme", theme.getId());
        savedInstanceState.putString("ProjectTheme", projectTheme.getId());
        savedInstanceState.putString("ThemeComments", ((EditText) findViewById(R.id.etProjectTheme)).getText().toString());
        savedInstanceState.putString("ProjectStatus", projectStatus.getId());
        savedInstanceState.putString("Ccsi", ccsi.toString());
        savedInstanceState.putString("Ptc", ptc.toString());
        savedInstanceState.putString("Observations", ((EditText) findViewById(R.id.etObservations)).getText().toString());
        savedInstanceState.putString("Critical", ((CheckBox)findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N");

        savedInstanceState.putString("Notify", ((CheckBox)findViewById(R.id.cbNotify)).isChecked() ? "Y" : "N");
        savedInstanceState.putString("Users", selectedUserCodes);

        savedInstanceState.putString("Picture", pictureName);
        // pictures and the pending camera file name are saved so the attachments and an open
        // capture survive recreation.
        savedInstanceState.putStringArrayList("Pictures", pictures);

        // The state is filled in before the base class call.
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Builds a new adapter around the current pictures list each time the screen starts and sizes
     * the grid for it.
     */
    public void onStart() {
        super.onStart();

        picturesGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.community_inspection_picture, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);

        updatePicturesLayout();
    }

    public void pickDate(final View view) {
    }

    /**
     * Opens the file chooser in multiple-selection mode, limited to the listed extensions; the
     * picks come back under fileRequestCode.
     */
    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        // The allowed extensions are separated by semicolons.
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(intent, App.fileRequestCode);
    }

    /**
     * Opens an image picker that may return several images; the result arrives as ClipData or as a
     * single Uri, and onActivityResult handles both.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Allowing multiple selection is what makes the ClipData branch in onActivityResult
        // reachable.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult( Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    /**
     * Validates the form in a fixed order, stopping at the first problem with a toast and, where
     * possible, focus on that field. Only when every check passes does it lock the button and
     * start SaveTask.
     */
    public void save(View view) {
        // The first tap with no coordinates at all only shows a wait message; the flag lets a
        // later tap proceed whatever the location state.
        if(App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") &&
                App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase("") && !locationRequested) {
            Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
            locationRequested = true;
            return;
        }
        // The date field is copied into the static inspectionDate before any check, so it is
        // updated even when a later check stops the save.
        inspectionDate = ((EditText) findViewById(R.id.etDate)).getText().toString();
        Spinner spnrVisitType = (Spinner) findViewById(R.id.spnrVisitType);
        BoqItem visitType = visitTypeAdapter.getItem(spnrVisitType.getSelectedItemPosition());
        String person = ((EditText) findViewById(R.id.etPerson)).getText().toString();
        String designation = ((EditText) findViewById(R.id.etDesignation)).getText().toString();
        String contactNo = ((EditText) findViewById(R.id.etContactNo)).getText().toString();

        Spinner spnrActivity = (Spinner) findViewById(R.id.spnrActivity);
        BoqItem activity = activityAdapter.getItem(spnrActivity.getSelectedItemPosition());

        Spinner spnrWorkPerception = (Spinner) findViewById(R.id.spnrWorkPerception);
        BoqItem workPerception = perceptionAdapter.getItem(spnrWorkPerception.getSelectedItemPosition());

        Spinner spnrConstructionWork = (Spinner) findViewById(R.id.spnrConstructionWork);
        BoqItem constructionWork = progressAdapter.getItem(spnrConstructionWork.getSelectedItemPosition());

        Spinner spnrIssues = (Spinner) findViewById(R.id.spnrIssues);
        BoqItem issues = issuesAdapter.getItem(spnrIssues.getSelectedItemPosition());

        Spinner spnrWorkIssues = (Spinner) findViewById(R.id.spnrWorkIssues);
        BoqItem workIssues = workIssuesAdapter.getItem(spnrWorkIssues.getSelectedItemPosition());

        Spinner spnrTheme = (Spinner) findViewById(R.id.spnrTheme);
        BoqItem theme = issuesAdapter.getItem(spnrTheme.getSelectedItemPosition());

        Spinner spnrProjectTheme = (Spinner) findViewById(R.id.spnrProjectTheme);
        BoqItem projectTheme = projectThemeAdapter.getItem(spnrProjectTheme.getSelectedItemPosition());

        Spinner spnrProjectStatus = (Spinner) findViewById(R.id.spnrProjectStatus);
        BoqItem projectStatus = projectStatusAdapter.getItem(spnrProjectStatus.getSelectedItemPosition());

        String visitTypeCode = visitType.getId();
        String activityCode = activity.getId();
        String workPerceptionCode = workPerception.getId();
        String constructionWorkCode = constructionWork.getId();
        String issuesCode = issues.getId();
        String workIssuesCode = workIssues.getId();
        String issueComments = ((EditText) findViewById(R.id.etWorkIssues)).getText().toString();

        String themeCode = theme.getId();
        String projectThemeCode = projectTheme.getId();
        String themeComments = ((EditText) findViewById(R.id.etProjectTheme)).getText().toString();
        String projectStatusCode = projectStatus.getId();

        // The name arrays start empty and are filled only by the site visit checks below.
        LinearLayout llCcsi = (LinearLayout)findViewById(R.id.llCcsi);
        JSONArray ccsi = new JSONArray();
        LinearLayout llPtc = (LinearLayout)findViewById(R.id.llPtc);
        JSONArray ptc = new JSONArray();

        // A placeholder visit type stops everything else.
        if(visitTypeCode.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Visit Type.", Toast.LENGTH_SHORT).show();
            spnrVisitType.requestFocus();
            return;
        }

        // VS needs an activity; CL needs the called person's name, designation and contact number.
        if(visitTypeCode.equalsIgnoreCase("VS")) {
            if(activityCode.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please select the Community Activity.", Toast.LENGTH_SHORT).show();
                spnrActivity.requestFocus();
                return;
            }
        }
        else if(visitTypeCode.equalsIgnoreCase("CL")) {
            if(person.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Name of Person Called.", Toast.LENGTH_SHORT).show();
                ((EditText) findViewById(R.id.etPerson)).requestFocus();
                return;
            }

            if(designation.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Designation of Person Called.", Toast.LENGTH_SHORT).show();
                ((EditText) findViewById(R.id.etDesignation)).requestFocus();
                return;
            }

            if(contactNo.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Contact No of Person Called.", Toast.LENGTH_SHORT).show();
                ((EditText) findViewById(R.id.etContactNo)).requestFocus();
                return;
            }
        }

        // The inspection questions apply to call logs and to any visit whose activity is Community
        // Inspection.
        if(visitTypeCode.equalsIgnoreCase("CL") || activityCode.equalsIgnoreCase("Community Inspection")) {
            if (workPerceptionCode.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please select Community Perception of Construction work.", Toast.LENGTH_SHORT).show();
                spnrWorkPerception.requestFocus();
                return;
            }

            if (constructionWorkCode.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please select Progress of construction work.", Toast.LENGTH_SHORT).show();
                spnrConstructionWork.requestFocus();
                return;
            }

            if (issuesCode.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Is there any issue/concern?.", Toast.LENGTH_SHORT).show();
                spnrIssues.requestFocus();
                return;
            }

            // The work-issue choice is required only when the Issues answer is Yes.
            if (issuesCode.equalsIgnoreCase("Yes")) {
                if (workIssuesCode.equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please select the Work Issues.", Toast.LENGTH_SHORT).show();
                    spnrWorkIssues.requestFocus();
                    return;
                }
            }

            // This check reads the work-issue spinner as it stands, whatever Issues holds.
            if (workIssuesCode.equalsIgnoreCase("Others")) {
                if (issueComments.equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please enter the Issue/Concerns.", Toast.LENGTH_SHORT).show();
                    ((EditText) findViewById(R.id.etWorkIssues)).requestFocus();
                    return;
                }
            }

            if (themeCode.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please select Project Theme.", Toast.LENGTH_SHORT).show();
                spnrTheme.requestFocus();
                return;
            }

            if (themeCode.equalsIgnoreCase("Yes")) {
                if (projectThemeCode.equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please select the Project Theme.", Toast.LENGTH_SHORT).show();
                    spnrProjectTheme.requestFocus();
                    return;
                }
            }

            if (projectThemeCode.equalsIgnoreCase("Others")) {
                if (themeComments.equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please enter the Project Theme Comments.", Toast.LENGTH_SHORT).show();
                    ((EditText) findViewById(R.id.etProjectTheme)).requestFocus();
                    return;
                }
            }
        }

        // For site visits every name row must be filled; the toast gives the 1-based row number.
        // For call logs both arrays stay empty and serialise as [].
        if(visitTypeCode.equalsIgnoreCase("VS")) {
            boolean error = false;
            for (int i = 0; i < llCcsi.getChildCount(); i++) {
                LinearLayout llCurrentCcsi = (LinearLayout) llCcsi.getChildAt(i);
                EditText etCcsi = (EditText) llCurrentCcsi.findViewById(R.id.etName);

                // Stopping at the first empty row leaves the arrays partly filled, but the error
                // return below discards them.
                if (etCcsi.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please enter the CCSI Name # " + String.valueOf(i + 1), Toast.LENGTH_SHORT).show();
                    error = true;
                    break;
                }
                ccsi.put(etCcsi.getText().toString());
            }
            if(error) {
                return;
            }

            for (int i = 0; i < llPtc.getChildCount(); i++) {
                LinearLayout llCurrentPtc = (LinearLayout) llPtc.getChildAt(i);
                EditText etPtc = (EditText) llCurrentPtc.findViewById(R.id.etName);

                if (etPtc.getText().toString().equalsIgnoreCase("")) {
                    Toast.makeText(getBaseContext(), "Please enter the SC/PTC Name # " + String.valueOf(i + 1), Toast.LENGTH_SHORT).show();
                    error = true;
                    break;
                }
                ptc.put(etPtc.getText().toString());
            }

            if(error) {
                return;
            }
        }

        String introductoryMeeting = "";
        String reviewMeeting = "";
        String followUpMeeting = "";

        // Checked boxes of the chosen activity are joined with commas in a fixed order: 1A and 1C
        // give FGD,SOR signing. Boxes of other activities are ignored, leaving their strings
        // empty.
        if(activityCode.equalsIgnoreCase("Introductory Meeting with School Community")) {
            if(((CheckBox) findViewById(R.id.cb1A)).isChecked()) {
                introductoryMeeting = "FGD";
            }
            if(((CheckBox) findViewById(R.id.cb1B)).isChecked()) {
                // A comma is added only when something is already in the string, so no value
                // starts with a comma.
                introductoryMeeting += !introductoryMeeting.equalsIgnoreCase("") ? "," : "";
                introductoryMeeting += "CCSI Formation";
            }
            if(((CheckBox) findViewById(R.id.cb1C)).isChecked()) {
                introductoryMeeting += !introductoryMeeting.equalsIgnoreCase("") ? "," : "";
                introductoryMeeting += "SOR signing";
            }
        }
        else if(activityCode.equalsIgnoreCase("Community Review Meeting (CRM)")) {
            if(((CheckBox) findViewById(R.id.cb3A)).isChecked()) {
                reviewMeeting = "First CRM";
            }
            if(((CheckBox) findViewById(R.id.cb3B)).isChecked()) {
                reviewMeeting += !reviewMeeting.equalsIgnoreCase("") ? "," : "";
                reviewMeeting += "Second CRM";
            }
        }
        else if(activityCode.equalsIgnoreCase("Follow-up meeting")) {
            if(((CheckBox) findViewById(R.id.cb4A)).isChecked()) {
                followUpMeeting = "SOR Follow-up";
            }
            if(((CheckBox) findViewById(R.id.cb4B)).isChecked()) {
                followUpMeeting += !followUpMeeting.equalsIgnoreCase("") ? "," : "";
                followUpMeeting += "Cluster Training Follow-up";
            }
            if(((CheckBox) findViewById(R.id.cb4C)).isChecked()) {
                followUpMeeting += !followUpMeeting.equalsIgnoreCase("") ? "," : "";
                followUpMeeting += "Follow-up Meetings";
            }
            if(((CheckBox) findViewById(R.id.cb4D)).isChecked()) {
                followUpMeeting += !followUpMeeting.equalsIgnoreCase("") ? "," : "";
                followUpMeeting += "Post Completion Follow-up";
            }
        }

        String observations = ((EditText) findViewById(R.id.etObservations)).getText().toString();
        String critical = ((CheckBox)findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N";
        String notify = ((CheckBox)findViewById(R.id.cbNotify)).isChecked() ? "Y" : "N";
        // This local users shadows the field, hence this.users for the list; the result is the
        // comma-joined ids.
        String users = "";
        for(int i = 0; i < selectedUserNames.size(); i++) {
            for(int x = 0; x < this.users.size(); x++) {
                if(this.users.get(x).name.equalsIgnoreCase(selectedUserNames.get(i))) {
                    if(!users.equalsIgnoreCase("")) {
                        users += ",";
                    }
                    users += this.users.get(x).id;
                }
            }
        }

        // Notification needs at least one matched user.
        if(notify.equalsIgnoreCase("Y") && users.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Users for Notification.", Toast.LENGTH_SHORT).show();
            return;
        }

        // At least one attachment is required.
        if(pictures.size() == 0) {
            Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
            return;
        }

        ((Button)findViewById(R.id.btnSave)).setEnabled(false);
        // The save button is disabled and a loading dialog is kept in a field so onPostExecute can
        // dismiss it; this blocks a second save while one is running.
        loadingDialog = LoadingDialog.show(this);

        // The order of these 23 values is the contract with doInBackground, which reads them by
        // index 0 to 22; inserting a value means shifting every later index there.
        new SaveTask().execute(visitTypeCode, person, designation, contactNo, activityCode, introductoryMeeting, reviewMeeting, followUpMeeting, workPerceptionCode, constructionWorkCode,
                issuesCode, workIssuesCode, issueComments, themeCode, projectThemeCode, themeComments, projectStatusCode, ccsi.toString(), ptc.toString(),
                observations, critical, notify, users);
    }

    /**
     * Opens a multi-choice dialog over users, ticking each user whose name is already in
     * selectedUserNames. Each tick or untick updates the list and the button at once, with no
     * confirm step.
     */
    public void selectUsers(View view) {
        boolean[] selectedUsers = new boolean[users.size()];
        String[] userNames = new String[users.size()];
        for(int i = 0; i < users.size(); i++) {
            // Both arrays are filled from users in order, so dialog row i always stands for
            // users.get(i).
            selectedUsers[i] = selectedUserNames.contains(users.get(i).name);
            userNames[i] = users.get(i).name;
        }

        DialogInterface.OnMultiChoiceClickListener selectUsersListener = new DialogInterface.OnMultiChoiceClickListener() {
            // item is the dialog row index, which lines up with users as built above.
            public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                if(isChecked) {
                    selectedUserNames.add(users.get(item).name);
                }
                else {
                    // remove by value drops the first equal name only.
                    selectedUserNames.remove(users.get(item).name);
                }

                updateSelectedUsersButton();
            }
        };

        // The dialog is built on a themed context wrapper so it uses the given style.
        ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat);
        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
        builder.setTitle("Select Users");
        builder.setMultiChoiceItems(userNames, selectedUsers, selectUsersListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reserves a time-stamped jpg name in mediaDir and asks a camera app to write to it; nothing
     * happens when mediaDir does not exist.
     */
    public void takePhoto(View view) {
        if (mediaDir.exists()) {
            // The name is kept in pictureName, which onActivityResult uses to find the written
            // file.
            pictureName = System.currentTimeMillis() + ".jpg";

            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(mediaDir, pictureName));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // The camera app needs write access to the content Uri in order to store the image
            // there.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    /**
     * Assigned in save just before the task starts and dismissed in onPostExecute.
     */
    public LoadingDialog loadingDialog;
    /**
     * Builds the JSON record off the main thread and reports back with a small JSON status string
     * that onPostExecute parses.
     */
    public class SaveTask extends AsyncTask<String, Void, String> {
        public SaveTask() {}

        public String doInBackground(String... params) {
            String messageStatus;

            // Each inspection gets its own folder named Community plus the inspection code, so two
            // saves of one form write to the same inspection.txt.
            String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "Community" + getInspectionCode() + File.separator;
            new File(dirPath).mkdirs();
            // Camera files are collected here and deleted only after the record is written.
            ArrayList<File> cameraFiles = new ArrayList<File>();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The timestamp uses a fixed GMT+05:00 offset, whatever the device zone.
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String dateTime = dateFormat.format(new Date());

                File file = new File(dirPath, "inspection.txt");

                JSONObject json = new JSONObject();
                json.put("InspectionCode", getInspectionCode());
                json.put("SchoolName", getSchoolName());
                json.put("EmisCode", getEmisCode());
                json.put("DateTime", dateTime);
                json.put("School", String.valueOf(getSchoolId()));
                // GPS coordinates are written when present, otherwise the network ones;
                // LocationProvider records which, judged by the GPS latitude alone.
                json.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                json.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                // Both coordinates may be empty if the save went through on the second tap with no
                // reading.
                json.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");
                json.put("VisitType", params[0]);
                json.put("Date", getInspectionDate());
                json.put("Person", params[1]);
                json.put("Designation", params[2]);
                json.put("ContactNo", params[3]);
                json.put("Activity", params[4]);
                json.put("IntroductoryMeeting", params[5]);
                json.put("ReviewMeeting", params[6]);
                json.put("FollowUpMeeting", params[7]);
                json.put("WorkPerception", params[8]);
                json.put("ConstructionWork", params[9]);
                json.put("Issues", params[10]);
                json.put("WorkIssues", params[11]);
                json.put("IssueComments", params[12]);
                json.put("Theme", params[13]);
                json.put("ProjectTheme", params[14]);
                json.put("ThemeComments", params[15]);
                json.put("ProjectStatus", params[16]);
                json.put("Ccsi", params[17]);
                json.put("Ptc", params[18]);
                json.put("Observations", params[19]);
                json.put("Critical", params[20]);
                json.put("Notify", params[21]);
                json.put("Users", params[22]);
                // Documents holds the count; each document i then gets its own Document_i_Data and
                // Document_i_Name keys, with i from 0.
                json.put("Documents", String.valueOf(pictures.size()));

                for(int i = 0; i < pictures.size(); i++) {
                    File documentFile = new File(pictures.get(i));
                    String documentData = "";

                    String extension = AppUtil.getExtension(pictures.get(i));

                    // Images are resized into a TMP- copy in mediaDir; when resizeImage reports
                    // failure, the original file is encoded instead.
                    if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
                        File compressedFile = new File(mediaDir, "TMP-" + documentFile.getName());

                        // The value 1000 is passed straight to AppUtil.resizeImage, and its
                        // boolean result selects which file is encoded.
                        boolean compressed = AppUtil.resizeImage(documentFile, compressedFile, 1000);
                        if(compressed) {
                            documentData = AppUtil.encodeBase64(compressedFile.getAbsolutePath());
                        }
                        else {
                            documentData = AppUtil.encodeBase64(pictures.get(i));
                        }

                        //Delete Temp Image
                        if (compressedFile.exists()) {
                            // The temporary copy is removed right after encoding.
                            compressedFile.delete();
                        }

                        //Delete Original Image if it is taken by Camera, once the entry is written
                        if(documentFile.getAbsoluteFile().toString().contains(mediaDir.getAbsolutePath())) {
                            // Camera originals are only queued here and deleted after the file is
                            // written, so a failure before the write leaves them in place for a
                            // retry.
                            cameraFiles.add(documentFile);
                        }
                    }
                    else {
                        // Non-image documents are encoded unchanged.
                        documentData = AppUtil.encodeBase64(pictures.get(i));
                    }

                    json.put("Document_" + i + "_Data", documentData);
                    json.put("Document_" + i + "_Name", documentFile.getName());
                }

                // The whole record, documents included, is written as a single JSON text into
                // inspection.txt.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(json.toString());
                bw.close();
                // Reached only after the write finished, so camera files are removed once their
                // data is stored in the record.
                for(File cameraFile : cameraFiles) {
                    cameraFile.delete();
                }

                // The org.json parser used in onPostExecute accepts single quotes, so this string
                // parses into Status and Message.
                messageStatus = "{'Status':'OK','Message':'Community Inspection Entry saved successfully!'}";
            }
            catch (Exception ex) {
                // Any exception, whether from JSON, encoding or writing, becomes the same ERROR
                // status.
                messageStatus = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            return messageStatus;
        }

        /**
         * Runs on the main thread after doInBackground, receiving its status string.
         */
        public void onPostExecute(String result) {
            // Dismissal is wrapped because the dialog's window may already be gone.
            try {
                loadingDialog.hide();
                loadingDialog.dismiss();
            }
            catch(Exception e) {}

            try {
                JSONObject entry = new JSONObject(result);
                // OK closes the screen; any other status re-enables the save button for a retry.
                if (entry.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), entry.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), entry.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button)findViewById(R.id.btnSave)).setEnabled(true);
            }
        }
    }

    /**
     * Static to match the static field; SaveTask reads the date that save stored.
     */
    private static String getInspectionDate() {
        return inspectionDate;
    }
    /**
     * These getters give SaveTask the activity's current header values when it builds the record.
     */
    private String getInspectionCode() {
        return inspectionCode;
    }
    private String getSchoolName() {
        return school;
    }
    private String getEmisCode() {
        return emisCode;
    }
    private int getSchoolId() {
        return schoolId;
    }
}
