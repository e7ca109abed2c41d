/*
 * Collects one inspection observation (title, description, closure date and remedy) with attached
 * pictures and documents, for the school, stage and block passed in through the launching Intent.
 * It writes the observation as a JSON text file into a per-inspection folder on external storage.
 * Two one-shot listeners fill App's GPS and network coordinate fields, which save and
 * SaveObservationTask read when building the entry. Camera, gallery and file chooser results
 * arrive through onActivityResult into the shared pictures list, which PictureAdapter shows in a
 * single-row grid. The task copies the attachments and writes the file off the UI thread, then
 * clears the form for the next entry; skip moves on to InspectionDocuments.
 */
package com.melnetro.humqadam;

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
import android.widget.ScrollView;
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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.CacheKey;
import unnamed.FileChooserOptions;
import unnamed.ImageTransitions;
import unnamed.ImageLoader;
import unnamed.LoadingDialog;

/**
 * The suppression covers the deprecated platform calls used below, such as AsyncTask,
 * Environment.getExternalStorageDirectory and Display.getMetrics.
 */
@SuppressWarnings("deprecation")
public class InspectionObservations extends BaseActivity {
	
	/**
	 * Identifiers read from the Intent or from restored state; they are written into the saved
	 * entry as strings.
	 */
	public int schoolId = 0;
	public int stageId = 0;
	/**
	 * From the Intent this defaults to 1, but from restored state it defaults to 0.
	 */
	public int blockId;
	/**
	 * When this is 1, the block label is hidden in onCreate.
	 */
	public int blockCount;
	
	/**
	 * The placeholders are overwritten in onCreate by Intent extras or restored values, which are
	 * null if absent.
	 */
	public String school = "-";
	public String code = "-";
	public String stage = "-";
	public String unit = "";
	/**
	 * File name, not path, of the photo the camera is asked to write into pictureDir. It is kept
	 * across recreation so onActivityResult can find the file after the camera returns.
	 */
	public String picture = "";
	public String block;
	/**
	 * Closure date as yyyy-MM-dd. It is static so the static DatePickerFragment can set it through
	 * setDate, which makes it shared by every instance; a fresh start resets it to empty.
	 */
	public static String date = "";
	
	/**
	 * Folder for camera pictures, rebuilt and created in onResume. Attachments whose path lies
	 * inside it are deleted after a save or when removed from the grid.
	 */
	public File pictureDir = new File(Environment.getExternalStorageDirectory(), "humqadam");
	
	/**
	 * Set by the first save attempt made without any coordinates, so a second attempt proceeds
	 * without location.
	 */
	public boolean locationWarned = false;

	/**
	 * Names the sub-folder the entry is written into, and is echoed in the JSON and the result.
	 */
	public String inspectionCode = "";

	/**
	 * Shown by save and closed in onPostExecute.
	 */
	public LoadingDialog loadingDialog;

	public ArrayList<String> pictures = new ArrayList<String>();	// Paths of the selected pictures and documents
	/**
	 * Built in onStart over the pictures list itself, so additions and removals on that list
	 * appear after notifyDataSetChanged.
	 */
	public PictureAdapter pictureAdapter;
	public GridView pictureGrid;

	/**
	 * Obtained in startLocationUpdates, called from onResume; onPause uses it to stop both
	 * listeners.
	 */
	public LocationManager locationManager;
	
	/**
	 * Fills the fields from restored state when the activity is recreated, and otherwise from the
	 * Intent. It then shows the header and clears the shared location fields so only fresh
	 * readings count.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.inspection_observations);
		
		// If the App is started not after Login
		if (App.userId.equalsIgnoreCase("")){
			// finish does not stop the rest of onCreate; the activity is only closed afterwards.
			finish();
		}
		
		if(savedInstanceState != null){
		// Get back the saved information
			
			// Get the School Id and School information, and display
			schoolId = savedInstanceState.getInt("SchoolId", 0);
			stageId = savedInstanceState.getInt("StageId", 0);
			school = savedInstanceState.getString("School");
			code = savedInstanceState.getString("Code");
			stage = savedInstanceState.getString("Stage");
			unit = savedInstanceState.getString("Unit");
			picture = savedInstanceState.getString("Picture");
			date = savedInstanceState.getString("Date");
			inspectionCode = savedInstanceState.getString("InspectionCode");
			blockCount = savedInstanceState.getInt("Blocks", 1);
			// The defaults here differ from the Intent branch below, where blockId falls back to
			// 1.
			blockId = savedInstanceState.getInt("BlockId", 0);
			block = savedInstanceState.getString("Block");
			// Restores the attachment paths so the grid built in onStart shows them again.
			pictures = savedInstanceState.getStringArrayList("Pictures");
			
			((EditText)findViewById(R.id.etTitle)).setText(savedInstanceState.getString("Title"));
			((EditText)findViewById(R.id.etDescription)).setText(savedInstanceState.getString("Description"));
			((EditText)findViewById(R.id.etRemedy)).setText(savedInstanceState.getString("Remedy"));
			
		}else{
			// Get the School Id and School information, and display
			Intent i = getIntent();
	
			schoolId = i.getIntExtra("SchoolId", 0);
			stageId = i.getIntExtra("StageId", 0);
			school = i.getStringExtra("School");
			code = i.getStringExtra("Code");
			unit = i.getStringExtra("Unit");
			stage = i.getStringExtra("Stage");
			blockCount = i.getIntExtra("Blocks", 1);
			blockId = i.getIntExtra("BlockId", 1);
			block = i.getStringExtra("Block");
			
			inspectionCode = i.getStringExtra("InspectionCode");
			// A fresh start clears the static date left behind by an earlier instance.
			date = "";
		}
		
		((TextView)findViewById(R.id.tvSchool)).setText(school);
		((TextView)findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);
		((TextView)findViewById(R.id.tvStage)).setText(stage.startsWith(" - ") ? stage.replace(" - ", "") : stage);
		((TextView)findViewById(R.id.tvBlock)).setText(block);
		// Only schools with more than one block show the block name.
		if (blockCount == 1)
			((TextView)findViewById(R.id.tvBlock)).setVisibility(View.GONE);

		// Only a restored date reaches the field here, because a fresh start has just cleared
		// date.
		if(date != null && (!date.equalsIgnoreCase("")))
			((EditText)findViewById(R.id.etDate)).setText(date);
		
		// Location has neither been saved nor fetched yet
		App.gpsLatitude = "";
		App.gpsLongitude = "";
		App.networkLatitude = "";
		App.networkLongitude = "";
	}
	
	/**
	 * Runs on every return to the foreground, including after the camera, gallery or chooser, so
	 * the folder is recreated and location updates restart each time.
	 */
	@Override
	public void onResume(){
		super.onResume();

		// If the App is started not after Login
		if (App.userId.equalsIgnoreCase("")){
			finish();
		}

		String dir = Environment.getExternalStorageDirectory().toString();
		dir += File.separator + "humqadam" + File.separator;
		pictureDir = new File(dir);
		// mkdirs creates the folder if it is missing; takePhoto refuses to start the camera if the
		// folder still does not exist.
		pictureDir.mkdirs();
		AppUtil.checkPermissions(this, this);
		
		// Each resume requests new readings; the coordinates already stored in App stay until a
		// listener overwrites them.
		startLocationUpdates();
	}

	/**
	 * Stops both listeners whether or not they have already received a reading.
	 */
	@Override
	public void onPause(){
		super.onPause();

		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
	}

	/**
	 * Text fields and the date are read from the views, so unsaved typing and a picked date
	 * survive recreation; attachments are saved as a list of paths.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		savedInstanceState.putInt("SchoolId", schoolId);
		savedInstanceState.putInt("StageId", stageId);
		savedInstanceState.putString("School", school);
		savedInstanceState.putString("Code", code);
		savedInstanceState.putString("Stage", stage);
		savedInstanceState.putString("Unit", unit);
		savedInstanceState.putString("Picture", picture);
		savedInstanceState.putString("InspectionCode", inspectionCode);
		savedInstanceState.putString("Date", ((EditText)findViewById(R.id.etDate)).getText().toString());

		savedInstanceState.putString("Title", ((EditText)findViewById(R.id.etTitle)).getText().toString());
		savedInstanceState.putString("Description", ((EditText)findViewById(R.id.etDescription)).getText().toString());
		savedInstanceState.putString("Remedy", ((EditText)findViewById(R.id.etRemedy)).getText().toString());
		
		savedInstanceState.putInt("Blocks", blockCount);
		savedInstanceState.putInt("BlockId", blockId);
		savedInstanceState.putString("Block", block);
	
		savedInstanceState.putStringArrayList("Pictures", pictures);

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The adapter is recreated on each start over the current pictures list, which onCreate may
	 * have replaced with the restored one.
	 */
	@Override
	public void onStart() {
		super.onStart();

		pictureGrid = (GridView) findViewById(R.id.gvPictures);
		pictureAdapter = new PictureAdapter(this, R.layout.inspection_observation_picture, R.id.ivPicture, pictures);
		pictureGrid.setAdapter(pictureAdapter);
		updatePictureGrid();
		
	}

	public void startLocationUpdates() {

		/*
		 * Requests location updates from the GPS and Network providers;
		 * each listener stops its updates after the first reading
		 */
		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Disabled providers are skipped, and a SecurityException is swallowed. In either case no
		// coordinate may arrive, and save then proceeds after one warning.
		try {
			// Request updates from each Provider that is available
			if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		   	    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
	    } catch (SecurityException e) {
		}

	}

	
	/**
	 * Lays the grid out as a single row, with one column and 150 dp of width per attachment; with
	 * no attachments the whole llPictures container is hidden.
	 */
	public void updatePictureGrid(){
		// Resize the Grid View
		DisplayMetrics metrics = new DisplayMetrics();                  
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		// 150 dp per picture
		int px = (int)(pictures.size() * 150 * logicalDensity);

		// Example: 3 attachments at density 2.0 give a width of 3 * 150 * 2 = 900 px and 3
		// columns.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		    px, LinearLayout.LayoutParams.MATCH_PARENT);

		// Set Properties
		pictureGrid.setLayoutParams(lp);
		pictureGrid.setNumColumns(pictures.size());
	
		((LinearLayout)findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Adds the returned camera picture, gallery picks or chosen files to pictures and refreshes
	 * the grid. Paths already listed are skipped, except for camera shots, whose names are unique
	 * timestamps. Cancelled results and unknown request codes change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) return;

		if(requestCode == App.cameraRequestCode){
			// picture is the name set in takePhoto; it is empty when no capture was started or
			// after a successful save cleared it.
			if(picture == null || picture.equalsIgnoreCase(""))
				return;
			
			File f = new File(pictureDir, picture);
			
			// If the camera reports success without writing the file, nothing is added.
			if(!f.exists())
				return;

			// The shot is processed in place before its path is listed.
			AppUtil.preparePicture(f);
			
			AppUtil.compressImage(f);

			pictures.add(f.getAbsolutePath());
		}
		else if (requestCode == App.galleryRequestCode) {

			// A multiple selection comes back as ClipData; a single pick may come only through
			// getData, which is handled first.
			ClipData photos = data.getClipData();
		    if (photos == null) {
		    	Cursor cursor = null;
		    	// The DATA column gives a file system path, so the list holds plain paths rather
		    	// than content URIs.
		    	String[] projection = { MediaStore.Images.Media.DATA }; 
		    	try {
		    		cursor = getContentResolver().query(data.getData(), projection, null, null, null);
		    		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    		cursor.moveToFirst();
		    		File f = new File(cursor.getString(column_index));
		    		
		    		if(!pictures.contains(f.getAbsolutePath())){
			    		pictures.add(f.getAbsolutePath());
			    		pictureAdapter.notifyDataSetChanged();
						updatePictureGrid();
		    		}
		    		
		    	} finally {
		    	    if (cursor != null)
		    	        cursor.close();
		    	}
		        // Returns early because this branch has already refreshed the grid itself.
		        return;
		    }
		    
		    // Each picked item is resolved the same way, and duplicates of listed paths are
		    // dropped.
		    for(int k=0;k<photos.getItemCount();k++){
		    	ClipData.Item photo = photos.getItemAt(k);
		    	Cursor cursor = null;
		    	
		    	try{
			    	String[] projection = { MediaStore.Images.Media.DATA }; 
			        cursor = getContentResolver().query(photo.getUri(), projection, null, null, null);
			        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			        cursor.moveToFirst();
		    		File f = new File(cursor.getString(column_index));
		    		
				    if(!pictures.contains(f.getAbsolutePath()))
				    	pictures.add(f.getAbsolutePath());
			        
		    	} finally {
	    	        if (cursor != null)
	    	        	cursor.close();
		    	}
		    }
	    }
		else if (requestCode == App.fileRequestCode) {
			
			// Get the list of selected file URIs
			@SuppressWarnings("unchecked")
			ArrayList<Uri> docPaths = data.getParcelableArrayListExtra("SELECTED_ITEMS");
			
			// The chooser returns its selection as Uris under SELECTED_ITEMS; only their path part
			// is kept.
			for(int k=0; k<docPaths.size(); k++){
				File f = new File(docPaths.get(k).getPath());
	    		if(!pictures.contains(f.getAbsolutePath()))
	    			pictures.add(f.getAbsolutePath());
			}
			
        }
     	else
    		return;

		// Reached only for the camera, multi-pick gallery and file chooser branches.
		pictureAdapter.notifyDataSetChanged();
		updatePictureGrid();
	}

	/**
	 * Empty and without a call to super, so the back key does nothing; the screen is left through
	 * skip.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Checks the form in order (title, description, date, remedy, attachments), stopping at the
	 * first gap with a toast and focus on that field. It then disables Save and starts
	 * SaveObservationTask.
	 */
	public void save(View v){
		
		// With no coordinate at all, the first press only warns and sets locationWarned; a second
		// press saves without location.
		if( App.gpsLatitude.equalsIgnoreCase("") &&
			App.gpsLongitude.equalsIgnoreCase("") &&
			App.networkLatitude.equalsIgnoreCase("") &&
			App.networkLongitude.equalsIgnoreCase("") &&
			!locationWarned
		  ){
			
			Toast.makeText(getBaseContext(), "Please wait while we are reading your Location.", Toast.LENGTH_SHORT).show();
			locationWarned = true;
			return;
		
		}
		
		// The on-screen value overwrites the static date, so the task stores what the user sees.
		date = ((EditText)findViewById(R.id.etDate)).getText().toString();
		String title = ((EditText)findViewById(R.id.etTitle)).getText().toString();
		String description = ((EditText)findViewById(R.id.etDescription)).getText().toString();
		String remedy = ((EditText)findViewById(R.id.etRemedy)).getText().toString();
		
		if(title.equalsIgnoreCase("")){
			Toast.makeText(getBaseContext(), "Please enter the Observation Title.", Toast.LENGTH_SHORT).show();
			((EditText)findViewById(R.id.etTitle)).requestFocus();
			return;
		}
		
		if(description.equalsIgnoreCase("")){
			Toast.makeText(getBaseContext(), "Please enter the Description.", Toast.LENGTH_SHORT).show();
			((EditText)findViewById(R.id.etDescription)).requestFocus();
			return;
		}
		
		if(date == null || date.equalsIgnoreCase("")){
			Toast.makeText(getBaseContext(), "Please select the Date of Closure.", Toast.LENGTH_SHORT).show();
			((EditText)findViewById(R.id.etDate)).requestFocus();
			return;
		}
		
		if(remedy.equalsIgnoreCase("")){
			Toast.makeText(getBaseContext(), "Please enter the Suggested Remedial Measure.", Toast.LENGTH_SHORT).show();
			((EditText)findViewById(R.id.etRemedy)).requestFocus();
			return;
		}
		
		// At least one picture or document is required per observation.
		if(pictures.size() == 0){
			Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
			return;
		}

		// Launch Submit Async Task
		(findViewById(R.id.btnSave)).setEnabled(false);
		// Save stays disabled until onPostExecute, so a second press cannot start another task for
		// the same entry.
		loadingDialog = LoadingDialog.show(this);
		(new SaveObservationTask()).execute(title, description, remedy);
		
	}

	// Skip Save Data
	public void skip(View v){

		// (re)Launch Documents Activity
		Intent i = new Intent(getApplicationContext(), InspectionDocuments.class);
		// Passes the same identifiers on without the observation fields; finishing keeps this
		// screen off the back stack.
		i.putExtra("SchoolId", schoolId);
		i.putExtra("School", school);
		i.putExtra("Code", code);
		i.putExtra("StageId", stageId);
		i.putExtra("Stage", stage);
		i.putExtra("Unit", unit);
		i.putExtra("InspectionCode", inspectionCode);
		i.putExtra("Blocks", blockCount);
		i.putExtra("BlockId", blockId);
		i.putExtra("Block", block);
		startActivity(i);
		finish();

	}

	// Launch the Camera App to take picture
	public void takePhoto(View v){

		// pictureDir is created in onResume; if that failed, the camera is not started.
		if(!pictureDir.exists())
			return;

		// Name of the picture file to be taken
		picture = System.currentTimeMillis() + ".jpg";

		// Starts the Camera App so the User can take a picture
		Uri pictureUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider",new File(pictureDir, picture));
		// The camera writes to the content URI given as EXTRA_OUTPUT, so onActivityResult finds
		// the image by picture rather than in the result Intent; the grant flags let the camera
		// app write there.
		Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePicture.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		takePicture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(takePicture, App.cameraRequestCode);

	}



	// Select Photos from the Gallery
	public void pickPhoto(View v) {

		// Starts the Gallery App so the User can select the picture
		Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// EXTRA_ALLOW_MULTIPLE lets the gallery return several images through ClipData.
		pickPhoto.setType("image/*");
		pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), App.galleryRequestCode);

	}

	//  Select Files from the storage
	public void pickFile(View v){

		// Starts the File Chooser so the User can select the documents
		final Intent picker = new Intent(this, FileChooser.class);
		// Selection is limited to the listed extensions; png, jpg and jpeg among them are later
		// shown as thumbnails and resized on save.
		picker.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
		picker.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
		startActivityForResult(picker, App.fileRequestCode);

	}

	// Select the Date of Closure
	public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

		/**
		 * Public no-argument constructor, which the fragment framework needs to recreate the
		 * dialog.
		 */
		public DatePickerFragment(){
			super();
		}

		/**
		 * Expects a Date argument as yyyy-MM-dd and makes the month zero-based for the dialog, so
		 * a month part of 03 opens at month index 2.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String dateString = this.getArguments().getString("Date");
			String parts[] = dateString.split("-");
			return new DatePickerDialog(getActivity(), this, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]) - 1, Integer.valueOf(parts[2]));
		}

		/**
		 * Turns the zero-based month back into 1 to 12 and pads month and day to two digits,
		 * matching the format onCreateDialog parses; month index 0 and day 5 give -01-05 after the
		 * year.
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Show the selected Date on the Screen
			String date = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
			((EditText)getActivity().findViewById(R.id.etDate)).setText(date);
			// Also stores the date in the static field, so reopening the picker starts from it.
			InspectionObservations.setDate(date);
		}
	}
	
	// Show the Date Picker to select the Date of Closure
	public void pickDate(View v) {
		
		// The picker starts from the stored date, or from today when none is set, in the same
		// yyyy-MM-dd form.
		DatePickerFragment newFragment = new DatePickerFragment();
		
		String date = InspectionObservations.date;

		if(date == null || date.equalsIgnoreCase("")){
			Calendar calendar = Calendar.getInstance();
			date = calendar.get(Calendar.YEAR) + "-" + 
						String.format("%02d", calendar.get(Calendar.MONTH) + 1) +  "-" + 
						String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
		}
		
		Bundle args = new Bundle();
		args.putString("Date", date);
		newFragment.setArguments(args);
		
		newFragment.show(getSupportFragmentManager(), "Date");
	}

	/**
	 * Takes title, description and remedy as params 0 to 2, with the other fields coming from the
	 * activity. It returns a single-quoted JSON string holding a Status and a Message, which
	 * org.json parses in onPostExecute.
	 */
	public class SaveObservationTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
        	
        	// Each entry goes into humqadam/<inspection code>/ on external storage, created if
        	// missing.
        	String dir = Environment.getExternalStorageDirectory().toString();
    		dir += File.separator + "humqadam" + File.separator + getInspectionCode(InspectionObservations.this) + File.separator;
    		new File(dir).mkdirs();

    		try{

    			String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    			// Picks the first unused name: if observation-1.txt and observation-2.txt exist, c
    			// ends at 3 and the entry becomes observation-3.txt.
    			String observationFileName = "observation-1.txt";
    			
    			int c = 1;
    			File f = new File(dir, observationFileName);

    			while (f.exists()) {
    				// File already exists
    				c++;
    				observationFileName = "observation-" + c + ".txt";
    				f = new File(dir, observationFileName);
    			}
    			
	    		// Identifiers are stored as strings, not numbers.
	    		JSONObject inspectionData = new JSONObject();
	    		
	    		inspectionData.put("InspectionCode", getInspectionCode(InspectionObservations.this));
	    		
	    		// Indicates which School and the Stage under process
	    		inspectionData.put("School", String.valueOf(getSchoolId(InspectionObservations.this)));
	    		inspectionData.put("Block", String.valueOf(getBlockId(InspectionObservations.this)));
	    		inspectionData.put("Stage", String.valueOf(getStageId(InspectionObservations.this)));

    			inspectionData.put("Title", params[0]);
    			inspectionData.put("Description", params[1]);
    			inspectionData.put("Date", InspectionObservations.getDate());
    			inspectionData.put("Remedy", params[2]);

	    		// GPS coordinates are preferred, otherwise the network ones, which stay empty if
	    		// no reading arrived and the user saved past the warning. The provider label
	    		// depends on the GPS latitude alone, so an empty GPS reading is labelled Network.
	    		inspectionData.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
	    		inspectionData.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
	    		inspectionData.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

	    		inspectionData.put("DateTime", currentTimestamp);

	    		// Store the number of documents in the JSONObject also
	    		inspectionData.put("Documents", String.valueOf(pictures.size()));

	    		// Copy files to the inspection's sub-folder in the humqadam main folder
	    		// and list all the document names also
	    		File toFile, fromFile;
				String ext = "";
				// Collects the sources whose path lies inside pictureDir, for deletion after the
				// entry is written.
				ArrayList<File> taken = new ArrayList<File>();
				for(int k=0; k<pictures.size(); k++){
					fromFile = new File(pictures.get(k));
	    			toFile = new File(dir, fromFile.getName());
	    			ext = AppUtil.getExtension(pictures.get(k));
					// On a name clash in the target folder, the copy gets a millisecond-timestamp
					// prefix, so photo.jpg becomes "<millis> - photo.jpg".
					if(toFile.exists())
	    				toFile = new File(dir, System.currentTimeMillis() + " - " + fromFile.getName());
	    			
	    			// Only png, jpg and jpeg go through resizeImage with the value 1000; if it
	    			// returns false, the file is copied unchanged. Every other type is copied.
	    			if(	ext.equalsIgnoreCase("png") || 
						ext.equalsIgnoreCase("jpg") || 
						ext.equalsIgnoreCase("jpeg")
					){
						if(!AppUtil.resizeImage(fromFile, toFile, 1000))
							AppUtil.copyFile(fromFile, toFile);
					}else
						AppUtil.copyFile(fromFile, toFile);
					
					if(fromFile.getAbsoluteFile().toString().contains(pictureDir.getAbsolutePath()))
						taken.add(fromFile);

		    		// Document_0_Name, Document_1_Name and so on record the copied names in list
		    		// order, matching the Documents count.
		    		inspectionData.put("Document_" + k + "_Name", toFile.getName());
				}

				// An exception while copying ends the task before this point, so no observation
				// file is written for that attempt.
				BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			    bw.write(inspectionData.toString());
			    bw.close();

			    // Camera pictures are deleted only once the entry is written, so a failed save can be retried
			    for(File photo : taken)
			    	photo.delete();

			    return"{'Status':'OK','InspectionCode':'" + getInspectionCode(InspectionObservations.this) + "','Message':'Observation Entry saved successfully!'}";
    			}catch(Exception e) {
    				// Any exception, whether from JSON, copying or writing, becomes an ERROR
    				// status; copies already made remain in the folder.
    				return"{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
    			}
        	
        }

        /**
         * Runs on the UI thread, so it can update the views directly.
         */
        @Override
        public void onPostExecute(String result) {

        	// Errors while closing the dialog are ignored, so the result is still handled.
        	try{
    		    loadingDialog.hide();
    		    loadingDialog.dismiss();
        	}catch(Exception e){
        	}


    		try{
    			JSONObject response = new JSONObject(result);
    			
    			// On success, the form, the static date and the camera file name are reset and the
    			// list is emptied, ready for the next observation of the same inspection. Skip is
    			// relabelled because an entry now exists.
    			if(response.getString("Status").equalsIgnoreCase("OK")){

    				Toast.makeText(getBaseContext(), response.getString("Message"), Toast.LENGTH_LONG).show();

					((EditText)findViewById(R.id.etTitle)).setText("");
					((EditText)findViewById(R.id.etDescription)).setText("");
					((EditText)findViewById(R.id.etRemedy)).setText("");
					((EditText)findViewById(R.id.etDate)).setText("");

					InspectionObservations.setDate("");
					InspectionObservations.setPicture(InspectionObservations.this, "");

    				// Empty all pictures after successful save
    				pictures.clear();
    				updatePictureGrid();

    				(findViewById(R.id.btnSave)).setEnabled(true);

    				((ScrollView)findViewById(R.id.svContents)).fullScroll(ScrollView.FOCUS_UP);

    				((Button)findViewById(R.id.btnSkip)).setText("CONTINUE >");

    			} else {

    				// On ERROR the form and attachments are kept, so the user can press Save
    				// again.
    				Toast.makeText(getBaseContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
    				(findViewById(R.id.btnSave)).setEnabled(true);

    			}

    		} catch (JSONException e) {

				// Reached if the result string cannot be parsed.
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				(findViewById(R.id.btnSave)).setEnabled(true);

			} 

        }
    }

	// Get Location from GPS Device
	public final LocationListener gpsListener = new LocationListener() {
	    // Stores the fix as strings in App, logs it and unregisters itself, so each resume yields
	    // at most one GPS reading.
	    public void onLocationChanged(Location location) {
	    	App.gpsLatitude = String.valueOf(location.getLatitude());
		    App.gpsLongitude = String.valueOf(location.getLongitude());
		    
		    Log.e("Humqadam", "Latitude: " + App.gpsLatitude + 
    					"  ,  Longitude: " + App.gpsLongitude + 
    					" ,  Provider: " + location.getProvider());
		    locationManager.removeUpdates(gpsListener);
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	};
	
	// Get Location from Network Provider
	public final LocationListener networkListener = new LocationListener() {
	    // Same as the GPS listener, for the network provider's fields.
	    public void onLocationChanged(Location location) {
	    	App.networkLatitude = String.valueOf(location.getLatitude());
	    	App.networkLongitude = String.valueOf(location.getLongitude());
		    
		    Log.e("Humqadam", "Latitude: " + App.networkLatitude + 
    					"  ,  Longitude: " + App.networkLongitude + 
    					" ,  Provider: " + location.getProvider());
	    	locationManager.removeUpdates(networkListener);
	    }
	    public void onStatusChanged(String provider, int status, Bundle extras) {}
	    public void onProviderEnabled(String provider) {}
	    public void onProviderDisabled(String provider) {}
	};
	
	/**
	 * Backed by the activity's pictures list; each cell shows an icon or thumbnail, the file name
	 * and a remove button.
	 */
	public class PictureAdapter extends ArrayAdapter<String> {
		public Context context;

		public PictureAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<String> pictures){
			super(context, resourceId, textViewResourceId, pictures);
			this.context = context;
		}

		/**
		 * Reuses convertView and its PictureViewHolder when given. Each call resets the image to
		 * the placeholder first, so a recycled cell never keeps another file's picture.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PictureViewHolder holder = null;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.inspection_observation_picture, null);

				holder = new PictureViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}

			ImageView pictureView = holder.getPictureView();
			pictureView.setImageResource(R.mipmap.no_image);
			pictureView.setContentDescription(String.valueOf(position));
			
			// Chooses the image by extension: .pdf gets the PDF icon, jpg, jpeg and png are loaded
			// as thumbnails, and anything else gets the generic document icon.
			String image = pictures.get(position);
			
			// Check if it PDF or Click From Camera/Download Images
			if(image.toLowerCase().endsWith(".pdf"))
				pictureView.setImageResource(R.mipmap.pdf);
			else if(image.toLowerCase().endsWith(".jpg") || image.toLowerCase().endsWith(".jpeg") || image.toLowerCase().endsWith(".png")){
				if(image.startsWith("/"))
					image = "file://"+image;
				ImageLoader
				.with(InspectionObservations.this)
				.load(image)
				.signature(new CacheKey(image))
				.thumbnail(0.2f)
				.placeholder(R.mipmap.no_image)
				.transition(ImageTransitions.crossFade())
				.into(pictureView);
			} else
				pictureView.setImageResource(R.mipmap.document);
			
			
			ImageView removeView = holder.getRemoveView();
			// The listener reads the position back from the content description at click time, so
			// a recycled cell removes the entry it currently shows.
			removeView.setContentDescription(String.valueOf(position));
			removeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					int id = Integer.valueOf(((ImageView)v).getContentDescription().toString());
					
					// Delete a file only if its inside humqadam main directory
					if(pictures.get(id).contains(pictureDir.getAbsolutePath())){
						File f = new File(pictures.get(id));
						if(f.exists())
							f.delete();
					}
					
					// id is an int, so this removes by index, not by value.
					pictures.remove(id);
					pictureAdapter.notifyDataSetChanged();
					updatePictureGrid();
					
				}
			});
			
			File f = new File(image);
			holder.getNameView().setText(f.getName());
			
			return convertView;
		}

	}

	/**
	 * Looks up each child view on first use and caches it, so recycled cells skip repeated
	 * findViewById calls.
	 */
	public class PictureViewHolder {

        public View itemView;
        public ImageView pictureView = null;
        public ImageView removeView = null;
        public TextView nameView = null;

		public PictureViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public TextView getNameView() {
        	if(nameView == null){
        		nameView = (TextView) itemView.findViewById(R.id.tvName);
        	}
        	return nameView;
        }
        
        public ImageView getPictureView() {
        	if(pictureView == null){
        		pictureView = (ImageView) itemView.findViewById(R.id.ivPicture);
        	}
        	return pictureView;
        }
        
        public ImageView getRemoveView() {
        	if(removeView == null){
        		removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
        	}
        	return removeView;
        }

    }
	
	/**
	 * Static accessors used by the nested classes; getDate and setDate act on the date field
	 * shared by all instances.
	 */
	public static String getDate(){
		return date;
	}
	
	public static String setDate(String d){
		return date = d;
	}

	/**
	 * Returns the value assigned; it is used after a save to clear the camera file name.
	 */
	public static String setPicture(InspectionObservations o, String p){
		return o.picture = p;
	}
	
	/**
	 * Read by SaveObservationTask for the folder path, the JSON and the result message.
	 */
	public static String getInspectionCode(InspectionObservations c){
		return c.inspectionCode;
	}

	public static int getSchoolId(InspectionObservations c){
		return c.schoolId;
	}
	
	public static int getBlockId(InspectionObservations c){
		return c.blockId;
	}

	public static int getStageId(InspectionObservations c){
		return c.stageId;
	}


}
