/*
 * Runs a screen for recording a special inspection of one school stage: a visit type, date, title,
 * concerns, status, optional notified users and at least one attached picture or document. The
 * school, stage, block and candidate-user JSON arrive through the launching intent or the
 * saved-instance bundle. Location listeners fill shared latitude and longitude fields on the App
 * class. Camera, gallery and file-chooser results all add file paths to one list, which a
 * horizontal grid displays. On save, a background task writes every field, the coordinates and
 * each file as Base64 into a JSON text file in a per-inspection folder on external storage.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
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

import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.BaseDialogFragment;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

/**
 * Form activity whose fields carry the inspection context between onCreate, onSaveInstanceState
 * and the save task; most state is restored from the bundle rather than rebuilt, so a recreated
 * screen keeps its inspection code, attachments and pending camera file name.
 */
public class SpecialInspection extends BaseActivity
{
    /**
     * Numeric ids taken from the intent or bundle; schoolId and district also decide which users
     * from allUsers appear in the notification list.
     */
    public int schoolId = 0;
    public int stageId = 0;
    public int district = 0;
    public String schoolName = "-";
    public String stageName = "-";
    public String emisCode = "-";
    public String unit = "";
    /**
     * Static so DatePickerFragment, a static nested class without an activity reference, can write
     * the chosen date back; always held as year-month-day with two-digit month and day.
     */
    public static String inspectionDate = "0000-00-00";
    /**
     * Millisecond timestamp created once in onCreate and carried through the bundle, so the output
     * folder name Special<code> stays the same across screen recreation.
     */
    public String inspectionCode = "";
    /**
     * JSON array text of candidate users, each object having Id, Type, Name, Districts and Schools
     * as strings; parsed in onCreate into userItems.
     */
    public String allUsers = "";

    /**
     * Lets save() stop exactly once to wait for a location fix; a second tap goes ahead even if no
     * coordinates have arrived.
     */
    public boolean locationRequested = false;
    public LocationManager locationManager;

    public int blocks, blockId;
    public String block;

    public ArrayAdapter<BoqItem> visitTypeAdapter;
    public ArrayAdapter<BoqItem> statusAdapter;

    /**
     * userItems holds the filtered candidates as id plus "name - type" label, while selectedUsers
     * holds only those labels; ids are found again by matching labels.
     */
    public ArrayList<BoqItem> userItems = new ArrayList<BoqItem>();
    public ArrayList<String> selectedUsers = new ArrayList<String>();

    /**
     * File name of the photo the camera app is asked to write; kept in the bundle because the
     * activity may be recreated before the camera result arrives.
     */
    public String pictureName = "";
    public GridView pictureGrid;
    /**
     * Absolute paths of every attached file, in display order; the grid, the remove buttons and
     * the save task all index into this one list.
     */
    public ArrayList<String> pictures = new ArrayList<String>();
    public PictureAdapter pictureAdapter;
    /**
     * The app's own folder under external storage; files inside it were created here and may be
     * deleted on removal or after saving.
     */
    public File storageDir;

    public LoadingDialog progressDialog;

    /**
     * Rebuilds the users button label from selectedUsers, one label per line, for example two
     * selections give "A - SDE\nB - DM"; with no selection it shows the placeholder prompt.
     */
    public void refreshUsersButton()
    {
        StringBuilder userList = new StringBuilder();

        for(int j = 0; j < selectedUsers.size(); j++)
        {
            userList.append(selectedUsers.get(j));
            if(j < selectedUsers.size() - 1)
            {
                userList.append("\n");
            }
        }

        if(selectedUsers.size() == 0)
        {
            ((Button) findViewById(R.id.btnUsers)).setText("Select SDE Users");
        }
        else
        {
            ((Button) findViewById(R.id.btnUsers)).setText(userList.toString());
        }
    }

    /**
     * Date dialog that opens on the current inspectionDate and writes the picked date both to the
     * etDate field and to the static inspectionDate.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            // Expects the "Date" argument in year-month-day form; pickDate always passes
            // inspectionDate, which onCreate guarantees is filled.
            String dateParts[] =  getArguments().getString("Date").split("-");

            // The dialog counts months from zero, so a stored month part of "03" is passed as 2.
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, Integer.valueOf(dateParts[0]).intValue(), Integer.valueOf(dateParts[1]).intValue() - 1, Integer.valueOf(dateParts[2]).intValue());
            // Caps the picker at the current moment so an inspection cannot be dated in the
            // future.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            // Converts back to the stored form: month index 2 becomes "03" and day 7 becomes "07"
            // through the %02d padding.
            String date = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", day);
            ((EditText) getActivity().findViewById(R.id.etDate)).setText(date);
            inspectionDate = date;
        }
    }

    /**
     * Registers both providers that are enabled, each with zero minimum time and distance so the
     * first fix is delivered as soon as possible.
     */
    public void requestLocationUpdates()
    {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try
        {
            // A provider that is switched off gets no listener; if neither is enabled the App
            // coordinates stay empty and save() falls through after its single wait.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
            }

            if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
            }
        }
        catch(SecurityException securityException) {}
    }

    /**
     * Stores the first GPS fix as strings on App and then unregisters itself, so only one update
     * per registration is recorded.
     */
    public final LocationListener gpsListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            App.gpsLatitude = String.valueOf(location.getLatitude());
            App.gpsLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider());

            // Removing the listener after one fix stops further updates until onResume registers
            // it again.
            locationManager.removeUpdates(gpsListener);
        }

        @Override
        public void onProviderEnabled(String s) {   }

        @Override
        public void onProviderDisabled(String s) {  }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {   }
    };

    /**
     * Same one-shot pattern as gpsListener but for the network provider, written to separate App
     * fields so the save task can prefer GPS and fall back to network.
     */
    public final LocationListener networkListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            App.networkLatitude = String.valueOf(location.getLatitude());
            App.networkLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " + location.getProvider());

            locationManager.removeUpdates(networkListener);
        }

        @Override
        public void onProviderEnabled(String s) {   }

        @Override
        public void onProviderDisabled(String s) {  }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {   }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.special_inspection);

        // App.userId being empty is treated as no logged-in user, and the screen closes.
        if(App.userId.equalsIgnoreCase(""))
        {
            finish();
        }

        // Recreation path: every value onSaveInstanceState wrote is read back, including the typed
        // text, attachments and pending camera file.
        if(savedInstanceState != null)
        {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            stageId = savedInstanceState.getInt("StageId", 0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            district = savedInstanceState.getInt("District", 0);
            stageName = savedInstanceState.getString("Stage");
            unit = savedInstanceState.getString("Unit");

            // Restores the date that onSaveInstanceState took from the etDate field, so a date
            // picked before recreation survives.
            inspectionDate = savedInstanceState.getString("Date");
            ((EditText) findViewById(R.id.etTitle)).setText(savedInstanceState.getString("Title"));
            ((EditText) findViewById(R.id.etConcerns)).setText(savedInstanceState.getString("Concerns"));
            inspectionCode = savedInstanceState.getString("InspectionCode");

            blocks = savedInstanceState.getInt("Blocks", 1);
            blockId = savedInstanceState.getInt("BlockId", 0);
            block = savedInstanceState.getString("Block");
            allUsers = savedInstanceState.getString("AllUsers");

            pictureName = savedInstanceState.getString("Picture");
            // Rebuilt here as well as in onResume because a camera result can be delivered before
            // onResume runs, and onActivityResult needs storageDir to find the photo.
            storageDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
            // Replaces the list object itself; onStart, which runs after onCreate, builds the
            // adapter over this restored list.
            pictures = savedInstanceState.getStringArrayList("Pictures");
        }
        else
        {
            // First-launch path: only the context values come from the intent, and the form fields
            // start empty.
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            stageId = intent.getIntExtra("StageId", 0);
            schoolName = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            district = intent.getIntExtra("District", 0);
            unit = intent.getStringExtra("Unit");
            stageName = intent.getStringExtra("Stage");
            blocks = intent.getIntExtra("Blocks", 1);
            blockId = intent.getIntExtra("BlockId", 1);
            block = intent.getStringExtra("Block");
            allUsers = intent.getStringExtra("AllUsers");
        }
        ((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);
        ((TextView) findViewById(R.id.tvStage)).setText(stageName.startsWith(" - ") ? stageName.replace(" - ", "") : stageName);

        ((TextView) findViewById(R.id.tvBlock)).setText(block);
        // With a single block the block label adds nothing and is hidden.
        if(blocks == 1)
        {
            ((TextView) findViewById(R.id.tvBlock)).setVisibility(View.GONE);
        }

        // Index 0 of each spinner is a placeholder whose id is an empty string; save() treats an
        // empty id as "not chosen".
        visitTypeAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        visitTypeAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        // Each BoqItem pairs a short code that gets saved with the label that is shown; the
        // spinner shows the item's text through its toString.
        visitTypeAdapter.add(new BoqItem("", "Select Visit Type"));
        visitTypeAdapter.add(new BoqItem("M", "Senior Management Visit"));
        visitTypeAdapter.add(new BoqItem("P", "PM, PCM, CSM"));
        visitTypeAdapter.add(new BoqItem("S", "Stakeholder Visit"));
        Spinner visitTypeSpinner = (Spinner) findViewById(R.id.spnrVisitType);
        visitTypeSpinner.setAdapter(visitTypeAdapter);

        statusAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        statusAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        statusAdapter.add(new BoqItem("", "Select Inspection Status"));
        statusAdapter.add(new BoqItem("C", "Closed"));
        statusAdapter.add(new BoqItem("O", "Open"));
        Spinner statusSpinner = (Spinner) findViewById(R.id.spnrStatus);
        statusSpinner.setAdapter(statusAdapter);

        // A fresh screen must not keep a date left in the static field by an earlier instance, so
        // it is reset before defaulting to today.
        if(savedInstanceState == null) inspectionDate = "0000-00-00";
        if(inspectionDate.equalsIgnoreCase("") || inspectionDate.equalsIgnoreCase("0000-00-00"))
        {
            Calendar date = Calendar.getInstance();
            // Builds today's date in the stored form; Calendar.MONTH is zero-based, so March gives
            // 2 and becomes "03".
            inspectionDate = String.valueOf(date.get(Calendar.YEAR)) + "-" + String.format("%02d", (date.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", date.get(Calendar.DATE));
        }
        ((EditText) findViewById(R.id.etDate)).setText(inspectionDate);

        // Looks up a framework checkbox drawable by name and applies it to both checkboxes.
        int resId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        ((CheckBox) findViewById(R.id.cbNotify)).setButtonDrawable(resId);
        ((CheckBox) findViewById(R.id.cbCritical)).setButtonDrawable(resId);

        if(savedInstanceState != null)
        {
            String visitType = savedInstanceState.getString("VisitType");
            String status = savedInstanceState.getString("Status");

            // Restores spinner choices by code; the loop starts at 1 to skip the placeholder, and
            // an empty saved code leaves the placeholder selected.
            if(!visitType.equalsIgnoreCase(""))
            {
                for(int i = 1; i < visitTypeAdapter.getCount(); i++)
                {
                    BoqItem item = visitTypeAdapter.getItem(i);
                    if (item.getId().equalsIgnoreCase(visitType))
                    {
                        visitTypeSpinner.setSelection(i);
                        break;
                    }
                }
            }

            if(!status.equalsIgnoreCase(""))
            {
                for(int i = 1; i < statusAdapter.getCount(); i++)
                {
                    BoqItem item = statusAdapter.getItem(i);
                    if (item.getId().equalsIgnoreCase(status))
                    {
                        statusSpinner.setSelection(i);
                        break;
                    }
                }
            }

            // Critical is stored as "Y" or "N"; only "Y" re-checks the box.
            String critical = savedInstanceState.getString("Critical");
            if(critical.equalsIgnoreCase("Y"))
            {
                ((CheckBox) findViewById(R.id.cbCritical)).setChecked(true);
            }
        }

        ((CheckBox) findViewById(R.id.cbNotify)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checking the box shows the user picker and relabels its button from the current
                // selection; unchecking only hides it and resets the label, so selectedUsers
                // itself is kept.
                if(((CheckBox) findViewById(R.id.cbNotify)).isChecked())
                {
                    ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);
                    refreshUsersButton();
                }
                else
                {
                    ((Button) findViewById(R.id.btnUsers)).setText("Select SDE Users");
                    ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.GONE);
                }
            }
        });

        // Builds userItems from allUsers; if the array itself cannot be parsed, the outer catch
        // leaves the list empty and the picker shows no users.
        try
        {
            JSONArray jsonArray = new JSONArray(allUsers);
            userItems.clear();
            for(int j = 0; j < jsonArray.length(); j++)
            {
                try
                {
                // Any missing key or unparsable number in one user object jumps to the inner
                // catch, so that single user is skipped and the others are still read.
                String userId = jsonArray.getJSONObject(j).getString("Id");
                String userType = jsonArray.getJSONObject(j).getString("Type");
                String name = jsonArray.getJSONObject(j).getString("Name");
                String districts = jsonArray.getJSONObject(j).getString("Districts");
                String schools = jsonArray.getJSONObject(j).getString("Schools");

                // Districts and Schools are comma-separated numeric ids; for example Districts
                // "3,4" with district 4 sets allowed to true.
                String districtsList[] = districts.split(",");
                String schoolsList[] = schools.split(",");
                boolean allowed = false;
                boolean allowedSchool = false;

                for(int k = 0; k < districtsList.length; k++)
                {
                    // Integer.valueOf throws on a non-number such as a blank entry, which drops
                    // that user through the inner catch.
                    int userDistrict = Integer.valueOf(districtsList[k]).intValue();
                    if(userDistrict == district)
                    {
                        allowed = true;
                        break;
                    }
                }

                // An empty school list means the user covers every school
                if(!schools.equalsIgnoreCase(""))
                {
                    // With Schools "12,15" and schoolId 15 the loop marks the user as allowed for
                    // this school.
                    for(int k = 0; k < schoolsList.length; k++)
                    {
                        int userSchool = Integer.valueOf(schoolsList[k]).intValue();
                        if(userSchool == schoolId)
                        {
                            allowedSchool = true;
                            break;
                        }
                    }
                }
                else
                {
                    allowedSchool = true;
                }

                // A user is offered only when both their district list and their school list match
                // this inspection.
                if(allowed == true && allowedSchool == true)
                {
                    // Numeric Type codes are turned into short labels; any other code is shown as
                    // received.
                    if(userType.equalsIgnoreCase("6"))
                    {
                        userType = "PCE";
                    }
                    else if(userType.equalsIgnoreCase("7"))
                    {
                        userType = "DM";
                    }
                    else if(userType.equalsIgnoreCase("8"))
                    {
                        userType = "SDE";
                    }
                    else if(userType.equalsIgnoreCase("9"))
                    {
                        userType = "DE";
                    }

                    // The label "name - type" is what appears in the picker and what selectedUsers
                    // stores.
                    userItems.add(new BoqItem(userId, name + " - " + userType));
                }
                }
                catch(Exception skipped) {    }
            }
        }
        catch(Exception ex) {    }


        // Re-selects notified users from the comma-separated ids saved in "Users", matching them
        // against the freshly built userItems.
        if(savedInstanceState != null)
        {
            String notify = savedInstanceState.getString("Notify");
            if(notify.equalsIgnoreCase("Y"))
            {
                ((CheckBox) findViewById(R.id.cbNotify)).setChecked(true);
                ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);

                // Ids that no longer appear in userItems are passed over and add no label to the
                // selection.
                String savedUsersList[] = savedInstanceState.getString("Users").split(",");

                StringBuilder userList = new StringBuilder();
                for (int i = 0; i < savedUsersList.length; i++)
                {
                    for (int j = 0; j < userItems.size(); j++)
                    {
                        if (userItems.get(j).getId().equalsIgnoreCase(savedUsersList[i]))
                        {
                            userList.append(userItems.get(j));
                            // selectedUsers gets labels, not ids, to match what selectUsers and
                            // save() expect.
                            selectedUsers.add(userItems.get(j).name);
                            break;
                        }
                    }

                    if (i < savedUsersList.length - 1)
                    {
                        userList.append("\n");
                    }
                }

                if (savedUsersList.length == 0)
                {
                    ((Button) findViewById(R.id.btnUsers)).setText("Select SDE Users");
                }
                else
                {
                    ((Button) findViewById(R.id.btnUsers)).setText(userList.toString());
                }
            }
        }


        // Only a fresh screen gets a new code; a restored one keeps its code so the output folder
        // stays the same.
        if(inspectionCode.equalsIgnoreCase(""))
        {
            inspectionCode = String.valueOf(System.currentTimeMillis());
        }

        // Clears coordinates left on App by earlier screens so only fixes received after this
        // point are saved.
        App.gpsLatitude = "";
        App.gpsLongitude = "";
        App.networkLatitude = "";
        App.networkLongitude = "";
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(App.userId.equalsIgnoreCase(""))
        {
            finish();
        }

        // Creates the app folder if needed before photos are taken or the grid is drawn.
        String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        storageDir = new File(path);
        storageDir.mkdirs();

        // pictureGrid already exists here because onStart runs before onResume.
        updatePictureGrid();

        AppUtil.checkPermissions(this, this);

        // Registered on every resume and removed in onPause, so location is only sought while the
        // screen is visible.
        requestLocationUpdates();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Both listeners are removed here, whether or not they already removed themselves after a
        // fix.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Spinner positions map straight to adapter items, so the placeholder at 0 saves an empty
        // code.
        Spinner visitTypeSpinner = (Spinner) findViewById(R.id.spnrVisitType);
        BoqItem selectedVisitType = visitTypeAdapter.getItem(visitTypeSpinner.getSelectedItemPosition());

        Spinner statusSpinner = (Spinner) findViewById(R.id.spnrStatus);
        BoqItem selectedStatus = statusAdapter.getItem(statusSpinner.getSelectedItemPosition());

        String userIds = "";

        // Turns selected labels back into ids; every userItem whose label matches adds its id,
        // separated by commas, for example "17,23".
        for (int i = 0; i < selectedUsers.size(); i++)
        {
            for (int j = 0; j < userItems.size(); j++)
            {
                if (userItems.get(j).name.equalsIgnoreCase(selectedUsers.get(i)) == true)
                {
                    if(userIds.equalsIgnoreCase(""))
                    {
                    }
                    else
                    {
                        userIds += ",";
                    }
                    userIds += userItems.get(j).id;
                }
            }
        }

        outState.putInt("SchoolId", schoolId);
        outState.putInt("StageId", stageId);
        outState.putInt("District", district);
        outState.putString("School", schoolName);
        outState.putString("Code", emisCode);
        outState.putString("Stage", stageName);
        outState.putString("Unit", unit);
        outState.putString("InspectionCode", inspectionCode);

        // Saved as codes so onCreate can find the matching spinner rows by id.
        outState.putString("VisitType", selectedVisitType.getId());
        // The date is read from the text field rather than the static field, capturing what the
        // screen currently shows.
        outState.putString("Date", ((EditText) findViewById(R.id.etDate)).getText().toString());
        outState.putString("Title", ((EditText) findViewById(R.id.etTitle)).getText().toString());
        outState.putString("Concerns", ((EditText) findViewById(R.id.etConcerns)).getText().toString());
        outState.putString("Critical", ((CheckBox) findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N");
        outState.putString("Notify", ((CheckBox) findViewById(R.id.cbNotify)).isChecked() ? "Y" : "N");
        outState.putString("Users", userIds);
        outState.putString("Status", selectedStatus.getId());

        outState.putInt("Blocks", blocks);
        outState.putInt("BlockId", blockId);
        outState.putString("Block", block);
        outState.putString("AllUsers", allUsers);

        // Keeps the pending camera file name and the attachment list so a recreated screen can
        // still accept the photo and show earlier files.
        outState.putString("Picture", pictureName);
        outState.putStringArrayList("Pictures", pictures);

        super.onSaveInstanceState(outState);
    }

    public void takePhoto(View view)
    {
        // A photo is only requested when the app folder exists; otherwise the tap does nothing.
        if (storageDir.exists())
        {
            // A millisecond timestamp gives each photo its own name; onActivityResult looks for
            // this exact file.
            pictureName = System.currentTimeMillis() + ".jpg";
            File newFile = new File(storageDir, pictureName);

            // The camera app receives a content URI from the app's FileProvider instead of a raw
            // file path, and the flags grant it permission to write to that URI.
            Uri fileUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", newFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    public void pickPhoto(View view)
    {
        // Asks the gallery for images and allows several to be chosen; onActivityResult handles
        // both the single and the multiple reply.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    public void pickDate(View view)
    {
        // Hands the current inspectionDate to the fragment as an argument because the fragment
        // cannot read the activity's instance fields.
        DatePickerFragment newFragment = new SpecialInspection.DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("Date", inspectionDate);
        newFragment.setArguments(args);

        newFragment.show(getSupportFragmentManager(), "Date");
    }

    public void pickFile(View view)
    {
        Intent intent = new Intent(this, FileChooser.class);
        // Opens a third-party file browser in multiple-selection mode, limited to the listed
        // document and image extensions; it replies with a "SELECTED_ITEMS" list of URIs.
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");

        startActivityForResult(intent, App.fileRequestCode);
    }

    public void selectUsers(View view)
    {
        // Pre-checks each row whose label is already in selectedUsers, so reopening the dialog
        // shows the current selection.
        final boolean[] checkedUsers = new boolean[userItems.size()];
        final String[] userNames = new String[userItems.size()];
        for(int i = 0; i < userItems.size(); i++)
        {
            if(selectedUsers.contains(userItems.get(i).name))
            {
                checkedUsers[i] = true;
            }
            else
            {
                checkedUsers[i] = false;
            }

            userNames[i] = userItems.get(i).name;
        }

        DialogInterface.OnMultiChoiceClickListener userPickerListener = new DialogInterface.OnMultiChoiceClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked)
            {
                // Each tick adds or removes the label right away and relabels the button; the
                // dialog has no OK or Cancel step.
                if(isChecked)
                {
                    selectedUsers.add(userItems.get(which).name);
                }
                else
                {
                    selectedUsers.remove(userItems.get(which).name);
                }

                refreshUsersButton();
            }
        };

        // Wraps the activity in a dialog theme so the builder uses that style.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
        builder.setTitle("Select SDE Users");
        builder.setMultiChoiceItems(userNames, checkedUsers, userPickerListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void save(View view)
    {
        // The first tap without any location waits once for a fix
        if(App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase(""))
        {
            // When all four coordinates are still empty, the first tap only shows a wait message;
            // the next tap saves even if no location has arrived.
            if(locationRequested == false)
            {
                Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
                locationRequested = true;
                return;
            }
        }

        // Copies the field into the static date so the save task writes the date that is on
        // screen.
        inspectionDate = ((EditText) findViewById(R.id.etDate)).getText().toString();
        Spinner visitTypeSpinner = (Spinner) findViewById(R.id.spnrVisitType);
        BoqItem selectedVisitType = visitTypeAdapter.getItem(visitTypeSpinner.getSelectedItemPosition());
        Spinner statusSpinner = (Spinner) findViewById(R.id.spnrStatus);
        BoqItem selectedStatus = statusAdapter.getItem(statusSpinner.getSelectedItemPosition());

        String visitType = selectedVisitType.getId();
        String title = ((EditText) findViewById(R.id.etTitle)).getText().toString();
        String concerns = ((EditText) findViewById(R.id.etConcerns)).getText().toString();
        String critical = ((CheckBox) findViewById(R.id.cbCritical)).isChecked() ? "Y" : "N";
        String notify = ((CheckBox) findViewById(R.id.cbNotify)).isChecked() ? "Y" : "N";
        String status = selectedStatus.getId();
        String userIds = "";

        // Same label-to-id mapping as in onSaveInstanceState, producing the comma-separated Users
        // value for the save.
        for (int i = 0; i < selectedUsers.size(); i++)
        {
            for (int j = 0; j < userItems.size(); j++)
            {
                if (userItems.get(j).name.equalsIgnoreCase(selectedUsers.get(i)) == true)
                {
                    if(userIds.equalsIgnoreCase(""))
                    {
                    }
                    else
                    {
                        userIds += ",";
                    }
                    userIds += userItems.get(j).id;
                }
            }
        }

        // Checks run in a fixed order and stop at the first failure: visit type, title, users when
        // notify is "Y", status, then at least one attachment.
        if(visitType.equalsIgnoreCase(""))
        {
            Toast toast = Toast.makeText(getBaseContext(), "Please select the Visit Type.", Toast.LENGTH_SHORT);
            toast.show();

            visitTypeSpinner.requestFocus();
            return;
        }
        else if(title.equalsIgnoreCase(""))
        {
            Toast toast = Toast.makeText(getBaseContext(), "Please enter the Title.", Toast.LENGTH_SHORT);
            toast.show();

            ((EditText) findViewById(R.id.etTitle)).requestFocus();
            return;
        }
        else if(notify.equalsIgnoreCase("Y") && userIds.equalsIgnoreCase(""))
        {
            Toast toast = Toast.makeText(getBaseContext(), "Please select the SDE Users for Notification.", Toast.LENGTH_SHORT);
            toast.show();

            return;
        }
        else if(status.equalsIgnoreCase(""))
        {
            Toast toast = Toast.makeText(getBaseContext(), "Please select the Inspection Status.", Toast.LENGTH_SHORT);
            toast.show();

            statusSpinner.requestFocus();
            return;
        }
        else if(pictures.size() == 0)
        {
            Toast toast = Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT);
            toast.show();

            return;
        }

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);

        // The save button, disabled above, stays off until onPostExecute reports an error or the
        // screen closes on success.
        progressDialog = LoadingDialog.show(this);

        // Parameter order matters; doInBackground reads these by index 0 to 6.
        new SaveInspectionTask().execute(new String[] {visitType, title, concerns, critical, notify, userIds, status});
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed pickers return another result code and change nothing.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == App.cameraRequestCode)
            {
                // Camera reply: the photo was written to pictureName inside storageDir, and
                // nothing is added if the name is lost or the file was not created.
                if((pictureName == null) || pictureName.equalsIgnoreCase(""))
                {
                    return;
                }

                File imageFile = new File(storageDir, pictureName);
                if(imageFile.exists() == false)
                {
                    return;
                }

                // The photo is processed in place by AppUtil before its path joins the list.
                AppUtil.preparePicture(imageFile);
                AppUtil.compressImage(imageFile);

                // Camera files are always new, so no duplicate check is needed here.
                pictures.add(imageFile.getAbsolutePath());
                pictureAdapter.notifyDataSetChanged();
                updatePictureGrid();
            }
            else if(requestCode == App.galleryRequestCode)
            {
                // A single gallery pick arrives through getData; several picks arrive through
                // ClipData.
                ClipData clipData = data.getClipData();

                if(clipData == null)
                {
                    Cursor cursor = null;

                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    try
                    {
                        // Resolves the content URI to a file path through the MediaStore DATA
                        // column; the pick is ignored when there is no cursor, no such column, no
                        // row or a null path.
                        cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                        if(columnIndex < 0 || cursor.moveToFirst() == false || cursor.getString(columnIndex) == null)
                        {
                            return;
                        }

                        File file = new File(cursor.getString(columnIndex));

                        // A path already in the list is not added twice.
                        if(pictures.contains(file.getAbsolutePath()) == false)
                        {
                            pictures.add(file.getAbsolutePath());
                            pictureAdapter.notifyDataSetChanged();
                            updatePictureGrid();
                        }
                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                }
                else
                {
                    // Each chosen item is resolved the same way; items that cannot be resolved are
                    // skipped with continue, and the rest are still added.
                    for(int i = 0; i < clipData.getItemCount(); i++)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        Cursor cursor = null;

                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        try
                        {
                            cursor = getContentResolver().query(item.getUri(), filePathColumn, null, null, null);
                            int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(filePathColumn[0]);
                            if(columnIndex < 0 || cursor.moveToFirst() == false || cursor.getString(columnIndex) == null)
                            {
                                continue;
                            }

                            File file = new File(cursor.getString(columnIndex));

                            if(pictures.contains(file.getAbsolutePath()) == false)
                            {
                                pictures.add(file.getAbsolutePath());
                            }
                        }
                        finally
                        {
                            if (cursor != null)
                            {
                                cursor.close();
                            }
                        }
                    }
                    // The grid is refreshed once after the whole batch rather than per item.
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureGrid();
                }
            }
            else if(requestCode == App.fileRequestCode)
            {
                // The file chooser's URIs are treated as file paths through getPath.
                ArrayList<Uri> file_uris	= data.getParcelableArrayListExtra("SELECTED_ITEMS");
                File imageFile;

                for(int i=0; i<file_uris.size(); i++)
                {
                    imageFile = new File(file_uris.get(i).getPath());

                    if(pictures.contains(imageFile.getAbsolutePath()) == false)
                    {
                        pictures.add(imageFile.getAbsolutePath());
                    }
                }
                pictureAdapter.notifyDataSetChanged();
                updatePictureGrid();
            }
        }
    }

    public void updatePictureGrid()
    {
        // Sizes the grid to one 150 dp column per attachment, so the items sit in a single row;
        // for example 3 files at density 2.0 give 3 × 150 × 2.0 = 900 px.
        DisplayMetrics displayMetric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetric);
        int totalWidth = (int) (pictures.size() * 150 * displayMetric.density);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(totalWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        pictureGrid.setLayoutParams(params);
        // Setting the column count to the item count keeps all items on one row.
        pictureGrid.setNumColumns(pictures.size());

        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart()
	{
		super.onStart();

        // The adapter is built here, after onCreate has restored pictures, so it uses the final
        // list object; later additions only need notifyDataSetChanged.
        pictureGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.special_inspection_picture, R.id.ivPicture, pictures);
        pictureGrid.setAdapter(pictureAdapter);

        updatePictureGrid();
	}

    /**
     * Builds the JSON record off the main thread and returns a small JSON status string, which
     * onPostExecute reads.
     */
    public class SaveInspectionTask extends AsyncTask<String, Void, String>
    {
        @Override
        public String doInBackground(String... params)
        {
            // Each inspection gets its own folder, Special followed by the inspection code, under
            // the app folder.
            String outPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "Special" + inspectionCode + File.separator;
            new File(outPath).mkdirs();
            ArrayList<File> cameraImages = new ArrayList<File>();

            try
            {
                // The save timestamp is formatted at a fixed GMT+05:00 offset rather than the
                // device time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String dateTime = dateFormat.format(new Date());

                // All data, attachments included, goes into one inspection.txt file holding a
                // single JSON object.
                File inspectionFile = new File(outPath, "inspection.txt");

                JSONObject rootObject = new JSONObject();
                rootObject.put("InspectionCode", inspectionCode);
                rootObject.put("SchoolName", schoolName);
                rootObject.put("EmisCode", emisCode);
                rootObject.put("StageName", stageName);
                rootObject.put("DateTime", dateTime);
                // Ids are written as strings, matching the other values in the record.
                rootObject.put("School", String.valueOf(schoolId));
                rootObject.put("Block", String.valueOf(blockId));
                rootObject.put("Stage", String.valueOf(stageId));
                rootObject.put("Date", inspectionDate);

                rootObject.put("VisitType", params[0]);
                rootObject.put("Title", params[1]);
                rootObject.put("Concerns", params[2]);
                rootObject.put("Critical", params[3]);
                rootObject.put("Notify", params[4]);
                rootObject.put("Users", params[5]);
                rootObject.put("Status", params[6]);

                // GPS coordinates are preferred when present; otherwise the network values are
                // used, which may be empty too.
                rootObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                rootObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                // The provider label follows only the GPS latitude, so it says "Network" whenever
                // no GPS fix was stored.
                rootObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                // The count tells a reader how many Document_i_Data and Document_i_Name pairs
                // follow, numbered from 0.
                rootObject.put("Documents", String.valueOf(pictures.size()));

                for(int i = 0; i < pictures.size(); i++)
                {
                    File image = new File(pictures.get(i));

                    // Only png, jpg and jpeg files are resized before encoding; other files are
                    // encoded as they are.
                    String ext = AppUtil.getExtension(pictures.get(i));
                    String base64Content = "";
                    if(ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"))
                    {
                        // The resized copy goes to a temporary "TMP-" file in the app folder,
                        // which is deleted right after encoding.
                        File resizedImage = new File(storageDir, "TMP-" + image.getName());
                        // If resizing fails, the original file is encoded instead.
                        boolean done = AppUtil.resizeImage(image, resizedImage, 1000);
                        String sourcePath = resizedImage.getAbsolutePath();
                        if(done == false)
                        {
                            sourcePath = pictures.get(i);
                        }

                        base64Content = AppUtil.encodeBase64(sourcePath);

                        if(resizedImage.exists())
                        {
                            resizedImage.delete();
                        }

                        // Images whose path lies inside the app folder are collected for deletion,
                        // but only after the JSON file has been written.
                        if(image.getAbsoluteFile().toString().contains(storageDir.getAbsolutePath()))
                        {
                            cameraImages.add(image);
                        }
                    }
                    else
                    {
                        base64Content = AppUtil.encodeBase64(pictures.get(i));
                    }

                    // Keys carry the list index, for example the second file gives Document_1_Data
                    // and Document_1_Name.
                    rootObject.put("Document_" + i + "_Data", base64Content);
                    rootObject.put("Document_" + i + "_Name", image.getName());
                }

                // The whole JSON text is written in one pass; an exception here skips the deletion
                // below, so the app's own images are kept.
                BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(inspectionFile));
                bufferedWriter.write(rootObject.toString());
                bufferedWriter.close();
                // After a successful write, the app's camera images are no longer needed since
                // their data is in the file.
                for(File cameraImage : cameraImages)
                {
                    cameraImage.delete();
                }

                // Single-quoted JSON; the org.json parser in onPostExecute accepts single quotes.
                return "{'Status':'OK','Message':'Special Inspection Entry saved successfully!'}";
            }
            catch (Exception ex)
            {
                // Any failure while building, encoding or writing gives the same error result.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // Wrapped in a try because the dialog may already be gone when the task finishes.
                progressDialog.hide();
                progressDialog.dismiss();
            }
            catch(Exception ex) {   }

            try
            {
                // "OK" shows the message and closes the screen; any other status shows the message
                // and re-enables the save button for another try.
                JSONObject jsonObject = new JSONObject(result);
                if(jsonObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    Toast toast = Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG);
                    toast.show();

                    // On success the screen closes.
                    finish();
                }
                else
                {
                    Toast toast = Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG);
                    toast.show();

                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            }
            catch(JSONException jsonException)
            {
                Toast toast = Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG);
                toast.show();

                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }
        }
    }

    /**
     * Renders each attachment path as a thumbnail with its file name and a remove button, reading
     * directly from the activity's pictures list by position.
     */
    public class PictureAdapter extends ArrayAdapter<String>
    {
        public Context context;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, resource, textViewResourceId, objects);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            PictureViewHolder viewHolder;
            View view = convertView;

            // Inflates a row view only when there is none to reuse, and keeps its holder in the
            // view's tag.
            if(view == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.special_inspection_picture, null);

                viewHolder = new PictureViewHolder(view);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (PictureViewHolder) view.getTag();
            }

            ImageView pictureView = viewHolder.getPictureView();
            // Starts with the placeholder so a reused view never shows the previous item's image
            // while the new one loads.
            pictureView.setImageResource(R.mipmap.no_image);
            // The position is kept in the content description so click handlers can find the item
            // again.
            pictureView.setContentDescription(String.valueOf(position));

            String filePath = pictures.get(position);

            if(filePath.toLowerCase().endsWith(".pdf"))
            {
                pictureView.setImageResource(R.mipmap.pdf);
            }
            else if(filePath.toLowerCase().endsWith(".jpg") || filePath.toLowerCase().endsWith(".jpeg") || filePath.toLowerCase().endsWith(".png"))
            {
                String path = filePath.startsWith("/") ? "file://" + filePath : filePath;

                // Loads a thumbnail at 0.2 scale with a placeholder and cross-fade; the CacheKey
                // built from the path serves as the cache signature.
                ImageLoader.with(SpecialInspection.this).load(path).signature(new CacheKey(path)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(pictureView);
            }
            else
            {
                pictureView.setImageResource(R.mipmap.document);
            }

            // The remove button also carries its position in the content description, since the
            // view and its listener are reused across positions.
            ImageView removeView = viewHolder.getRemoveView();
            removeView.setContentDescription(String.valueOf(position));
            removeView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the index back from the clicked view.
                    int index = Integer.valueOf(((ImageView)v).getContentDescription().toString());

                    // Only files created by this app in its own folder are deleted
                    if(pictures.get(index).contains(storageDir.getAbsolutePath()))
                    {
                        File pictureFile = new File(pictures.get(index));

                        if(pictureFile.exists())
                        {
                            pictureFile.delete();
                        }
                    }

                    // Removes the entry from the list whether or not a file was deleted, then
                    // redraws the grid at its new width.
                    pictures.remove(index);

                    pictureAdapter.notifyDataSetChanged();
                    updatePictureGrid();
                }
            });

            // Shows only the last path segment as the item's label.
            File pictureFile = new File(filePath);
            viewHolder.getNameView().setText(pictureFile.getName());

            return view;
        }
    }

    /**
     * Caches the row's child views, looking each one up on first request only, so reused rows skip
     * repeated findViewById calls.
     */
    public class PictureViewHolder
    {
        public View itemView;
        public ImageView pictureView = null;
        public ImageView removeView = null;
        public TextView nameView = null;

        public PictureViewHolder(View base)
        {
            this.itemView = base;
        }

        /**
         * Each getter finds its view once and returns the stored reference on later calls.
         */
        public TextView getNameView()
        {
            if(nameView == null)
            {
                nameView = (TextView) itemView.findViewById(R.id.tvName);
            }
            return(nameView);
        }

        public ImageView getPictureView()
        {
            if(pictureView == null)
            {
                pictureView = (ImageView) itemView.findViewById(R.id.ivPicture);
            }
            return(pictureView);
        }

        public ImageView getRemoveView()
        {
            if(removeView == null)
            {
                removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
            }
            return(removeView);
        }
    }
}
