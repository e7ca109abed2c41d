/*
 * Runs the screen where a user records one site inspection for a school stage and block: checklist
 * answers, site status and progress, the people present or to be notified, a picture or document,
 * and the device location. Context arrives through the launch intent or, after recreation, through
 * the bundle written by onSaveInstanceState, while LoadMembersTask fills the CCSI member and user
 * lists from a members file and login.txt in the background. onResume registers GPS and network
 * listeners that each store one fix in App's static fields, and onPause unregisters them; save
 * reads those fields. save validates the form and hands eighteen strings, in a fixed order, to
 * SaveInspectionTask, which writes them as JSON with copies of the attachments into a folder named
 * by the inspection code and then opens InspectionObservations.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.BoqItem;
import unnamed.CacheKey;
import unnamed.FileChooserOptions;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;

public class Inspection extends BaseActivity {

    /**
     * Filled from the launch intent or saved state in onCreate, written into the saved entry as
     * strings, and forwarded as extras to the next screen.
     */
    public int schoolId = 0;
    public int stageId = 0;

    public String school = "-";
    public String stage = "-";
    public String code = "-";
    public String unit = "";
    /**
     * Static, so it is shared by every instance and written by DatePickerFragment through setDate;
     * onCreate resets it to the placeholder on a fresh start and then to today, and save
     * overwrites it with the etDate text before the task reads it through getDate.
     */
    public static String date = "0000-00-00";
    /**
     * Empty means no picture is attached; onResume and onActivityResult turn it into an absolute
     * path, resolving a bare name under appDir.
     */
    public String picturePath = "";
    /**
     * Name of the file the camera is asked to write inside appDir; kept here and in saved state
     * because the camera result is matched back to the file only through this name.
     */
    public String photoName = "";
    /**
     * Path of a document chosen through FileChooser; save accepts an entry when either this or
     * picturePath is non-empty.
     */
    public String filePath = "";
    /**
     * Names the output folder under humqadam; set to the current time in milliseconds on first
     * creation and carried through saved state, so a recreated screen writes to the same folder.
     */
    public String inspectionCode = "";
    /**
     * Reassigned and created in onResume; takePhoto starts the camera only when this directory
     * exists, and SaveInspectionTask deletes the picture after saving when its path lies inside
     * it.
     */
    public File appDir = new File(Environment.getExternalStorageDirectory(), "humqadam");
    /**
     * Both member strings hold JSON arrays of objects with Id, Name and Type; entries whose Type
     * is "2" become ccsiMembers, and cdcMembers also feeds the CDC spinner.
     */
    public String schoolMembers = "";
    public String cdcMembers = "";
    /**
     * JSON of the users read from login.txt, kept as text so onSaveInstanceState can store it and
     * onCreate can rebuild users after recreation.
     */
    public String inspectionUsers = "";

    /**
     * Lets save block only the first attempt made without any location; later taps go ahead even
     * if no fix has arrived.
     */
    public boolean locationWarningShown = false;

    /**
     * Request code for the SchoolMember screen started by addMember; a result with this code makes
     * onActivityResult reload the members file.
     */
    public int memberRequestCode = 10004;

    /**
     * Users who can be notified; the selection is kept by name in selectedUserNames and mapped
     * back to ids by matching names in save and onSaveInstanceState.
     */
    public ArrayList<BoqItem> users = new ArrayList<>();
    public ArrayList<String> selectedUserNames = new ArrayList<>();

    /**
     * Members of Type "2"; as with users, the selection is kept by name and turned into ids only
     * when saving.
     */
    public ArrayList<BoqItem> ccsiMembers = new ArrayList<>();
    public ArrayList<String> selectedCcsiMemberNames = new ArrayList<>();

    /**
     * Holds a placeholder item at position 0 followed by the parsed CDC members, so spinner
     * positions are one above the member's place in cdcMembers.
     */
    public ArrayAdapter<BoqItem> cdcAdapter;

    /**
     * Shown while LoadMembersTask or SaveInspectionTask runs and dismissed in their onPostExecute.
     */
    public LoadingDialog progressDialog;

    public LocationManager locationManager;
    /**
     * Stores the first GPS fix as strings in App's static fields and then unregisters itself; save
     * prefers these over the network values.
     */
    public final LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the GPS location provider.
            App.gpsLatitude = String.valueOf(location.getLatitude());
            App.gpsLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " +location.getProvider());
            // Unregistering after the first fix gives one reading per registration; onResume
            // registers again, so a fresh reading arrives each time the screen returns.
            getLocationManager(Inspection.this).removeUpdates(getGpsListener(Inspection.this));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }
    };
    /**
     * Same pattern as gpsListener but writes the network fields, which save falls back to when no
     * GPS latitude is present.
     */
    public final LocationListener networkListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Called when a new location is found by the network location provider.
            App.networkLatitude = String.valueOf(location.getLatitude());
            App.networkLongitude = String.valueOf(location.getLongitude());

            Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " +location.getProvider());
            getLocationManager(Inspection.this).removeUpdates(getNetworkListener(Inspection.this));
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        public void onProviderEnabled(String provider) {

        }

        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Static nested class, so it holds no reference to the activity; it writes the chosen date
     * into etDate through getActivity and into the shared static field through setDate.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

        public void onDateSet(DatePicker view, int year, int month, int day) {

            // Show and store the date chosen by the user
            String date = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);

            ((EditText) getActivity().findViewById(R.id.etDate)).setText(date);
            setDate(date);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the passed date as the default date in the picker
            String date = getArguments().getString("Date");
            // The argument must be in yyyy-MM-dd form, since the parts are taken by position after
            // splitting on dashes.
            String dArray[] = date.split("-");
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,  Integer.valueOf(dArray[0]), Integer.valueOf(dArray[1])-1, Integer.valueOf(dArray[2]));
            // Dates after the current moment cannot be picked.
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

            return dialog;
        }
    }

    /**
     * Writes one inspection entry off the main thread; its params are the eighteen form values
     * passed by save, read by index below.
     */
    public class SaveInspectionTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            String root = Environment.getExternalStorageDirectory().toString();
            // Each inspection gets its own folder under humqadam named by the inspection code,
            // holding inspection.txt and copies of its attachments.
            String path = root + File.separator + "humqadam" + File.separator + getInspectionCode(Inspection.this) + File.separator;
            new File(path).mkdirs();

            try {
                // Creating the Date Time
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                // The recorded DateTime uses a fixed offset of GMT+05:00, whatever the device's
                // time zone.
                sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
                String dateTime = sdf.format(new Date());

                File saveFile = new File(path, "inspection.txt");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("InspectionCode", getInspectionCode(Inspection.this));
                jsonObject.put("SchoolName", getSchool(Inspection.this));
                jsonObject.put("EmisCode", getCode(Inspection.this));
                jsonObject.put("StageName", getStage(Inspection.this));
                jsonObject.put("BlockName", getBlock(Inspection.this));
                // Numeric ids and the block count are stored as strings, like every other value in
                // the entry.
                jsonObject.put("Blocks", String.valueOf(getBlocks(Inspection.this)));
                jsonObject.put("Unit", getUnit(Inspection.this));
                jsonObject.put("School", String.valueOf(getSchoolId(Inspection.this)));
                jsonObject.put("Block", String.valueOf(getBlockId(Inspection.this)));
                jsonObject.put("Stage", String.valueOf(getStageId(Inspection.this)));
                jsonObject.put("Date", getDate());
                // Indices 0 to 17 must match the argument order in save; inserting or removing one
                // value shifts every later key.
                jsonObject.put("Title", params[0]);
                jsonObject.put("Details", params[1]);
                jsonObject.put("EngineerOnSite", params[2]);
                jsonObject.put("ContractorEngineer", params[3]);
                jsonObject.put("CdcMember", params[4]);
                jsonObject.put("CcsiMembersOnSite", params[5]);
                jsonObject.put("CcsiMembers", params[6]);
                jsonObject.put("HseMeasures", params[7]);
                jsonObject.put("RecordKeeping", params[8]);
                jsonObject.put("DailyReport", params[9]);
                jsonObject.put("HouseKeeping", params[10]);
                jsonObject.put("SiteStatus", params[11]);
                jsonObject.put("SiteProgress", params[12]);
                jsonObject.put("DelayDuration", params[13]);
                jsonObject.put("SiteDead", params[14]);
                jsonObject.put("InActiveDuration", params[15]);
                jsonObject.put("NotifyAnyone", params[16]);
                jsonObject.put("NotifyUsers", params[17]);
                // GPS coordinates win when gpsLatitude is non-empty; otherwise the network values
                // are used, which are empty if neither provider reported.
                jsonObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                jsonObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                // The provider label checks only gpsLatitude, so it reads "Network" whenever no
                // GPS fix was stored, even when the network values are empty too.
                jsonObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");
                jsonObject.put("DateTime", dateTime);

                // An attached picture is placed in the inspection folder under its own file name,
                // which is also recorded as PictureName.
                if(!getPicturePath(Inspection.this).equalsIgnoreCase("")) {
                    File pictureFile = new File(getPicturePath(Inspection.this));
                    File pictureSaveFile = new File(path, pictureFile.getName());
                    String fileType = AppUtil.getExtension(getPicturePath(Inspection.this));

                    jsonObject.put("PictureName", pictureFile.getName());

                    // && binds tighter than ||: a file that is not png, jpg or jpeg is copied
                    // without calling resizeImage; an image is resized with 1000 as the size
                    // argument and copied unchanged only when resizeImage returns false. For
                    // example, "plan.pdf" is copied, while "site.jpg" is resized.
                    if (!fileType.equalsIgnoreCase("png") && !fileType.equalsIgnoreCase("jpg") && !fileType.equalsIgnoreCase("jpeg") || !AppUtil.resizeImage(pictureFile, pictureSaveFile, 1000)) {
                        AppUtil.copyFile(pictureFile, pictureSaveFile);
                    }
                }

                // The document follows the same path as the picture, recorded as DocumentName, so
                // an image chosen as a document is also resized.
                if(!getFilePath(Inspection.this).equalsIgnoreCase("")) {
                    File documentFile = new File(getFilePath(Inspection.this));
                    File documentSaveFile = new File(path, documentFile.getName());
                    String fileType = AppUtil.getExtension(getFilePath(Inspection.this));

                    jsonObject.put("DocumentName", documentFile.getName());

                    if (!fileType.equalsIgnoreCase("png") && !fileType.equalsIgnoreCase("jpg") && !fileType.equalsIgnoreCase("jpeg") || !AppUtil.resizeImage(documentFile, documentSaveFile, 1000)) {
                        AppUtil.copyFile(documentFile, documentSaveFile);
                    }
                }

                // inspection.txt is written only after the attachments are in place; an exception
                // while copying skips this and returns the error result.
                BufferedWriter saveWriter = new BufferedWriter(new FileWriter(saveFile));
                saveWriter.write(jsonObject.toString());
                saveWriter.close();

                // Deleting the original picture if it was created in the app directory, once the entry is written
                if (new File(getPicturePath(Inspection.this)).getAbsoluteFile().toString().contains(getAppDir(Inspection.this).getAbsolutePath())) {
                    new File(getPicturePath(Inspection.this)).delete();
                }

                // The result uses single quotes, which org.json's parser accepts, and is parsed
                // again in onPostExecute.
                return "{'Status':'OK','InspectionCode':'" + Inspection.getInspectionCode(Inspection.this) + "','Message':'Inspection Entry saved successfully!'}";
            } catch(Exception ex) {
                // Any failure, including a missing param index or a file error, collapses into
                // this one generic message.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Wrapped in a try so a dialog that is already gone does not stop the result from
                // being handled.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch(Exception ex) { }

            try {
                JSONObject jsonObject = new JSONObject(result);
                // On success the same context extras, including the inspection code, go to
                // InspectionObservations, and this screen finishes so Back does not return to the
                // filled form.
                if(jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    Intent i = new Intent(getApplicationContext(), InspectionObservations.class);
                    i.putExtra("SchoolId", getSchoolId(Inspection.this));
                    i.putExtra("School", getSchool(Inspection.this));
                    i.putExtra("Code", getCode(Inspection.this));
                    i.putExtra("StageId", getStageId(Inspection.this));
                    i.putExtra("Stage", getStage(Inspection.this));
                    i.putExtra("Unit", getUnit(Inspection.this));
                    i.putExtra("InspectionCode", getInspectionCode(Inspection.this));
                    i.putExtra("Blocks", getBlocks(Inspection.this));
                    i.putExtra("BlockId", getBlockId(Inspection.this));
                    i.putExtra("Block", getBlock(Inspection.this));
                    startActivity(i);
                    finish();
                } else {
                    // On failure the Save button, disabled by save before starting the task, is
                    // enabled again so the user can retry.
                    Toast.makeText(getBaseContext(), jsonObject.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button) findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException ex) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            }
        }
    }

    /**
     * Loads the CCSI members and the notifiable users in two independent try blocks, so a failure
     * in one still lets the other run.
     */
    public class LoadMembersTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                String path = root + File.separator + "humqadam" + File.separator + "members" + File.separator;
                File folder = new File(path);
                folder.mkdirs();
                // The members file is named after the school code, so each school keeps its own
                // member list.
                File memberFile = new File(folder, getCode(Inspection.this) + ".txt");

                if (memberFile.exists() && memberFile.canRead()) {
                    StringBuilder memberBuilder = new StringBuilder("");
                    BufferedReader memberReader = new BufferedReader(new FileReader(memberFile));
                    String memberLine = "";

                    // Lines are joined without separators, which keeps the JSON intact because
                    // line breaks inside JSON are only whitespace.
                    while ((memberLine = memberReader.readLine()) != null) {
                        memberBuilder.append(memberLine);
                    }
                    memberReader.close();

                    // An empty file leaves the members passed in by the intent or saved state in
                    // place.
                    if(!memberBuilder.toString().equalsIgnoreCase("")) {
                        setSchoolMembers(Inspection.this, memberBuilder.toString());
                    }

                    JSONArray sMembersArray = new JSONArray(getSchoolMembers(Inspection.this));
                    // ccsiMembers is rebuilt only when the file exists; otherwise the list built
                    // in onCreate from the school and CDC members stays as it is.
                    ccsiMembers.clear();

                    for (int i=0; i<sMembersArray.length(); i++) {
                        String id = sMembersArray.getJSONObject(i).getString("Id");
                        String name = sMembersArray.getJSONObject(i).getString("Name");
                        String memberType = sMembersArray.getJSONObject(i).getString("Type");
                        // Only Type "2" entries become CCSI members.
                        if(memberType.equalsIgnoreCase("2")) {
                            ccsiMembers.add(new BoqItem(id, name));
                        }
                    }
                }
            } catch(Exception ex) {

            }

            // Users come from login.txt in the app's internal files directory, not from external
            // storage.
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                String path = root + File.separator + "humqadam" + File.separator;
                new File(path).mkdirs();

                File loginFile = new File(getFilesDir(), "login.txt");


                StringBuilder loginBuilder = new StringBuilder("");
                BufferedReader loginReader = new BufferedReader(new FileReader(loginFile));
                String loginLine = "";

                while ((loginLine = loginReader.readLine()) != null) {
                    loginBuilder.append(loginLine);
                }

                loginReader.close();

                // users is cleared only when login.txt has content, so an empty file keeps users
                // restored from saved state.
                if(!loginBuilder.toString().equalsIgnoreCase("")) {
                    users.clear();

                    JSONObject loginObject = new JSONObject(loginBuilder.toString());

                    // InspectionUsers is taken as a JSON object and handed to BoqItem.parseList,
                    // and its text is kept in inspectionUsers for saved state.
                    if(loginObject.getString("Status").equalsIgnoreCase("OK")) {
                        String usersString = loginObject.getJSONObject("InspectionUsers").toString();

                        users.addAll(BoqItem.parseList(usersString));
                        inspectionUsers = usersString;
                    }
                }
            } catch (Exception ex) {

            }

            // The result is unused; onPostExecute only dismisses the loading dialog.
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch(Exception ex) { }
        }
    }

    public String block;
    public int blocks;
    public int blockId;

    /**
     * Static accessors that take the activity explicitly; the inner tasks and listeners read and
     * write the screen's state through them.
     */
    public static String getBlock(Inspection inspection) {
        return inspection.block;
    }

    public static int getBlocks(Inspection inspection) {
        return inspection.blocks;
    }

    public static String getUnit(Inspection inspection) {
        return inspection.unit;
    }

    public static int getSchoolId(Inspection inspection) {
        return inspection.schoolId;
    }

    public static int getBlockId(Inspection inspection) {
        return inspection.blockId;
    }

    public static int getStageId(Inspection inspection) {
        return inspection.stageId;
    }

    public static String getPicturePath(Inspection inspection) {
        return inspection.picturePath;
    }

    public static File getAppDir(Inspection inspection) {
        return inspection.appDir;
    }

    public static String getFilePath(Inspection inspection) {
        return inspection.filePath;
    }

    public static String getSchoolMembers(Inspection inspection) {
        return inspection.schoolMembers;
    }

    /**
     * Returns the value it stores, so a call can be used inline.
     */
    public static String setSchoolMembers(Inspection inspection, String schoolMembers) {
        inspection.schoolMembers = schoolMembers;

        return schoolMembers;
    }

    public static LocationManager getLocationManager(Inspection inspection) {
        return inspection.locationManager;
    }

    public static LocationListener getNetworkListener(Inspection inspection) {
        return inspection.networkListener;
    }

    public static LocationListener getGpsListener(Inspection inspection) {
        return inspection.gpsListener;
    }

    public static String getDate() {
        return date;
    }

    /**
     * Static so the static DatePickerFragment can store a chosen date without holding the
     * activity.
     */
    public static String setDate(String date) {
        Inspection.date = date;

        return date;
    }

    public static String getInspectionCode(Inspection inspection) {
        return inspection.inspectionCode;
    }

    public static String getSchool(Inspection inspection) {
        return inspection.school;
    }

    public static String getCode(Inspection inspection) {
        return inspection.code;
    }

    public static String getStage(Inspection inspection) {
        return inspection.stage;
    }

    /**
     * Sets up the form, restores context either from saved state or from the intent, wires the
     * dependent fields, restores checked state, and then starts loading members in the background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inspection);

        if(App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // After recreation every value comes from the bundle written by onSaveInstanceState, using
        // the same keys.
        if(savedInstanceState != null) {

            schoolId = savedInstanceState.getInt("SchoolId", 0);
            stageId = savedInstanceState.getInt("StageId", 0);
            school = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            stage = savedInstanceState.getString("Stage");
            unit = savedInstanceState.getString("Unit");
            picturePath = savedInstanceState.getString("Picture");
            photoName = savedInstanceState.getString("Photo");
            filePath = savedInstanceState.getString("File");
            date = savedInstanceState.getString("Date");
            inspectionCode = savedInstanceState.getString("InspectionCode");
            blocks = savedInstanceState.getInt("Blocks", 1);
            blockId = savedInstanceState.getInt("BlockId", 0);
            block = savedInstanceState.getString("Block");
            schoolMembers = savedInstanceState.getString("SchoolMembers");
            cdcMembers = savedInstanceState.getString("CdcMembers");
            inspectionUsers = savedInstanceState.getString("InspectionUsers");
            // users is rebuilt here so the saved NotifyUsers ids can be matched to names further
            // down, before LoadMembersTask reloads it.
            users.addAll(BoqItem.parseList(inspectionUsers));

            ((EditText) findViewById(R.id.etTitle)).setText(savedInstanceState.getString("Title"));
            ((EditText) findViewById(R.id.etDetails)).setText(savedInstanceState.getString("Details"));

            ((EditText) findViewById(R.id.etContractorEngineer)).setText(savedInstanceState.getString("ContractorEngineer"));

        } else {
            // A fresh start takes its context from the launching intent; school members arrive
            // under the key "Members".
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            stageId = intent.getIntExtra("StageId", 0);
            school = intent.getStringExtra("School");
            code = intent.getStringExtra("Code");
            unit = intent.getStringExtra("Unit");
            stage = intent.getStringExtra("Stage");
            blocks = intent.getIntExtra("Blocks", 1);
            blockId = intent.getIntExtra("BlockId", 1);
            block = intent.getStringExtra("Block");
            schoolMembers = intent.getStringExtra("Members");
            cdcMembers = intent.getStringExtra("CdcMembers");
            // The placeholder date is replaced with today's date a few lines below.
            date = "0000-00-00";
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);

        ((TextView) findViewById(R.id.tvStage)).setText(stage.startsWith(" - ") ? stage.replace(" - ", "") : stage);
        ((TextView) findViewById(R.id.tvBlock)).setText(block);

        // A single block is shown without the block label.
        if(blocks == 1) {
            ((TextView) findViewById(R.id.tvBlock)).setVisibility(View.GONE);
        }

        // The match is case-sensitive; for stages without "Miscellaneous" the title is filled with
        // the stage name and hidden, so save's empty-title check always passes and only
        // Miscellaneous stages ask the user for a title.
        if(!stage.contains("Miscellaneous")) {
            ((EditText) findViewById(R.id.etTitle)).setText(stage);
            ((EditText) findViewById(R.id.etTitle)).setVisibility(View.GONE);
        }

        // An empty or placeholder date becomes today, zero-padded: month index 0 and day 9 give
        // "-01-09".
        if(date.equalsIgnoreCase("") || date.equalsIgnoreCase("0000-00-00")) {
            Calendar c = Calendar.getInstance();
            date = c.get(Calendar.YEAR) + "-" + String.format("%02d", (c.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", c.get(Calendar.DAY_OF_MONTH));
        }

        ((EditText) findViewById(R.id.etDate)).setText(date);

        // These holo drawables are looked up by name at runtime instead of through a compile-time
        // constant.
        int CheckRes = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        int RadioRes = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");

        ((CheckBox) findViewById(R.id.cbEngineerOnSite)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbHseMeasures)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbRecordKeeping)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbDailyReport)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbHouseKeeping)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbSiteDead)).setButtonDrawable(CheckRes);
        ((CheckBox) findViewById(R.id.cbNotifyAnyone)).setButtonDrawable(CheckRes);

        ((RadioButton) findViewById(R.id.rbActive)).setButtonDrawable(RadioRes);
        ((RadioButton) findViewById(R.id.rbInActive)).setButtonDrawable(RadioRes);
        ((RadioButton) findViewById(R.id.rbOnTrack)).setButtonDrawable(RadioRes);
        ((RadioButton) findViewById(R.id.rbDelayed)).setButtonDrawable(RadioRes);

        // The placeholder's id is what save sends as CdcMember when the user leaves the spinner on
        // it.
        cdcAdapter = new ArrayAdapter<>(Inspection.this, R.layout.spinner);
        cdcAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        cdcAdapter.add(new BoqItem("", "Select CDC Member"));

        // Every parsed CDC entry is offered in the spinner, regardless of its Type.
        cdcAdapter.addAll(BoqItem.parseList(cdcMembers));

        ((Spinner) findViewById(R.id.spnrCdcMember)).setAdapter(cdcAdapter);

        ((CheckBox) findViewById(R.id.cbEngineerOnSite)).setOnClickListener(new View.OnClickListener() {
            // Unchecking clears the contractor engineer name so a hidden value is not saved.
            public void onClick(View v) {
                if(((CheckBox) findViewById(R.id.cbEngineerOnSite)).isChecked()) {
                    ((LinearLayout) findViewById(R.id.llContractorEngineer)).setVisibility(View.VISIBLE);
                } else {
                    ((EditText) findViewById(R.id.etContractorEngineer)).setText("");
                    ((LinearLayout) findViewById(R.id.llContractorEngineer)).setVisibility(View.GONE);
                }
            }
        });

        ((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).setOnClickListener(new View.OnClickListener() {
            // Checking shows the picker and refreshes its label; unchecking drops every selected
            // CCSI member name.
            public void onClick(View v) {
                if(((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).isChecked()) {
                    ((RelativeLayout) findViewById(R.id.rlCcsiMembers)).setVisibility(View.VISIBLE);
                    refreshCcsiMembersButton();
                } else {
                    selectedCcsiMemberNames.clear();
                    ((Button) findViewById(R.id.btnCcsiMembers)).setText("Select CCSI Members");
                    ((RelativeLayout) findViewById(R.id.rlCcsiMembers)).setVisibility(View.GONE);
                }
            }
        });

        ((CheckBox) findViewById(R.id.cbNotifyAnyone)).setOnClickListener(new View.OnClickListener() {
            // Unchecking only resets the label and hides the picker; the selected names stay in
            // selectedUserNames.
            public void onClick(View v) {
                if(((CheckBox) findViewById(R.id.cbNotifyAnyone)).isChecked()) {
                    ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);
                    refreshUsersButton();
                } else {
                    ((Button) findViewById(R.id.btnUsers)).setText("Select Users");
                    ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.GONE);
                }
            }
        });

        ((RadioGroup) findViewById(R.id.rgSiteStatus)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Any checked id other than rbActive is treated as the inactive case.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Show the fields belonging to the checked site status and reset the others
                if (checkedId == R.id.rbActive) {

                    ((LinearLayout) findViewById(R.id.llActive)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llInActive)).setVisibility(View.GONE);

                    ((CheckBox) findViewById(R.id.cbSiteDead)).setChecked(false);
                    ((EditText) findViewById(R.id.etInActiveDuration)).setText("");
                } else {
                    ((LinearLayout) findViewById(R.id.llInActive)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.llActive)).setVisibility(View.GONE);

                    ((RadioButton) findViewById(R.id.rbDelayed)).setChecked(false);
                    ((RadioButton) findViewById(R.id.rbOnTrack)).setChecked(false);
                    ((EditText) findViewById(R.id.etDelayDuration)).setText("");
                    ((EditText) findViewById(R.id.etDelayDuration)).setVisibility(View.GONE);
                }
            }
        });

        ((RadioGroup) findViewById(R.id.rgProgress)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Clearing the text keeps an old delay from being saved once On Track is chosen.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The delay duration is only asked for when the site is delayed
                if (checkedId == R.id.rbDelayed) {
                    ((EditText) findViewById(R.id.etDelayDuration)).setVisibility(View.VISIBLE);
                } else {
                    ((EditText) findViewById(R.id.etDelayDuration)).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.etDelayDuration)).setText("");
                }
            }
        });

        // A malformed or absent member string ends in the empty catch, leaving ccsiMembers without
        // these entries.
        try {
            JSONArray sMembersArray = new JSONArray(schoolMembers);

            for (int i=0; i<sMembersArray.length(); i++) {
                String id = sMembersArray.getJSONObject(i).getString("Id");
                String name = sMembersArray.getJSONObject(i).getString("Name");
                String memberType = sMembersArray.getJSONObject(i).getString("Type");
                if(memberType.equalsIgnoreCase("2")) {
                    ccsiMembers.add(new BoqItem(id, name));
                }
            }
        } catch(Exception ex) { }

        // CDC entries of Type "2" are added to the same CCSI list, after the school members.
        try {
            JSONArray cdcMembersArray = new JSONArray(cdcMembers);

            for (int i=0; i<cdcMembersArray.length(); i++) {
                String id = cdcMembersArray.getJSONObject(i).getString("Id");
                String name = cdcMembersArray.getJSONObject(i).getString("Name");
                String memberType = cdcMembersArray.getJSONObject(i).getString("Type");
                if(memberType.equalsIgnoreCase("2")) {
                    ccsiMembers.add(new BoqItem(id, name));
                }
            }
        } catch(Exception ex) { }

        // setChecked does not trigger the checkboxes' OnClickListeners, so the matching sections
        // are made visible here by hand.
        if(savedInstanceState != null) {
            if (savedInstanceState.getString("EngineerOnSite").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbEngineerOnSite)).setChecked(true);
                ((LinearLayout) findViewById(R.id.llContractorEngineer)).setVisibility(View.VISIBLE);
            }

            if (savedInstanceState.getString("CcsiMembersOnSite").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).setChecked(true);
                ((RelativeLayout) findViewById(R.id.rlCcsiMembers)).setVisibility(View.VISIBLE);

                // Saved ids are matched against ccsiMembers, which at this point holds the entries
                // from schoolMembers and cdcMembers; an id with no match adds nothing but still
                // gets a line break.
                String ccsiIds = savedInstanceState.getString("CcsiMembers");

                String[] ccsiArray = ccsiIds.split(",");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < ccsiArray.length; i++) {
                    for (int j=0; j<ccsiMembers.size(); j++) {

                        // The first member with a matching id wins, and the inner loop stops
                        // there.
                        if (ccsiMembers.get(j).getId().equalsIgnoreCase(ccsiArray[i])) {
                            builder.append(ccsiMembers.get(j));
                            selectedCcsiMemberNames.add(ccsiMembers.get(j).name);
                            break;
                        }
                    }

                    // No line break follows the last entry, matching refreshCcsiMembersButton.
                    if(i < ccsiArray.length-1) {
                        builder.append("\n");
                    }
                }

                if(ccsiArray.length == 0) {
                    ((Button) findViewById(R.id.btnCcsiMembers)).setText("Select CCSI Members");
                } else {
                    ((Button) findViewById(R.id.btnCcsiMembers)).setText(builder.toString());
                }
            }

            if (savedInstanceState.getString("HseMeasures").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbHseMeasures)).setChecked(true);
            }

            if (savedInstanceState.getString("RecordKeeping").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbRecordKeeping)).setChecked(true);
            }

            if (savedInstanceState.getString("DailyReport").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbDailyReport)).setChecked(true);
            }

            if (savedInstanceState.getString("HouseKeeping").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbHouseKeeping)).setChecked(true);
            }

            // Checking these radio buttons fires the RadioGroup listeners, which clear the dead
            // flag and both durations; that is why those values are restored after this block.
            if (savedInstanceState.getString("Active").equalsIgnoreCase("Y")) {
                ((RadioButton) findViewById(R.id.rbActive)).setChecked(true);
                ((LinearLayout) findViewById(R.id.llActive)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llInActive)).setVisibility(View.GONE);
            } else if (savedInstanceState.getString("InActive").equalsIgnoreCase("Y")) {
                ((RadioButton) findViewById(R.id.rbInActive)).setChecked(true);
                ((LinearLayout) findViewById(R.id.llInActive)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.llActive)).setVisibility(View.GONE);
            }

            // Choosing On Track makes the progress listener clear the delay text, which the
            // DelayDuration restore below puts back.
            if (savedInstanceState.getString("OnTrack").equalsIgnoreCase("Y")) {
                ((RadioButton) findViewById(R.id.rbOnTrack)).setChecked(true);
                ((EditText) findViewById(R.id.etDelayDuration)).setVisibility(View.GONE);
            } else if (savedInstanceState.getString("Delayed").equalsIgnoreCase("Y")) {
                ((RadioButton) findViewById(R.id.rbDelayed)).setChecked(true);
                ((EditText) findViewById(R.id.etDelayDuration)).setVisibility(View.VISIBLE);
            }

            // Restored after the status radios, since the rbActive listener unchecks cbSiteDead.
            if (savedInstanceState.getString("Dead").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbSiteDead)).setChecked(true);
            }

            ((EditText) findViewById(R.id.etDelayDuration)).setText(savedInstanceState.getString("DelayDuration"));
            ((EditText) findViewById(R.id.etInActiveDuration)).setText(savedInstanceState.getString("InActiveDuration"));

            // Saved user ids resolve against users rebuilt from inspectionUsers at the top of
            // onCreate.
            if (savedInstanceState.getString("NotifyAnyone").equalsIgnoreCase("Y")) {
                ((CheckBox) findViewById(R.id.cbNotifyAnyone)).setChecked(true);
                ((LinearLayout) findViewById(R.id.llUsers)).setVisibility(View.VISIBLE);

                String userIds = savedInstanceState.getString("NotifyUsers");

                String[] userArray = userIds.split(",");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < userArray.length; i++) {
                    for (int j=0; j<users.size(); j++) {

                        if (users.get(j).getId().equalsIgnoreCase(userArray[i])) {
                            builder.append(users.get(j));
                            selectedUserNames.add(users.get(j).name);
                            break;
                        }
                    }

                    if(i < userArray.length-1) {
                        builder.append("\n");
                    }
                }

                if(userArray.length == 0) {
                    ((Button) findViewById(R.id.btnUsers)).setText("Select Users");
                } else {
                    ((Button) findViewById(R.id.btnUsers)).setText(builder.toString());
                }
            }
        }

        // The inspection code is created once; after recreation the saved code is reused so the
        // entry keeps its folder.
        if(inspectionCode.equalsIgnoreCase("")) {
            inspectionCode = String.valueOf(System.currentTimeMillis());
        }

        // The dialog stays up until LoadMembersTask finishes.
        progressDialog = LoadingDialog.show(Inspection.this);
        new LoadMembersTask().execute();

        // Cleared on every creation, so save needs a fix that arrives after this screen was
        // created.
        App.gpsLatitude = "";
        App.gpsLongitude = "";
        App.networkLatitude = "";
        App.networkLongitude = "";
    }

    /**
     * Recreates the app directory, turns stored attachment names into absolute paths and shows
     * them, then checks permissions and starts location updates.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(App.userId.equalsIgnoreCase("")) {
            finish();
        }

        //Create Humqadam directory in SD Card
        String root = Environment.getExternalStorageDirectory().toString();
        String path = root + File.separator + "humqadam" + File.separator;
        appDir = new File(path);
        appDir.mkdirs();

        // A path with two or more slashes is taken as a full path; a bare name, or one with a
        // single slash, is placed under appDir. For example "1700.jpg" becomes appDir/1700.jpg,
        // while "/storage/pics/a.jpg" is used as it is.
        if(picturePath != null && !picturePath.equalsIgnoreCase("")) {
            File pictureFile;
            if(picturePath.contains("/")) {
                if(picturePath.indexOf("/") != picturePath.lastIndexOf("/")) {
                    pictureFile = new File(picturePath);
                } else {
                    pictureFile = new File(appDir, picturePath);
                }
            } else {
                pictureFile = new File(appDir, picturePath);
            }

            // The picture section is shown even if the file is missing, in which case the
            // ImageView is left without a newly loaded image.
            if (pictureFile.exists()) {
                ImageLoader.with(this).load(Uri.fromFile(pictureFile).toString()).signature(new CacheKey(Uri.fromFile(pictureFile).toString())).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into((ImageView) findViewById(R.id.ivPicture));
            }
            ((LinearLayout) findViewById(R.id.llPicture)).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ivPicture)).setVisibility(View.VISIBLE);

            // Storing the absolute path means later resumes take the full-path branch.
            picturePath = pictureFile.getAbsolutePath();
        }

        // Documents are resolved by the same slash rule as pictures.
        if(filePath != null && !filePath.equalsIgnoreCase("")) {
            File documentFile;
            if(filePath.contains("/")) {
                if(filePath.indexOf("/") != filePath.lastIndexOf("/")) {
                    documentFile = new File(filePath);
                } else {
                    documentFile = new File(appDir, filePath);
                }
            } else {
                documentFile = new File(appDir, filePath);
            }

            ((LinearLayout) findViewById(R.id.llFile)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvFile)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tvFile)).setText(documentFile.getName());

            filePath = documentFile.getAbsolutePath();
        }

        // Updates are requested after the permission check; without location permission,
        // startLocationUpdates swallows the SecurityException and no fix arrives.
        AppUtil.checkPermissions(this, Inspection.this);
        startLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();

        // locationManager is assigned in startLocationUpdates from onResume, which runs before any
        // onPause.
        locationManager.removeUpdates(gpsListener);
        locationManager.removeUpdates(networkListener);
    }

    /**
     * Stores every form value and the screen's context so onCreate can rebuild the form;
     * selections are stored as comma-separated ids.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        String ccsiIds = "";
        // Names map back to ids by case-insensitive comparison, in selection order: with members
        // (7, "X") and (9, "Y") and selection ["Y", "X"], the result is "9,7". A name shared by
        // two members adds both ids.
        for(int i = 0; i< selectedCcsiMemberNames.size(); i++) {
            for (int j=0; j<ccsiMembers.size(); j++) {
                if(ccsiMembers.get(j).name.equalsIgnoreCase(selectedCcsiMemberNames.get(i))) {
                    if(!ccsiIds.equalsIgnoreCase("")) {
                        ccsiIds += "," ;
                    }
                    ccsiIds += ccsiMembers.get(j).id;
                }
            }
        }

        String userIds = "";
        for(int i=0; i<selectedUserNames.size(); i++) {
            for (int j=0; j<users.size(); j++) {
                if(users.get(j).name.equalsIgnoreCase(selectedUserNames.get(i))) {
                    if(!userIds.equalsIgnoreCase("")) {
                        userIds += "," ;
                    }
                    userIds += users.get(j).id;
                }
            }
        }

        savedState.putInt("SchoolId", schoolId);
        savedState.putInt("StageId", stageId);
        savedState.putString("School", school);
        savedState.putString("Code", code);
        savedState.putString("Stage", stage);
        savedState.putString("Unit", unit);
        savedState.putString("Picture", picturePath);
        savedState.putString("Photo", photoName);
        savedState.putString("File", filePath);
        savedState.putString("InspectionCode", inspectionCode);
        // The date is taken from the visible field rather than from the static field.
        savedState.putString("Date", ((EditText) findViewById(R.id.etDate)).getText().toString());
        savedState.putString("Title", ((EditText) findViewById(R.id.etTitle)).getText().toString());
        savedState.putString("Details", ((EditText) findViewById(R.id.etDetails)).getText().toString());

        savedState.putString("EngineerOnSite", ((CheckBox) findViewById(R.id.cbEngineerOnSite)).isChecked() ? "Y" : "N");
        savedState.putString("ContractorEngineer", ((EditText) findViewById(R.id.etContractorEngineer)).getText().toString());

        savedState.putString("CcsiMembersOnSite", ((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).isChecked() ? "Y" : "N");
        savedState.putString("HseMeasures", ((CheckBox) findViewById(R.id.cbHseMeasures)).isChecked() ? "Y" : "N");
        savedState.putString("RecordKeeping", ((CheckBox) findViewById(R.id.cbRecordKeeping)).isChecked() ? "Y" : "N");
        savedState.putString("DailyReport", ((CheckBox) findViewById(R.id.cbDailyReport)).isChecked() ? "Y" : "N");
        savedState.putString("HouseKeeping", ((CheckBox) findViewById(R.id.cbHouseKeeping)).isChecked() ? "Y" : "N");

        savedState.putString("Active", ((RadioButton) findViewById(R.id.rbActive)).isChecked() ? "Y" : "N");
        savedState.putString("InActive", ((RadioButton) findViewById(R.id.rbInActive)).isChecked() ? "Y" : "N");
        savedState.putString("OnTrack", ((RadioButton) findViewById(R.id.rbOnTrack)).isChecked() ? "Y" : "N");
        savedState.putString("Delayed", ((RadioButton) findViewById(R.id.rbDelayed)).isChecked() ? "Y" : "N");
        savedState.putString("DelayDuration", ((EditText) findViewById(R.id.etDelayDuration)).getText().toString());

        savedState.putString("Dead", ((CheckBox) findViewById(R.id.cbSiteDead)).isChecked() ? "Y" : "N");
        savedState.putString("InActiveDuration", ((EditText) findViewById(R.id.etInActiveDuration)).getText().toString());

        savedState.putString("NotifyAnyone", ((CheckBox) findViewById(R.id.cbNotifyAnyone)).isChecked() ? "Y" : "N");

        // The CDC spinner's position is not part of the bundle.
        savedState.putString("CcsiMembers", ccsiIds);
        savedState.putString("NotifyUsers", userIds);

        savedState.putInt("Blocks", blocks);
        savedState.putInt("BlockId", blockId);
        savedState.putString("Block", block);

        savedState.putString("SchoolMembers", schoolMembers);
        savedState.putString("CdcMembers", cdcMembers);
        savedState.putString("InspectionUsers", inspectionUsers);

        super.onSaveInstanceState(savedState);
    }

    /**
     * Shows the selected names one per line, or the default label when nothing is selected.
     */
    public void refreshCcsiMembersButton() {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<selectedCcsiMemberNames.size(); i++) {
            builder.append(selectedCcsiMemberNames.get(i));
            if(i < selectedCcsiMemberNames.size()-1) {
                builder.append("\n");
            }
        }

        if(selectedCcsiMemberNames.size() == 0) {
            ((Button) findViewById(R.id.btnCcsiMembers)).setText("Select CCSI Members");
        } else {
            ((Button) findViewById(R.id.btnCcsiMembers)).setText(builder.toString());
        }
    }

    /**
     * Same label logic as refreshCcsiMembersButton, for the notification users.
     */
    public void refreshUsersButton() {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<selectedUserNames.size(); i++) {
            builder.append(selectedUserNames.get(i));
            if(i < selectedUserNames.size()-1) {
                builder.append("\n");
            }
        }

        if(selectedUserNames.size() == 0) {
            ((Button) findViewById(R.id.btnUsers)).setText("Select Users");
        } else {
            ((Button) findViewById(R.id.btnUsers)).setText(builder.toString());
        }
    }

    /**
     * Registers a listener for each provider that is enabled at this moment; a provider switched
     * on later is not picked up until the next onResume.
     */
    public void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        try {
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled) {
                // A minimum time and distance of 0 accept the first update as soon as the provider
                // delivers it; the listener then unregisters itself.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        0,
                        0, gpsListener);
            }

            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0, networkListener);
            }

        } catch (SecurityException ex) {

        }
    }

    /**
     * Hands the current shared date to the picker, which expects yyyy-MM-dd.
     */
    public void pickDate(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("Date", date);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "Date");
    }

    /**
     * Builds the dialog from ccsiMembers by position, pre-checking members whose name is already
     * selected.
     */
    public void selectCcsiMembers(View v) {
        boolean[] checkedArray = new boolean[ccsiMembers.size()];
        String[] itemsArray = new String[ccsiMembers.size()];

        for(int i = 0; i< ccsiMembers.size(); i++) {
            checkedArray[i] = selectedCcsiMemberNames.contains(ccsiMembers.get(i).name);
            itemsArray[i] = ccsiMembers.get(i).name;
        }

        // Multiple items with checkboxes
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            // which indexes ccsiMembers, so the list must not change while the dialog is open;
            // each toggle updates the selection and the button label at once.
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked) {
                    selectedCcsiMemberNames.add(ccsiMembers.get(which).name);
                } else {
                    selectedCcsiMemberNames.remove(ccsiMembers.get(which).name);
                }

                refreshCcsiMembersButton();
            }
        };

        ContextThemeWrapper cw = new ContextThemeWrapper(Inspection.this,
                R.style.AlertDialog_AppCompat);
        // Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle("Select CCSI Members");
        builder.setMultiChoiceItems(itemsArray, checkedArray, multiChoiceListener);

        // Create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void selectUsers(View v) {
        boolean[] checkedArray = new boolean[users.size()];
        String[] itemsArray = new String[users.size()];

        for(int i = 0; i< users.size(); i++) {
            checkedArray[i] = selectedUserNames.contains(users.get(i).name);
            itemsArray[i] = users.get(i).name;
        }

        // Multiple items with checkboxes
        DialogInterface.OnMultiChoiceClickListener multiChoiceListener = new DialogInterface.OnMultiChoiceClickListener() {
            // Same toggling as for CCSI members, indexing users.
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if(isChecked) {
                    selectedUserNames.add(users.get(which).name);
                } else {
                    selectedUserNames.remove(users.get(which).name);
                }

                refreshUsersButton();
            }
        };

        ContextThemeWrapper cw = new ContextThemeWrapper(Inspection.this,
                R.style.AlertDialog_AppCompat);
        // Create the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(cw);
        builder.setTitle("Select Users");
        builder.setMultiChoiceItems(itemsArray, checkedArray, multiChoiceListener);

        // Create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens SchoolMember for adding a member of type "2"; on return onActivityResult reloads the
     * members file for this school code.
     */
    public void addMember(View v) {
        Intent i = new Intent(getApplicationContext(), SchoolMember.class);
        i.putExtra("SchoolId", schoolId);
        i.putExtra("School", school);
        i.putExtra("Code", code);
        i.putExtra("TypeId", "2");
        i.putExtra("Type", "CCSI Member");
        i.putExtra("Members", schoolMembers);
        startActivityForResult(i, memberRequestCode);
    }

    /**
     * The camera writes straight into appDir under a time-based name; nothing happens if appDir
     * does not exist.
     */
    public void takePhoto(View v) {
        if(appDir.exists()) {
            photoName = System.currentTimeMillis() + ".jpg";
            // The file is shared with the camera app through a content URI from the app's
            // FileProvider authority, with read and write grants added below.
            Uri imageUri = FileProvider.getUriForFile(Inspection.this, "com.melnetro.humqadam.provider", new File(appDir, photoName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    /**
     * Gallery pick of a single image; the result is resolved to a file path in onActivityResult.
     */
    public void pickPhoto(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        startActivityForResult(Intent.createChooser(intent,"Select Picture"), App.galleryRequestCode);
    }

    /**
     * Single-file selection restricted to the listed extensions; the result is read as a path in
     * onActivityResult.
     */
    public void pickFile(View v) {
        Intent fileIntent = new Intent(Inspection.this, FileChooser.class);
        fileIntent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        fileIntent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(fileIntent, App.fileRequestCode);
    }

    /**
     * Reads and validates the form and, if every check passes, starts SaveInspectionTask with the
     * values in the order the task reads them.
     */
    public void save(View v) {

        // Blocks only the first attempt made while all four coordinates are empty; once the
        // warning has been shown, saving goes ahead without a location.
        if(App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase("") && !locationWarningShown) {
            Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
            locationWarningShown = true;
            return;
        }

        // The shared date takes the field's text, which SaveInspectionTask reads through getDate.
        date = ((EditText) findViewById(R.id.etDate)).getText().toString();
        String title = ((EditText) findViewById(R.id.etTitle)).getText().toString();
        String details = ((EditText) findViewById(R.id.etDetails)).getText().toString();

        String engineerOnSite = ((CheckBox) findViewById(R.id.cbEngineerOnSite)).isChecked() ? "Y" : "N";
        Spinner cdcMember = ((Spinner) findViewById(R.id.spnrCdcMember));
        // Position 0 is the placeholder, so no choice yields the placeholder item.
        BoqItem cdcItem = cdcAdapter.getItem(cdcMember.getSelectedItemPosition());
        String contractorEngineer = ((EditText) findViewById(R.id.etContractorEngineer)).getText().toString();
        String ccsiMembersOnSite = ((CheckBox) findViewById(R.id.cbCcsiMembersOnSite)).isChecked() ? "Y" : "N";
        String hseMeasures = ((CheckBox) findViewById(R.id.cbHseMeasures)).isChecked() ? "Y" : "N";
        String recordKeeping = ((CheckBox) findViewById(R.id.cbRecordKeeping)).isChecked() ? "Y" : "N";
        String dailyReport = ((CheckBox) findViewById(R.id.cbDailyReport)).isChecked() ? "Y" : "N";
        String houseKeeping = ((CheckBox) findViewById(R.id.cbHouseKeeping)).isChecked() ? "Y" : "N";

        // Status is "A" or "I" and progress "O" or "D"; an unchecked group leaves an empty string.
        String siteStatus = "";
        if(((RadioButton) findViewById(R.id.rbActive)).isChecked()) {
            siteStatus = "A";
        } else if(((RadioButton) findViewById(R.id.rbInActive)).isChecked()) {
            siteStatus = "I";
        }

        String siteProgress = "";
        if(((RadioButton) findViewById(R.id.rbOnTrack)).isChecked()) {
            siteProgress = "O";
        } else if(((RadioButton) findViewById(R.id.rbDelayed)).isChecked()){
            siteProgress = "D";
        }

        String delayDuration = ((EditText) findViewById(R.id.etDelayDuration)).getText().toString();
        String siteDead = ((CheckBox) findViewById(R.id.cbSiteDead)).isChecked() ? "Y" : "N";
        String inActiveDuration = ((EditText) findViewById(R.id.etInActiveDuration)).getText().toString();
        String notifyAnyone = ((CheckBox) findViewById(R.id.cbNotifyAnyone)).isChecked() ? "Y" : "N";

        // Same name-to-id mapping as in onSaveInstanceState.
        String ccsiIds = "";
        for(int i = 0; i< selectedCcsiMemberNames.size(); i++) {
            for (int j=0; j<ccsiMembers.size(); j++) {
                if(ccsiMembers.get(j).name.equalsIgnoreCase(selectedCcsiMemberNames.get(i))) {
                    if(!ccsiIds.equalsIgnoreCase("")) {
                        ccsiIds += "," ;
                    }
                    ccsiIds += ccsiMembers.get(j).id;
                }
            }
        }

        String userIds = "";
        for(int i=0; i<selectedUserNames.size(); i++) {
            for (int j=0; j<users.size(); j++) {
                if(users.get(j).name.equalsIgnoreCase(selectedUserNames.get(i))) {
                    if(!userIds.equalsIgnoreCase("")) {
                        userIds += "," ;
                    }
                    userIds += users.get(j).id;
                }
            }
        }

        // Checks run in a fixed order and stop at the first failure, so one message is shown per
        // tap.
        if(title.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Title.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etTitle)).requestFocus();
            return;
        } else if(engineerOnSite.equalsIgnoreCase("Y") && contractorEngineer.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Contractor Engineer Name.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etContractorEngineer)).requestFocus();
            return;
        } else if(ccsiMembersOnSite.equalsIgnoreCase("Y") && ccsiIds.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the CCSI Members.", Toast.LENGTH_SHORT).show();
            return;
        } else if(((RadioGroup) findViewById(R.id.rgSiteStatus)).getCheckedRadioButtonId() == -1) {
            Toast.makeText(getBaseContext(), "Please select the Site Status", Toast.LENGTH_LONG).show();
            return;
        }

        // Active sites need a progress choice and, when delayed, a delay duration; inactive sites
        // need an inactive duration.
        if(siteStatus.equalsIgnoreCase("A")) {
            if(((RadioGroup) findViewById(R.id.rgProgress)).getCheckedRadioButtonId() == -1) {
                Toast.makeText(getBaseContext(), "Please select the Site Progress", Toast.LENGTH_LONG).show();
                return;
            } else if(siteProgress.equalsIgnoreCase("D") && delayDuration.equalsIgnoreCase("")) {
                Toast.makeText(getBaseContext(), "Please enter the Site Delay Duration", Toast.LENGTH_LONG).show();
                return;
            }
        } else if(siteStatus.equalsIgnoreCase("I") && inActiveDuration.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Site In-Active Duration", Toast.LENGTH_LONG).show();
            return;
        }

        // Notification users are required only while Notify Anyone is checked.
        if(notifyAnyone.equalsIgnoreCase("Y") && userIds.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Users for Notification.", Toast.LENGTH_SHORT).show();
            return;
        } else if(picturePath.equalsIgnoreCase("") && filePath.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select/take a Picture.", Toast.LENGTH_SHORT).show();
            return;
        }

        ((Button) findViewById(R.id.btnSave)).setEnabled(false);

        // The Save button is disabled before this so a second tap cannot start another task; the
        // argument order is what SaveInspectionTask reads as params 0 to 17.
        progressDialog = LoadingDialog.show(Inspection.this);
        new SaveInspectionTask().execute(title, details, engineerOnSite, contractorEngineer, cdcItem.getId(), ccsiMembersOnSite, ccsiIds, hseMeasures, recordKeeping, dailyReport, houseKeeping, siteStatus, siteProgress, delayDuration, siteDead, inActiveDuration, notifyAnyone, userIds);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled camera, gallery or chooser leaves the
        // current attachments unchanged.
        if(resultCode == RESULT_OK) {
            if(requestCode == App.cameraRequestCode) {
                // The photo is found again by the name chosen in takePhoto; picturePath is set
                // whenever such a name exists, whether or not the file was written.
                if (photoName != null && !photoName.equalsIgnoreCase("")) {
                    File pictureFile = new File(appDir, photoName);

                    if (pictureFile.exists()) {
                        // The captured file is processed in place by AppUtil before it is shown.
                        AppUtil.preparePicture(pictureFile);
                        AppUtil.compressImage(pictureFile);

                        ImageLoader.with(this).load(Uri.fromFile(pictureFile).toString()).signature(new CacheKey(Uri.fromFile(pictureFile).toString())).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into((ImageView) findViewById(R.id.ivPicture));
                    }

                    ((LinearLayout) findViewById(R.id.llPicture)).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.ivPicture)).setVisibility(View.VISIBLE);

                    picturePath = pictureFile.getAbsolutePath();
                } else {
                    ((LinearLayout) findViewById(R.id.llPicture)).setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.ivPicture)).setVisibility(View.GONE);
                }
            } else if(requestCode == App.galleryRequestCode) {
                // The gallery URI is turned into a file path by reading the MediaStore DATA column
                // of the first row.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                picturePath = cursor.getString(columnIndex);
                File pictureFile = new File(picturePath);

                ImageLoader.with(this).load(Uri.fromFile(pictureFile).toString()).signature(new CacheKey(Uri.fromFile(pictureFile).toString())).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into((ImageView) findViewById(R.id.ivPicture));

                picturePath = pictureFile.getAbsolutePath();

                ((LinearLayout) findViewById(R.id.llPicture)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.ivPicture)).setVisibility(View.VISIBLE);
            } else if(requestCode == App.fileRequestCode) {
                if(data != null) {
                    // The chooser's URI path is used directly as a file system path.
                    File documentFile = new File(data.getData().getPath());

                    ((LinearLayout) findViewById(R.id.llFile)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvFile)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvFile)).setText(documentFile.getName());

                    filePath = documentFile.getAbsolutePath();
                }
            } else if(requestCode == memberRequestCode) {
                // Re-reads the members file for this school code after SchoolMember returns, as
                // LoadMembersTask does.
                try {
                    String root = Environment.getExternalStorageDirectory().toString();
                    String path = root + File.separator + "humqadam" + File.separator + "members" + File.separator;
                    File folder = new File(path);
                    folder.mkdirs();

                    File memberFile = new File(folder, code + ".txt");

                    if (memberFile.exists() && memberFile.canRead()) {
                        StringBuilder memberBuilder = new StringBuilder("");
                        BufferedReader memberReader = new BufferedReader(new FileReader(memberFile));
                        String memberLine = "";

                        while ((memberLine = memberReader.readLine()) != null) {
                            memberBuilder.append(memberLine);
                        }
                        memberReader.close();

                        if(!memberBuilder.toString().equalsIgnoreCase("")) {
                            schoolMembers = memberBuilder.toString();
                        }

                        // ccsiMembers is rebuilt from the school members only, so CDC entries
                        // added in onCreate drop out once the file is read.
                        ccsiMembers.clear();
                        JSONArray sMembersArray = new JSONArray(schoolMembers);

                        for (int i=0; i<sMembersArray.length(); i++) {
                            String id = sMembersArray.getJSONObject(i).getString("Id");
                            String name = sMembersArray.getJSONObject(i).getString("Name");
                            String memberType = sMembersArray.getJSONObject(i).getString("Type");
                            if(memberType.equalsIgnoreCase("2")) {
                                ccsiMembers.add(new BoqItem(id, name));
                            }
                        }
                    }

                } catch (Exception ex) {

                }
            }
        }

    }
}
