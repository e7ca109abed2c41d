/*
 * Collects the opening details of a school's SOR record (date, district engineer, principal,
 * contact number, PTC, CCSI representative and participants) and writes them as one JSON object to
 * sor.txt under humqadam/SOR<emisCode> on external storage. onCreate fills the CCSI list from the
 * "Members" extra and starts LoadDistrictEngineersTask, which reads login.txt and keeps engineers
 * serving this province; onStart runs LoadSorTask while sorValues is empty, reloading a saved
 * sor.txt and the members file and restoring the fields. onResume closes the screen if
 * completed.txt exists and registers GPS and network listeners that write coordinates into static
 * App fields, which save checks and SaveSorTask copies. A successful save opens SorSections and
 * finishes this activity.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import unnamed.BoqItem;
import unnamed.LoadingDialog;

public class SOR extends BaseActivity {
	/**
	 * Static so the chosen date is shared with the static DatePickerFragment and kept across
	 * instances; "0000-00-00" or "" marks it unset, and onCreate then replaces it with today's
	 * date.
	 */
	public static String currentDate = "0000-00-00";

	/**
	 * School details copied from the launching intent in onCreate and forwarded to the activities
	 * started from here.
	 */
	public int schoolId = 0;
	public String schoolName = "-";
	public String emisCode = "-";
	public int province = 0;
	public String hss = "";
	public String dangerous = "";
	/**
	 * JSON array of member objects with Id, Name and Type; replaced by the contents of
	 * humqadam/members/<emisCode>.txt whenever that file is non-empty.
	 */
	public String members = "";

	/**
	 * onActivityResult reloads members only for results carrying this code.
	 */
	public int memberRequestCode = 1;

	public LoadingDialog loadingDialog;

	/**
	 * Set after the first "please wait" toast, so a second save tap goes ahead even when no
	 * location has arrived.
	 */
	public boolean locationWaitShown = false;

	/**
	 * Keys and values read from a saved sor.txt; empty means nothing was loaded, which decides
	 * whether onStart loads and whether the load tasks restore selections.
	 */
	public Map<String, String> sorValues = new HashMap<String, String>();
	/**
	 * Type "2" members as id and name, kept in the same order as ccsiAdapter after its
	 * placeholder.
	 */
	public ArrayList<BoqItem> participantOptions = new ArrayList<BoqItem>();
	/**
	 * Holds names, not ids; save maps them back to ids through participantOptions.
	 */
	public ArrayList<String> selectedParticipants = new ArrayList<String>();

	/**
	 * Each adapter keeps a placeholder with an empty id at position 0, so selection loops start at
	 * 1 and save treats position 0 or an empty id as nothing chosen.
	 */
	public ArrayAdapter<BoqItem> districtEngineerAdapter;
	public ArrayAdapter<BoqItem> ccsiAdapter;

	public LocationManager locationManager;
	public File appDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sor);

		// finish() only schedules the close, so the rest of onCreate still runs.
		if (App.userId.equalsIgnoreCase(""))
			finish();

		Intent intent = getIntent();
		// Missing int extras default to 0; missing string extras come back null.
		schoolId = intent.getIntExtra("SchoolId", 0);
		schoolName = intent.getStringExtra("School");
		emisCode = intent.getStringExtra("Code");
		province = intent.getIntExtra("Province", 0);
		hss = intent.getStringExtra("Hss");
		dangerous = intent.getStringExtra("Dangerous");

		// If this is absent or not a JSON array, parsing below throws, the catch swallows it and
		// the CCSI list keeps only its placeholder.
		members = intent.getStringExtra("Members");

		((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
		((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);

		// Default Current Date
		if (currentDate.equalsIgnoreCase("") || currentDate.equalsIgnoreCase("0000-00-00")) {
			// Calendar.MONTH is zero-based, so month index 2 is written as "03"; a day of 5
			// becomes "05", giving yyyy-MM-dd.
			Calendar calendar = Calendar.getInstance();
			currentDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", calendar.get(Calendar.MONTH) + 1) + "-"
					+ String.format("%02d", calendar.get(Calendar.DATE));
		}

		((EditText) findViewById(R.id.etDate)).setText(currentDate);

		// The "Name" value from the "UserInfo" preferences prefills the etCdc field, or "" when
		// absent.
		SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		((EditText) findViewById(R.id.etCdc)).setText(sp.getString("Name", ""));


		districtEngineerAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
		districtEngineerAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		districtEngineerAdapter.add(new BoqItem("", "Select District Engineer"));

		ccsiAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
		ccsiAdapter.setDropDownViewResource(R.layout.spinner_list_item);
		ccsiAdapter.add(new BoqItem("", "Select CCSI Representative"));

		((Spinner) findViewById(R.id.spnrDistrictEngineer)).setAdapter(districtEngineerAdapter);
		((Spinner) findViewById(R.id.spnrCcsi)).setAdapter(ccsiAdapter);

		// Load CCSI
		try {
			// Only entries with Type "2" are added, to both lists at once, keeping
			// participantOptions aligned with ccsiAdapter.
			JSONArray ja = new JSONArray(members);
			for (int i = 0; i < ja.length(); i++) {
				String id = ja.getJSONObject(i).getString("Id");
				String name = ja.getJSONObject(i).getString("Name");
				String type = ja.getJSONObject(i).getString("Type");

				// CCSI Member
				if (type.equalsIgnoreCase("2")) {
					participantOptions.add(new BoqItem(id, name));
					ccsiAdapter.add(new BoqItem(id, name));
				}
			}
		}
		catch (Exception ex) {
		}

		((Spinner) findViewById(R.id.spnrCcsi)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A member picked as representative is removed from selectedParticipants so one
				// person is not both; only the first matching name is removed.
				BoqItem item = (BoqItem) parent.getItemAtPosition(position);

				for (int i = 0; i < selectedParticipants.size(); i++) {
					if (item.getName().equalsIgnoreCase(selectedParticipants.get(i))) {
						selectedParticipants.remove(selectedParticipants.get(i));
						break;
					}
				}

				updateParticipantsButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		(new LoadDistrictEngineersTask()).execute();

		// Clearing the static coordinates makes save wait for fixes taken on this screen rather
		// than reuse earlier ones.
		App.gpsLatitude = "";
		App.gpsLongitude = "";
		App.networkLatitude = "";
		App.networkLongitude = "";
	}

	@Override
	public void onResume() {
		super.onResume();

		if (App.userId.equalsIgnoreCase(""))
			finish();

		if (AppUtil.shouldPrompt(getBaseContext()))
			AppUtil.showPrompt(getBaseContext(), this);

		// For emisCode "123" this is <external storage>/humqadam/SOR123/; a readable completed.txt
		// there closes the screen with a toast.
		String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
				+ "SOR" + emisCode + File.separator;
		(new File(filePath)).mkdirs();
		try {
			File file = new File(filePath, "completed.txt");
			if (file.exists() && file.canRead()) {
				Toast.makeText(getBaseContext(), "The selected School SOR is already Completed", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		catch (Exception ex) {
		}

		AppUtil.checkPermissions(this, this);
		// Runs on every resume because onPause unregisters both listeners; a SecurityException
		// from missing permission is caught inside, so no fixes arrive.
		requestLocation();
	}

	@Override
	public void onPause() {
		super.onPause();

		// locationManager is assigned by requestLocation, which onResume calls before any pause
		// can happen.
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Loads once per instance when sor.txt has content; if no file exists sorValues stays
		// empty and the load repeats on each start.
		if (sorValues.size() == 0) {
			loadingDialog = LoadingDialog.show(this);
			(new LoadSorTask()).execute();
		}
	}

	public void pickDate(View view) {
		DatePickerFragment df = new DatePickerFragment();
		Bundle bundle = new Bundle();
		// The dialog opens on this value and parses it as yyyy-MM-dd.
		bundle.putString("Date", currentDate);
		df.setArguments(bundle);
		df.show(getSupportFragmentManager(), "Date");
	}

	public void save(View view) {
		// Blocks only the first tap while all four coordinates are empty; later taps save with
		// empty latitude and longitude.
		if (App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("")
				&& App.networkLongitude.equalsIgnoreCase("") && !locationWaitShown) {
			Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
			locationWaitShown = true;
			return;
		}

		currentDate = ((EditText) findViewById(R.id.etDate)).getText().toString();

		final Spinner spinnerEngineer = (Spinner) findViewById(R.id.spnrDistrictEngineer);
		BoqItem engineer = districtEngineerAdapter.getItem(spinnerEngineer.getSelectedItemPosition());

		final Spinner spinnerCcsi = (Spinner) findViewById(R.id.spnrCcsi);
		BoqItem ccsi = ccsiAdapter.getItem(spinnerCcsi.getSelectedItemPosition());

		String districtEngineer = engineer.getId();
		String principal = ((EditText) findViewById(R.id.etPrincipal)).getText().toString();
		String contactNo = ((EditText) findViewById(R.id.etContactNo)).getText().toString();
		String ptc = ((EditText) findViewById(R.id.etPtc)).getText().toString();
		String ccsiCode = ccsi.getId();
		String participants = "";

		// Turns selected names into a comma-separated id list; every option whose name matches
		// adds its id, so names X and Y with options (7, X) and (9, Y) give "7,9".
		for (int i = 0; i < selectedParticipants.size(); i++) {
			for (int j = 0; j < participantOptions.size(); j++) {
				if (participantOptions.get(j).name.equalsIgnoreCase(selectedParticipants.get(i))) {
					if (!participants.equalsIgnoreCase("")) {
						participants = participants + ",";
					}

					participants = participants + participantOptions.get(j).id;
				}
			}
		}

		// Validation runs after values are collected: the engineer is checked by position and the
		// representative by empty id, both meaning the placeholder.
		if (spinnerEngineer.getSelectedItemPosition() == 0) {
			spinnerEngineer.requestFocus();
			Toast.makeText(getBaseContext(), "Please select the District Engineer", Toast.LENGTH_LONG).show();
			return;
		}
		else if (ccsiCode.equalsIgnoreCase("")) {
			Toast.makeText(getBaseContext(), "Please select the CCSI Representative", Toast.LENGTH_SHORT).show();
			return;
		}

		// Disabled to stop a second submit; SaveSorTask re-enables it on failure and dismisses the
		// dialog.
		findViewById(R.id.btnSave).setEnabled(false);
		loadingDialog = LoadingDialog.show(this);

		(new SaveSorTask()).execute(currentDate, districtEngineer, principal, contactNo, ptc, ccsiCode, participants);
	}

	public void addParticipant(View view) {
		Intent intent = new Intent(getApplicationContext(), SchoolMember.class);
		intent.putExtra("SchoolId", schoolId);
		intent.putExtra("School", schoolName);
		intent.putExtra("Code", emisCode);
		intent.putExtra("Members", members);
		// Type "2" matches the filter used when the returned members file is read in
		// onActivityResult.
		intent.putExtra("TypeId", "2");
		intent.putExtra("Type", "CCSI Member");

		startActivityForResult(intent, memberRequestCode);
	}

	public void selectParticipants(View view) {
		final Spinner spinner = (Spinner) findViewById(R.id.spnrCcsi);
		BoqItem ccsi = ccsiAdapter.getItem(spinner.getSelectedItemPosition());

		// The chosen representative is left out of the dialog, so with four options and a
		// representative picked both arrays hold three entries.
		final boolean[] checkedItems = new boolean[participantOptions.size() - ((!ccsi.getId().equalsIgnoreCase("")) ? 1 : 0)];
		final String[] items = new String[participantOptions.size() - ((!ccsi.getId().equalsIgnoreCase("")) ? 1 : 0)];

		int index = 0;
		for (int i = 0; i < participantOptions.size(); i++) {
			// Check for CCSI Selected Item
			if (ccsi.getName().equalsIgnoreCase(participantOptions.get(i).name)) {
				// Also drops the representative from the selected names, keeping the two roles
				// apart.
				selectedParticipants.remove(participantOptions.get(i).name);
			}
			else {
				checkedItems[index] = selectedParticipants.contains(participantOptions.get(i).name);
				items[index] = participantOptions.get(i).name;
				index++;
			}
		}

		DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean checked) {
				// items[which] is the name shown on the tapped row, so selection is tracked by
				// name.
				if (checked) {
					selectedParticipants.add(items[which]);
				}
				else {
					selectedParticipants.remove(items[which]);
				}

				updateParticipantsButton();
			}
		};

		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.AlertDialog_AppCompat);
		AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		builder.setTitle("Select Participants");
		builder.setMultiChoiceItems(items, checkedItems, multiChoiceClickListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode != RESULT_OK)
			return;

		if (requestCode == memberRequestCode) {
			try {
				// Reads humqadam/members/<emisCode>.txt with its lines joined without separators;
				// non-empty contents replace members.
				String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam"
						+ File.separator + "members" + File.separator;
				File file = new File(filePath);
				file.mkdirs();

				file = new File(file, emisCode + ".txt");
				if (file.exists() && file.canRead()) {
					String data = "";
					StringBuilder sb = new StringBuilder(data);
					BufferedReader br = new BufferedReader(new FileReader(file));

					while ((data = br.readLine()) != null) {
						sb.append(data);
					}

					br.close();

					if (!sb.toString().equalsIgnoreCase(""))
						members = sb.toString();

					final Spinner spinner = (Spinner) findViewById(R.id.spnrCcsi);
					// The current representative's id is saved before the adapter is rebuilt,
					// because new members can shift positions; it is then reselected by id.
					BoqItem ccsi = ccsiAdapter.getItem(spinner.getSelectedItemPosition());
					String selected = ccsi.getId();

					participantOptions.clear();
					ccsiAdapter.clear();
					ccsiAdapter.add(new BoqItem("", "Select CCSI Representative"));

					JSONArray ja = new JSONArray(members);
					for (int i = 0; i < ja.length(); i++) {
						String id = ja.getJSONObject(i).getString("Id");
						String name = ja.getJSONObject(i).getString("Name");
						String type = ja.getJSONObject(i).getString("Type");
						if (type.equalsIgnoreCase("2")) {
							participantOptions.add(new BoqItem(id, name));
							ccsiAdapter.add(new BoqItem(id, name));
						}
					}

					// Starts at 1 to skip the placeholder.
					for (int i = 1; i < ccsiAdapter.getCount(); i++) {
						if (ccsiAdapter.getItem(i).getId().equalsIgnoreCase(selected)) {
							spinner.setSelection(i);
							break;
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Static, so it reaches the activity only through getActivity() and writes the shared static
	 * currentDate.
	 */
	public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// month is zero-based here too: index 11 becomes "12".
			String date = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
			((EditText) getActivity().findViewById(R.id.etDate)).setText(date);
			currentDate = date;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String date = getArguments().getString("Date");
			// Splits yyyy-MM-dd into year, month and day; the month is reduced by one for the
			// dialog.
			String[] dateParts = date.split("-");

			return new DatePickerDialog(getActivity(), this, Integer.valueOf(dateParts[0]), (Integer.valueOf(dateParts[1]) - 1),
					Integer.valueOf(dateParts[2]));
		}
	}

	public class SaveSorTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {
			String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
					+ "SOR" + emisCode + File.separator;
			// Same directory that onResume checks for completed.txt.
			new File(filePath).mkdirs();

			try {
				// DateTime records when the entry was saved, separate from the user-chosen Date.
				String currentDateTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())).format(new Date());

				File file = new File(filePath, "sor.txt");

				JSONObject jo = new JSONObject();
				jo.put("School", String.valueOf(schoolId));
				jo.put("SchoolName", schoolName);
				jo.put("EmisCode", emisCode);
				jo.put("DateTime", currentDateTime);
				jo.put("Date", params[0]);
				jo.put("DistrictEngineer", params[1]);
				jo.put("Principal", params[2]);
				jo.put("ContactNo", params[3]);
				jo.put("Ptc", params[4]);
				jo.put("Ccsi", params[5]);
				jo.put("Participants", params[6]);

				String latitude = "";
				String longitude = "";
				String locationProvider = "";

				// Latitude prefers GPS and the provider label follows latitude only; longitude is
				// picked on its own. With no fix at all both are "" and the provider is "Network".
				if (!App.gpsLatitude.equalsIgnoreCase("")) {
					latitude = App.gpsLatitude;
					locationProvider = "GPS";
				}
				else {
					latitude = App.networkLatitude;
					locationProvider = "Network";
				}

				longitude = !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude;

				jo.put("Latitude", latitude);
				jo.put("Longitude", longitude);
				jo.put("LocationProvider", locationProvider);

				// FileWriter truncates, so each save replaces the whole of sor.txt.
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(jo.toString());
				bw.close();

				// Results are JSON with single quotes, which org.json accepts; onPostExecute reads
				// Status and Message from them.
				return "{'Status':'OK','Message':'SOR Entry saved successfully!'}";
			}
			catch (Exception ex) {
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		@Override
		public void onPostExecute(String result) {
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();

					Intent intent = new Intent(getApplicationContext(), SorSections.class);
					intent.putExtra("SchoolId", schoolId);
					intent.putExtra("School", schoolName);
					intent.putExtra("Code", emisCode);
					intent.putExtra("Province", province);
					intent.putExtra("Hss", hss);
					intent.putExtra("Dangerous", dangerous);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// With CLEAR_TOP an existing SorSections in the back stack has the activities
					// above it removed instead of a second copy being stacked.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);

					finish();
				}
				else {
					Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show();
					findViewById(R.id.btnSave).setEnabled(true);
				}
			}
			catch (JSONException jsonException) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				findViewById(R.id.btnSave).setEnabled(true);
			}

			// The loading dialog is closed on success and failure alike; errors here are ignored.
			try {
				loadingDialog.hide();
				loadingDialog.dismiss();
			}
			catch (Exception ex) {
			}
		}
	}

	public class LoadDistrictEngineersTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			String data = "";

			try {
				// Creates the humqadam root on external storage as a side effect; login.txt itself
				// is read from the app's internal files directory.
				String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
				appDir = new File(filePath);
				appDir.mkdirs();
				File file = new File(getFilesDir(), "login.txt");

				StringBuilder sb = new StringBuilder(data);
				BufferedReader br = new BufferedReader(new FileReader(file));

				while ((data = br.readLine()) != null) {
					sb.append(data);
				}

				br.close();

				data = sb.toString();
			}
			catch (Exception Ex) {
				// Any read failure returns "", which fails JSON parsing in onPostExecute and
				// leaves only the placeholder.
				data = "";
			}

			return data;
		}

		@Override
		public void onPostExecute(String loginData) {
			try {
				JSONObject jo = new JSONObject(loginData);
				// Each key is an engineer id and its value "name|provinces"; key "12" with
				// "Eng|1,3" and province 3 splits to ["Eng","1,3"], matches "3", and adds item
				// ("12", "Eng").
				JSONObject joDE = jo.getJSONObject("DistrictEngineers");

				Iterator<String> iterator = joDE.keys();

				while (iterator.hasNext()) {
					String key = iterator.next();
					String value = joDE.getString(key);

					// Value format: "<name>|<comma separated province ids>"
					String[] valueParts = value.split("\\|");

					String[] provinces = valueParts[1].split(",");
					for (int i = 0; i < provinces.length; i++) {
						// A value without "|" or a non-numeric province throws and stops the loop
						// through the outer catch, so later engineers are not added.
						if (province == Integer.valueOf(provinces[i])) {
							districtEngineerAdapter.add(new BoqItem(key, valueParts[0]));
							break;
						}
					}
				}
			}
			catch (Exception ex) {
			}

			// Select saved District Engineer
			if (sorValues.size() > 0) {
				try {
					// Restores the saved engineer only when LoadSorTask has already filled
					// sorValues.
					String districtEngineer = sorValues.get("DistrictEngineer");
					for (int i = 1; i < districtEngineerAdapter.getCount(); i++) {
						if (districtEngineerAdapter.getItem(i).getId().equalsIgnoreCase(districtEngineer)) {
							((Spinner) findViewById(R.id.spnrDistrictEngineer)).setSelection(i);
							break;
						}
					}
				}
				catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Runs two reads in the background: sor.txt into sorValues, then the members file whose
	 * contents become the result.
	 */
	public class LoadSorTask extends AsyncTask<Void, Void, String> {
		@Override
		public String doInBackground(Void... params) {
			String data = "";

			try {
				String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
						+ "SOR" + emisCode + File.separator;
				new File(filePath).mkdirs();
				File file = new File(filePath, "sor.txt");

				StringBuilder sb = new StringBuilder(data);
				BufferedReader br = new BufferedReader(new FileReader(file));

				while ((data = br.readLine()) != null) {
					sb.append(data);
				}

				br.close();

				// getString stores every value as a string, so numbers come back as text.
				if (!sb.toString().equalsIgnoreCase("")) {
					JSONObject jo = new JSONObject(sb.toString());

					Iterator<String> iterator = jo.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jo.getString(key);

						sorValues.put(key, value);
					}
				}
			}
			catch (Exception ex) {
			}

			try {
				String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
						+ "members" + File.separator;
				File file = new File(filePath);
				file.mkdirs();

				// A missing or unreadable members file returns "", as does any read error.
				file = new File(file, emisCode + ".txt");
				if (file.exists() && file.canRead()) {
					data = "";
					StringBuilder sb = new StringBuilder(data);
					BufferedReader br = new BufferedReader(new FileReader(file));

					while ((data = br.readLine()) != null) {
						sb.append(data);
					}

					br.close();
					return sb.toString();
				}
			}
			catch (Exception ex) {
			}

			return "";
		}

		@Override
		public void onPostExecute(String membersData) {
			try {
				// members changes only when the file had content; with "" the JSONArray parse
				// throws before the lists are cleared, so the CCSI list built in onCreate stays.
				if (!membersData.equalsIgnoreCase("")) {
					members = membersData;
				}

				JSONArray ja = new JSONArray(membersData);
				participantOptions.clear();
				ccsiAdapter.clear();
				ccsiAdapter.add(new BoqItem("", "Select CCSI Representative"));

				for (int i = 0; i < ja.length(); i++) {
					String id = ja.getJSONObject(i).getString("Id");
					String name = ja.getJSONObject(i).getString("Name");
					String type = ja.getJSONObject(i).getString("Type");

					if (type.equalsIgnoreCase("2")) {
						participantOptions.add(new BoqItem(id, name));
						ccsiAdapter.add(new BoqItem(id, name));
					}
				}
			}
			catch (Exception ex) {
			}

			// Fields are restored only when a saved sor.txt was loaded.
			if (sorValues.size() > 0) {
				try {
					String date = sorValues.get("Date");
					String districtEngineer = sorValues.get("DistrictEngineer");
					String principal = sorValues.get("Principal");
					String contactNo = sorValues.get("ContactNo");
					String ptc = sorValues.get("Ptc");
					String ccsi = sorValues.get("Ccsi");
					String participants = sorValues.get("Participants");

					((EditText) findViewById(R.id.etDate)).setText(date);
					((EditText) findViewById(R.id.etPrincipal)).setText(principal);
					((EditText) findViewById(R.id.etContactNo)).setText(contactNo);
					((EditText) findViewById(R.id.etPtc)).setText(ptc);

					// Select Current District Engineer
					for (int i = 1; i < districtEngineerAdapter.getCount(); i++) {
						// Finds only the placeholder if the engineer task has not finished yet;
						// that task then selects the engineer itself.
						BoqItem district = districtEngineerAdapter.getItem(i);
						if (district.getId().equalsIgnoreCase(districtEngineer)) {
							((Spinner) findViewById(R.id.spnrDistrictEngineer)).setSelection(i);
							break;
						}
					}

					// Select Current CCSI Representative
					for (int i = 1; i < ccsiAdapter.getCount(); i++) {
						BoqItem representative = ccsiAdapter.getItem(i);
						if (representative.getId().equalsIgnoreCase(ccsi)) {
							((Spinner) findViewById(R.id.spnrCcsi)).setSelection(i);
							break;
						}
					}

					// Saved ids such as "7,9" are matched to options; each match adds its name to
					// selectedParticipants and its string form to the button text, one per line.
					String[] ids = participants.split(",");
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < ids.length; i++) {
						for (int j = 0; j < participantOptions.size(); j++) {
							BoqItem boqItem = participantOptions.get(j);
							if (boqItem.getId().equalsIgnoreCase(ids[i])) {
								sb.append(boqItem);
								selectedParticipants.add(participantOptions.get(j).name);
								break;
							}
						}

						if (i < (ids.length - 1))
							sb.append("\n");
					}

					// An empty saved value splits to one empty id, so the "" check is what shows
					// the default text.
					if (ids.length == 0 || participants.equalsIgnoreCase(""))
						((Button) findViewById(R.id.btnParticipants)).setText("Select Participants");
					else
						((Button) findViewById(R.id.btnParticipants)).setText(sb.toString());
				}
				catch (Exception ex) {
				}
			}

			try {
				loadingDialog.hide();
				loadingDialog.dismiss();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Joins the selected names with newlines for the button, or shows "Select Participants" when
	 * none are chosen.
	 */
	public void updateParticipantsButton() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < selectedParticipants.size(); i++) {
			sb.append(selectedParticipants.get(i));

			if (i < (selectedParticipants.size() - 1))
				sb.append("\n");
		}

		if (selectedParticipants.size() == 0)
			((Button) findViewById(R.id.btnParticipants)).setText("Select Participants");
		else
			((Button) findViewById(R.id.btnParticipants)).setText(sb.toString());
	}

	/**
	 * Registers each listener only if its provider is enabled; with 0 ms and 0 m any update
	 * qualifies, and each listener removes itself after its first fix, so each provider gives one
	 * fix per resume.
	 */
	public void requestLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
		}
		catch (SecurityException ex) {

		}
	}

	public final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Stored as decimal strings, which save compares with "" to decide whether a GPS fix
			// exists.
			App.gpsLatitude = String.valueOf(location.getLatitude());
			App.gpsLongitude = String.valueOf(location.getLongitude());

			Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: "
					+ location.getProvider());

			// Stop Location Listener to prevent un-necessary calls
			locationManager.removeUpdates(gpsListener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
	};

	public final LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Network coordinates are used by SaveSorTask only when the matching GPS value is
			// empty.
			App.networkLatitude = String.valueOf(location.getLatitude());
			App.networkLongitude = String.valueOf(location.getLongitude());

			Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: "
					+ location.getProvider());

			// Stop Listener to stop unnecessary calls
			locationManager.removeUpdates(networkListener);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
	};
}
