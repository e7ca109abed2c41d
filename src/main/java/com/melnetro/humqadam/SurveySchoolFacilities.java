/*
 * Collects one survey section about school facilities (playground areas and boundary wall, main
 * gate and retaining wall figures, with photos) and stores it as a one-line JSON text file in a
 * per-school EMIS folder on external storage. On start, if nothing is already loaded,
 * LoadSectionTask reads the saved section file in the background, fills savedValues and staging
 * picture lists, then fills the form and merges the pictures on the UI thread. Photos come from
 * the camera, the gallery or a file chooser through onActivityResult and are appended to the
 * index-aligned lists pictureList (source paths) and pictureTitles (file names used on save).
 * PictureAdapter shows them in a single-row grid. save checks the required fields, builds a JSON
 * object of all inputs, and SaveSectionTask copies the pictures into the school folder, adds
 * metadata and location, writes the file and closes the activity on success.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

/**
 * Identifiers and picture lists are carried across recreation through onSaveInstanceState and read
 * back in onCreate.
 */
public class SurveySchoolFacilities extends BaseActivity {

	public PictureAdapter pictureAdapter;
	public LoadingDialog loadingDialog;
	public GridView pictureGrid;

	public int schoolId;
	public String schoolName;
	public String emisCode;
	public String sectionName;
	public int sectionId;
	/**
	 * Root folder of the app on external storage; camera captures are written straight into it,
	 * and each school's EMIS folder sits beneath it.
	 */
	public File mediaDir;
	/**
	 * Must stay the same length as pictureTitles: entry i here is the source path and entry i
	 * there is the name it is saved under.
	 */
	public ArrayList<String> pictureList = new ArrayList<String>();
	public ArrayList<String> pictureTitles = new ArrayList<String>();
	/**
	 * Holds only a bare file name while the camera is open, and an absolute path once a picture
	 * has been added.
	 */
	public String currentPicturePath = "";
	/**
	 * Question number taken from the tapped picture button; it becomes the Q part of new picture
	 * titles.
	 */
	public int currentQuestion = 0;
	/**
	 * Keys read from the section file; a non-empty map tells onStart the section is already
	 * loaded, so it is not read again.
	 */
	public Map<String, String> savedValues = new HashMap<String, String>();

	public String schoolType;

	public String gender;

	public class LoadSectionTask extends AsyncTask<Void, Void, String> {
		/**
		 * Staging lists filled on the background thread and merged in onPostExecute, so the
		 * adapter's backing list is changed only on the UI thread.
		 */
		public ArrayList<String> loadedPictures = new ArrayList<String>();
		public ArrayList<String> loadedTitles = new ArrayList<String>();

		@Override
		public String doInBackground(Void... params) {
			// One try covers both files, and every exception is swallowed; a failure part way
			// leaves whatever was read up to that point.
			try {
				String sdcard = Environment.getExternalStorageDirectory().toString();
				// For emisCode "1234" this resolves to the EMIS1234 folder under the app folder;
				// mkdirs makes it exist before any save.
				String directoryPath = sdcard + File.separator + "humqadam" + File.separator + "EMIS" + emisCode + File.separator;
				File directory = new File(directoryPath);
				directory.mkdirs();

				// For sectionId 3 the file is section3.txt in that folder.
				File sectionFile = new File(directoryPath, "section" + sectionId + ".txt");
				if (sectionFile.exists()) {
					// Lines are joined without separators, which is fine because save writes the
					// JSON as a single line.
					StringBuilder text = new StringBuilder("");
					BufferedReader br = new BufferedReader(new FileReader(sectionFile));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();
					if (!text.toString().equalsIgnoreCase("")) {
						JSONObject sectionObj = new JSONObject(text.toString());
						// Every key is copied as a string, including metadata such as DateTime and
						// Pictures; getString turns numbers like Section into text.
						Iterator<String> keys = sectionObj.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String value = sectionObj.getString(key);
							savedValues.put(key, value);
						}
						// Pictures holds ArrayList.toString output, e.g. "[a.jpg, b.jpg]";
						// stripping the brackets and splitting on ", " gives "a.jpg" and "b.jpg",
						// while "[]" or "" adds nothing.
						if (sectionObj.has("Pictures") && !sectionObj.getString("Pictures").equalsIgnoreCase("") && !sectionObj.getString("Pictures").equalsIgnoreCase("[]")) {
							String picturesFiles = sectionObj.getString("Pictures").replace("[", "").replace("]", "");
							String filenames[] = picturesFiles.split(", ");
							for (int i = 0; i < filenames.length; i++) {
								// Loaded pictures point inside the school folder, so
								// SaveSectionTask later sees them as already in place and does not
								// copy them.
								loadedPictures.add(new File(directoryPath, filenames[i].trim()).getAbsolutePath());
								loadedTitles.add(filenames[i].trim());
							}
						}
					}
				}

				// section1.txt is read no matter which section this screen shows.
				File sectionFile1 = new File(directoryPath, "section1.txt");
				if (sectionFile1.exists()) {
					StringBuilder text = new StringBuilder("");
					BufferedReader br = new BufferedReader(new FileReader(sectionFile1));
					String line;
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();

					if (!text.toString().equalsIgnoreCase("")) {
						JSONObject sectionObj = new JSONObject(text.toString());
						// Answers is parsed from its string form, which works whether it was
						// stored as a JSON array or as array text.
						JSONArray answers = new JSONArray(sectionObj.getString("Answers"));
						for (int i = 0; i < answers.length(); i++) {
							// A Question value that is not an integer throws here, ending the loop
							// through the outer catch.
							int ques = Integer.valueOf(answers.getJSONObject(i).getString("Question"));
							String ans = answers.getJSONObject(i).getString("Answer");

							if (ques == 75) {
								schoolType = ans;
							}
							if (ques == 77) {
								gender = ans;
							}
						}
					}
				}
			} catch (Exception e) {
			}

			return "";
		}

		@Override
		public void onPostExecute(String result) {
			// An empty map means there was no usable file, so the fields keep their layout
			// defaults; a key that is absent passes null, which an EditText shows as empty text.
			if (savedValues.size() > 0) {
				try {
					((EditText)findViewById(R.id.etGirlsT)).setText(savedValues.get("GirlsT"));
					((EditText)findViewById(R.id.etGirlsG)).setText(savedValues.get("GirlsG"));
					((EditText)findViewById(R.id.etGirlsR)).setText(savedValues.get("GirlsR"));
					((EditText)findViewById(R.id.etGirlsD)).setText(savedValues.get("GirlsD"));

					((EditText)findViewById(R.id.etBoysT)).setText(savedValues.get("BoysT"));
					((EditText)findViewById(R.id.etBoysG)).setText(savedValues.get("BoysG"));
					((EditText)findViewById(R.id.etBoysR)).setText(savedValues.get("BoysR"));
					((EditText)findViewById(R.id.etBoysD)).setText(savedValues.get("BoysD"));

					((EditText)findViewById(R.id.etBothT)).setText(savedValues.get("BothT"));
					((EditText)findViewById(R.id.etBothG)).setText(savedValues.get("BothG"));
					((EditText)findViewById(R.id.etBothR)).setText(savedValues.get("BothR"));
					((EditText)findViewById(R.id.etBothD)).setText(savedValues.get("BothD"));

					((EditText)findViewById(R.id.etBoundryWallT)).setText(savedValues.get("BoundryWallT"));
					((EditText)findViewById(R.id.etBoundryWallG)).setText(savedValues.get("BoundryWallG"));
					((EditText)findViewById(R.id.etBoundryWallR)).setText(savedValues.get("BoundryWallR"));
					((EditText)findViewById(R.id.etBoundryWallD)).setText(savedValues.get("BoundryWallD"));

					((EditText)findViewById(R.id.etBoundryWallMaterial)).setText(savedValues.get("BoundryWallMaterial"));
					((EditText)findViewById(R.id.etBoundryWallHeight)).setText(savedValues.get("BoundryWallHeight"));

					((EditText)findViewById(R.id.etMainGateT)).setText(savedValues.get("MainGateT"));
					((EditText)findViewById(R.id.etMainGateG)).setText(savedValues.get("MainGateG"));
					((EditText)findViewById(R.id.etMainGateR)).setText(savedValues.get("MainGateR"));
					((EditText)findViewById(R.id.etMainGateD)).setText(savedValues.get("MainGateD"));

					((EditText)findViewById(R.id.etMainGateMaterial)).setText(savedValues.get("MainGateMaterial"));
					((EditText)findViewById(R.id.etMainGateHeight)).setText(savedValues.get("MainGateHeight"));

					((EditText)findViewById(R.id.etRetainingWallT)).setText(savedValues.get("RetainingWallT"));
					((EditText)findViewById(R.id.etRetainingWallG)).setText(savedValues.get("RetainingWallG"));
					((EditText)findViewById(R.id.etRetainingWallR)).setText(savedValues.get("RetainingWallR"));
					((EditText)findViewById(R.id.etRetainingWallD)).setText(savedValues.get("RetainingWallD"));

					((EditText)findViewById(R.id.etRetainingWallMaterial)).setText(savedValues.get("RetainingWallMaterial"));
					((EditText)findViewById(R.id.etRetainingWallHeight)).setText(savedValues.get("RetainingWallHeight"));
				} catch (Exception e) {
				}
			}

			// Dialog errors are ignored so the picture merge below still runs.
			try {
				loadingDialog.hide();
				loadingDialog.dismiss();
			} catch (Exception e) {
			}

			// Lists are appended rather than replaced because onCreate cleared them before loading
			// started.
			pictureList.addAll(loadedPictures);
			pictureTitles.addAll(loadedTitles);
			pictureAdapter.notifyDataSetChanged();
			// The grid width and column count depend on the picture count, so they are recomputed
			// after the merge.
			updatePictureLayout();
		}
	}

	/**
	 * params[0] is the form JSON string built by save.
	 */
	public class SaveSectionTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... params) {

			String sdcard = Environment.getExternalStorageDirectory().toString();
			String folder = sdcard + File.separator + "humqadam" + File.separator + "EMIS" + emisCode + File.separator;
			File directory = new File(folder);
			directory.mkdirs();

			try {
				// Pictures outside the school folder are copied in under their title; the trailing
				// "/" stops a folder EMIS123 from matching a path in EMIS1234.
				for (int i = 0; i < pictureList.size(); i++) {
					File sourceFile = new File(pictureList.get(i));
					if (!sourceFile.getAbsoluteFile().toString().startsWith(directory.getAbsolutePath().toString() + "/")) {
						AppUtil.copyFile(sourceFile, new File(folder + File.separator + pictureTitles.get(i)));
					}
					// Only camera captures in the root media folder are removed, and only after
					// the copy above, so a failed copy throws before the source is lost; gallery
					// and device picks outside that folder are left alone.
					if (sourceFile.getAbsoluteFile().toString().startsWith(mediaDir.getAbsolutePath().toString() + "/") && !sourceFile.getAbsoluteFile().toString().startsWith(directory.getAbsolutePath().toString() + "/")) {
						sourceFile.delete(); // delete the source file
					}
				}

				// Local time of the device, second precision.
				String savedTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

				File sectionFile = new File(folder, "section" + sectionId + ".txt");
				JSONObject sectionObj = new JSONObject();
				JSONObject jsonObj = null;

				sectionObj.put("School", String.valueOf(schoolId));
				sectionObj.put("Code", emisCode);
				sectionObj.put("Section", sectionId);
				sectionObj.put("DateTime", savedTime);
				// Stored as ArrayList.toString, the "[a, b]" form that LoadSectionTask splits back
				// apart.
				sectionObj.put("Pictures", pictureTitles.toString());

				// GPS values are used when a GPS latitude exists, otherwise the network fix;
				// LocationProvider follows the same latitude test.
				sectionObj.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("")) ? App.gpsLatitude : App.networkLatitude);
				sectionObj.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("")) ? App.gpsLongitude : App.networkLongitude);
				sectionObj.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("")) ? "GPS" : "Network");

				// Form keys are merged after the metadata, so a form key with the same name would
				// replace it.
				jsonObj = new JSONObject(params[0]);
				Iterator<String> itr = jsonObj.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					String value = jsonObj.getString(key);
					sectionObj.put(key, value);
				}

				BufferedWriter buf;
				// FileWriter replaces the whole file, so each save rewrites the section
				// completely.
				buf = new BufferedWriter(new FileWriter(sectionFile));
				buf.write(sectionObj.toString());
				buf.close();

				// Single quotes are accepted by the lenient org.json parser that onPostExecute
				// uses.
				return "{'Status':'OK','Message':'" + sectionName + " Section has been saved successfully'}";
			} catch (Exception e) {
				// Any failure in copying, JSON building or writing ends here; pictures already
				// copied stay in the folder.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		@Override
		public void onPostExecute(String result) {
			// Success shows the message and closes the screen; an error keeps it open so the user
			// can press Save again.
			try {
				JSONObject jsonResp = new JSONObject(result);
				if (jsonResp.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getBaseContext(), jsonResp.getString("Message"), Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getBaseContext(), jsonResp.getString("Message"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(SurveySchoolFacilities.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			((Button)findViewById(R.id.btnSave)).setEnabled(true);

			// Dismissal errors are ignored, as in LoadSectionTask.
			try {
				loadingDialog.hide();
				loadingDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Looks up each child view once per recycled row and caches it.
	 */
	public class PictureViewHolder {
		public View itemView;
		public ImageView pictureView = null;
		public ImageView removeView = null;

		public PictureViewHolder(View vi) {
			itemView = vi;
		}

		public ImageView getPictureView() {
			if (pictureView == null) {
				pictureView = (ImageView)itemView.findViewById(R.id.ivPicture);
			}

			return pictureView;
		}

		public ImageView getRemoveView() {
			if (removeView == null) {
				removeView = (ImageView)itemView.findViewById(R.id.ivRemove);
			}

			return removeView;
		}
	}

	/**
	 * Backed by the pictureList object that exists when onStart creates it, which is why it is
	 * rebuilt there after onCreate may have replaced the list.
	 */
	public class PictureAdapter extends ArrayAdapter<String> {

		public Context context;

		public PictureAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<String> list) {
			super(context, resourceId, textViewResourceId, list);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			PictureViewHolder viewHolder = null;

			// A new row is inflated only when no recycled view is supplied; its holder travels
			// with it as the view tag.
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.survey_pictures_grid_item, null);

				viewHolder = new PictureViewHolder(itemView);
				itemView.setTag(viewHolder);
			} else {
				viewHolder = (PictureViewHolder)itemView.getTag();
			}

			ImageView pictureView = viewHolder.getPictureView();
			// The placeholder is set first so a recycled row never briefly shows the previous
			// picture.
			pictureView.setImageResource(R.mipmap.no_image);
			// The position is stored as text in the content description and read back by the
			// remove button's click handler.
			pictureView.setContentDescription(String.valueOf(position));

			String picturePath = pictureList.get(position);
			if (picturePath.startsWith("/")) {
				picturePath = "file://" + picturePath;
			}
			ImageLoader.with(SurveySchoolFacilities.this).load(picturePath).signature(new CacheKey(picturePath)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(pictureView);

			ImageView removeView = viewHolder.getRemoveView();
			removeView.setContentDescription(String.valueOf(position));
			// The listener is reattached on every bind and reads the position from the view at
			// click time, so it follows rebinds.
			removeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					int pos = Integer.valueOf(((ImageView)view).getContentDescription().toString());
					// Deletes only files in the media root but outside the school folder whose
					// name starts "EMIS<code>-", which matches captures named in pickPhoto; saved
					// pictures stay on disk.
					if (pictureList.get(pos).startsWith(mediaDir.getAbsolutePath() + "/") && !pictureList.get(pos).startsWith(mediaDir.getAbsolutePath() + "/EMIS" + emisCode + "/")) {
						File file = new File(pictureList.get(pos));
						if (file.exists() && file.getName().startsWith("EMIS" + emisCode + "-")) {
							file.delete();
						}
					}
					// Both lists lose the same index so they stay aligned.
					pictureList.remove(pos);
					pictureTitles.remove(pos);
					pictureAdapter.notifyDataSetChanged();

					updatePictureLayout();
				}
			});

			return itemView;
		}
	}

	/**
	 * Lays the grid out as one row of 150 dp cells: 3 pictures at density 2.0 give 900 px wide and
	 * 3 columns, while 0 pictures hide the picture area.
	 */
	public void updatePictureLayout() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int gridWidth = (int)(pictureList.size() * 150 * metrics.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		pictureGrid.setLayoutParams(params);
		pictureGrid.setNumColumns(pictureList.size());

		((LinearLayout)findViewById(R.id.llPictures)).setVisibility(((pictureList.size() == 0) ? View.GONE : View.VISIBLE));
	}

	/**
	 * Results that are not RESULT_OK are ignored, so cancelled picks add nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == App.cameraRequestCode) {
				// The name set in pickPhoto survives recreation through the "Picture" key in the
				// saved state.
				if (currentPicturePath != null && !currentPicturePath.equalsIgnoreCase("")) {
					File capturedFile = new File(mediaDir, currentPicturePath);
					// The captured file is processed in place by AppUtil before it is listed.
					AppUtil.preparePicture(capturedFile);
					AppUtil.compressImage(capturedFile);

					currentPicturePath = capturedFile.getAbsolutePath();
					pictureList.add(currentPicturePath);
					// For code 1234, section 5 and question 2 the title is
					// "EMIS1234-S5-Q2-<millis>.jpg"; the same pattern is used for all three
					// sources.
					pictureTitles.add("EMIS" + emisCode + "-S" + sectionId + "-Q" + currentQuestion + "-" + System.currentTimeMillis() + ".jpg");
					pictureAdapter.notifyDataSetChanged();
					updatePictureLayout();
				}
			} else if (requestCode == App.galleryRequestCode) {
				// The file path is read from the MediaStore DATA column of the picked image's row.
				String [] img = {MediaStore.Images.Media.DATA};
				Cursor cur = getContentResolver().query(data.getData(), img, null, null, null);
				int index = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cur.moveToFirst();

				currentPicturePath = cur.getString(index);
				currentPicturePath = new File(currentPicturePath).getAbsolutePath();
				pictureList.add(currentPicturePath);
				pictureTitles.add("EMIS" + emisCode + "-S" + sectionId + "-Q" + currentQuestion + "-" + System.currentTimeMillis() + ".jpg");
				pictureAdapter.notifyDataSetChanged();
				updatePictureLayout();
			} else if (requestCode == App.fileRequestCode && data != null) {
				// The chooser returns a Uri whose path is used directly as a file path.
				Uri uri = data.getData();
				File file = new File(uri.getPath());
				currentPicturePath = file.getAbsolutePath();
				pictureList.add(currentPicturePath);
				pictureTitles.add("EMIS" + emisCode + "-S" + sectionId + "-Q" + currentQuestion + "-" + System.currentTimeMillis() + ".jpg");
				pictureAdapter.notifyDataSetChanged();
				updatePictureLayout();
			}
		}
	}

	/**
	 * Loads identifiers from saved state after recreation, otherwise from the launching intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_school_facilities);

		// finish() only schedules closing, so the rest of onCreate still runs.
		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		// Cleared so that pictures are added only by the load task or restored from saved state.
		pictureList.clear();
		pictureTitles.clear();
		if (savedInstanceState != null) {
			schoolId = savedInstanceState.getInt("SchoolId");
			schoolName = savedInstanceState.getString("School");
			emisCode = savedInstanceState.getString("Code");
			sectionName = savedInstanceState.getString("Section");
			sectionId = savedInstanceState.getInt("SectionId");
			currentQuestion = savedInstanceState.getInt("Question");
			currentPicturePath = savedInstanceState.getString("Picture");
			// The restored lists replace the field objects, so the adapter made in onStart binds
			// to these.
			pictureList = savedInstanceState.getStringArrayList("Pictures");
			pictureTitles = savedInstanceState.getStringArrayList("Titles");
			savedValues = (HashMap<String, String>) savedInstanceState.getSerializable("Values");
		} else {
			Intent intent = getIntent();
			schoolId = intent.getIntExtra("SchoolId", 0);
			schoolName = intent.getStringExtra("School");
			emisCode = intent.getStringExtra("Code");
			sectionName = intent.getStringExtra("Section");
			sectionId = intent.getIntExtra("SectionId", 0);
		}

		// A missing section id reads as 0 from the intent and counts as invalid.
		if (sectionName.equalsIgnoreCase("") || sectionId == 0) {
			Toast.makeText(getBaseContext(), "Invalid Request, Please re-login in the App.", Toast.LENGTH_LONG).show();
			finish();
		}

		((TextView)findViewById(R.id.tvSchool)).setText(schoolName);
		((TextView)findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);

		// This is the parent of each EMIS folder and the place camera captures go.
		String sdcard = Environment.getExternalStorageDirectory().toString();
		String directoryPath = sdcard + File.separator + "humqadam" + File.separator;
		mediaDir = new File(directoryPath);
		mediaDir.mkdirs();
	}

	/**
	 * The login check runs again on each return to the screen.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		if (AppUtil.shouldPrompt(getBaseContext())) {
			AppUtil.showPrompt(getBaseContext(), this);
		}
	}

	/**
	 * Keys must match the ones read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("SchoolId", schoolId);
		outState.putString("School", schoolName);
		outState.putString("Code", emisCode);
		outState.putString("Section", sectionName);
		outState.putInt("SectionId", sectionId);
		outState.putInt("Question", currentQuestion);
		outState.putString("Picture", currentPicturePath);
		outState.putStringArrayList("Pictures", pictureList);
		outState.putStringArrayList("Titles", pictureTitles);
		outState.putSerializable("Values", (HashMap<String, String>) savedValues);
	}

	/**
	 * A fresh adapter is bound on each start to the current pictureList.
	 */
	@Override
	public void onStart() {
		super.onStart();

		pictureGrid = (GridView)findViewById(R.id.gvPictures);
		pictureAdapter = new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictureList);
		pictureGrid.setAdapter(pictureAdapter);
		updatePictureLayout();

		// Loading only while the map is empty stops pictures being appended again on later starts
		// or after recreation.
		if (savedValues.size() == 0) {
			loadingDialog = LoadingDialog.show(this);
			new LoadSectionTask().execute();
		}
	}

	/**
	 * The tapped button's content description must hold an integer question number.
	 */
	public void pickPhoto(View btnCamera) {
		currentQuestion = Integer.valueOf(((ImageView)btnCamera).getContentDescription().toString());
		final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Choose from Device"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Picture Options");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Options are matched by their text, so renaming an entry in options also needs a
				// change here.
				if (options[item].equals("Take Photo")) {
					if (mediaDir.exists()) {
						// Only the name is kept; onActivityResult rebuilds the full path from
						// mediaDir.
						currentPicturePath = "EMIS" + emisCode + "-" + System.currentTimeMillis() + ".jpg";
						File file = new File(mediaDir, currentPicturePath);
						// The camera app writes through a content URI, and the grant flags let it
						// write to that file.
						Uri schoolFacilityPictureUri = FileProvider.getUriForFile(getBaseContext(), "com.melnetro.humqadam.provider", file);
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, schoolFacilityPictureUri);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						startActivityForResult(intent, App.cameraRequestCode);
					}
				} else if (options[item].equals("Choose from Gallery")) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/jpg");
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
				} else if (options[item].equals("Choose from Device")) {
					// Single-selection file chooser limited to jpg and jpeg files.
					Intent intent = new Intent(SurveySchoolFacilities.this, FileChooser.class);
					intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
					intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
					startActivityForResult(intent, App.fileRequestCode);
				}
			}
		});
		builder.show();
	}

	/**
	 * The button is disabled to block double submits; it is re-enabled on a validation failure, a
	 * JSON error or in SaveSectionTask.onPostExecute.
	 */
	public void save(View btnSave) {
		final Button saveButton = (Button)findViewById(R.id.btnSave);
		saveButton.setEnabled(false);
		int invalidField = 0;

		// Only the first empty required field is reported; the T, Material and Height fields are
		// required, while G, R and D may be empty.
		if (((EditText)findViewById(R.id.etGirlsT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etGirlsT;
			Toast.makeText(getBaseContext(), "Playgrounds for Girls (sq ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etBoysT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etBoysT;
			Toast.makeText(getBaseContext(), "Playgrounds for Boys (sq ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etBothT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etBothT;
			Toast.makeText(getBaseContext(), "Playgrounds for Both (sq ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etBoundryWallT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etBoundryWallT;
			Toast.makeText(getBaseContext(), "Boundry Wall (Total length in ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etBoundryWallMaterial)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etBoundryWallMaterial;
			Toast.makeText(getBaseContext(), "Boundry Wall (Material)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etBoundryWallHeight)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etBoundryWallHeight;
			Toast.makeText(getBaseContext(), "Boundry Wall (Height in ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etMainGateT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etMainGateT;
			Toast.makeText(getBaseContext(), "Main Gate (Total length in ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etMainGateMaterial)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etMainGateMaterial;
			Toast.makeText(getBaseContext(), "Main Gate (Material)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etMainGateHeight)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etMainGateHeight;
			Toast.makeText(getBaseContext(), "Main Gate (Height in ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etRetainingWallT)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etRetainingWallT;
			Toast.makeText(getBaseContext(), "Retaining Wall (Total length in ft)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etRetainingWallMaterial)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etRetainingWallMaterial;
			Toast.makeText(getBaseContext(), "Retaining Wall (Material)", Toast.LENGTH_SHORT).show();
		} else if (((EditText)findViewById(R.id.etRetainingWallHeight)).getText().toString().equalsIgnoreCase("")) {
			invalidField = R.id.etRetainingWallHeight;
			Toast.makeText(getBaseContext(), "Retaining Wall (Height in ft)", Toast.LENGTH_SHORT).show();
		}

		// Focus moves to the offending field and nothing is saved.
		if (invalidField != 0) {
			((EditText)findViewById(invalidField)).requestFocus();
			saveButton.setEnabled(true);
			return;
		}

		try {
			// All 30 fields are saved as text under the same keys that LoadSectionTask writes back
			// into the form.
			JSONObject sectionObj = new JSONObject();
			sectionObj.put("GirlsT", ((EditText)findViewById(R.id.etGirlsT)).getText().toString());
			sectionObj.put("GirlsG", ((EditText)findViewById(R.id.etGirlsG)).getText().toString());
			sectionObj.put("GirlsR", ((EditText)findViewById(R.id.etGirlsR)).getText().toString());
			sectionObj.put("GirlsD", ((EditText)findViewById(R.id.etGirlsD)).getText().toString());

			sectionObj.put("BoysT", ((EditText)findViewById(R.id.etBoysT)).getText().toString());
			sectionObj.put("BoysG", ((EditText)findViewById(R.id.etBoysG)).getText().toString());
			sectionObj.put("BoysR", ((EditText)findViewById(R.id.etBoysR)).getText().toString());
			sectionObj.put("BoysD", ((EditText)findViewById(R.id.etBoysD)).getText().toString());

			sectionObj.put("BothT", ((EditText)findViewById(R.id.etBothT)).getText().toString());
			sectionObj.put("BothG", ((EditText)findViewById(R.id.etBothG)).getText().toString());
			sectionObj.put("BothR", ((EditText)findViewById(R.id.etBothR)).getText().toString());
			sectionObj.put("BothD", ((EditText)findViewById(R.id.etBothD)).getText().toString());

			sectionObj.put("BoundryWallT", ((EditText)findViewById(R.id.etBoundryWallT)).getText().toString());
			sectionObj.put("BoundryWallG", ((EditText)findViewById(R.id.etBoundryWallG)).getText().toString());
			sectionObj.put("BoundryWallR", ((EditText)findViewById(R.id.etBoundryWallR)).getText().toString());
			sectionObj.put("BoundryWallD", ((EditText)findViewById(R.id.etBoundryWallD)).getText().toString());

			sectionObj.put("BoundryWallMaterial", ((EditText)findViewById(R.id.etBoundryWallMaterial)).getText().toString());
			sectionObj.put("BoundryWallHeight", ((EditText)findViewById(R.id.etBoundryWallHeight)).getText().toString());

			sectionObj.put("MainGateT", ((EditText)findViewById(R.id.etMainGateT)).getText().toString());
			sectionObj.put("MainGateG", ((EditText)findViewById(R.id.etMainGateG)).getText().toString());
			sectionObj.put("MainGateR", ((EditText)findViewById(R.id.etMainGateR)).getText().toString());
			sectionObj.put("MainGateD", ((EditText)findViewById(R.id.etMainGateD)).getText().toString());

			sectionObj.put("MainGateMaterial", ((EditText)findViewById(R.id.etMainGateMaterial)).getText().toString());
			sectionObj.put("MainGateHeight", ((EditText)findViewById(R.id.etMainGateHeight)).getText().toString());

			sectionObj.put("RetainingWallT", ((EditText)findViewById(R.id.etRetainingWallT)).getText().toString());
			sectionObj.put("RetainingWallG", ((EditText)findViewById(R.id.etRetainingWallG)).getText().toString());
			sectionObj.put("RetainingWallR", ((EditText)findViewById(R.id.etRetainingWallR)).getText().toString());
			sectionObj.put("RetainingWallD", ((EditText)findViewById(R.id.etRetainingWallD)).getText().toString());

			sectionObj.put("RetainingWallMaterial", ((EditText)findViewById(R.id.etRetainingWallMaterial)).getText().toString());
			sectionObj.put("RetainingWallHeight", ((EditText)findViewById(R.id.etRetainingWallHeight)).getText().toString());

			// The dialog is dismissed by SaveSectionTask once writing ends.
			loadingDialog = LoadingDialog.show(this);
			new SaveSectionTask().execute(sectionObj.toString());
		} catch (JSONException e) {
			Toast.makeText(getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
			saveButton.setEnabled(true);
		}
	}
}
