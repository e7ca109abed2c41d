/*
 * Runs a pre-selection questionnaire for one school. onCreate takes the school from the saved
 * state or the launching intent and wires radio-group listeners that hide, clear and reveal later
 * questions and relabel the save button, while onStart loads earlier answers from a per-school
 * survey.txt through LoadSurveyTask. Photos taken with the camera, picked from the gallery or
 * chosen from the device are held in the parallel pictures and pictureTitles lists that
 * PictureAdapter shows in a one-row grid. save checks the questions in the order the listeners
 * reveal them and stops at the first unanswered one. SaveSurveyTask then copies photos into the
 * school folder, writes survey.txt, and either opens SurveySections or writes completed.txt and
 * finishes, with GPS or network coordinates from shared App fields recorded alongside.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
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
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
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

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;

/**
 * Registers itself as the focus listener of the average attendance field, so leaving or entering
 * that field re-evaluates the save button's label and colour.
 */
public class Survey extends BaseActivity implements View.OnFocusChangeListener {

	/**
	 * Assigned in onStart and resized by updatePictureLayout so it always has one column per
	 * picture and lays the pictures out as a single row.
	 */
	public GridView pictureGrid;
	public PictureAdapter pictureAdapter;

	/**
	 * Shared by LoadSurveyTask and SaveSurveyTask; each task's onPostExecute hides and dismisses
	 * whichever dialog was assigned here last.
	 */
	public LoadingDialog progressDialog;

	/**
	 * Kept as a field so each location listener can unregister itself from inside its own callback
	 * after its first fix.
	 */
	public LocationManager locationManager;

	/**
	 * province 1 turns on the PEF question and makes a "no land" answer end the survey; province 2
	 * makes an average attendance under 100 end it and asks the land dispute question whatever the
	 * land answer.
	 */
	public int schoolId, province;
	public String schoolName, schoolCode;

	/**
	 * The shared photo folder on external storage; camera captures are written here first and
	 * SaveSurveyTask later copies them into this folder's EMIS<code> subfolder.
	 */
	public File imageDir;

	/**
	 * pictures holds absolute file paths and pictureTitles the file names the photos get in the
	 * school folder; the two lists are indexed together, so every add and remove must touch both
	 * at the same position.
	 */
	public ArrayList<String> pictures = new ArrayList<String>();
	public ArrayList<String> pictureTitles = new ArrayList<String>();

	/**
	 * Holds only the file name of a pending camera capture between pickPhoto and onActivityResult,
	 * and becomes an absolute path once the result is handled.
	 */
	public String picturePath = "";
	/**
	 * Question number read from the tapped camera icon's content description; it is embedded as
	 * Q0<n> in the title of the next picture added.
	 */
	public int questionIndex = 0;

	/**
	 * Lets save show the no-location warning a single time; once the flag is true, the next tap
	 * saves even without any coordinates.
	 */
	public boolean locationWarningShown = false;

	/**
	 * Answers read back from survey.txt; onStart treats an empty map as the signal to load from
	 * disk, so a map restored non-empty from the bundle skips the reload.
	 */
	public Map<String, String> surveyData = new HashMap<String, String>();

	/**
	 * Reads or restores the school, styles the radio buttons, wires the listeners that keep later
	 * questions consistent with earlier answers, prepares the photo folder and resets shared
	 * coordinates; loading saved answers waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey);
		// finish() only schedules the activity to close, so the rest of onCreate still runs when
		// there is no signed-in user.
		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		// The fresh-start path relies on these lists being empty; on a restore they are replaced
		// outright by the bundle's copies below.
		pictures.clear();
		pictureTitles.clear();

		// After the activity is recreated, the bundle written by onSaveInstanceState takes
		// precedence over the intent, which carries the pending camera file name, the current
		// question and both picture lists across.
		if (savedInstanceState != null) {
			schoolId = savedInstanceState.getInt("SchoolId");
			schoolName = savedInstanceState.getString("School");
			schoolCode = savedInstanceState.getString("Code");
			province = savedInstanceState.getInt("Province");
			picturePath = savedInstanceState.getString("Picture");
			questionIndex = savedInstanceState.getInt("Question");
			pictures = savedInstanceState.getStringArrayList("Pictures");
			pictureTitles = savedInstanceState.getStringArrayList("Titles");
			// onSaveInstanceState stores the map as a HashMap under this key, so the cast back to
			// Map matches what was put.
			surveyData = (Map<String, String>) savedInstanceState.getSerializable("Data");
		} else {
			Intent mIntent = getIntent();
			// Missing extras fall back to 0 for the two integers and to null for the name and code
			// strings.
			schoolId = mIntent.getIntExtra("SchoolId", 0);
			schoolName = mIntent.getStringExtra("School");
			schoolCode = mIntent.getStringExtra("Code");
			province = mIntent.getIntExtra("Province", 0);
		}

		((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
		((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + schoolCode);
		// The PEF block is made visible only for province 1; the operational listener repeats the
		// same test when it reveals the block again.
		if (province == 1) {
			((LinearLayout) findViewById(R.id.llPefProgramme)).setVisibility(View.VISIBLE);
		}

		// Looks up the platform's holo light radio drawable by name; getIdentifier returns 0 when
		// no such resource exists, and the same id is applied to every radio button below.
		int radio = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");

		((RadioButton) findViewById(R.id.rbOperationalY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbOperationalN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbReason1)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason2)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason3)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason4)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason5)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason6)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason7)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason8)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason9)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason10)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbReason11)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbPefProgrammeY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbPefProgrammeN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbLandAvailableY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbLandAvailableN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbLandDisputeY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbLandDisputeN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbDispute1)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute2)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute3)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute4)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute5)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute6)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbDispute7)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbOtherFundingY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbOtherFundingN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbShelterLessY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbShelterLessN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbMultiGradingY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbMultiGradingN)).setButtonDrawable(radio);

		((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setButtonDrawable(radio);
		((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setButtonDrawable(radio);

		((EditText) findViewById(R.id.etAvgAttendance)).setOnFocusChangeListener(this);

		((RadioGroup) findViewById(R.id.rgPefProgramme)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// A PEF "yes" ends the survey: every later question block is hidden and its answers
			// cleared, and the button turns red with "SAVE & FINISH"; any other checked id brings
			// the blocks back and restores the blue "SAVE & CONTINUE" label.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Clearing matters as well as hiding, because save reads the classroom, attendance
				// and comment fields whatever their visibility and would otherwise store stale
				// values from a hidden block.
				if (checkedId == R.id.rbPefProgrammeY) {
					((LinearLayout) findViewById(R.id.llLandAvailable)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbLandAvailableY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbLandAvailableN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbLandDisputeY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbLandDisputeN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbOtherFundingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbOtherFundingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etClassRooms)).setText("");
					((TextView) findViewById(R.id.etEducationalRooms)).setText("");

					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etAvgAttendance)).setText("");

					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(false);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);

					// Posted 200 ms later so the scroll runs after the collapsed blocks have been
					// laid out, returning the form to its top.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							((ScrollView) findViewById(R.id.svSurvey)).smoothScrollTo(0, 0);
						}

					}, 200);
				} else {
					((LinearLayout) findViewById(R.id.llLandAvailable)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.VISIBLE);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		((RadioGroup) findViewById(R.id.rgOperational)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// An operational "no" reveals the non-operational reasons and hides and clears every
			// question after them, PEF included; "yes" hides the reasons again and reveals the
			// remaining blocks. A reason chosen earlier stays checked, but save reads the reasons
			// only when the answer is "no".
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbOperationalN) {
					((LinearLayout) findViewById(R.id.llNonOperational)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llPefProgramme)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbPefProgrammeY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbPefProgrammeN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llLandAvailable)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbLandAvailableY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbLandAvailableN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbLandDisputeY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbLandDisputeN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbOtherFundingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbOtherFundingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etClassRooms)).setText("");
					((TextView) findViewById(R.id.etEducationalRooms)).setText("");

					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etAvgAttendance)).setText("");

					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(false);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);

					// Same delayed scroll to the top as in the PEF listener, for the same
					// collapsed layout.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							((ScrollView) findViewById(R.id.svSurvey)).smoothScrollTo(0, 0);
						}

					}, 200);
				} else {
					((LinearLayout) findViewById(R.id.llNonOperational)).setVisibility(View.GONE);

					// Keeps the rule from onCreate: the PEF block is revealed only for province 1.
					if (province == 1) {
						((LinearLayout) findViewById(R.id.llPefProgramme)).setVisibility(View.VISIBLE);
					}

					((LinearLayout) findViewById(R.id.llLandAvailable)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.VISIBLE);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		((RadioGroup) findViewById(R.id.rgLandAvailable)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Only in province 1 does "no land" end the survey and hide everything after the land
			// question. Example: a province 2 school answering No takes the else branch and still
			// sees the dispute question, matching the province == 2 case in save.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbLandAvailableN && province == 1) {
					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbLandDisputeY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbLandDisputeN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbOtherFundingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbOtherFundingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etClassRooms)).setText("");
					((TextView) findViewById(R.id.etEducationalRooms)).setText("");

					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etAvgAttendance)).setText("");

					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(false);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);
				} else {
					((LinearLayout) findViewById(R.id.llLandDispute)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.VISIBLE);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		((RadioGroup) findViewById(R.id.rgLandDispute)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// A land dispute reveals the dispute-reason block and ends the survey with the funding
			// question and everything after it hidden and cleared; no dispute hides the reasons
			// and brings those questions back.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbLandDisputeY) {
					((LinearLayout) findViewById(R.id.llDispute)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbOtherFundingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbOtherFundingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etClassRooms)).setText("");
					((TextView) findViewById(R.id.etEducationalRooms)).setText("");

					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etAvgAttendance)).setText("");

					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(false);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);
				} else {
					((LinearLayout) findViewById(R.id.llDispute)).setVisibility(View.GONE);

					((LinearLayout) findViewById(R.id.llOtherFunding)).setVisibility(View.VISIBLE);

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.VISIBLE);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		((RadioGroup) findViewById(R.id.rgOtherFunding)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Other funding "yes" ends the survey, hiding and clearing the classroom questions and
			// everything after them; "no" reveals them again.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbOtherFundingY) {
					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etClassRooms)).setText("");
					((TextView) findViewById(R.id.etEducationalRooms)).setText("");

					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(false);

					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.etAvgAttendance)).setText("");

					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.GONE);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(false);
					((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(false);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);
				} else {

					((LinearLayout) findViewById(R.id.llClassRooms)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llShelterLess)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llMultiGrading)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llAvgAttendance)).setVisibility(View.VISIBLE);
					((LinearLayout) findViewById(R.id.llQualifyPreSelection)).setVisibility(View.VISIBLE);

					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		((RadioGroup) findViewById(R.id.rgQualifyPreSelection)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			// Only relabels the button: not qualifying for pre-selection makes this save the last,
			// and any other answer continues to the sections.
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.rbQualifyPreSelectionN) {
					((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);
				} else {
					((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
					((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
				}
			}

		});

		// Creates the shared photo folder in advance; pickPhoto starts the camera only when this
		// folder exists.
		String mRootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
		imageDir = new File(mRootPath);
		imageDir.mkdirs();

		// Empties the shared coordinates so values left from an earlier visit aren't saved with
		// this school; the listeners registered in onResume fill them again.
		App.gpsLatitude = "";
		App.gpsLongitude = "";
		App.networkLatitude = "";
		App.networkLongitude = "";
	}

	/**
	 * Runs whether focus was gained or lost, recomputing the label from the attendance value and
	 * the pre-selection answer. Example: province 2 with "85" gives 85 < 100 and "SAVE & FINISH";
	 * "120" with pre-selection not No gives "SAVE & CONTINUE".
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// An empty field leaves 0, and the condition below repeats the empty test so an empty
		// field never counts as attendance under 100.
		int avgAttendance = 0;
		if (!((EditText) findViewById(R.id.etAvgAttendance)).getText().toString().equalsIgnoreCase("")) {
			// The field is expected to hold digits; any other text makes Integer.valueOf throw
			// NumberFormatException.
			avgAttendance = Integer.valueOf(((EditText) findViewById(R.id.etAvgAttendance)).getText().toString());
		}
		if ((province == 2 && avgAttendance < 100 && !((EditText) findViewById(R.id.etAvgAttendance)).getText().toString().equalsIgnoreCase("")) || ((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).isChecked()) {
			((Button) findViewById(R.id.btnSave)).setText("SAVE & FINISH");
			((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_red);
		} else {
			((Button) findViewById(R.id.btnSave)).setText("SAVE & CONTINUE");
			((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
		}
	}

	/**
	 * Runs on every return to the screen, including after the camera or a picker: it closes the
	 * form for completed schools, refreshes the grid, checks permissions and asks for location
	 * again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		if (AppUtil.shouldPrompt(getBaseContext())) {
			AppUtil.showPrompt(getBaseContext(), Survey.this);
		}

		// Per-school folder humqadam/EMIS<code>/ holding survey.txt, completed.txt, the section
		// files and copied photos; created here so the completed check and later writes have a
		// parent folder.
		String mRootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + schoolCode + File.separator;
		File mFile = new File(mRootPath);
		mFile.mkdirs();

		try {
			File completedFile = new File(mRootPath, "completed.txt");
			// A readable completed.txt means SaveSurveyTask already ended this school's survey, so
			// the form closes with a notice; an exception during the check is ignored and the form
			// stays open.
			if (completedFile.exists()) { // Verify if the file exists
				if (completedFile.canRead()) {
					Toast.makeText(getBaseContext(), "The selected School Baseline Survey is already Completed", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		} catch (final Exception ex) {

		}

		// pictureGrid is assigned in onStart, which runs before onResume, so it is available here.
		updatePictureLayout();
		AppUtil.checkPermissions(this, Survey.this);
		// Registers again on each resume; each listener removes itself after its first fix, so
		// every resume can yield a fresh fix from each provider.
		startLocationUpdates();
	}

	/**
	 * Saves every value onCreate restores, under the same keys, so answers, pictures and a pending
	 * camera file name survive the activity being recreated while another app is in front.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("SchoolId", schoolId);
		bundle.putString("School", schoolName);
		bundle.putString("Code", schoolCode);
		bundle.putString("Picture", picturePath);
		bundle.putInt("Province", province);
		bundle.putInt("Question", questionIndex);
		bundle.putStringArrayList("Pictures", pictures);
		bundle.putStringArrayList("Titles", pictureTitles);
		// surveyData is created as a HashMap and only ever replaced by the map restored from this
		// same key, so the cast holds.
		bundle.putSerializable("Data", (HashMap<String, String>) surveyData);
	}

	/**
	 * Sets up the grid on each start and loads saved answers only when none are held in memory
	 * yet.
	 */
	@Override
	public void onStart() {
		super.onStart();

		pictureGrid = (GridView) findViewById(R.id.gvPictures);
		// The adapter wraps the pictures list object itself, so the list has to be changed in
		// place and followed by notifyDataSetChanged for the grid to see the change.
		pictureAdapter = new PictureAdapter(Survey.this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);
		pictureGrid.setAdapter(pictureAdapter);

		updatePictureLayout();

		// Loading from disk happens only when no answers are held; a restored non-empty map is
		// kept as it is and the file isn't read.
		if (surveyData.size() == 0) {
			// The dialog is dismissed in LoadSurveyTask.onPostExecute.
			progressDialog = LoadingDialog.show(Survey.this);
			new LoadSurveyTask().execute();
		}
	}

	/**
	 * Bound to each question's camera icon, whose content description must hold the question
	 * number as digits; the choice then starts one of three activities whose results
	 * onActivityResult handles by request code.
	 */
	public void pickPhoto(View v) {
		questionIndex = Integer.valueOf(((ImageView) v).getContentDescription().toString());

		// The chosen option is matched back by string equality, so a label changed here has to be
		// changed in the branches below too.
		final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Choose from Device" };
		AlertDialog.Builder builder = new AlertDialog.Builder(Survey.this);
		builder.setTitle("Picture Options");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Take Photo")) {
					if (imageDir.exists()) {
						// A fresh name per capture from the school code and the current
						// milliseconds, kept in picturePath because the camera returns no file
						// name and onActivityResult has to find the file itself.
						picturePath = "EMIS" + schoolCode + "-" + System.currentTimeMillis() + ".jpg";
						File f = new File(imageDir, picturePath);

						// The camera app writes through a content URI from the app's FileProvider;
						// the authority string has to match the provider the app declares.
						final Uri fileUri = FileProvider.getUriForFile(
								getBaseContext(),
								"com.melnetro.humqadam.provider",
								f
						);

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

						// Grants the receiving camera app read and write access to that URI for
						// this request, so it can write the photo into the app's folder.
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						startActivityForResult(intent, App.cameraRequestCode);
					}
				} else if (options[item].equals("Choose from Gallery")) {
					// The result is a content URI, which onActivityResult resolves to a file path
					// through the media store DATA column.
					Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/jpg");
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
				} else if (options[item].equals("Choose from Device")) {
					// Opens the FileChooser activity for a single .jpg or .jpeg file;
					// onActivityResult uses the path of its result URI as the file path.
					Intent intent = new Intent(Survey.this, FileChooser.class);
					intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
					intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
					startActivityForResult(intent, App.fileRequestCode);
				}
			}
		});
		builder.show();
	}

	/**
	 * Validates the answers in the order the form reveals them, stopping at the first missing one
	 * with a prompt, then saves in the background; questions the flow skips are saved as empty
	 * strings.
	 */
	public void save(View v) {
		final Button button = (Button) findViewById(R.id.btnSave);
		// Disabled at once so repeated taps don't start several saves; every early return below
		// re-enables it, and SaveSurveyTask.onPostExecute does after a save.
		button.setEnabled(false);

		// Blocks only when all four coordinates are empty and the warning hasn't been shown; the
		// flag stays true, so the next tap goes on to save without coordinates.
		if (App.gpsLatitude.equalsIgnoreCase("") && App.gpsLongitude.equalsIgnoreCase("") && App.networkLatitude.equalsIgnoreCase("") && App.networkLongitude.equalsIgnoreCase("") && !locationWarningShown) {
			Toast.makeText(getBaseContext(), "The Humqadam APP is unable to acquire information for this location. Kindly make sure that you acquire Location (Latitude, Longitude) information through alternate means and enter it in the form in the \u2018School Details\u2019 section.", Toast.LENGTH_SHORT).show();
			locationWarningShown = true;
			button.setEnabled(true);
			return;
		}

		// Each answer starts empty and stays so when the flow skips its question, which is how
		// survey.txt records unanswered parts.
		String fOperational = "";
		String fPefProgramme = "";
		String fLandAvailable = "";
		String fLandDispute = "";
		String fOtherFunding = "";
		String fClassRooms = "";
		String fEducationRooms = "";
		String fShelterLess = "";
		String fMultiGrading = "";
		String fAvgAttendance = "";
		String fQualifyPreSelection = "";
		String fComments = "";

		// Text fields are read whatever their visibility; the listeners clear them when they hide
		// their block, which keeps stale values out of the save.
		fClassRooms = ((EditText) findViewById(R.id.etClassRooms)).getText().toString();
		fEducationRooms = ((EditText) findViewById(R.id.etEducationalRooms)).getText().toString();
		fAvgAttendance = ((EditText) findViewById(R.id.etAvgAttendance)).getText().toString();
		fComments = ((EditText) findViewById(R.id.etComments)).getText().toString();

		// getCheckedRadioButtonId returns -1 when no button in the group is checked.
		if (((RadioGroup) findViewById(R.id.rgOperational)).getCheckedRadioButtonId() == -1) {
			Toast.makeText(getBaseContext(), "Is the school operational?", Toast.LENGTH_LONG).show();
			button.setEnabled(true);
			return;
		} else {
			if (((RadioButton) findViewById(R.id.rbOperationalY)).isChecked()) {
				fOperational = "Y";
			} else {
				fOperational = "N";
			}

			// For a non-operational school fOperational is replaced by the checked reason button's
			// label, so the stored value is the visible text, which LoadSurveyTask later matches
			// back case-insensitively.
			if (fOperational.equalsIgnoreCase("N")) {
				if (((RadioGroup) findViewById(R.id.rgNonOperational)).getCheckedRadioButtonId() == -1) {
					Toast.makeText(getBaseContext(), "Please choose the Non-Operational reason", Toast.LENGTH_LONG).show();
					button.setEnabled(true);
					return;
				} else {
					if (((RadioButton) findViewById(R.id.rbReason1)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason1)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason2)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason2)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason3)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason3)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason4)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason4)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason5)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason5)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason6)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason6)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason7)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason7)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason8)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason8)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason9)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason9)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason10)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason10)).getText().toString();
					} else if (((RadioButton) findViewById(R.id.rbReason11)).isChecked()) {
						fOperational = ((RadioButton) findViewById(R.id.rbReason11)).getText().toString();
					}
				}
			}
		}

		// Everything from here on applies only to an operational school; a non-operational one
		// goes straight to saving with only its reason filled in.
		if (fOperational.equalsIgnoreCase("Y")) { // If school is Operational
			if (province == 1) { // Only province 1 schools get the PEF question
				if (((RadioGroup) findViewById(R.id.rgPefProgramme)).getCheckedRadioButtonId() == -1) {
					Toast.makeText(getBaseContext(), "Is the school part of the PEF (Punjab Education Foundation) Programme?", Toast.LENGTH_LONG).show();
					button.setEnabled(true);
					return;
				} else {
					if (((RadioButton) findViewById(R.id.rbPefProgrammeY)).isChecked()) {
						fPefProgramme = "Y";
					} else {
						fPefProgramme = "N";
					}
				}
			}

			// An empty fPefProgramme means a province other than 1, where the land question is
			// asked directly; a PEF "yes" skips everything after it.
			if (fPefProgramme.equalsIgnoreCase("") || fPefProgramme.equalsIgnoreCase("N")) {
				if (((RadioGroup) findViewById(R.id.rgLandAvailable)).getCheckedRadioButtonId() == -1) {
					Toast.makeText(getBaseContext(), "Does the school have enough land for new construction?", Toast.LENGTH_LONG).show();
					button.setEnabled(true);
					return;
				} else {
					if (((RadioButton) findViewById(R.id.rbLandAvailableY)).isChecked()) {
						fLandAvailable = "Y";
					} else {
						fLandAvailable = "N";
					}
				}
			}

			// The dispute question follows when land is available, or in province 2 whatever the
			// land answer. Example: province 1 with land N skips it and saves LandDispute empty,
			// while province 2 with land N must still answer.
			if ((fPefProgramme.equalsIgnoreCase("") || fPefProgramme.equalsIgnoreCase("N")) && (fLandAvailable.equalsIgnoreCase("Y") || province == 2)) {
				if (((RadioGroup) findViewById(R.id.rgLandDispute)).getCheckedRadioButtonId() == -1) {
					Toast.makeText(getBaseContext(), "Is the school having any land dispute?", Toast.LENGTH_LONG).show();
					button.setEnabled(true);
					return;
				} else {
					if (((RadioButton) findViewById(R.id.rbLandDisputeY)).isChecked()) {
						fLandDispute = "Y";
					} else {
						fLandDispute = "N";
					}

					// With a dispute, fLandDispute is replaced by the checked reason's label, just
					// as the non-operational reason replaces fOperational.
					if (fLandDispute.equalsIgnoreCase("Y")) { // Verify Land Dispute reason
						if (((RadioGroup) findViewById(R.id.rgDispute)).getCheckedRadioButtonId() == -1) {
							Toast.makeText(getBaseContext(), "Please choose the Land Dispute", Toast.LENGTH_LONG).show();
							button.setEnabled(true);
							return;
						} else {
							if (((RadioButton) findViewById(R.id.rbDispute1)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute1)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute2)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute2)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute3)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute3)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute4)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute4)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute5)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute5)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute6)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute6)).getText().toString();
							} else if (((RadioButton) findViewById(R.id.rbDispute7)).isChecked()) {
								fLandDispute = ((RadioButton) findViewById(R.id.rbDispute7)).getText().toString();
							}
						}
					}

					// Only an undisputed school goes on; with a dispute fLandDispute now holds the
					// reason label rather than N, so the remaining questions are skipped.
					if (fLandDispute.equalsIgnoreCase("N")) { // Verify if school is Recieving Other Funding
						if (((RadioGroup) findViewById(R.id.rgOtherFunding)).getCheckedRadioButtonId() == -1) {
							Toast.makeText(getBaseContext(), "Is the school involved in any other project providing funding for classroom infrastructure?", Toast.LENGTH_LONG).show();
							button.setEnabled(true);
							return;
						} else {
							if (((RadioButton) findViewById(R.id.rbOtherFundingY)).isChecked()) {
								fOtherFunding = "Y";
							} else {
								fOtherFunding = "N";
							}

							// Only without other funding are the classroom, shelter,
							// multi-grading, attendance and pre-selection questions required.
							if (fOtherFunding.equalsIgnoreCase("N")) { // Verify Classroom values
								if (fClassRooms.equalsIgnoreCase("")) {
									Toast.makeText(getBaseContext(), "How many classrooms does your school have?", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									((EditText) findViewById(R.id.etClassRooms)).requestFocus();
									return;
								} else if (fEducationRooms.equalsIgnoreCase("") || (Integer.valueOf(fEducationRooms) > Integer.valueOf(fClassRooms))) {
									Toast.makeText(getBaseContext(), "Out of the total number how many classrooms are in use for educational purposes?", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									((EditText) findViewById(R.id.etEducationalRooms)).requestFocus();
									return;
								}

								// Verify if any shelter-less grades exist
								if (((RadioGroup) findViewById(R.id.rgShelterLess)).getCheckedRadioButtonId() == -1) {
									Toast.makeText(getBaseContext(), "Are there any shelter-less grades being taught?", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									return;
								} else {
									if (((RadioButton) findViewById(R.id.rbShelterLessY)).isChecked()) {
										fShelterLess = "Y";
									} else {
										fShelterLess = "N";
									}
								}

								// Verify if any Multi-Grading grades exist
								if (((RadioGroup) findViewById(R.id.rgMultiGrading)).getCheckedRadioButtonId() == -1) {
									Toast.makeText(getBaseContext(), "Are there more than 2 grades being taught in one classroom (multi-grading)", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									return;
								} else {
									if (((RadioButton) findViewById(R.id.rbMultiGradingY)).isChecked()) {
										fMultiGrading = "Y";
									} else {
										fMultiGrading = "N";
									}
								}

								// Attendance has to be filled before the pre-selection answer is
								// checked.
								if (fAvgAttendance.equalsIgnoreCase("")) {
									Toast.makeText(getBaseContext(), "What is the average attendance of school?", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									((EditText) findViewById(R.id.etAvgAttendance)).requestFocus();
									return;
								} else {
									if (((RadioGroup) findViewById(R.id.rgQualifyPreSelection)).getCheckedRadioButtonId() == -1) {
										Toast.makeText(getBaseContext(), "Does the School Qualify Pre-Selection?", Toast.LENGTH_LONG).show();
										button.setEnabled(true);
										return;
									} else {
										if (((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).isChecked()) {
											fQualifyPreSelection = "Y";
										} else {
											fQualifyPreSelection = "N";
										}
									}
								}

								// Comments are required only when the school does not qualify for
								// pre-selection.
								if (fQualifyPreSelection.equalsIgnoreCase("N") && fComments.equalsIgnoreCase("")) {
									Toast.makeText(getBaseContext(), "Please enter the Comments", Toast.LENGTH_LONG).show();
									button.setEnabled(true);
									((EditText) findViewById(R.id.etComments)).requestFocus();
									return;
								}
							}
						}
					}
				}
			}
		}

		// The dialog is dismissed and the button re-enabled in SaveSurveyTask.onPostExecute.
		progressDialog = LoadingDialog.show(Survey.this);
		// The argument order is the params index SaveSurveyTask reads: 0 operational or reason,
		// through 10 pre-selection and 11 comments.
		new SaveSurveyTask().execute(fOperational, fPefProgramme, fLandAvailable, fLandDispute, fOtherFunding, fClassRooms, fEducationRooms, fShelterLess, fMultiGrading, fAvgAttendance, fQualifyPreSelection, fComments);
	}

	/**
	 * Each info icon's content description holds a 1-based hint number; the hint's HTML is
	 * rendered with Html.fromHtml into the overlay that hidePopup or the back button closes.
	 */
	public void showPopup(View v) {
		String[] mHint = new String[] { "This question is to essentially determine if this school exists as its own entity. If the school is not operational, meaning that it does not exist and/or is not in currently being used for educational purposes due to some reasons. The reasons can be following:<br /><br />a. Ghost School: School does not exist in actuality, even though it might exist on paper<br /><br />b. De-notified: School which has been officially notified by the government that it may cease its educational activities.<br /><br />c. Merged out: School which has been moved out of its original space, into/with another school<br /><br />d. No Students: School exists but no students are enrolled/attending<br /><br />e. No Teacher(s): School exists but no teachers are employed/attending<br /><br />f. Insufficient facilities or Infrastructure: School which does not have enough facilities such as water, toilets, electricity and/or a school which does not have the infrastructure such as classroom, toilets etc. to cater to the student's and teacher's need.<br /><br />g. Inaccessible: Students/teachers do not have access to the school due to cultural reasons, unavailability of transport infrastructure etc.<br /><br />h. Dispute: School was closed due to some political/religious/communal disagreement<br /><br />i. Security: due to security reasons, school has been shut down<br /><br />j. Consolidated: School has been 'informally' moved in with another school<br /><br />k. Other: Any other reason that the enumerator may want to add should be mentioned in the comments box<br />",
				"Land for new construction means extra or spare land inside the boundary wall of the school where a classroom or more can be built<br /><br />&bull; It does not include the playground or veranda space between blocks<br /><br />&bull; No construction will be done on top of existing structures<br /><br />&bull; At least 34x22 feet for construction of a new classroom<br />",
				"Interviewer needs to ask clear questions from the interviewee and take the answers at face value. If interviewee appears to be uncomfortable answering the question, ownership documents should be asked for. There should be clear indication in question as well as the response of the representative that the school land is<br /><br />&bull; Property is not rented<br /><br />&bull; Property is owned by government<br /><br />&bull; Is not occupied by anyone else<br /><br />&bull; Land is mutated to the government which means that an individual or group owned the land, but has passed it to the government for free to construct the school<br /><br />&bull; There are no litigation issues in school meaning that no one is taking any legal actions against any extra construction in school or boundary wall constructed outside the land allotted for school<br /><br />&bull; There are no issues regarding restrictive covenant. It means that the school might have extra land but does not have government approval to construct new infrastructure on it.<br />",
				"The interviewee should indicate clearly if school has or has not received any infrastructure grant from 2014-2016, and will not in the near future receive funds from the government or another NGO for provision of new classroom infrastructure or refurbishments.<br />", "Interviewer needs to ask the total number of classrooms in school in main question and out of total if any classrooms are used for storage or any other activity besides teaching the grades will not count as 'in use for education purpose'.<br />", "Interviewer has to use his observation and physically verify the interviewee\u2019s answer if there are any grades being taught outside the classrooms, in verandas of school, in playground or on roof of school\u2019s block (this needs to be carefully observed as schools having shelter less grades will be prioritized for intervention).<br />", "Interviewer has to physically verify the answer of interviewee and check if there are more than 2 grades being taught in one classroom (This needs to be carefully done as multi-grade teaching schools are on top in prioritization of intervention schools).<br />", "Interviewer will ask about the average attendance of school for last three days or a general tentative number of students that are present on daily basis.<br />", "", "" };
		// Example: description "3" gives index 2, the land dispute hint. Valid numbers run from 1
		// to 10, the array's length, and the last two hints are empty.
		int index = Integer.valueOf(((ImageView) v).getContentDescription().toString()) - 1; // hint numbers start at 1
		((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvHint)).setText(Html.fromHtml(mHint[index]));
	}

	/**
	 * Bound to the overlay's close control; onBackPressed hides the same layout.
	 */
	public void hidePopup(View v) {
		((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.GONE);
	}

	/**
	 * Sizes the grid to exactly one 150 dp column per picture so the row can scroll sideways, and
	 * hides the picture section when the list is empty. Example: 3 pictures at density 2.0 give
	 * 450 dp, a grid 900 px wide with 3 columns.
	 */
	public void updatePictureLayout() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int widthDp = 150 * pictures.size();
		// The cast truncates any fractional pixel from the dp-to-px conversion.
		int width = (int) (widthDp * displayMetrics.density);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		pictureGrid.setLayoutParams(layoutParams);
		pictureGrid.setNumColumns(pictures.size());
		((LinearLayout) findViewById(R.id.llPictures)).setVisibility((pictures.size() == 0) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Requests updates with zero minimum time and distance from each enabled provider; a disabled
	 * provider gets no request, and a SecurityException from missing location permission is
	 * swallowed, so the form works without coordinates.
	 */
	public void startLocationUpdates() {
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		try {
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			}
		} catch (SecurityException ex) {

		}
	}

	/**
	 * Stores the first GPS fix in the shared App fields that save and SaveSurveyTask read, then
	 * unregisters so only one fix is taken per registration.
	 */
	public final LocationListener gpsListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			App.gpsLatitude = String.valueOf(location.getLatitude());
			App.gpsLongitude = String.valueOf(location.getLongitude());

			Log.e("Humqadam", "Latitude: " + App.gpsLatitude + "  ,  Longitude: " + App.gpsLongitude + " ,  Provider: " + location.getProvider());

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
	/**
	 * Same as gpsListener for the network provider, writing the separate network fields that
	 * SaveSurveyTask falls back to when the GPS values are empty.
	 */
	public final LocationListener networkListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			App.networkLatitude = String.valueOf(location.getLatitude());
			App.networkLongitude = String.valueOf(location.getLongitude());

			Log.e("Humqadam", "Latitude: " + App.networkLatitude + "  ,  Longitude: " + App.networkLongitude + " ,  Provider: " + location.getProvider());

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

	/**
	 * Adds a returned picture to both lists with a title built from the school code and the
	 * current question, then redraws and resizes the grid.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result adds nothing to the lists.
		if (resultCode == RESULT_OK) {
			if (requestCode == App.cameraRequestCode) {
				// picturePath holds only the file name here, set in pickPhoto and kept across
				// recreation by the bundle, so the file is looked up inside imageDir.
				if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
					File mFile = new File(imageDir, picturePath);

					// The captured file is passed to AppUtil.preparePicture and then
					// AppUtil.compressImage before it is listed.
					AppUtil.preparePicture(mFile);
					AppUtil.compressImage(mFile);

					picturePath = mFile.getAbsolutePath();

					pictures.add(picturePath);
					// Example: school code 123 and question 4 give "EMIS123-Q04-<millis>.jpg", the
					// name the photo gets in the school folder and the prefix the remove button
					// checks.
					pictureTitles.add("EMIS" + schoolCode + "-Q0" + String.valueOf(questionIndex) + "-" + System.currentTimeMillis() + ".jpg");

					pictureAdapter.notifyDataSetChanged();
					updatePictureLayout();
				}
			} else if (requestCode == App.galleryRequestCode) {
				// Resolves the picked content URI to a file path through the media store DATA
				// column; a null cursor or a null path adds nothing.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
				if (cursor == null) {
					return;
				}
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				picturePath = cursor.getString(columnIndex);
				if (picturePath == null) {
					return;
				}
				File mFile = new File(picturePath);
				picturePath = mFile.getAbsolutePath();

				pictures.add(picturePath);
				pictureTitles.add("EMIS" + schoolCode + "-Q0" + String.valueOf(questionIndex) + "-" + System.currentTimeMillis() + ".jpg");

				pictureAdapter.notifyDataSetChanged();
				updatePictureLayout();
			} else if (requestCode == App.fileRequestCode) {
				if (data != null) {
					// The path of the chooser's result URI is taken as the file's path on disk.
					File mFile = new File(data.getData().getPath());
					picturePath = mFile.getAbsolutePath();

					pictures.add(picturePath);
					pictureTitles.add("EMIS" + schoolCode + "-Q0" + String.valueOf(questionIndex) + "-" + System.currentTimeMillis() + ".jpg");

					pictureAdapter.notifyDataSetChanged();
					updatePictureLayout();
				}
			}
		}
	}

	/**
	 * Feeds the pictures list to the grid, so an adapter position is an index into both parallel
	 * lists at once.
	 */
	public class PictureAdapter extends ArrayAdapter<String> {
		public Context context;

		public PictureAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<String> items) {
			super(context, resourceId, textViewResourceId, items);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View listItem = convertView;
			PictureViewHolder holder = null;
			// A recycled item keeps its holder in the view tag, so inflation and view lookups
			// happen once per item view.
			if (null == convertView) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				listItem = inflater.inflate(R.layout.survey_pictures_grid_item, null);
				holder = new PictureViewHolder(listItem);
				listItem.setTag(holder);
			} else {
				holder = (PictureViewHolder) listItem.getTag();
			}

			ImageView photoView = holder.getPhotoView();
			// Reset to the placeholder first because a recycled view may still show another
			// picture; the position is stored for reading back on tap.
			photoView.setImageResource(R.mipmap.no_image);
			photoView.setContentDescription(String.valueOf(position));

			String filePath = pictures.get(position);
			if (filePath.startsWith("/")) filePath = "file://" + filePath;
			ImageLoader.with(Survey.this)
					.load(filePath)
					.signature(new CacheKey(filePath))
					.thumbnail(0.2f)
					.placeholder(R.mipmap.no_image)
					.transition(ImageTransitions.crossFade())
					.into(photoView);

			ImageView removeView = holder.getRemoveView();
			// The position is written onto the view and read back in the click handler.
			removeView.setContentDescription(String.valueOf(position));
			removeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shadows the getView parameter with the index held in the tapped view's
					// description.
					int position = Integer.valueOf(((ImageView) v).getContentDescription().toString());

					// The file itself is deleted only when it lies in the shared photo folder, not
					// in this school's EMIS folder, and its name starts with EMIS<code>-Q0.
					// Example: humqadam/EMIS123-Q04-9.jpg is deleted; the same name under
					// humqadam/EMIS123/, or a gallery file elsewhere, only leaves the list.
					if (pictures.get(position).startsWith(imageDir.getAbsolutePath()) && !pictures.get(position).startsWith(new File(imageDir, "EMIS" + schoolCode).getAbsolutePath() + "/")) {
						File mFile = new File(pictures.get(position));
						if (mFile.exists()) {
							if (mFile.getName().startsWith("EMIS" + schoolCode + "-Q0")) {
								mFile.delete();
							}
						}
					}

					// Both parallel lists drop the same index, then the grid is redrawn and
					// resized to the new count.
					pictures.remove(position);
					pictureTitles.remove(position);
					pictureAdapter.notifyDataSetChanged();
					updatePictureLayout();
				}

			});

			return listItem;
		}
	}

	/**
	 * Holds the photo and remove views of one grid item, looking each up on first request and
	 * reusing it afterwards.
	 */
	public class PictureViewHolder {
		public View itemView;
		public ImageView photoView = null, removeView = null;

		public PictureViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public ImageView getPhotoView() {
			if (photoView == null) {
				photoView = (ImageView) itemView.findViewById(R.id.ivPicture);
			}
			return photoView;
		}

		public ImageView getRemoveView() {
			if (removeView == null) {
				removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
			}
			return removeView;
		}
	}

	/**
	 * Reads survey.txt on a background thread into surveyData and the picture lists, then fills
	 * the form from the map on the main thread.
	 */
	public class LoadSurveyTask extends AsyncTask<Void, Void, String> {

		public LoadSurveyTask() {

		}

		@Override
		public String doInBackground(Void... params) {
			try {
				// The folder is created if missing; a missing survey.txt makes FileReader throw
				// FileNotFoundException, which is caught, leaving the map empty and the form
				// blank.
				String mRootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + schoolCode + File.separator;
				File mFile = new File(mRootPath);
				mFile.mkdirs();

				File surveyFile = new File(mRootPath, "survey.txt");
				StringBuilder text = new StringBuilder("");

				BufferedReader br = new BufferedReader(new FileReader(surveyFile));
				String line;
				// Lines are joined without separators, which matches the single line of JSON
				// SaveSurveyTask writes.
				while ((line = br.readLine()) != null) {
					text.append(line);
				}
				br.close();

				if (!text.toString().equalsIgnoreCase("")) {
					JSONObject jObject = new JSONObject(text.toString());
					Iterator<String> keys = jObject.keys();

					while (keys.hasNext()) {
						String key = keys.next();
						// Every key is copied as a string, including School, Code, DateTime,
						// coordinates and Pictures, not only the answers.
						String value = jObject.getString(key);
						surveyData.put(key, value);
					}

					// Pictures are stored as a list string such as "[a.jpg, b.jpg]"
					if (jObject.has("Pictures")) {
						if (!jObject.getString("Pictures").equalsIgnoreCase("") && !jObject.getString("Pictures").equalsIgnoreCase("[]")) {
							// Example: "[EMIS123-Q01-5.jpg, EMIS123-Q02-9.jpg]" loses its brackets
							// and splits on ", " into two names, each resolved against the school
							// folder and kept as the title.
							String[] mPictures = jObject.getString("Pictures").replace("[", "").replace("]", "").split(", ");

							for (int i = 0; i < mPictures.length; i++) {
								File file = new File(mRootPath, mPictures[i].trim());
								// Paths go into the list the adapter wraps; onPostExecute then
								// resizes the grid for the new count.
								pictures.add(file.getAbsolutePath());
								pictureTitles.add(mPictures[i].trim());
							}
						}
					}
				}
				return "";
			} catch (final Exception ex) {
			}

			return "";
		}

		/**
		 * Fills the form only when something was loaded; checking a radio button fires the
		 * listeners in onCreate, so the hidden and shown blocks and the button label are rebuilt
		 * from the saved answers in cascade order.
		 */
		@Override
		public void onPostExecute(String text) {
			if (surveyData.size() > 0) {
				// Any exception stops the fill where it happens and is ignored; a key absent from
				// the file gives null from get, which the equality tests below call methods on.
				try {
					String fOperational = surveyData.get("Operational");
					String fPefProgramme = surveyData.get("PefProgramme");
					String fLandAvailable = surveyData.get("LandAvailable");
					String fLandDispute = surveyData.get("LandDispute");
					String fOtherFunding = surveyData.get("OtherFunding");
					String fClassRooms = surveyData.get("ClassRooms");
					String fEducationRooms = surveyData.get("EducationRooms");
					String fShelterLess = surveyData.get("ShelterLess");
					String fMultiGrading = surveyData.get("MultiGrading");
					String fAvgAttendance = surveyData.get("AvgAttendance");
					String fQualifyPreSelection = surveyData.get("QualifyPreSelection");
					String fComments = surveyData.get("Comments");

					// Y checks yes; any other non-empty value is a reason label, which checks no
					// and then the reason matching that text, ignoring case.
					if (fOperational.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbOperationalY)).setChecked(true);
					} else if (!fOperational.equalsIgnoreCase("")) {
						((RadioButton) findViewById(R.id.rbOperationalN)).setChecked(true);

						// These strings have to match the reason labels save stored; an unmatched
						// label leaves no reason checked.
						if (fOperational.equalsIgnoreCase("Ghost school")) {
							((RadioButton) findViewById(R.id.rbReason1)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Denotified school")) {
							((RadioButton) findViewById(R.id.rbReason2)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Merged out school")) {
							((RadioButton) findViewById(R.id.rbReason3)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("No students")) {
							((RadioButton) findViewById(R.id.rbReason4)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("No teachers")) {
							((RadioButton) findViewById(R.id.rbReason5)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Insufficient facilities/ infrastructure")) {
							((RadioButton) findViewById(R.id.rbReason6)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Inaccessible")) {
							((RadioButton) findViewById(R.id.rbReason7)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Dispute")) {
							((RadioButton) findViewById(R.id.rbReason8)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Security")) {
							((RadioButton) findViewById(R.id.rbReason9)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Consolidated")) {
							((RadioButton) findViewById(R.id.rbReason10)).setChecked(true);
						} else if (fOperational.equalsIgnoreCase("Other")) {
							((RadioButton) findViewById(R.id.rbReason11)).setChecked(true);
						}
					}

					if (fPefProgramme.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbPefProgrammeY)).setChecked(true);
					} else if (fPefProgramme.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbPefProgrammeN)).setChecked(true);
					}

					if (fLandAvailable.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbLandAvailableY)).setChecked(true);
					} else if (fLandAvailable.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbLandAvailableN)).setChecked(true);
					}

					// Any value other than N checks the dispute yes button and then the reason
					// whose label it equals.
					if (fLandDispute.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbLandDisputeN)).setChecked(true);
					} else {
						((RadioButton) findViewById(R.id.rbLandDisputeY)).setChecked(true);
						if (fLandDispute.equalsIgnoreCase("Property is rented")) {
							((RadioButton) findViewById(R.id.rbDispute1)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("Not government property")) {
							((RadioButton) findViewById(R.id.rbDispute2)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("Occupied by anyone else")) {
							((RadioButton) findViewById(R.id.rbDispute3)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("No land mutation")) {
							((RadioButton) findViewById(R.id.rbDispute4)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("Litigation issues")) {
							((RadioButton) findViewById(R.id.rbDispute5)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("Restrictive covenant issues")) {
							((RadioButton) findViewById(R.id.rbDispute6)).setChecked(true);
						} else if (fLandDispute.equalsIgnoreCase("Other")) {
							((RadioButton) findViewById(R.id.rbDispute7)).setChecked(true);
						}
					}

					if (fOtherFunding.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbOtherFundingY)).setChecked(true);
					} else if (fOtherFunding.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbOtherFundingN)).setChecked(true);
					}

					if (fShelterLess.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbShelterLessY)).setChecked(true);
					} else if (fShelterLess.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbShelterLessN)).setChecked(true);
					}

					if (fMultiGrading.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbMultiGradingY)).setChecked(true);
					} else if (fMultiGrading.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbMultiGradingN)).setChecked(true);
					}

					// Tested for null, unlike the answers above, so a file without this key still
					// reaches the text fields below.
					if (fQualifyPreSelection != null && fQualifyPreSelection.equalsIgnoreCase("Y")) {
						((RadioButton) findViewById(R.id.rbQualifyPreSelectionY)).setChecked(true);
					} else if (fQualifyPreSelection != null && fQualifyPreSelection.equalsIgnoreCase("N")) {
						((RadioButton) findViewById(R.id.rbQualifyPreSelectionN)).setChecked(true);
					}

					((EditText) findViewById(R.id.etClassRooms)).setText(fClassRooms);
					((EditText) findViewById(R.id.etEducationalRooms)).setText(fEducationRooms);
					((EditText) findViewById(R.id.etAvgAttendance)).setText(fAvgAttendance);
					((EditText) findViewById(R.id.etComments)).setText(fComments);
				} catch (Exception ex) {

				}
			}

			// Failures while hiding or dismissing the dialog are ignored, and the grid is resized
			// afterwards either way.
			try {
				progressDialog.hide();
				progressDialog.dismiss();
			} catch (final Exception ex) {
			}

			updatePictureLayout();
		}
	}

	/**
	 * params carries the twelve answers in the order save passes them; the result is a small
	 * status object read back in onPostExecute.
	 */
	public class SaveSurveyTask extends AsyncTask<String, Void, String> {

		public SaveSurveyTask() {

		}

		@Override
		public String doInBackground(String... params) {
			try {
				String mRootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + schoolCode + File.separator;
				File mFile = new File(mRootPath);
				mFile.mkdirs();

				// Each picture outside the school folder is copied in under its title; one in the
				// shared photo folder but outside the school folder is then deleted, so camera
				// captures end up only in the school folder under their titles, while gallery and
				// device picks are copied and left in place.
				for (int i = 0; i < pictures.size(); i++) {
					File picture = new File(pictures.get(i));

					// The trailing "/" keeps a sibling folder such as EMIS1234 from matching the
					// folder EMIS123.
					if (!picture.getAbsoluteFile().toString().startsWith(mFile.getAbsolutePath().toString() + "/")) {
						File pictureCopy = new File(mRootPath + File.separator + pictureTitles.get(i));
						AppUtil.copyFile(picture, pictureCopy);
					}

					if (picture.getAbsoluteFile().toString().startsWith(imageDir.getAbsolutePath().toString() + "/") && !picture.getAbsoluteFile().toString().startsWith(mFile.getAbsolutePath().toString() + "/")) {
						picture.delete();
					}
				}

				// One timestamp, formatted as yyyy-MM-dd HH:mm:ss in the default locale, is
				// written to both survey.txt and completed.txt.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				String formattedDate = df.format(new Date());

				mFile = new File(mRootPath, "survey.txt");

				JSONObject jObject = new JSONObject();

				jObject.put("School", String.valueOf(schoolId));
				jObject.put("Code", schoolCode);
				jObject.put("SchoolName", schoolName);
				jObject.put("Operational", params[0]);
				jObject.put("PefProgramme", params[1]);
				jObject.put("LandAvailable", params[2]);
				jObject.put("LandDispute", params[3]);
				jObject.put("OtherFunding", params[4]);
				jObject.put("ClassRooms", params[5]);
				jObject.put("EducationRooms", params[6]);
				jObject.put("ShelterLess", params[7]);
				jObject.put("MultiGrading", params[8]);
				jObject.put("AvgAttendance", params[9]);
				jObject.put("QualifyPreSelection", params[10]);
				jObject.put("Comments", params[11]);
				// ArrayList.toString gives "[a, b]", the form LoadSurveyTask splits on ", ", so a
				// title must not itself contain ", ".
				jObject.put("Pictures", pictureTitles.toString());

				jObject.put("DateTime", formattedDate);
				// The GPS value wins when present, otherwise the network value, which may also be
				// empty; LocationProvider is decided by the GPS latitude alone.
				jObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
				jObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
				jObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

				// Overwrites survey.txt in full on each save.
				BufferedWriter bw = new BufferedWriter(new FileWriter(mFile));
				bw.write(jObject.toString());
				bw.close();

				// Empty attendance counts as 0 here, so in province 2 it ends the survey through
				// the under-100 test.
				int mAvgAttendance = 0;
				if (!params[9].equalsIgnoreCase("")) {
					mAvgAttendance = Integer.valueOf(params[9]);
				}

				String message;
				// Continuing requires an operational school that is not PEF in province 1, has
				// land in province 1, has no dispute, no other funding, attendance of at least 100
				// in province 2 and pre-selection not N. A non-operational school saves
				// LandDispute empty, which fails the N test, so it always ends here.
				Boolean surveyCompleted = false;

				// Continue to the sections only when the school passes every pre-selection check
				if (params[0].equalsIgnoreCase("Y") && !(params[1].equalsIgnoreCase("Y") && province == 1) && !(params[2].equalsIgnoreCase("N") && province == 1) && params[3].equalsIgnoreCase("N") && !params[4].equalsIgnoreCase("Y") && !(province == 2 && mAvgAttendance < 100) && !params[10].equalsIgnoreCase("N")) {
					message = "The Baseline Survey Pre-Selection Questions have been saved successfully";
				} else { // Survey End
					message = "The selected School Baseline Survey has been Completed successfully";
					// Ending writes completed.txt, which onResume checks to keep the school
					// closed, and deletes section1.txt through section<App.surveySectionCount>.txt
					// so no section answers remain for the school.
					surveyCompleted = true;
					mFile = new File(mRootPath, "completed.txt");

					jObject = new JSONObject();
					jObject.put("School", String.valueOf(schoolId));
					jObject.put("Code", schoolCode);
					jObject.put("DateTime", formattedDate);
					jObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
					jObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
					jObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

					bw = new BufferedWriter(new FileWriter(mFile));
					bw.write(jObject.toString());
					bw.close();

					for (int i = 1; i <= App.surveySectionCount; i++) {
						String mSectionFile = "section" + String.valueOf(i) + ".txt";
						File sFile = new File(mRootPath, mSectionFile);
						if (sFile.exists()) {
							sFile.delete();
						}
					}
				}

				// Single-quoted strings are accepted by org.json's parser, so onPostExecute can
				// read this result with JSONObject.
				return "{'Status':'OK','Message':'" + message + "','Continue':'" + ((surveyCompleted) ? "N" : "Y") + "'}";
			} catch (final Exception ex) {
				// Any failure, from copying to writing, yields an ERROR status without Continue;
				// onPostExecute shows the message and the form stays open.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		@Override
		public void onPostExecute(String result) {
			try {
				JSONObject jObject = new JSONObject(result);

				if (jObject.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getBaseContext(), jObject.getString("Message"), Toast.LENGTH_LONG).show();

					// Continue Y opens SurveySections with the school's extras, and CLEAR_TOP
					// removes activities above an existing SurveySections in the task; this form
					// isn't finished on that path.
					if (jObject.getString("Continue").equalsIgnoreCase("Y")) {
						Intent intent = new Intent(getBaseContext(), SurveySections.class);
						intent.putExtra("SchoolId", schoolId);
						intent.putExtra("School", schoolName);
						intent.putExtra("Code", schoolCode);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
					} else {
						// Reopening this school later would also close at once, through the
						// completed.txt check in onResume.
						finish();
					}
				} else {
					Toast.makeText(getBaseContext(), jObject.getString("Message"), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException ex) {
				// Raised when the result can't be parsed or a key is missing; the button and
				// dialog are still restored below.
				Toast.makeText(Survey.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}

			((Button) findViewById(R.id.btnSave)).setEnabled(true);

			// Same guarded dismissal as in LoadSurveyTask, after the button has been re-enabled.
			try {
				progressDialog.hide();
				progressDialog.dismiss();
			} catch (final Exception ex) {
			}
		}
	}

	/**
	 * Back first closes an open hint overlay and leaves the screen only when no hint is showing.
	 */
	@Override
	public void onBackPressed() {
		if (((LinearLayout) findViewById(R.id.llHint)).getVisibility() == View.VISIBLE) {
			((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}
}
