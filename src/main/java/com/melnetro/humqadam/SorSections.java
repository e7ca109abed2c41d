/*
 * Lists the sections of one school's SOR survey, marks which ones have been saved, and lets the
 * user open a section or mark the whole SOR completed. onCreate reads the school details from the
 * launching intent and sets up the list. Each onResume starts LoadSectionsTask, which reads
 * section1.txt in the background to set infoCorrect and qualified, then rebuilds the rows on the
 * UI thread from the section files present and sets sectionAReady. The click handler uses those
 * three flags to gate every section after A. markCompleted writes completed.txt into the same
 * folder: external storage root, then "humqadam", then "SOR" plus code.
 */
package com.melnetro.humqadam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.LoadingDialog;

public class SorSections extends BaseActivity {

	public int schoolId = 0;
	public String schoolName = "-";
	public String code = "-";
	public int province = 0;
	public String hss = "";
	public String dangerous = "";
	/**
	 * Set by the loader from the InfoCorrect key of section1.txt, and true only when its value is
	 * "Y", ignoring case.
	 */
	public boolean infoCorrect = false;
	/**
	 * Set to true by the loader once section1.txt exists and is readable; no code shown sets it
	 * back to false.
	 */
	public boolean sectionAReady = false;
	/**
	 * Starts true, so later sections are open until section1.txt says otherwise; any Qualified
	 * value other than "Y" makes it false.
	 */
	public boolean qualified = true;
	/**
	 * Backs the adapter; the loader clears and refills this same Vector, so the adapter never
	 * needs replacing.
	 */
	public Vector<SectionItem> sections;
	public SectionAdapter m_adapter;
	public LayoutInflater m_inflater;
	public LoadingDialog loadingDialog;

	public void markCompleted(View v) {
		// Asks for confirmation first; on "yes" it writes a JSON record with school, code, time
		// and location. The Completed button is visible only when every listed section file
		// exists.
		new AlertDialog.Builder(SorSections.this)
				.setMessage("Are you sure, You want to mark this SOR as Completed?")
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String root = Environment
										.getExternalStorageDirectory()
										.toString();
								String newFolder = "humqadam";
								final String destPath = root + File.separator
										+ newFolder + File.separator + "SOR" + code
										+ File.separator;
								File myNewFolder = new File(destPath);
								// Creates the SOR folder if needed, so the FileWriter below has a
								// directory to write into.
								myNewFolder.mkdirs();
								
								try {
									String dateTime = new SimpleDateFormat(
											"yyyy-MM-dd HH:mm:ss",
											Locale.getDefault())
											.format(new Date());
									File file = new File(destPath,
											"completed.txt");
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("School", String.valueOf(schoolId));
									jsonObject.put("Code", code);
									jsonObject.put("DateTime", dateTime);
									// GPS coordinates are preferred, network ones are the fallback
									jsonObject.put(
											"Latitude",
											!App.gpsLatitude
													.equalsIgnoreCase("") ? App.gpsLatitude
													: App.networkLatitude);
									jsonObject.put(
											"Longitude",
											!App.gpsLongitude
													.equalsIgnoreCase("") ? App.gpsLongitude
													: App.networkLongitude);
									// Uses the same gpsLatitude test as Latitude, so the label
									// matches where the latitude came from.
									jsonObject
											.put("LocationProvider",
													!App.gpsLatitude
															.equalsIgnoreCase("") ? "GPS"
															: "Network");
									// FileWriter replaces any earlier completed.txt, and the JSON
									// is written as one line.
									BufferedWriter bw = new BufferedWriter(
											new FileWriter(file));
									bw.write(jsonObject.toString());
									bw.close();
									Toast.makeText(
											getBaseContext(),
											"The selected School SOR has been Marked as Completed",
											Toast.LENGTH_LONG).show();
									// The screen closes only after a successful write; on an
									// exception it stays open so the user can retry.
									finish();
								} catch (Exception ex) {
									Toast.makeText(getBaseContext(),
											"An ERROR occurred, please re-try!",
											Toast.LENGTH_LONG).show();
								}
							}
						}).setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sor_sections);

		// Closes the screen when no user id is set; finish does not end this method, so setup
		// below still runs.
		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		Intent intent = getIntent();
		// Int extras default to 0 when absent. Hss and Dangerous must be supplied, because later
		// code calls equalsIgnoreCase on them.
		schoolId = intent.getIntExtra("SchoolId", 0);
		schoolName = intent.getStringExtra("School");
		code = intent.getStringExtra("Code");
		province = intent.getIntExtra("Province", 0);
		hss = intent.getStringExtra("Hss");
		dangerous = intent.getStringExtra("Dangerous");

		TextView tv = (TextView) findViewById(R.id.tvSchool);
		tv.setText(schoolName);

		TextView tvCode = (TextView) findViewById(R.id.tvCode);
		tvCode.setText("EMIS CODE: " + code);

		m_inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Starts empty and is filled by LoadSectionsTask on every resume.
		sections = new Vector<SectionItem>();

		this.m_adapter = new SectionAdapter(this,
				R.layout.survey_sections_list_item, R.id.tvSection, sections);

		ListView lv = (ListView) findViewById(R.id.lvSections);
		lv.setAdapter(m_adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentAdapter, View view,
					int position, long id) {
				SorSections.SectionItem o = m_adapter.getItem(position);
				// Fallback target for any unmatched section number; section 3 also keeps it when
				// the rehabilitation condition below is false.
				Class<?> theActivity = SurveyTeacherNumbers.class;
				if (o.sectionNumber == 1) {
					theActivity = SorSectionA.class;
				} else if (o.sectionNumber == 2) {
					theActivity = SorSectionB.class;
				} else if (o.sectionNumber == 3) {
					// Same condition that adds Section C to the list in onPostExecute.
					if (province == 2
							|| hss.equalsIgnoreCase("Y")
							|| dangerous.equalsIgnoreCase("Y")) {
						theActivity = SorSectionC.class;
					}
				} else if (o.sectionNumber == 4) {
					theActivity = SorSectionD.class;
				}

				// sections after A are locked until A is done, and stay locked when the
				// school agrees with the baseline results or is disqualified
				if (o.sectionNumber > 1 && (infoCorrect || !sectionAReady || !qualified)) {
					// Checks run in priority order: disqualification, then agreement with the
					// baseline, then missing Section A. For example, qualified=false and
					// infoCorrect=true shows only the disqualified message.
					if (!qualified) {
						Toast.makeText(
								getBaseContext(),
								"You cannot Update this section as the School is Disqualified",
								Toast.LENGTH_LONG).show();
					} else if (infoCorrect) {
						Toast.makeText(
								getBaseContext(),
								"You cannot Update this section as You Agree with Baseline Survey Results",
								Toast.LENGTH_LONG).show();
					} else if (!sectionAReady) {
						Toast.makeText(getBaseContext(),
								"Please first Complete Section A to continue",
								Toast.LENGTH_LONG).show();
					}
				} else {

					Intent intent = new Intent(getApplicationContext(),
							theActivity);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					// With CLEAR_TOP, an existing instance of the target in the task has the
					// activities above it removed.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Passes on the same six extras this screen received, so each section screen
					// works on the same school.
					intent.putExtra("SchoolId", schoolId);
					intent.putExtra("School", schoolName);
					intent.putExtra("Code", code);
					intent.putExtra("Province", province);
					intent.putExtra("Hss", hss);
					intent.putExtra("Dangerous", dangerous);
					SorSections.this.startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		if (App.userId.equalsIgnoreCase("")) {
			finish();
		}

		// AppUtil decides whether a prompt is due and shows it over this activity.
		if (AppUtil.shouldPrompt(getBaseContext())) {
			AppUtil.showPrompt(getBaseContext(), this);
		}

		// The dialog opens before the task starts and is dismissed in onPostExecute. Reloading on
		// every resume makes sections saved in child screens show as done on return.
		this.loadingDialog = LoadingDialog.show(SorSections.this);
		new LoadSectionsTask().execute();

		AppUtil.checkPermissions(this, this);
	}

	/**
	 * One list row. selected means the section's file exists and is readable, and it only changes
	 * the row background.
	 */
	public class SectionItem {
		public int sectionNumber;
		public String title;
		public boolean selected;

		public SectionItem(int number, String title, boolean selected) {
			sectionNumber = number;
			this.title = title;
			this.selected = selected;
		}

		@Override
		public String toString() {
			return title;
		}
	}

	/**
	 * Draws each row with a background chosen by the row's parity and its selected state.
	 */
	public class SectionAdapter extends ArrayAdapter<SorSections.SectionItem> {

		public Context context;

		public SectionAdapter(Context context, int resourceId,
				int textViewResourceId,
				List<SorSections.SectionItem> objects) {
			super(context, resourceId, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			SorSections.SectionItem o = getItem(position);

			// Reassigns the activity's m_inflater from the adapter's context on every call.
			m_inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			// Reuses a recycled row when one is given; its ViewHolder is kept in the view tag.
			if (convertView == null) {
				convertView = m_inflater.inflate(
						R.layout.survey_sections_list_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// Example: position 2 selected gives list_even_row_selected; position 3 not selected
			// gives list_odd_row.
			if (o.selected) {
				if (position % 2 == 0) {
					convertView
							.setBackgroundResource(R.drawable.list_even_row_selected);
				} else {
					convertView
							.setBackgroundResource(R.drawable.list_odd_row_selected);
				}
			} else {
				if (position % 2 == 0) {
					convertView
							.setBackgroundResource(R.drawable.list_even_row);
				} else {
					convertView.setBackgroundResource(R.drawable.list_odd_row);
				}
			}

			// Puts the section number on the row as its content description.
			convertView.setContentDescription(String.valueOf(o.sectionNumber));
			holder.getLabel().setText(o.title);
			return convertView;
		}

		public class ViewHolder {
			public View mView;
			public TextView text = null;

			public ViewHolder(View v) {
				mView = v;
			}

			/**
			 * Finds the label once per row view and then returns the cached TextView.
			 */
			public TextView getLabel() {
				if (text == null) {
					text = (TextView) mView.findViewById(R.id.tvSection);
				}
				return text;
			}
		}

	}

	/**
	 * Does the file read in the background; list building and UI updates happen in onPostExecute
	 * on the main thread.
	 */
	public class LoadSectionsTask extends AsyncTask<Void, Void, String> {

		@Override
		public String doInBackground(Void... arg0) {
			// Any read or parse failure is swallowed, so infoCorrect and qualified keep their
			// previous values.
			try {
				String root = Environment.getExternalStorageDirectory()
						.toString();
				String newFolder = "humqadam";
				final String destPath = root + File.separator + newFolder
						+ File.separator + "SOR" + code + File.separator;
				File myNewFolder = new File(destPath);
				myNewFolder.mkdirs();

				File file = new File(destPath, "section1.txt");
				if (file.exists()) {
					StringBuilder text = new StringBuilder("");
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;

					// Joins the lines without newlines before parsing the whole text as one JSON
					// object.
					while ((line = br.readLine()) != null) {
						text.append(line);
					}
					br.close();
					if (!text.toString().equalsIgnoreCase("")) {
						JSONObject json = new JSONObject(text.toString());
						Iterator<?> keys = json.keys();

						// Goes through every key but acts only on InfoCorrect and Qualified,
						// ignoring case; all other keys are skipped.
						while (keys.hasNext()) {
							String key = (String) keys.next();
							String value = json.getString(key);
							if (key.equalsIgnoreCase("InfoCorrect")) {
								if (value.equalsIgnoreCase("Y")) {
									infoCorrect = true;
								} else {
									infoCorrect = false;
								}
							}

							if (key.equalsIgnoreCase("Qualified")) {
								if (value.equalsIgnoreCase("Y")) {
									qualified = true;
								} else {
									qualified = false;
								}
							}
						}
					}
				}

			} catch (Exception ex) {

			}

			return "";
		}

		@Override
		public void onPostExecute(String response) {
			SorSections.this.sections.clear();

			String root = Environment.getExternalStorageDirectory().toString();
			String newFolder = "humqadam";
			final String destPath = root + File.separator + newFolder
					+ File.separator + "SOR" + code + File.separator;
			File myNewFolder = new File(destPath);
			myNewFolder.mkdirs();

			boolean complete = true;

			// This local array shadows the field of the same name, which is why the row list is
			// reached through SorSections.this.sections.
			String sections[][] = { { "1", "Section A:\nAgreement with Baseline Results" },
					{ "2", "Section B:\nDisagreement with Baseline Results" },
					{ "4", "Section D:\nOther" } };

			// Without this condition there are three rows (A, B, D); with it there are four,
			// Section C included.
			if (province == 2
					|| hss.equalsIgnoreCase("Y")
					|| dangerous.equalsIgnoreCase("Y")) {
				String sectionsWithRehab[][] = { { "1", "Section A:\nAgreement with Baseline Results" },
						{ "2", "Section B:\nDisagreement with Baseline Results" },
						{ "3", "Section C:\nRehabilitation" },
						{ "4", "Section D:\nOther" } };

				sections = sectionsWithRehab;
			}

			// Each row checks sectionN.txt, with N taken from the first column; for example {"3",
			// ...} checks section3.txt. complete stays true only if every listed file exists and
			// is readable.
			for (int i = 0; i < sections.length; i++) {
				File file = new File(destPath, "section" + sections[i][0]
						+ ".txt");
				boolean ok;
				if (file.exists() && file.canRead()) {
					ok = true;
				} else {
					ok = false;
				}
				if (!ok) {
					complete = false;
				}
				// Index 0 is section 1 in both arrays, so this tests Section A.
				if (i == 0 && ok) {
					sectionAReady = true;
				}
				SorSections.SectionItem o = new SorSections.SectionItem(
						Integer.valueOf(sections[i][0]), sections[i][1],
						ok);
				SorSections.this.sections.add(o);
			}
			m_adapter.notifyDataSetChanged();
			Button button = (Button) findViewById(R.id.btnCompleted);
			// Shows the Completed button only when all listed sections have files.
			button.setVisibility(complete ? View.VISIBLE : View.GONE);
			
			// Errors from closing the dialog are ignored, so the list still shows.
			try {
				loadingDialog.hide();
				loadingDialog.dismiss();
			} catch (Exception e) {
				
			}
		}
	}

}
