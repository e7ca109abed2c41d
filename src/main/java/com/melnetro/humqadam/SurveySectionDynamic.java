/*
 * Shows one survey section as a form built at run time from question definitions, lets the user
 * attach photos, and writes the answers to a per-school JSON file on external storage. onStart
 * starts LoadSurveyTask, which reads the cached login record for the questions and any earlier
 * saved answers and pictures; its onPostExecute builds one view block per question and wires
 * Yes/No answers to show or hide dependent questions. Views are found again through numeric ids
 * derived from each question's index, a scheme that save(), clearAnswer() and the link logic all
 * rely on. save() validates and collects the answers, then SaveSurveyTask copies the pictures and
 * writes the section file.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Scroller;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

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
 * Activity whose state lives in public fields that the inner tasks and the adapter read and change
 * directly; pictures and pictureTitles are parallel lists, so entry i of one always belongs to
 * entry i of the other and both must be added to or removed from together.
 */
public class SurveySectionDynamic extends BaseActivity {

	/**
	 * The school and section ids come from the launching intent or from saved instance state; the
	 * two drawable ids are looked up by name in the platform resources in onCreate and applied to
	 * every generated radio button and check box.
	 */
	public int schoolId, sectionId, radioDrawableId, checkDrawableId;
	/**
	 * emisCode is used in picture file names and in the per-school folder name "EMIS" + emisCode,
	 * so it must be set before any picture is taken or any file is read or written.
	 */
	public String schoolName, emisCode, sectionName;

	/**
	 * Shared by LoadSurveyTask and SaveSurveyTask; each is shown just before its task starts and
	 * is closed in that task's onPostExecute.
	 */
	public LoadingDialog progressDialog;

	/**
	 * Holds only this section's questions, sorted by position; a question's index i fixes its view
	 * ids: container (i+1)*1000-1, answer widget (i+1)*1000, option j at (i+1)*1000+j+1, and the
	 * Other field (i+1)*110000. For index 2 that gives 2999, 3000, 3001, 3002 and so on, and
	 * 330000.
	 */
	public Vector<SurveyQuestion> questions;

	/**
	 * Absolute paths of the attached images, shown by the grid and copied into the school folder
	 * on save.
	 */
	public ArrayList<String> pictures = new ArrayList<>();
	/**
	 * File names under which each picture is stored in the school folder; written into the section
	 * file and used to rebuild the picture list when the section is reopened.
	 */
	public ArrayList<String> pictureTitles = new ArrayList<>();
	/**
	 * Before the camera starts this holds only a file name inside imageDir; after a successful
	 * result it holds the absolute path. It is kept in instance state so a camera result still
	 * finds the file if the activity was recreated meanwhile.
	 */
	public String picturePath = "";
	/**
	 * Top-level picture folder on external storage, created in onCreate; camera shots are written
	 * here first and moved into the school subfolder on save.
	 */
	public File imageDir;

	public GridView pictureGrid;
	public PictureAdapter pictureAdapter;
	/**
	 * Id of the question whose camera icon was tapped last, set by showPictureOptions and embedded
	 * in the picture title as "-Q" + questionId.
	 */
	public int questionId = 0;

	/**
	 * Answers and Other texts from a previously saved section file, keyed by question id; they are
	 * filled in the background task and only read while building the form.
	 */
	public Map<Integer, String> answers = new HashMap<Integer, String>();
	public Map<Integer, String> otherAnswers = new HashMap<Integer, String>();

	/**
	 * Value of the "MultiGrading" key from survey.txt, loaded only for section 2; save() requires
	 * question id 7's Y/N answer to match it.
	 */
	public String multiGrading = "";

	/**
	 * Returns true only when every character is an ASCII letter, a period or a space, so an empty
	 * string passes; "St. Mary" returns true while "Block 4" returns false because of the digit.
	 */
	public static boolean isAlphaText(String s) {
		String alphaText = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz. ";
		for (int i = 0; i < s.length(); i++) {
			if (!alphaText.contains("" + s.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Carries the visibility of question i's direct dependents down two more levels. The Yes/No
	 * listener has already shown or hidden each direct dependent j; here each j that is hidden is
	 * cleared, and questions linked to j, and then those linked to them, get j's visibility and
	 * are cleared when hidden.
	 */
	public void updateLinkedQuestions(int i) {

		// Only questions after i are scanned, so a dependent is found only when it sorts after the
		// question it depends on.
		for (int j = i + 1; j < questions.size(); j++) {
			LinearLayout llQuestion = (LinearLayout) findViewById((j + 1)
					* 1000 - 1);
			// The container's content description holds the question's linkId, the id of the
			// question it depends on, as set when the form was built.
			int linkQuestionId = Integer.valueOf(llQuestion
					.getContentDescription().toString());
			// linkValue here is the visibility (VISIBLE or GONE) of the direct dependent, not the
			// "Y"/"N" link value kept in the tag.
			int linkValue = llQuestion.getVisibility();
			if (linkQuestionId == questions.get(i).questionId) {
				if (linkValue == View.GONE) {
					// A hidden question must not keep an answer, so its widgets are reset; save()
					// then treats it as optional because its container is GONE.
					clearAnswer(j);
				}
				// Second level: questions whose linkId is the dependent j's id take j's
				// visibility.
				for (int k = j + 1; k < questions.size(); k++) {
					llQuestion = (LinearLayout) findViewById((k + 1) * 1000 - 1);
					linkQuestionId = Integer.valueOf(llQuestion
							.getContentDescription().toString());
					if (linkQuestionId == questions.get(j).questionId) {
						llQuestion.setVisibility(linkValue);
						if (linkValue == View.GONE) {
							clearAnswer(k);
						}
						// Third level: questions linked to k take the same visibility; links
						// deeper than this are not followed.
						for (int l = k + 1; l < questions.size(); l++) {
							llQuestion = (LinearLayout) findViewById((l + 1)
									* 1000 - 1);
							linkQuestionId = Integer.valueOf(llQuestion
									.getContentDescription().toString());
							if (linkQuestionId == questions.get(k).questionId) {
								llQuestion.setVisibility(linkValue);
								if (linkValue == View.GONE) {
									clearAnswer(l);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Resets the widgets of the question at index i, choosing the view ids from its type: the
	 * radio group for YN and SS, each option's check box for MS, the text field for ML and SL,
	 * plus the Other field when the question has one.
	 */
	public void clearAnswer(int i) {

		if (questions.get(i).type.equalsIgnoreCase("YN")
				|| questions.get(i).type.equalsIgnoreCase("SS")) {
			RadioGroup rgOptions = (RadioGroup) findViewById((i + 1) * 1000);
			rgOptions.clearCheck();
		} else if (questions.get(i).type.equalsIgnoreCase("MS")) {
			// Options are newline-separated, the same split used when the check boxes were
			// created, so index j maps to id (i+1)*1000+j+1.
			String[] options = questions.get(i).options.split("\n");
			for (int j = 0; j < options.length; j++) {
				int checkBoxId = (i + 1) * 1000 + (j + 1);
				if (((CheckBox) findViewById(checkBoxId)).isChecked()) {
					((CheckBox) findViewById(checkBoxId)).setChecked(false);
				}
			}
		} else if (questions.get(i).type.equalsIgnoreCase("ML")
				|| questions.get(i).type.equalsIgnoreCase("SL")) {
			EditText etAnswer = (EditText) findViewById((i + 1) * 1000);
			etAnswer.setText("") ;
		}

		if (questions.get(i).otherFlag.equalsIgnoreCase("Y")) {
			// The Other field id is (i+1)*110000, for example 220000 for index 1, kept apart from
			// the (i+1)*1000 range of the answer widgets.
			EditText etOptionOther = (EditText) findViewById((i + 1) * 110000);
			etOptionOther.setText("");
		}
	}

	/**
	 * Offers three picture sources and starts the matching activity with a request code that
	 * onActivityResult uses to tell them apart; qId is stored first so the resulting picture title
	 * names this question.
	 */
	public void showPictureOptions(int qId) {

		questionId = qId;

		final CharSequence[] options = { "Take Photo", "Choose from Gallery",
				"Choose from Device" };

		AlertDialog.Builder builder = new AlertDialog.Builder(
				SurveySectionDynamic.this);
		builder.setTitle("Picture Options");
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("Take Photo")) {

					// When the picture folder is missing the camera option does nothing; onCreate
					// tries to create it.
					if (imageDir.exists()) {

						// The camera file name is "EMIS" + code + "-" + millis + ".jpg"; the
						// remove handler in PictureAdapter relies on this prefix to recognise
						// camera shots it may delete.
						picturePath = "EMIS" + emisCode + "" + '-'
								+ System.currentTimeMillis() + ".jpg";
						File imageFile = new File(imageDir, picturePath);

						// The camera app writes into a content URI from FileProvider; the
						// authority string must match a provider declared for this app or
						// getUriForFile throws.
						Uri imageURI = FileProvider.getUriForFile(getBaseContext(),
								"com.melnetro.humqadam.provider",
								imageFile);

						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
								imageURI);

						// The grant flags let the camera app write the picture through the content
						// URI.
						cameraIntent
								.addFlags(
										Intent.FLAG_GRANT_READ_URI_PERMISSION
												| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						startActivityForResult(cameraIntent,
								App.cameraRequestCode);

					}

				} else if (options[item].equals("Choose from Gallery")) {
					Intent intent = new Intent(
							Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Restricts the picker to JPEG images, and only a single image is requested.
					intent.setType("image/jpg");
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							App.galleryRequestCode);
				} else if (options[item].equals("Choose from Device")) {
					Intent intent = new Intent(SurveySectionDynamic.this,
							FileChooser.class);

					// The chooser is started in single-selection mode and limited to .jpg and
					// .jpeg files; the chosen path comes back in the result's data URI.
					intent.putExtra("SELECTION_MODE",
							FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
					intent.putExtra("ALLOWED_FILE_EXTENSIONS",
							"jpg;jpeg");

					startActivityForResult(intent, App.fileRequestCode);
				}
			}
		});

		builder.show();

	}

	/**
	 * Sizes the grid to one column per picture, 150 dp each, so the strip grows with the list; 3
	 * pictures at density 2.0 give 3*150*2.0 = 900 px. The picture area is hidden while the list
	 * is empty.
	 */
	@SuppressWarnings("deprecation")
	public void updatePictureGrid() {

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int viewWidth = (int) (pictures.size() * 150 * metrics.density);
		LinearLayout.LayoutParams pictureParams = new LinearLayout.LayoutParams(
				viewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		pictureGrid.setLayoutParams(pictureParams);
		pictureGrid.setNumColumns(pictures.size());

		LinearLayout llPictures = (LinearLayout) findViewById(R.id.llPictures);
		llPictures.setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);

	}

	/**
	 * Click handler named in the layout that closes the hint overlay opened by showPopup.
	 */
	public void hidePopup(View view) {
		LinearLayout llHint = (LinearLayout) findViewById(R.id.llHint);
		llHint.setVisibility(View.GONE);
	}

	/**
	 * Adds the picked or captured image to both picture lists when the result is OK; each source
	 * gives a path differently, and a cancelled result or a source that yields no path leaves the
	 * lists untouched and skips the grid refresh.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			String filePath;
			if (requestCode == App.cameraRequestCode) {
				// An empty picturePath means no capture was started for this result, so there is
				// no file to add.
				if (picturePath != null && !picturePath.equalsIgnoreCase("")) {
					File imageFile = new File(imageDir, picturePath);
					// The captured file is passed to the two AppUtil helpers before its path is
					// stored.
					AppUtil.preparePicture(imageFile);
					AppUtil.compressImage(imageFile);
					filePath = imageFile.getAbsolutePath();
					picturePath = filePath;
					pictures.add(filePath);
					// Titles take the form "EMIS" + code + "-Q" + question id + "-" + millis +
					// ".jpg"; for code 123 and question 45 that is "EMIS123-Q45-<millis>.jpg", so
					// each title names the question it belongs to.
					pictureTitles
							.add("EMIS" + emisCode + "-Q" + questionId
									+ "-" + System.currentTimeMillis() + ".jpg");

				} else
					return;
			} else if (requestCode == App.galleryRequestCode) {
				// The gallery result is a content URI, so the file path is read from its DATA
				// column; a null cursor or a null path ends the method without adding anything.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Uri selectedImage = data.getData();
				Cursor cursor = getContentResolver().query(selectedImage,
						filePathColumn, null, null, null);
				if (cursor == null)
					return;
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				cursor.moveToFirst();
				picturePath = cursor.getString(columnIndex);
				cursor.close();
				if (picturePath == null)
					return;
				filePath = new File(picturePath).getAbsolutePath();
				picturePath = filePath;
				pictures.add(filePath);
				pictureTitles.add("EMIS" + emisCode + "-Q" + questionId
						+ "-" + System.currentTimeMillis() + ".jpg");

			} else if (requestCode == App.fileRequestCode) {
				if (data != null) {
					// The file chooser returns a URI whose path part is used directly as the file
					// path.
					filePath = new File(data.getData().getPath()).getAbsolutePath();
					picturePath = filePath;
					pictures.add(filePath);
					pictureTitles.add("EMIS" + emisCode + "-Q"
							+ questionId + "-" + System.currentTimeMillis()
							+ ".jpg");

				} else
					return;
			} else
				return;

			// The adapter is notified before the grid is resized so the new item is shown with the
			// new column count.
			pictureAdapter.notifyDataSetChanged();
			updatePictureGrid();
		}

	}

	/**
	 * Back first closes an open hint overlay; only when it is already hidden does the activity
	 * handle back as usual.
	 */
	@Override
	public void onBackPressed() {
		LinearLayout llHint = (LinearLayout) findViewById(R.id.llHint);
		if (llHint.getVisibility() == View.VISIBLE) {
			llHint.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	/**
	 * Sets up the activity from saved state when recreated, or from the intent on first start, and
	 * prepares the picture folder; the questions vector starts empty so onStart loads the form.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.survey_section_dynamic);

		if (App.userId.equalsIgnoreCase(""))
			finish();

		// When state is restored the lists are replaced by the saved ones, and onStart builds the
		// adapter afterwards, so the adapter always wraps the current list objects.
		pictures.clear();
		pictureTitles.clear();

		if (savedInstanceState != null) {
			schoolId = savedInstanceState.getInt("SchoolId");
			schoolName = savedInstanceState.getString("School");
			emisCode = savedInstanceState.getString("Code");
			sectionId = savedInstanceState.getInt("SectionId");
			sectionName = savedInstanceState.getString("Section");
			picturePath = savedInstanceState.getString("Picture");
			questionId = savedInstanceState.getInt("Question");
			pictures = savedInstanceState.getStringArrayList("Pictures");
			pictureTitles = savedInstanceState.getStringArrayList("Titles");
		} else {
			Intent params = getIntent();
			schoolId = params.getIntExtra("SchoolId", 0);
			schoolName = params.getStringExtra("School");
			emisCode = params.getStringExtra("Code");
			sectionId = params.getIntExtra("SectionId", 0);
			sectionName = params.getStringExtra("Section");
		}

		// A missing section name or id 0 cannot select any questions, so the user is told to log
		// in again and the activity is closed.
		if (sectionName.equalsIgnoreCase("") || sectionId == 0) {
			Toast.makeText(getBaseContext(),
					"Invalid Request, Please re-login in the App.",
					Toast.LENGTH_LONG).show();
			finish();
		}

		TextView tvSchool = (TextView) findViewById(R.id.tvSchool);
		tvSchool.setText(schoolName);
		
		TextView tvCode = (TextView) findViewById(R.id.tvCode);
		tvCode.setText("EMIS CODE: " + emisCode);
		
		TextView tvSection = (TextView) findViewById(R.id.tvSection);
		tvSection.setText(sectionName);

		// The platform's holo radio and check drawables are looked up by name at run time rather
		// than through R constants.
		radioDrawableId = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");
		checkDrawableId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

		questions = new Vector<>();

		// imageDir is the top-level app folder on external storage; school folders are created
		// under it as "EMIS" + code.
		String filePath = Environment.getExternalStorageDirectory().toString()
				+ File.separator + "humqadam" + File.separator;
		imageDir = new File(filePath);
		imageDir.mkdirs();

	}

	/**
	 * On every resume the login is checked again, AppUtil may show its prompt, and the grid is
	 * resized for the current picture count.
	 */
	@Override
	public void onResume() {

		super.onResume();

		if (App.userId.equalsIgnoreCase(""))
			finish();

		if (AppUtil.shouldPrompt(getBaseContext())) {
			AppUtil.showPrompt(getBaseContext(), this);
		}

		updatePictureGrid();

	}

	/**
	 * Saves the school and section identity together with the picture state so a recreation, for
	 * example while the camera runs, keeps the attached pictures and the pending camera file name.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putInt("SchoolId", schoolId);
		savedInstanceState.putString("School", schoolName);
		savedInstanceState.putString("Code", emisCode);
		savedInstanceState.putInt("SectionId", sectionId);
		savedInstanceState.putString("Section", sectionName);
		savedInstanceState.putString("Picture", picturePath);
		savedInstanceState.putInt("Question", questionId);
		savedInstanceState.putStringArrayList("Pictures", pictures);
		savedInstanceState.putStringArrayList("Titles", pictureTitles);

	}

	/**
	 * The grid and adapter are rebuilt on every start, but the questions are loaded only while the
	 * vector is empty, so coming back from the camera or gallery keeps the built form and its
	 * current input.
	 */
	@Override
	public void onStart() {

		super.onStart();

		pictureGrid = (GridView) findViewById(R.id.gvPictures);
		pictureAdapter = new PictureAdapter(this,
				R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);
		pictureGrid.setAdapter(pictureAdapter);

		updatePictureGrid();

		if (questions.size() == 0) {
			progressDialog = LoadingDialog.show(this);
			new LoadSurveyTask().execute();
		}

	}

	/**
	 * Click handler for the save button: walks the questions in order, stops at the first failed
	 * check with a toast showing that question's text, and otherwise builds a JSON array of
	 * {Question, Answer, Other} objects for SaveSurveyTask.
	 */
	public void save(View v) {

		Button btnSave = (Button) findViewById(R.id.btnSave);
		// The button stays disabled while saving; each validation return below enables it again,
		// and SaveSurveyTask enables it when it finishes.
		btnSave.setEnabled(false);

		JSONArray ja = new JSONArray();

		for (int i = 0; i < questions.size(); i++) {

			String answer = "", otherValue = "", finalAnswer = "";

			int qId = i + 1;

			LinearLayout llQuestion = (LinearLayout) findViewById(qId * 1000 - 1);
			boolean mandatory = questions.get(i).mandatory
					.equalsIgnoreCase("Y");
			// A question hidden by its link is never treated as mandatory, whatever its definition
			// says.
			if (llQuestion.getVisibility() == View.GONE) {
				mandatory = false;
			}
			boolean other = questions.get(i).otherFlag.equalsIgnoreCase("Y");
			// The Other text is read for every question that has the field, whatever its type, and
			// is saved next to the main answer.
			if (other) {
				EditText etOptionOther = (EditText) findViewById(110000 * qId);
				otherValue = etOptionOther.getText().toString();
			}

			if (questions.get(i).type.equalsIgnoreCase("YN")) {

				int yesValue = qId * 1000 + 1;
				int noValue = qId * 1000 + 2;

				RadioGroup rgOptions = (RadioGroup) findViewById(qId * 1000);
				int checkedId = rgOptions.getCheckedRadioButtonId();

				// A mandatory Yes/No question with neither button checked stops the save.
				if (checkedId == -1 && mandatory) {
					Toast.makeText(getBaseContext(),
							questions.get(i).questionText, Toast.LENGTH_LONG)
							.show();
					btnSave.setEnabled(true);
					return;
				}

				// Yes/No answers are saved as "Y" or "N", or an empty string when unchecked and
				// optional.
				if (((RadioButton) findViewById(yesValue)).isChecked()) {
					finalAnswer = "Y";
				} else if (((RadioButton) findViewById(noValue)).isChecked()) {
					finalAnswer = "N";
				}

				// Question id 7 must carry the same Y/N value as multiGrading; since multiGrading
				// stays empty outside section 2, any Y or N answer there fails this check.
				if (questions.get(i).questionId == 7 && !multiGrading.equalsIgnoreCase(finalAnswer)) {
					Toast.makeText(getBaseContext(), "Question A-4. Your Answer does not match with Pre-selection question.",Toast.LENGTH_LONG).show();
					btnSave.setEnabled(true);
					return;
				}

			} else if (questions.get(i).type.equalsIgnoreCase("SS")) {

				RadioGroup rgOptions = (RadioGroup) findViewById(qId * 1000);
				int checkedId = rgOptions.getCheckedRadioButtonId();

				// For a mandatory single choice with nothing checked, a non-empty Other text is
				// accepted in place of an option.
				if (checkedId == -1 && mandatory) {
					if (!questions.get(i).otherFlag.equalsIgnoreCase("Y")
							|| (questions.get(i).otherFlag
									.equalsIgnoreCase("Y") && otherValue
									.equalsIgnoreCase(""))) {
						Toast.makeText(getBaseContext(),
								questions.get(i).questionText,
								Toast.LENGTH_LONG).show();
						btnSave.setEnabled(true);
						return;
					}
				} else {

					// The answer is the text of the first checked option, found by walking ids
					// (i+1)*1000+1 upward.
					String[] options = questions.get(i).options.split("\n");
					for (int j = 0; j < options.length; j++) {

						int optionValue = qId * 1000 + (j + 1);

						if (((RadioButton) findViewById(optionValue))
								.isChecked()) {
							finalAnswer = ((RadioButton) findViewById(optionValue))
									.getText().toString();
							break;
						}

					}
				}

			} else if (questions.get(i).type.equalsIgnoreCase("MS")) {

				// Checked options are joined with newlines in display order; with options "A", "B"
				// and "C" and A and C checked, the answer is "A\nC", the same format the form uses
				// to tick boxes again.
				String[] options = questions.get(i).options.split("\n");

				for (int j = 0; j < options.length; j++) {

					int optionValue = qId * 1000 + (j + 1);

					if (((CheckBox) findViewById(optionValue)).isChecked()) {
						if (!finalAnswer.equalsIgnoreCase(""))
							finalAnswer += "\n";
						finalAnswer += ((CheckBox) findViewById(optionValue))
								.getText().toString();
					}
				}

				// As with single choice, a non-empty Other text satisfies a mandatory multi-select
				// question with no boxes checked.
				if (finalAnswer.equalsIgnoreCase("") && mandatory) {
					if (!questions.get(i).otherFlag.equalsIgnoreCase("Y")
							|| (questions.get(i).otherFlag
									.equalsIgnoreCase("Y") && otherValue
									.equalsIgnoreCase(""))) {
						Toast.makeText(getBaseContext(),
								questions.get(i).questionText,
								Toast.LENGTH_LONG).show();
						btnSave.setEnabled(true);
						return;
					}
				}

			} else if (questions.get(i).type.equalsIgnoreCase("ML")
					|| questions.get(i).type.equalsIgnoreCase("SL")) {

				// ML and SL questions both use the EditText at (i+1)*1000; the text is taken as
				// typed and trimmed only when it goes into the JSON.
				EditText etAnswer = (EditText) findViewById(qId * 1000);
				answer = etAnswer.getText().toString();
				finalAnswer = answer;

				if (answer.equalsIgnoreCase("") && mandatory) {
					Toast.makeText(getBaseContext(),
							questions.get(i).questionText, Toast.LENGTH_LONG)
							.show();
					btnSave.setEnabled(true);
					etAnswer.requestFocus();
					return;
				}

				// The format checks below run only for mandatory single-line questions; input type
				// "A" requires isAlphaText to pass.
				if (questions.get(i).type.equalsIgnoreCase("SL") && mandatory) {

					if (questions.get(i).inputType.equalsIgnoreCase("A")) {
						if (!isAlphaText(answer)) {
							Toast.makeText(getBaseContext(),
									questions.get(i).questionText,
									Toast.LENGTH_LONG).show();
							btnSave.setEnabled(true);
							etAnswer.requestFocus();
							return;
						}
					} else {
						// For question ids 89 and 90 the text is parsed as a number and values
						// above 99 are rejected, so 99.5 fails and 99 passes.
						if (questions.get(i).questionId == 89
								|| questions.get(i).questionId == 90) {
							float fill = Float.valueOf(answer);
							if (fill > 99) {
								Toast.makeText(getBaseContext(),
										questions.get(i).questionText,
										Toast.LENGTH_LONG).show();
								btnSave.setEnabled(true);
								etAnswer.requestFocus();
								return;
							}
						}
					}
				}

			}

			// The answer and Other text are trimmed before being stored under the question's own
			// id, not its index.
			try {
				JSONObject jo = new JSONObject();
				jo.put("Question", questions.get(i).questionId);
				jo.put("Answer", finalAnswer.trim());
				jo.put("Other", otherValue.trim());
				ja.put(jo);
			} catch (JSONException e) {
			}

		}

		// The answer array is passed as one JSON string; the background task stores it as a string
		// value inside the section object.
		progressDialog = LoadingDialog.show(this);
		new SaveSurveyTask().execute(ja.toString());

	}

	/**
	 * The hint text travels in the info icon's content description and is shown as HTML in the
	 * overlay that hidePopup and the back key close.
	 */
	public void showPopup(View view) {
		ImageView ivHint = (ImageView) view;
		String hint = ivHint.getContentDescription().toString();
		LinearLayout llHint = (LinearLayout) findViewById(R.id.llHint);
		llHint.setVisibility(View.VISIBLE);
		TextView tvHint = (TextView) findViewById(R.id.tvHint);
		tvHint.setText(Html.fromHtml(hint));
	}

	/**
	 * Moves pictures into the school folder and writes the section file off the main thread, then
	 * reports the outcome as a small JSON string to onPostExecute.
	 */
	public class SaveSurveyTask extends AsyncTask<String, Void, String> {
		@Override
		public String doInBackground(String... param) {

			// School folder: the app folder plus "EMIS" + code; the pictures and the section file
			// are written here.
			String directoryPath = Environment
					.getExternalStorageDirectory().toString()
					+ File.separator
					+ "humqadam"
					+ File.separator
					+ "EMIS" + emisCode + File.separator;
			File directory = new File(directoryPath);
			directory.mkdirs();

			try {

				for (int i = 0; i < pictures.size(); i++) {

					File picture = new File(pictures.get(i));
					// A picture not already inside the school folder is copied there under its
					// title, while pictures already in that folder are left where they are.
					if (!picture.getAbsoluteFile().toString()
							.startsWith(directory.getAbsolutePath().toString() + "/")) {
						File newFile = new File(directoryPath + File.separator + pictureTitles.get(i));
						AppUtil.copyFile(picture, newFile);

					}
					// After copying, a picture is deleted only when it lies in the top-level
					// picture folder but not in the school folder, which covers camera shots;
					// files picked from the gallery or the device lie elsewhere and are kept.
					if (picture.getAbsoluteFile().toString()
							.startsWith(imageDir.getAbsolutePath().toString() + "/") &&
							!picture.getAbsoluteFile().toString()
							.startsWith(directory.getAbsolutePath().toString() + "/")) {
						picture.delete();
					}
				}

				// Save time in the device's default locale, format yyyy-MM-dd HH:mm:ss.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
						Locale.getDefault());
				String dateTime = df.format(new Date());

				// One file per section, named "section" + sectionId + ".txt"; LoadSurveyTask reads
				// the same name to restore answers.
				File section = new File(directoryPath, "section" + sectionId
						+ ".txt");
				JSONObject joSave = new JSONObject();
				joSave.put("School", String.valueOf(schoolId));
				joSave.put("Code", emisCode);
				joSave.put("Section", sectionId);
				joSave.put("Answers", param[0]);
				// The titles are stored as the list's toString form, for example "[a.jpg, b.jpg]";
				// LoadSurveyTask strips the brackets and splits on ", " to read them back.
				joSave.put("Pictures", pictureTitles.toString());
				joSave.put("DateTime", dateTime);
				// GPS coordinates are used when the GPS latitude is non-empty, otherwise the
				// network ones, and LocationProvider records which of the two was taken.
				joSave.put("Latitude", App.gpsLatitude.equalsIgnoreCase("") ? App.networkLatitude
						: App.gpsLatitude);
				joSave.put("Longitude", App.gpsLongitude.equalsIgnoreCase("") ? App.networkLongitude
						: App.gpsLongitude);
				joSave.put("LocationProvider",
						App.gpsLatitude.equalsIgnoreCase("") ? "Network" : "GPS");

				BufferedWriter writer = new BufferedWriter(new FileWriter(
						section));
				writer.write(joSave.toString());
				writer.close();

				// The result uses single quotes; org.json's parser accepts single-quoted strings,
				// so onPostExecute can read it.
				return "{'Status':'OK','Message':'" + sectionName
						+ " Section has been saved successfully'}";

			} catch (Exception e) {
				// Any failure while copying or writing becomes an ERROR status with a retry
				// message.
				return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
			}
		}

		/**
		 * Shows the message from the result; only an OK status closes the activity, so after an
		 * error the user stays on the form with the answers intact.
		 */
		@Override
		public void onPostExecute(String result) {

			try {
				JSONObject jo = new JSONObject(result);
				if (jo.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getBaseContext(), jo.getString("Message"),
							Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getBaseContext(), jo.getString("Message"),
							Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				Toast.makeText(SurveySectionDynamic.this,
						"An ERROR occurred, please re-try", Toast.LENGTH_LONG)
						.show();
			}

			Button btnSave = (Button) findViewById(R.id.btnSave);
			btnSave.setEnabled(true);

			// The dialog is dismissed and then, in the finally block, cancelled; an exception from
			// dismiss is ignored.
			try {
				progressDialog.dismiss();
			} catch (Exception ee) {
			} finally {
				progressDialog.cancel();
			}
		}
	}

	/**
	 * One question definition read from the login record; position orders the form, linkId and
	 * linkValue say which Yes/No question and which answer make it visible, and options holds
	 * newline-separated choices.
	 */
	public class SurveyQuestion implements Comparator<SurveyQuestion>,
			Comparable<SurveyQuestion> {
		public int questionId, linkId, position;
		public String questionText, type, options, otherFlag, mandatory, picture,
				inputType, hint, linkValue;

		public SurveyQuestion(int qId, String qText, String qType,
				String qOptions, String qOther, String qPicture,
				String qMandatory, String qInputType, String qHint, int qLinkId,
				String qLinkValue, int qPosition) {
			questionId = qId;
			questionText = qText;
			type = qType;
			options = qOptions;
			otherFlag = qOther;
			picture = qPicture;
			mandatory = qMandatory;
			inputType = qInputType;
			hint = qHint;
			linkId = qLinkId;
			linkValue = qLinkValue;
			position = qPosition;
		}

		/**
		 * Natural order is ascending by position, which Collections.sort uses to lay out the form.
		 */
		@Override
		public int compareTo(SurveyQuestion question) {
			if (this.position > question.position)
				return 1;
			else if (this.position < question.position)
				return -1;
			else
				return 0;
		}

		/**
		 * This Comparator orders by position in descending order, the reverse of compareTo.
		 */
		@Override
		public int compare(SurveyQuestion question, SurveyQuestion anotherQuestion) {
			if (question.position > anotherQuestion.position)
				return -1;
			else if (question.position < anotherQuestion.position)
				return 1;
			else
				return 0;
		}

		@Override
		public String toString() {
			return position + " : " + questionText;
		}

	}

	/**
	 * Reads the question definitions from the stored login record and any saved answers and
	 * pictures for this school and section, then builds the form on the main thread.
	 */
	public class LoadSurveyTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void... param) {

			try {

				String directoryPath = Environment
						.getExternalStorageDirectory().toString()
						+ File.separator + "humqadam" + File.separator;
				File directory = new File(directoryPath);
				directory.mkdirs();
				// login.txt in the app's internal files folder holds a JSON object whose Status
				// must be "OK" and whose Questions array covers every section; a missing file ends
				// in the catch and asks the user to log in again.
				File loginRecord = new File(getFilesDir(), "login.txt");

				StringBuilder text = new StringBuilder("");
				BufferedReader reader = new BufferedReader(new FileReader(
						loginRecord));
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line);
				}
				reader.close();

				if (!text.toString().equalsIgnoreCase("")) {

					JSONObject jo = new JSONObject(text.toString());
					// Only the question list is handed to onPostExecute; saved answers and
					// pictures go straight into the activity's maps and lists.
					if (jo.getString("Status").equalsIgnoreCase("OK")) {

						JSONArray jaQuestions = jo.getJSONArray("Questions");

						directoryPath = Environment
								.getExternalStorageDirectory().toString()
								+ File.separator
								+ "humqadam"
								+ File.separator
								+ "EMIS" + emisCode + File.separator;
						directory = new File(directoryPath);
						directory.mkdirs();

						// Errors while reading the saved section or survey.txt are swallowed, so a
						// missing file still lets the questions load with empty answers.
						try {
							File section = new File(directoryPath, "section"
									+ sectionId + ".txt");
							if (section.exists()) {
								text = new StringBuilder("");
								reader = new BufferedReader(new FileReader(
										section));
								while ((line = reader.readLine()) != null) {
									text.append(line);
								}
								reader.close();
								if (!text.toString().equalsIgnoreCase("")) {

									JSONObject joSave = new JSONObject(
											text.toString());

									// Answers was saved as a JSON string, so it is parsed a second
									// time into an array of {Question, Answer, Other} objects.
									JSONArray joAnswers = new JSONArray(joSave
											.getString("Answers"));
									for (int i = 0; i < joAnswers.length(); i++) {
										int questionId = Integer.valueOf(joAnswers
												.getJSONObject(i).getString(
														"Question"));
										String answer = joAnswers
												.getJSONObject(i).getString(
														"Answer");
										String other = joAnswers.getJSONObject(i)
												.getString("Other");
										answers.put(questionId, answer);
										otherAnswers.put(questionId, other);
									}

									// Saved pictures are rebuilt from their titles as paths inside
									// the school folder, where SaveSurveyTask copied them.
									if (joSave.has("Pictures")) {
										if (!joSave.getString("Pictures")
												.equalsIgnoreCase("")) {
											if (!joSave.getString("Pictures")
													.equalsIgnoreCase("[]")) {
												String[] picturesArray = joSave.getString("Pictures")
														.replace("[", "")
														.replace("]", "")
														.split(", ");
												for (int i = 0; i < picturesArray.length; i++) {
													// Titles already present, for example restored from
													// instance state after a recreation, are skipped so
													// the parallel lists do not get duplicates.
													if (pictureTitles.contains(picturesArray[i].trim()))
														continue;
													pictures.add(
															new File(directoryPath,
																	picturesArray[i].trim()).getAbsolutePath());
													pictureTitles
															.add(picturesArray[i].trim());
												}
											}
										}
									}
								}
							}

							// Only section 2 reads survey.txt, keeping just the "MultiGrading"
							// value that save() checks against question id 7.
							if (sectionId == 2) {
								File survey = new File(directoryPath, "survey.txt");
								text = new StringBuilder("");
								reader = new BufferedReader(new FileReader(survey));
								while ((line = reader.readLine()) != null) {
									text.append(line);
								}
								reader.close();
								if (!text.toString().equalsIgnoreCase("")) {
									JSONObject allSettings = new JSONObject(text.toString());
									Iterator<String> keys = allSettings.keys();
									while (keys.hasNext()) {
										String key = keys.next();
										String value = allSettings.getString(key);
										if (key.equalsIgnoreCase("MultiGrading")) {
											multiGrading = value; 
										}
									}
								}
							}
						} catch (Exception e) {
						}

						// The Questions array is passed on unchanged, and filtering by section
						// happens in onPostExecute.
						return "{'Status':'OK','Questions':"
								+ jaQuestions.toString() + "}";

					} else {
						return "{'Status':'ERROR','Message':'Please re-login in the App!'}";
					}
				} else {
					return "{'Status':'ERROR','Message':'Please re-login in the App!'}";
				}

			} catch (Exception e) {
				return "{'Status':'ERROR','Message':'Please re-login in the App!'}";
			}
		}

		/**
		 * Builds the form on the main thread: filters and sorts the questions, adds one container
		 * per question to llForm, restores the saved answers, and shows any loaded pictures.
		 */
		@Override
		public void onPostExecute(String result) {

			try {
				JSONObject master = new JSONObject(result);
				if (master.getString("Status").equalsIgnoreCase("OK")) {
					JSONArray jaQuestions = master.getJSONArray("Questions");
					// An empty question array, a status other than OK, or a JSON error each show a
					// toast and close the activity.
					if (jaQuestions.length() != 0) {
						questions.clear();
						for (int i = 0; i < jaQuestions.length(); i++) {
							// Only questions whose Section field equals this section id are kept;
							// the fields arrive as strings, so numeric ones go through
							// Integer.valueOf.
							if (Integer.valueOf(jaQuestions.getJSONObject(i)
									.getString("Section")) == sectionId) {

								SurveyQuestion question = new SurveyQuestion(
										Integer.valueOf(jaQuestions.getJSONObject(i).getString("Id")),
										jaQuestions.getJSONObject(i).getString("Question"),
										jaQuestions.getJSONObject(i).getString("Type"),
										jaQuestions.getJSONObject(i).getString("Options"),
										jaQuestions.getJSONObject(i).getString("Other"),
										jaQuestions.getJSONObject(i).getString("Picture"),
										jaQuestions.getJSONObject(i).getString("Mandatory"),
										jaQuestions.getJSONObject(i).getString("InputType"),
										jaQuestions.getJSONObject(i).getString("Hint"),
										Integer.valueOf(jaQuestions.getJSONObject(i).getString("LinkId")),
										jaQuestions.getJSONObject(i).getString("LinkValue"),
										Integer.valueOf(jaQuestions.getJSONObject(i).getString("Position")));

								questions.add(question);

							}
						}
						// Sorting before building views matters because view ids come from list
						// indexes and the link logic only looks at later indexes.
						Collections.sort(questions);

						LinearLayout llForm = (LinearLayout) findViewById(R.id.llForm);

						for (int i = 0; i < questions.size(); i++) {

							LinearLayout llQuestion = new LinearLayout(
									getBaseContext());
							LinearLayout.LayoutParams paramsQuestion = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT, 100);
							paramsQuestion
									.setMargins(
											0,
											(int) TypedValue.applyDimension(
													TypedValue.COMPLEX_UNIT_DIP,
													15, getResources()
															.getDisplayMetrics()),
											0, 0);
							llQuestion.setLayoutParams(paramsQuestion);
							llQuestion.setOrientation(LinearLayout.VERTICAL);
							// Besides its id, the container carries linkId in its content
							// description and linkValue in its tag, which the Yes/No listener and
							// updateLinkedQuestions read back.
							llQuestion.setId((i + 1) * 1000 - 1);
							llQuestion
									.setContentDescription(String
											.valueOf(questions.get(i).linkId));
							llQuestion.setTag(questions.get(i).linkValue);

							TableLayout tlLabelMedia = new TableLayout(
									getBaseContext());
							TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
									TableLayout.LayoutParams.MATCH_PARENT,
									TableLayout.LayoutParams.WRAP_CONTENT, 100);
							TableRow trLabelMedia = new TableRow(
									getBaseContext());
							tlLabelMedia.setLayoutParams(tableParams);
							tlLabelMedia.setColumnStretchable(0, true);
							TextView tvLabel = new TextView(getBaseContext());
							tvLabel.setMaxWidth(500);
							tvLabel.setTextColor(Color.parseColor("#444444"));
							tvLabel.setTextSize(
									TypedValue.COMPLEX_UNIT_DIP, 16);
							tvLabel.setGravity(Gravity.TOP);
							tvLabel.setSingleLine(false);
							tvLabel.setText(questions.get(i).questionText);
							// The label row gets weighted cells: label 65, camera 20, info 15 when
							// there is both a picture flag and a hint; 82 and 18 when only one is
							// present; and the full 100 for the label when neither is.
							if (!questions.get(i).picture
									.equalsIgnoreCase("")
									&& !questions.get(i).hint
											.equalsIgnoreCase("")) {
								TableRow.LayoutParams tableRowLabel = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 65);
								trLabelMedia.addView(tvLabel, tableRowLabel);
								LinearLayout llCamera = new LinearLayout(
										getBaseContext());
								llCamera.setPadding(
										0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()),
										10, 0);
								llCamera.setGravity(Gravity.RIGHT);
								llCamera.setLayoutParams(new LinearLayout
										.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ImageView ivCamera = new ImageView(
										getBaseContext());
								ivCamera.setLayoutParams(new LinearLayout
										.LayoutParams(
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 18,
												getResources()
														.getDisplayMetrics()),
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ivCamera.setAdjustViewBounds(true);
								ivCamera.setScaleType(
										ImageView.ScaleType.FIT_CENTER);
								ivCamera.setImageResource(R.mipmap.camera);
								// The camera icon carries the question id in its content
								// description, which the click handler reads back to call
								// showPictureOptions.
								ivCamera.setContentDescription(String.valueOf(questions.get(i).questionId));
								ivCamera.setOnClickListener(new View
										.OnClickListener() {
									@Override
									public void onClick(View v) {
										showPictureOptions(Integer
												.valueOf(v.getContentDescription()
														.toString()));
									}
								});
								llCamera.addView(ivCamera);
								LinearLayout llInfo = new LinearLayout(
										getBaseContext());
								llInfo.setPadding(
										0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()),
										0, 0);
								llInfo.setGravity(Gravity.RIGHT);
								llInfo.setLayoutParams(
										new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT));
								ImageView ivInfo = new ImageView(getBaseContext());
								ivInfo.setLayoutParams(
										new LinearLayout.LayoutParams(
												(int) TypedValue.applyDimension(
														TypedValue.COMPLEX_UNIT_DIP, 18,
														getResources()
														.getDisplayMetrics()),
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ivInfo.setAdjustViewBounds(true);
								ivInfo.setScaleType(ImageView.ScaleType.FIT_CENTER);
								ivInfo.setImageResource(R.mipmap.info);
								// The hint text is stored in the icon's content description for
								// showPopup to display.
								ivInfo.setContentDescription(questions.get(i).hint);
								ivInfo.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showPopup(v);
									}
								});
								llInfo.addView(ivInfo);
								TableRow.LayoutParams trlCamera = new TableRow
										.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 20);
								trLabelMedia.addView(llCamera, trlCamera);
								TableRow.LayoutParams trlInfo = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 15);
								trLabelMedia.addView(llInfo, trlInfo);
							} else if (!questions.get(i).picture
									.equalsIgnoreCase("")
									&& questions.get(i).hint
									.equalsIgnoreCase("")) {
								TableRow.LayoutParams tableRowLabel = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 82);
								trLabelMedia.addView(tvLabel, tableRowLabel);
								LinearLayout llCamera = new LinearLayout(
										getBaseContext());
								llCamera.setPadding(
										0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()),
										0, 0);
								llCamera.setGravity(Gravity.RIGHT);
								llCamera.setLayoutParams(new LinearLayout
										.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ImageView ivCamera = new ImageView(getBaseContext());
								ivCamera.setLayoutParams(new LinearLayout.LayoutParams(
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 18,
												getResources()
														.getDisplayMetrics()),
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ivCamera.setAdjustViewBounds(true);
								ivCamera.setScaleType(ImageView.ScaleType.FIT_CENTER);
								ivCamera.setImageResource(R.mipmap.camera);
								ivCamera.setContentDescription(String.valueOf(questions.get(i).questionId));
								ivCamera.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showPictureOptions(Integer
												.valueOf(v.getContentDescription()
														.toString()));
									}
								});
								llCamera.addView(ivCamera);
								TableRow.LayoutParams trlCamera = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 18);
								trLabelMedia.addView(llCamera, trlCamera);
							} else if (questions.get(i).picture
									.equalsIgnoreCase("")
									&& !questions.get(i).hint
									.equalsIgnoreCase("")) {
								TableRow.LayoutParams tableRowLabel = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 82);
								trLabelMedia.addView(tvLabel, tableRowLabel);
								LinearLayout llInfo = new LinearLayout(
										getBaseContext());
								llInfo.setPadding(
										0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()),
										0, 0);
								llInfo.setGravity(Gravity.RIGHT);
								llInfo.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ImageView ivInfo = new ImageView(getBaseContext());
								ivInfo.setLayoutParams(new LinearLayout.LayoutParams(
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 18,
												getResources()
														.getDisplayMetrics()),
										LinearLayout.LayoutParams.WRAP_CONTENT));
								ivInfo.setAdjustViewBounds(true);
								ivInfo.setScaleType(ImageView.ScaleType.FIT_CENTER);
								ivInfo.setImageResource(R.mipmap.info);
								ivInfo.setContentDescription(questions.get(i).hint);
								ivInfo.setOnClickListener(
										new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										showPopup(v);
									}
								});
								llInfo.addView(ivInfo);
								TableRow.LayoutParams trlInfo = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 18);
								trLabelMedia.addView(llInfo, trlInfo);
							} else {
								TableRow.LayoutParams tableRowLabel = new TableRow.LayoutParams(
										TableRow.LayoutParams.MATCH_PARENT,
										TableRow.LayoutParams.WRAP_CONTENT, 100);
								trLabelMedia.addView(tvLabel, tableRowLabel);
							}
							tlLabelMedia.addView(trLabelMedia, tableParams);
							llQuestion.addView(tlLabelMedia, paramsQuestion);

							// Previously saved answer and Other text for this question, or empty
							// strings when none was saved.
							String answer = "", otherValue = "";

							if (answers.containsKey(questions.get(i).questionId)) {
								answer = answers.get(questions.get(i).questionId);
							}

							if (otherAnswers.containsKey(questions.get(i).questionId)) {
								otherValue = otherAnswers.get(questions.get(i).questionId);
							}

							if (questions.get(i).type
									.equalsIgnoreCase("YN")) {

								RadioGroup rgOptions = new RadioGroup(
										getBaseContext());
								rgOptions.setOrientation(LinearLayout.HORIZONTAL);
								rgOptions.setLayoutParams(
										new RadioGroup.LayoutParams(
												RadioGroup.LayoutParams.MATCH_PARENT,
												RadioGroup.LayoutParams.WRAP_CONTENT));
								rgOptions.setId((i + 1) * 1000);
								// The group's content description holds the question index,
								// because the loop variable cannot be captured by the anonymous
								// listener; yesValue and noValue are captured instead as
								// effectively final locals.
								rgOptions.setContentDescription(String.valueOf(i));

								RadioButton rbYes = new RadioButton(
										getBaseContext());

								int yesValue = (i + 1) * 1000 + 1;
								rbYes.setButtonDrawable(radioDrawableId);
								rbYes.setText("Yes");
								rbYes.setTextColor(Color.parseColor("#444444"));
								// Fixed width so the No button sits at the same place for every
								// Yes/No question.
								rbYes.setWidth(250);
								rbYes.setId(yesValue);

								RadioButton rbNo = new RadioButton(getBaseContext());

								int noValue = (i + 1) * 1000 + 2;
								rbNo.setButtonDrawable(radioDrawableId);
								rbNo.setText("No");
								rbNo.setTextColor(Color.parseColor("#444444"));
								rbNo.setId(noValue);

								rgOptions.addView(rbYes);
								rgOptions.addView(rbNo);
								llQuestion.addView(rgOptions);

								// On a Yes or No check, each later question linked to this one is
								// shown when its tag ("Y" or "N") matches the choice and hidden
								// otherwise; updateLinkedQuestions then carries this further down
								// the link chain. A cleared selection changes no direct
								// dependents.
								rgOptions.setOnCheckedChangeListener(
										new RadioGroup.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(RadioGroup group, int checkedId) {
										int i = Integer.valueOf(group.getContentDescription().toString());
										if (checkedId == yesValue) {
											for (int index = i + 1; index < questions.size(); index++) {
												LinearLayout llQuestion = (LinearLayout) findViewById((index + 1) * 1000 - 1);
												int linkQuestionId = Integer.valueOf(llQuestion.getContentDescription().toString());
												if (linkQuestionId == questions.get(i).questionId) {
													String linkValue = llQuestion.getTag().toString();
													if (linkValue.equalsIgnoreCase("Y"))
														llQuestion.setVisibility(View.VISIBLE);
													else
														llQuestion.setVisibility(View.GONE);
												}
											}
										} else if (checkedId == noValue) {
											for (int index = i + 1; index < questions.size(); index++) {
												LinearLayout llQuestion = (LinearLayout) findViewById((index + 1) * 1000 - 1);
												int linkQuestionId = Integer.valueOf(llQuestion.getContentDescription().toString());
												if (linkQuestionId == questions.get(i).questionId) {
													String linkValue = llQuestion.getTag().toString();
													if (linkValue.equalsIgnoreCase("N"))
														llQuestion.setVisibility(View.VISIBLE);
													else
														llQuestion.setVisibility(View.GONE);
												}
											}
										}
										updateLinkedQuestions(i);
									}
								});

							} else if (questions.get(i).type
									.equalsIgnoreCase("SS")) {

								String[] options = questions.get(i).options
										.split("\n");
								RadioGroup rgOptions = new RadioGroup(
										getBaseContext());
								rgOptions.setOrientation(LinearLayout.VERTICAL);
								rgOptions.setLayoutParams(new RadioGroup.LayoutParams(
										RadioGroup.LayoutParams.MATCH_PARENT,
										RadioGroup.LayoutParams.WRAP_CONTENT));
								rgOptions.setId((i + 1) * 1000);

								for (int j = 0; j < options.length; j++) {
									RadioButton rbOption = new RadioButton(
											getBaseContext());

									int optionValue = (i + 1) * 1000 + (j + 1);
									rbOption.setButtonDrawable(radioDrawableId);
									rbOption.setText(options[j]);
									rbOption.setTextColor(Color
											.parseColor("#444444"));
									rbOption.setId(optionValue);
									// A single-choice option is checked when its trimmed text
									// matches the saved answer, ignoring case.
									if (answer.equalsIgnoreCase(options[j].trim())) {
										rbOption.setChecked(true);
									}
									rgOptions.addView(rbOption);
								}
								llQuestion.addView(rgOptions);

							} else if (questions.get(i).type
									.equalsIgnoreCase("MS")) {

								String[] options = questions.get(i).options
										.split("\n");
								// A saved multi-select answer is split on newlines, and each box
								// whose trimmed text matches one of the parts, ignoring case, is
								// checked.
								String[] answersTemp = answer.split("\n");
								LinearLayout llOption = new LinearLayout(
										getBaseContext());
								llOption.setOrientation(LinearLayout.VERTICAL);
								llOption.setLayoutParams(
										new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT));

								for (int j = 0; j < options.length; j++) {
									CheckBox cbOption = new CheckBox(
											getBaseContext());

									int optionValue = (i + 1) * 1000 + (j + 1);
									cbOption.setButtonDrawable(checkDrawableId);
									cbOption.setText(options[j]);
									cbOption.setTextColor(Color.parseColor("#444444"));
									cbOption.setId(optionValue);
									for (int k = 0; k < answersTemp.length; k++) {
										if (answersTemp[k].trim().equalsIgnoreCase(options[j].trim())) {
											cbOption.setChecked(true);
											break;
										}
									}
									llOption.addView(cbOption);
								}
								llQuestion.addView(llOption);

							} else if (questions.get(i).type
									.equalsIgnoreCase("ML")) {

								// Multi-line answers use a five-line, scrollable text field with
								// the same id scheme as single-line ones, so save() reads both the
								// same way.
								LinearLayout llText = new LinearLayout(
										getBaseContext());
								llText.setPadding(
										0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()),
										0, 0);
								llText.setLayoutParams(
										new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT));
								EditText etText = new EditText(getBaseContext());
								etText.setCursorVisible(true);
								etText.setFocusable(true);
								etText.setInputType(InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
								etText.setTextColor(Color.parseColor("#444444"));
								etText.setBackgroundResource(R.drawable.edit_text);
								etText.setSingleLine(false);
								etText.setLines(5);
								etText.setGravity(Gravity.TOP);
								Scroller scroller = new Scroller(getBaseContext());
								etText.setScroller(scroller);
								etText.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
								etText.setVerticalScrollBarEnabled(true);
								etText.setMovementMethod(ScrollingMovementMethod.getInstance());
								etText.setScrollBarStyle(
										View.SCROLLBARS_INSIDE_INSET);
								etText.setImeOptions(
										EditorInfo.IME_ACTION_DONE);
								etText.setId((i + 1) * 1000);
								etText.setText(answer);
								LinearLayout.LayoutParams etTextParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT, 100);
								llText.addView(etText, etTextParams);
								llQuestion.addView(llText);

							} else if (questions.get(i).type
									.equalsIgnoreCase("SL")) {

								LinearLayout llText = new LinearLayout(
										getBaseContext());
								llText.setPadding(0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()), 0,
										0);
								llText.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
								EditText etText = new EditText(
										getBaseContext());
								etText.setCursorVisible(true);
								etText.setFocusable(true);
								etText.setTextColor(Color.parseColor("#444444"));
								etText.setBackgroundResource(R.drawable.edit_text);
								etText.setImeOptions(EditorInfo.IME_ACTION_DONE);
								etText.setId((i + 1) * 1000);
								etText.setText(answer);
								// Single-line fields get a keyboard type and a length limit from
								// inputType: N number 10, P phone 15, E email 100, D decimal 10,
								// anything else text 200.
								InputFilter[] FilterArray = new InputFilter[1];

								if (questions.get(i).inputType
										.equalsIgnoreCase("N")) {
									etText.setInputType(InputType.TYPE_CLASS_NUMBER);
									FilterArray[0] = new InputFilter
											.LengthFilter(10);
								} else if (questions.get(i).inputType
										.equalsIgnoreCase("P")) {
									etText.setInputType(InputType.TYPE_CLASS_PHONE);
									FilterArray[0] = new InputFilter
											.LengthFilter(15);
								} else if (questions.get(i).inputType
										.equalsIgnoreCase("E")) {
									etText.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
									FilterArray[0] = new InputFilter
											.LengthFilter(100);
								} else if (questions.get(i).inputType
										.equalsIgnoreCase("D")) {
									etText.setInputType(InputType.TYPE_CLASS_NUMBER
											| InputType.TYPE_NUMBER_FLAG_DECIMAL);
									FilterArray[0] = new InputFilter
											.LengthFilter(10);
								} else {
									etText.setInputType(InputType.TYPE_CLASS_TEXT);
									FilterArray[0] = new InputFilter
											.LengthFilter(200);
								}

								// Question ids 73 and 74 are prefilled with the EMIS code and
								// school name only when no saved answer was restored.
								if (questions.get(i).questionId == 73
										&& etText.getText().toString()
												.equalsIgnoreCase("")) {
									etText.setText(emisCode);
								}

								if (questions.get(i).questionId == 74
										&& etText.getText().toString()
												.equalsIgnoreCase("")) {
									etText.setText(schoolName);
								}

								// These question ids override the length limit chosen from
								// inputType: 6 for id 4, 20 for ids 85 and 86, and 4 for ids 88,
								// 55, 56 and 48.
								if (questions.get(i).questionId == 4) {
									FilterArray[0] = new InputFilter
											.LengthFilter(6);
								} else if (questions.get(i).questionId == 85
										|| questions.get(i).questionId == 86) {
									FilterArray[0] = new InputFilter
											.LengthFilter(20);
								} else if (questions.get(i).questionId == 88
										|| questions.get(i).questionId == 55
										|| questions.get(i).questionId == 56
										|| questions.get(i).questionId == 48) {
									FilterArray[0] = new InputFilter
											.LengthFilter(4);
								}

								etText.setFilters(FilterArray);
								LinearLayout.LayoutParams etTextParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT,
										100);
								llText.addView(etText, etTextParams);
								llQuestion.addView(llText);
							}

							// Questions flagged with Other get an extra free-text field, limited
							// to 200 characters, at id (i+1)*110000, filled with the saved Other
							// text.
							if (questions.get(i).otherFlag
									.equalsIgnoreCase("Y")) {
								LinearLayout llOption = new LinearLayout(
										getBaseContext());
								llOption.setPadding(0,
										(int) TypedValue.applyDimension(
												TypedValue.COMPLEX_UNIT_DIP, 5,
												getResources()
														.getDisplayMetrics()), 0,
										0);
								llOption.setLayoutParams(new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT));
								EditText etOptionOther = new EditText(getBaseContext());
								etOptionOther.setHint("Other");
								etOptionOther.setCursorVisible(true);
								etOptionOther.setFocusable(true);
								etOptionOther.setInputType(InputType.TYPE_CLASS_TEXT);
								etOptionOther.setTextColor(Color.parseColor("#444444"));
								etOptionOther.setBackgroundResource(R.drawable.edit_text);
								etOptionOther.setImeOptions(EditorInfo.IME_ACTION_DONE);
								etOptionOther.setId((i + 1) * 110000);
								etOptionOther.setText(otherValue);
								InputFilter[] FilterArray = { new InputFilter
										.LengthFilter(200) };
								etOptionOther.setFilters(FilterArray);
								LinearLayout.LayoutParams etOptionOtherParams = new LinearLayout
										.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT, 100);
								llOption.addView(etOptionOther, etOptionOtherParams);
								llQuestion.addView(llOption);
							}

							llForm.addView(llQuestion);

						}

						// Yes/No answers are restored in a second pass after every container is in
						// llForm, because checking a button fires the listener, which looks up
						// later containers by id and can only find them once they have been added.
						for (int x = 0; x < questions.size(); x++) {

							String answer = "";
							if (answers.containsKey(questions.get(x).questionId)) {
								answer = answers.get(questions.get(x).questionId);
							}

							if (questions.get(x).type
									.equalsIgnoreCase("YN")) {
								int qId = x + 1;
								int yesValue = qId * 1000 + 1;
								int noValue = qId * 1000 + 2;
								// Both the saved "Y"/"N" form and "Yes"/"No" are accepted.
								if (answer.equalsIgnoreCase("Yes")
										|| answer.equalsIgnoreCase("Y")) {
									((RadioButton) findViewById(yesValue))
											.setChecked(true);
								}

								if (answer.equalsIgnoreCase("No")
										|| answer.equalsIgnoreCase("N")) {
									((RadioButton) findViewById(noValue))
											.setChecked(true);
								}
							}
						}

						// Pictures loaded from the saved section are added to the list in the
						// background, so the grid is resized here for the new count.
						updatePictureGrid();

					} else {
						Toast.makeText(getBaseContext(),
								"No Survey Question Defined in the System.",
								Toast.LENGTH_LONG).show();
						finish();
					}

				} else {
					Toast.makeText(getBaseContext(), master.getString("Message"),
							Toast.LENGTH_LONG).show();
					finish();
				}
			} catch (JSONException e) {
				Toast.makeText(getBaseContext(),
						"An ERROR occurred, please re-try", Toast.LENGTH_LONG)
						.show();
				finish();
			}

			// The dialog is hidden and dismissed, and any exception from either call is ignored.
			try {
				progressDialog.hide();
				progressDialog.dismiss();
			} catch (Exception ee) {
			}
		}
	}

	/**
	 * Caches the two image views of a grid cell and looks each up only on first use, so a recycled
	 * cell does not search its layout again.
	 */
	public class PictureViewHolder {
		public View rootView;
		public ImageView pictureView = null, removeView = null;

		public PictureViewHolder(View _rootView) {
			rootView = _rootView;
		}

		public ImageView getPictureView() {
			if (pictureView == null) {
				pictureView = (ImageView) rootView.findViewById(R.id.ivPicture);
			}
			return pictureView;
		}

		public ImageView getRemoveView() {
			if (removeView == null) {
				removeView = (ImageView) rootView.findViewById(R.id.ivRemove);
			}
			return removeView;
		}
	}

	/**
	 * Grid adapter over the activity's pictures list; every cell shows a thumbnail and a remove
	 * button that deletes the entry from both parallel lists.
	 */
	public class PictureAdapter extends ArrayAdapter<String> {

		public Context context;

		public PictureAdapter(Context context, int layoutResourceId,
				int gridResId, ArrayList<String> pictures) {
			super(context, layoutResourceId, gridResId, pictures);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			PictureViewHolder viewHolder = null;

			// A new cell is inflated only when there is no view to recycle, and its holder is kept
			// in the view's tag for later reuse.
			if (convertView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.survey_pictures_grid_item, null);

				viewHolder = new PictureViewHolder(convertView);
				convertView.setTag(viewHolder);

			} else {
				viewHolder = (PictureViewHolder) convertView.getTag();
			}

			ImageView ivPicture = viewHolder.getPictureView();
			ivPicture.setImageResource(R.mipmap.no_image);
			// The position is stored in the views' content descriptions because a recycled cell
			// may show a different position each time.
			ivPicture.setContentDescription(String.valueOf(position));

			String imageUrl = pictures.get(position);

			if (imageUrl.startsWith("/")) {
				imageUrl = "file://" + imageUrl;
			}
			// The no_image placeholder is shown until the image loads, with the path wrapped in a
			// CacheKey and a 0.2 thumbnail.
			ImageLoader.with(SurveySectionDynamic.this)
					.load(imageUrl)
					.signature(new CacheKey(imageUrl))
					.thumbnail(0.2f)
					.placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(ivPicture);

			ImageView ivRemove = viewHolder.getRemoveView();
			ivRemove.setContentDescription(String.valueOf(position));
			ivRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The row position comes from the clicked view's content description, set in
					// getView for the cell's current position.
					int rowPos = Integer.valueOf(((ImageView) view)
							.getContentDescription().toString());

					// The file itself is deleted only when it lies under the top-level picture
					// folder, outside the school subfolder, and its name starts with "EMIS" + code
					// + "-", matching a camera shot not yet saved; other files are only dropped
					// from the list.
					if (pictures.get(rowPos).startsWith(imageDir.getAbsolutePath())
							&& !pictures.get(rowPos).startsWith(new File(imageDir, "EMIS" + emisCode).getAbsolutePath() + "/")) {
						File picture = new File(pictures.get(rowPos));
						if (picture.exists()) {
							if (picture.getName().startsWith("EMIS" + emisCode
									+ "" + '-')) {
								picture.delete();
							}
						}
					}
					// Removing the same index from both lists keeps paths and titles paired, and
					// the grid is then refreshed and resized.
					pictures.remove(rowPos);
					pictureTitles.remove(rowPos);
					pictureAdapter.notifyDataSetChanged();
					updatePictureGrid();
				}
			});

			return convertView;
		}
	}

}
