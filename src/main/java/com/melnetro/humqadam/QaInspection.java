/*
 * Collects the header of a QA inspection for one school, stage and block, reads a device location,
 * and saves the header as a JSON text file before opening QaObservations. Context arrives through
 * the launching intent or saved state, and the candidate notify users are filtered from a JSON
 * string by district and school. Location listeners are registered on resume and removed on pause,
 * and each writes its single fix into shared App fields. Saving runs in a background task that
 * writes inspection.txt under a per-inspection folder, then passes the same context and inspection
 * code on to the next screen.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import unnamed.BaseDialogFragment;
import unnamed.AppUtil;

/**
 * Activity whose instance fields carry the inspection context; the static getters let the nested
 * task and listeners read these fields through an explicit activity reference.
 */
public class QaInspection extends BaseActivity {

	public LoadingDialog progressDialog;
	public File humqadamDir;

	/**
	 * Ids default to 0 when the intent or bundle lacks them; districtId and schoolId are compared
	 * against each notify user's district and school lists.
	 */
	public int schoolId = 0, stageId = 0, districtId = 0;
	/**
	 * allUsers is a JSON array string of candidate notify users; inspectionCode stays empty until
	 * onCreate assigns a timestamp to a fresh screen.
	 */
	public String schoolName = "-", stageName = "-", emisCode = "-", unit = "", inspectionCode = "", allUsers = "";
	/**
	 * Static, so it is shared with the static DatePickerFragment and outlives any one activity
	 * instance; it is held as yyyy-MM-dd, and 0000-00-00 means not set.
	 */
	public static String inspectionDate = "0000-00-00";
	/**
	 * Lets save go ahead on a later tap even if no location has arrived yet.
	 */
	public boolean locationWarningShown = false;
	/**
	 * Rebuilt in onCreate from allUsers; selectedUsers holds names, not ids, and those names are
	 * mapped back to ids on save and on state save.
	 */
	public ArrayList<BoqItem> sdeUsers = new ArrayList<BoqItem>();
	public ArrayList<String> selectedUsers = new ArrayList<String>();
	public LocationManager locationManager;

	/**
	 * The block label is shown only when blocks is not 1; blocks defaults to 1, and blockId
	 * defaults to 1 from the intent but 0 from saved state.
	 */
	public String block;
	public int blocks=0;
	public int blockId;
	public static LocationListener getGpsListener(QaInspection activity) {
		return activity.gpsListener;
	}

	public static LocationManager getLocationManager(QaInspection activity) {
		return activity.locationManager;
	}

	public static int getBlocks(QaInspection activity) {
		return activity.blocks;
	}

	public static String getUnit(QaInspection activity) {
		return activity.unit;
	}

	public static int getSchoolId(QaInspection activity) {
		return activity.schoolId;
	}
	public static int getBlockId(QaInspection activity) {
		return activity.blockId;
	}

	public static int getStageId(QaInspection activity) {
		return activity.stageId;
	}

	public static LocationListener getNetworkListener(QaInspection activity) {
		return activity.networkListener;
	}

	public static String getDate() {
		return inspectionDate;
	}

	public static String setDate(String set) {

		inspectionDate = set;
		return set;
	}

	public static String getInspectionCode(QaInspection activity) {
		return activity.inspectionCode;
	}

	public static String getSchoolName(QaInspection activity) {
		return activity.schoolName;
	}

	public static String getEmisCode(QaInspection activity) {
		return activity.emisCode;
	}

	public static String getStageName(QaInspection activity) {
		return activity.stageName;
	}
	public static String getBlockName(QaInspection activity) {
		return activity.block;
	}

	/**
	 * Stores the first GPS fix as strings in App's fields and then unregisters itself, so each
	 * registration yields at most one reading; onResume registers it again.
	 */
	public final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			App.gpsLatitude = String.valueOf(location.getLatitude());
			App.gpsLongitude = String.valueOf(location.getLongitude());
			Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider());
			QaInspection.getLocationManager(QaInspection.this)
					.removeUpdates(getGpsListener(QaInspection.this));
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	/**
	 * Same one-shot pattern for the network provider, kept in separate fields so save can prefer
	 * GPS.
	 */
	public final LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			App.networkLatitude = String.valueOf(location.getLatitude());
			App.networkLongitude = String.valueOf(location.getLongitude());
			Log.e("Humqadam", "Latitude: "
					+ App.networkLatitude + "  ,  Longitude: "
					+ App.networkLongitude + " ,  Provider: "
					+ location.getProvider());
			QaInspection.getLocationManager(QaInspection.this)
					.removeUpdates(getNetworkListener(QaInspection.this));
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Joins the selected names with newlines and no trailing one, so A and B give two lines; with
	 * nothing selected, the button falls back to its prompt.
	 */
	public void updateSelectedUsersText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= selectedUsers.size() - 1; i++) {
			text.append(selectedUsers.get(i));
			if (i < selectedUsers.size() - 1) {
				text.append("\n");
			}
		}

		if (selectedUsers.size() == 0) {
			((Button) findViewById(R.id.btnUsers))
					.setText("Select SDE Users");
		} else {
			((Button) findViewById(R.id.btnUsers)).setText(text
					.toString());
		}
	}

	/**
	 * Registers with zero minimum time and distance, and only for providers enabled at this
	 * moment; a missing location permission raises SecurityException, which is swallowed, so no
	 * updates start.
	 */
	public void startLocationUpdates() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0, 0,
						networkListener);
			}
		} catch (SecurityException e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qa_inspection);

		// A screen with no signed-in user id is closed.
		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		// Saved state takes precedence over the intent, so a recreated screen keeps its context,
		// the typed title and the chosen date.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			schoolId = savedInstanceState.getInt("SchoolId", 0);
			stageId = savedInstanceState.getInt("StageId", 0);
			schoolName = savedInstanceState.getString("School");
			emisCode = savedInstanceState.getString("Code");
			districtId = savedInstanceState
					.getInt("District", 0);
			stageName = savedInstanceState.getString("Stage");
			unit = savedInstanceState.getString("Unit");
			inspectionDate = savedInstanceState.getString("Date");
			inspectionCode = savedInstanceState
					.getString("InspectionCode");
			// Here Blocks falls back to 1 and BlockId to 0, whereas the intent path defaults
			// BlockId to 1.
			blocks=savedInstanceState.getInt("Blocks", 1);
			blockId=savedInstanceState.getInt("BlockId", 0);
			block=savedInstanceState.getString("Block");
			allUsers = savedInstanceState.getString("AllUsers");

			EditText etTitle = (EditText) findViewById(R.id.etTitle);
			etTitle.setText(savedInstanceState.getString("Title"));
		} else {
			Intent inspection = getIntent();
			schoolId = inspection.getIntExtra("SchoolId", 0);
			stageId = inspection.getIntExtra("StageId", 0);
			schoolName = inspection.getStringExtra("School");
			emisCode = inspection.getStringExtra("Code");
			districtId = inspection.getIntExtra(
					"District", 0);
			unit = inspection.getStringExtra("Unit");
			stageName = inspection.getStringExtra("Stage");
			blocks=inspection.getIntExtra("Blocks", 1);
			blockId=inspection.getIntExtra("BlockId", 1);
			block=inspection.getStringExtra("Block");
			allUsers = inspection.getStringExtra("AllUsers");
		}

		TextView tvTitle = (TextView) findViewById(R.id.tvSchool);
		tvTitle.setText(schoolName);

		TextView tvCode = (TextView) findViewById(R.id.tvCode);
		tvCode.setText("EMIS CODE: " + emisCode);

		TextView tvStage = (TextView) findViewById(R.id.tvStage);
		// A stage name that starts with " - " has every " - " removed, so " - Roof" shows as
		// "Roof".
		tvStage.setText((stageName.startsWith(" - ")) ? stageName.replace(
				" - ", "") : stageName);
		TextView tvBlock = (TextView) findViewById(R.id.tvBlock);
		tvBlock.setText(block);
		// A single-block school hides the block label.
		if(blocks==1)
		{
			tvBlock.setVisibility(View.GONE);
		}

		// A fresh start resets the static date, which may still hold a value from an earlier
		// instance; an empty or placeholder date then becomes today.
		if (savedInstanceState == null) inspectionDate = "0000-00-00";
		if (inspectionDate.equalsIgnoreCase("")
				|| inspectionDate.equalsIgnoreCase("0000-00-00")) {
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar months are zero-based, so month index 2 becomes 3 and is padded to 03.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
                                                        
			inspectionDate = year + "-" + String.format("%02d", month) + "-"
					+ String.format("%02d", day);
		}

		EditText etDate = (EditText) findViewById(R.id.etDate);
		etDate.setText(inspectionDate);

		// Looks up the platform's light check box drawable by name at runtime; getIdentifier
		// returns 0 if no such resource exists.
		int resId = Resources.getSystem().getIdentifier("btn_check_holo_light",
				"drawable", "android");

		CheckBox cbNotify = (CheckBox) findViewById(R.id.cbNotify);
		cbNotify.setButtonDrawable(resId);
		// Checking shows the picker with the current selection. Unchecking hides it and resets the
		// label but leaves selectedUsers intact, so checking again restores the names.
		cbNotify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CheckBox cbTick = (CheckBox) findViewById(R.id.cbNotify);
				if (cbTick.isChecked()) {
					((LinearLayout) findViewById(R.id.llUsers))
							.setVisibility(View.VISIBLE);
					updateSelectedUsersText();
				} else {
					((Button) findViewById(R.id.btnUsers))
							.setText("Select SDE Users");
					((LinearLayout) findViewById(R.id.llUsers))
							.setVisibility(View.GONE);
				}
			}
		});

		// If allUsers cannot be parsed as an array, the outer catch leaves sdeUsers empty.
		try {
			JSONArray jsonDetails = new JSONArray(allUsers);
			sdeUsers.clear();			
			String notifyUserId;
			String notifyUserType;
			String notifyUserName;
			String notifyUserDistricts;
			String notifyUserSchools;
			for (int i = 0; i < jsonDetails.length(); i++) {
				// A missing key or a non-numeric district or school entry throws here, and only
				// that user is skipped.
				try {
				notifyUserId = jsonDetails.getJSONObject(i).getString("Id");
				notifyUserType = jsonDetails.getJSONObject(i).getString("Type");
				notifyUserName = jsonDetails.getJSONObject(i).getString("Name");
				notifyUserDistricts = jsonDetails.getJSONObject(i).getString("Districts");
				notifyUserSchools = jsonDetails.getJSONObject(i).getString("Schools");
				// Only SDE users (type 8) of this district and, if they list schools, of this school
				if (notifyUserType.equalsIgnoreCase("8")) {
					boolean districtMatched = false;
					boolean schoolMatched = false;
					// Example: Districts "3,12" with districtId 12 matches on the second entry.
					String[] arrNotifyUserDistricts = notifyUserDistricts.split(",");                                                                                               
					String[] arrNotifyUserSchools = notifyUserSchools.split(",");
					for(int l=0;l <arrNotifyUserDistricts.length;l++) {        
						if(Integer.valueOf(arrNotifyUserDistricts[l]) == districtId) {
							districtMatched = true;
							break;
						}
					}  		
					// An empty Schools string places no school limit, so a district match alone is
					// enough.
					if(!notifyUserSchools.equalsIgnoreCase("")) {        
						for(int l=0;l <arrNotifyUserSchools.length; l++) {        
							if(Integer.valueOf(arrNotifyUserSchools[l]) == schoolId) {
								schoolMatched = true;
								break;
							}
						}
					}
					else {
						schoolMatched = true;
					}
					if (districtMatched == true && schoolMatched == true) {
									
						sdeUsers.add(new BoqItem(notifyUserId,
								notifyUserName));
					}				
				}
				} catch (Exception skipped) {
				}
			}
		

		} catch (Exception ignored) {
		}

		// This must run after sdeUsers is rebuilt, because saved ids are matched against it; ids
		// no longer in the list add no name.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("Notify")
					.equalsIgnoreCase("Y")) {
				((CheckBox) findViewById(R.id.cbNotify)).setChecked(true);
				((LinearLayout) findViewById(R.id.llUsers))
						.setVisibility(View.VISIBLE);

				// Users holds the comma-joined ids written by onSaveInstanceState; each matching
				// id puts its name back into selectedUsers.
				String[] arrUsers = savedInstanceState.getString("Users").split(
						",");
				StringBuilder text = new StringBuilder();
				for (int i = 0; i <= arrUsers.length - 1; i++) {
					for (int j = 0; j <= sdeUsers.size() - 1; j++)
						if (sdeUsers.get(j).getId().equalsIgnoreCase(
								arrUsers[i])) {
							text.append(sdeUsers.get(j));
							selectedUsers.add(sdeUsers.get(j).name);
							break;
						}

					if (i < arrUsers.length - 1) {
						text.append("\n");
					}
				}

				if (arrUsers.length == 0) {
					((Button) findViewById(R.id.btnUsers))
							.setText("Select SDE Users");
				} else {
					((Button) findViewById(R.id.btnUsers)).setText(text
							.toString());
				}
			}
		}

		// A fresh screen takes the current epoch milliseconds as its code; restored state keeps
		// the old code, so saving again writes to the same folder.
		if (inspectionCode.equalsIgnoreCase("")) {
			inspectionCode = String.valueOf(System.currentTimeMillis());
		}
		// Clearing the shared coordinates makes save wait for fixes taken on this screen, not
		// values left in App's fields.
		App.gpsLatitude = "";
		App.gpsLongitude = "";
		App.networkLatitude = "";
		App.networkLongitude = "";
	}

	@Override
	public void onResume() {
		super.onResume();

		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		// Creates the app folder under external storage on every resume; mkdirs just returns false
		// if the folder already exists.
		String extStorage = Environment.getExternalStorageDirectory()
				.toString();
		String humqadamDirStr = extStorage + File.separator + "humqadam"
				+ File.separator;
		humqadamDir = new File(humqadamDirStr);
		humqadamDir.mkdirs();

		AppUtil.checkPermissions(this,this);
		
		// Listeners are registered here and removed in onPause, so location is read only while the
		// screen is in the foreground.
		startLocationUpdates();
	}

	@Override
	public void onPause() {
		super.onPause();
		// locationManager is assigned by startLocationUpdates in onResume, which always runs
		// before onPause.
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Maps selected names back to ids; if two users share a name, both ids are written.
		// Example: selecting X, whose id is 7, gives "7".
		String notifyUserIds = "";
		for (int i = 0; i <= selectedUsers.size() - 1; i++) {
			for (int j = 0; j <= sdeUsers.size() - 1; j++)
				if (sdeUsers.get(j).name
						.equalsIgnoreCase(selectedUsers
								.get(i))) {
					if (!notifyUserIds.equalsIgnoreCase("")) {
						notifyUserIds += ",";
					}
					notifyUserIds += sdeUsers.get(j).id;
				}
		}

		outState.putInt("SchoolId", schoolId);
		outState.putInt("StageId", stageId);
		outState.putString("School", schoolName);
		outState.putString("Code", emisCode);
		outState.putInt("District", districtId);
		outState.putString("Stage", stageName);
		outState.putString("Unit", unit);
		outState.putString("InspectionCode", inspectionCode);
		EditText etDate = (EditText) findViewById(R.id.etDate);
		// The date is read from the field rather than the static value; onDateSet keeps the two in
		// step.
		outState.putString("Date", etDate.getText().toString());
		EditText etTitle = (EditText) findViewById(R.id.etTitle);
		outState.putString("Title", etTitle.getText().toString());

		CheckBox cbNotify = (CheckBox) findViewById(R.id.cbNotify);
		outState.putString("Notify", (cbNotify.isChecked()) ? "Y" : "N");
		outState.putString("Users", notifyUserIds);
		outState.putString("AllUsers", allUsers);
		outState.putInt("Blocks", blocks);
		outState.putInt("BlockId", blockId);
		outState.putString("Block", block);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
	}

	/**
	 * Opens the picker seeded with the current date string.
	 */
	public void pickDate(@SuppressWarnings("UnusedParameters") View view) {
		DatePickerFragment dpDate = new DatePickerFragment();
		Bundle b = new Bundle();
		b.putString("Date", inspectionDate);
		dpDate.setArguments(b);
		dpDate.show(getSupportFragmentManager(),
				"Date");
	}

	/**
	 * Static nested dialog fragment, so it reaches the activity through getActivity and writes the
	 * shared date through setDate.
	 */
	public static class DatePickerFragment extends BaseDialogFragment
			implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Bundle b = getArguments();
			// Expects yyyy-MM-dd. The month is reduced by 1 because DatePickerDialog months are
			// zero-based, and the max date prevents picking any day after today.
			String[] arrDate = b.getString("Date").split("-");

			DatePickerDialog dp = new DatePickerDialog(getActivity(), this,
					Integer.valueOf(arrDate[0]), Integer.valueOf(arrDate[1]) - 1,
					Integer.valueOf(arrDate[2]));
			dp.getDatePicker().setMaxDate(System.currentTimeMillis());
			return dp;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Converts back to yyyy-MM-dd: month 0 and day 5 give -01-05 after the year.
			String date = year + "-" + String.format("%02d", month + 1) + "-"
					+ String.format("%02d", day);

			EditText etDate = (EditText) (getActivity()).findViewById(R.id.etDate);
			etDate.setText(date);
			setDate(date);
		}
	}

	public void save(@SuppressWarnings("UnusedParameters") View view) {
		// The first tap without any coordinates only warns. A later tap goes on; if still no fix
		// has arrived, the saved latitude and longitude are empty and the provider reads Network.
		if (App.gpsLatitude.equalsIgnoreCase("")
				&& App.gpsLongitude.equalsIgnoreCase("")
				&& App.networkLatitude.equalsIgnoreCase("")
				&& App.networkLongitude.equalsIgnoreCase("")
				&& !locationWarningShown) {
			Toast.makeText(getBaseContext(),
					"Please wait while we are reading your Location.",
					Toast.LENGTH_SHORT).show();
			locationWarningShown = true;
		} else {
			EditText etDate = (EditText) findViewById(R.id.etDate);
			inspectionDate = etDate.getText().toString();

			EditText etTitle = (EditText) findViewById(R.id.etTitle);
			String title = etTitle.getText().toString();

			CheckBox cbNotify = (CheckBox) findViewById(R.id.cbNotify);
			String notify = (cbNotify.isChecked()) ? "Y" : "N";
			String notifyUserIds = "";
			for (int i = 0; i <= selectedUsers.size() - 1; i++) {
				for (int j = 0; j <= sdeUsers.size() - 1; j++)
					if (sdeUsers.get(j).name
							.equalsIgnoreCase(selectedUsers
									.get(i))) {
						if (!notifyUserIds.equalsIgnoreCase("")) {
							notifyUserIds += ",";
						}
						notifyUserIds += sdeUsers.get(j).id;
					}
			}

			// A title is required, and notifying needs at least one selected name that maps to an
			// id.
			if (title.equalsIgnoreCase("")) {
				Toast.makeText(getBaseContext(), "Please enter the Title.",
						Toast.LENGTH_SHORT).show();
				etTitle.requestFocus();
			} else if (notify.equalsIgnoreCase("Y")
					&& notifyUserIds.equalsIgnoreCase("")) {

				Toast.makeText(getBaseContext(),
						"Please select the SDE Users for Notification.",
						Toast.LENGTH_SHORT).show();
			} else {
				// Disabling the button stops a second task from starting; it is enabled again only
				// on failure.
				Button btnSave = (Button) findViewById(R.id.btnSave);
				btnSave.setEnabled(false);

				progressDialog = LoadingDialog.show(this);
				SaveInspectionTask saveInspectionTask = new SaveInspectionTask();
				saveInspectionTask.execute(title, notify, notifyUserIds);
			}
		}
	}

	/**
	 * Builds the record off the main thread and returns a status JSON string; onPostExecute parses
	 * it and either moves on or enables save again.
	 */
	public class SaveInspectionTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {

			String extStorage = Environment.getExternalStorageDirectory()
					.toString();
			// Each inspection gets its own folder, named QA followed by its code.
			String qaDirStr = extStorage + File.separator + "humqadam"
					+ File.separator + "QA" + getInspectionCode(QaInspection.this) + File.separator;
			File qaDir = new File(qaDirStr);
			qaDir.mkdirs();

			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// DateTime is stamped at a fixed UTC+5 offset whatever the device time zone,
				// separate from the user-chosen Date.
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+05:00"));
				String dateTime = sdf.format(new Date());

				File inspection = new File(qaDirStr, "inspection.txt");

				JSONObject jsonInspection = new JSONObject();

				jsonInspection.put("InspectionCode", getInspectionCode(QaInspection.this));
				jsonInspection.put("SchoolName", getSchoolName(QaInspection.this));
				jsonInspection.put("EmisCode", getEmisCode(QaInspection.this));
				jsonInspection.put("DateTime", dateTime);
				jsonInspection.put("StageName", getStageName(QaInspection.this));
				jsonInspection.put("BlockName", getBlockName(QaInspection.this));
				jsonInspection.put("Blocks", String.valueOf(getBlocks(QaInspection.this)));
				jsonInspection.put("Unit", getUnit(QaInspection.this));
				jsonInspection.put("School", String.valueOf(getSchoolId(QaInspection.this)));
				jsonInspection.put("Block", String.valueOf(getBlockId(QaInspection.this)));
				jsonInspection.put("Stage", String.valueOf(getStageId(QaInspection.this)));
				jsonInspection.put("Date", getDate());
				jsonInspection.put("Title", params[0]);
				jsonInspection.put("Notify", params[1]);
				jsonInspection.put("Users", params[2]);
				// GPS values are preferred and network values are used only when the GPS ones are
				// empty; the provider label depends on the GPS latitude alone.
				jsonInspection.put("Latitude",
						(!App.gpsLatitude.equalsIgnoreCase("")) ? App.gpsLatitude
								: App.networkLatitude);
				jsonInspection.put("Longitude",
						(!App.gpsLongitude.equalsIgnoreCase("")) ? App.gpsLongitude
								: App.networkLongitude);
				jsonInspection.put("LocationProvider", (!App.gpsLatitude
						.equalsIgnoreCase("")) ? "GPS" : "Network");

				BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(inspection));
                                                                                bufferedWriter.write(jsonInspection.toString());
                                                                                bufferedWriter.close();

				// Uses single quotes, which the org.json parser accepts when this string is read
				// back in onPostExecute.
				return "{'Status':'OK','InspectionCode':'" + getInspectionCode(QaInspection.this)
						+ "','Message':'QA Inspection Entry saved successfully!'}";

			} catch (Exception e) {
				// Any exception while writing, such as an unwritable folder, becomes an ERROR
				// status.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		@Override
		public void onPostExecute(String result) {
			// Any exception from closing the dialog is swallowed, so the result is still handled.
			try {
				progressDialog.hide();
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}

			JSONObject jsonResponse;
			try {
				jsonResponse = new JSONObject(result);
				if (jsonResponse.getString("Status").equalsIgnoreCase("OK")) {
					// On success, the context and inspection code go to QaObservations and this
					// screen finishes, so going back does not return to the header form.
					Intent observationsIntent = new Intent(getApplicationContext(),
							QaObservations.class);
					observationsIntent.putExtra("SchoolId", getSchoolId(QaInspection.this));
					observationsIntent.putExtra("School", getSchoolName(QaInspection.this));
					observationsIntent.putExtra("Code", getEmisCode(QaInspection.this));
					observationsIntent.putExtra("StageId", getStageId(QaInspection.this));
					observationsIntent.putExtra("Stage", getStageName(QaInspection.this));
					observationsIntent.putExtra("Unit", getUnit(QaInspection.this));
					observationsIntent.putExtra("InspectionCode", getInspectionCode(QaInspection.this));
					observationsIntent.putExtra("Blocks", getBlocks(QaInspection.this));
					observationsIntent.putExtra("BlockId", getBlockId(QaInspection.this));
					observationsIntent.putExtra("Block", getBlockName(QaInspection.this));
					startActivity(observationsIntent);
					finish();

				} else {
					Toast.makeText(getBaseContext(),
							jsonResponse.getString("Message"), Toast.LENGTH_LONG)
							.show();
					Button btnSave = (Button) findViewById(R.id.btnSave);
					btnSave.setEnabled(true);
				}
			} catch (JSONException e1) {
				Toast.makeText(getBaseContext(),
						"An ERROR occurred, please re-try", Toast.LENGTH_LONG)
						.show();
				Button btnSave = (Button) findViewById(R.id.btnSave);
				btnSave.setEnabled(true);
			}
		}
	}

	/**
	 * Builds the multi-choice list from sdeUsers with current selections pre-checked by name; each
	 * toggle updates selectedUsers and the button label at once, with no confirm step.
	 */
	public void selectUsers(@SuppressWarnings("UnusedParameters") View view) {
		boolean[] selection = new boolean[sdeUsers.size()];
		String[] dialogItems = new String[sdeUsers.size()];
		for (int i = 0; i <= sdeUsers.size() - 1; i++) {
			selection[i] = selectedUsers.contains(sdeUsers.get(i).name);
			dialogItems[i] = sdeUsers.get(i).name;
		}

		DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
				if (isChecked) {
					selectedUsers.add(sdeUsers.get(which).name);
				} else {
					selectedUsers
							.remove(sdeUsers.get(which).name);
				}
				updateSelectedUsersText();
			}
		};

		ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this,
				R.style.AlertDialog_AppCompat);
		AlertDialog.Builder dialog = new AlertDialog.Builder(themeWrapper);
		dialog.setTitle("Select SDE Users");
		dialog.setMultiChoiceItems(dialogItems, selection, listener);
		dialog.create().show();
	}
}
