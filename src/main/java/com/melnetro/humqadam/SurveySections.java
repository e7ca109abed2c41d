/*
 * Lists the survey sections for one school and marks each as done when its section file exists in
 * that school's EMIS folder on external storage. onCreate reads the school extras, binds the
 * shared sections vector to the list, and routes taps to a screen per section. Each onResume shows
 * a loading dialog and runs SectionsFetchTask, which reads the saved login response off the UI
 * thread and then rebuilds and sorts the sections. Once every section has its file, the completed
 * button appears; markCompleted then writes a completed.txt JSON record with school, code,
 * location and time.
 */
package com.melnetro.humqadam;

import android.annotation.SuppressLint;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.AppUtil;

/**
 * Needed because getView inflates rows with a null parent.
 */
@SuppressLint("InflateParams")
public class SurveySections extends BaseActivity {
    /**
     * Shown in onResume before each fetch and hidden and dismissed at the end of onPostExecute.
     */
    public LoadingDialog progressDialog;
    /**
     * Taken from the SchoolId extra, 0 when the extra is missing.
     */
    public int schoolId;
    public String schoolName, emisCode;
	/**
	 * Set in onCreate, then reassigned on every getView call.
	 */
	public LayoutInflater inflater;
    /**
     * Backing list of the adapter; cleared and refilled on each successful fetch, so the UI shows
     * changes only after notifyDataSetChanged.
     */
    public Vector<Section> sections;
    public SectionAdapter adapter;

    /**
     * One list row built from a JSON entry; completed is fixed when the row is built from whether
     * its section file was readable at that moment.
     */
    public class Section implements Comparator<Section>, Comparable<Section> {
    	public int id, position;
    	public String name, type;
    	public boolean completed;
    	
    	public Section(int i, String n, String t, int p, boolean c) {
    		id = i; name = n; type = t; position = p; completed = c;
    	}
    	
    	/**
    	 * Ascending by position, used by Collections.sort in onPostExecute: positions 3, 1, 2
    	 * become 1, 2, 3.
    	 */
    	@Override
    	public int compareTo(Section o) {
            if (this.position > o.position) {
                return 1;
            } else if (this.position < o.position) {
                return -1;
            } else {
                return 0;
            }
    	}

    	/**
    	 * The reverse order: compare(a at position 1, b at position 2) returns 1, so b sorts
    	 * first.
    	 */
    	@Override
    	public int compare(Section o1, Section o2) {
            if (o1.position > o2.position) {
                return -1;
            } else if (o1.position < o2.position) {
                return 1;
            } else {
                return 0;
            }
    	}
    	
		@Override
		public String toString() {
			// For example a section named Teachers at position 2 prints as "2 : Teachers".
			return position + " : " + name;
		}
    }
    
    public class SectionAdapter extends ArrayAdapter<Section> {
        public Context context;
        /**
         * Caches the label lookup per row view so recycled rows skip findViewById.
         */
        public class ViewHolder {
            public View itemView;
            public TextView label = null;

            public ViewHolder(View view) {
                itemView = view;
            }

            public TextView getLabel() {
                // Only the first call searches the view tree; later calls return the stored
                // TextView.
                if (label == null) {
                    label = (TextView) itemView.findViewById(R.id.tvSection);
                }
                return (label);
            }
        }

        public SectionAdapter(Context context, int resource, int textViewResourceId, List<Section> objects) {
            super(context, resource, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Section s = getItem(position);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder;
            // New rows get a holder stored in the tag; recycled rows get it back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.survey_sections_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The background depends on completion and row parity: row 0 completed gets
            // list_even_row_selected, row 3 not completed gets list_odd_row.
            if (s.completed == true) {
            	convertView.setBackgroundResource(position % 2 == 0 ? 
            			R.drawable.list_even_row_selected : R.drawable.list_odd_row_selected);
            } else {
                convertView.setBackgroundResource(position % 2 == 0 ? 
                		R.drawable.list_even_row : R.drawable.list_odd_row);
            }
            // The row's content description carries the section id as text.
            convertView.setContentDescription(String.valueOf(s.id));
            holder.getLabel().setText(s.name);
            return convertView;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it asks for confirmation first, and No
     * closes the dialog without writing anything.
     */
    public void markCompleted(View view) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    	builder.setMessage("Are you sure, You want to mark this Survey as Completed?")
           	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        		@Override
        		public void onClick(DialogInterface dialog, int which) { 
                    // The same EMIS folder where onPostExecute looks for the sectionN.txt files.
                    String path = Environment.getExternalStorageDirectory().toString() + 
                    		File.separator + "humqadam" + File.separator + "EMIS" + 
                    		emisCode + File.separator;
                	File emisDir = new File(path);
                    // The result of mkdirs is ignored; if the folder cannot be made, FileWriter
                    // throws and the error toast shows.
                    emisDir.mkdirs();
                    try {
                    	SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", 
                    			Locale.getDefault());
                        String date = f.format(new Date());
                        File file = new File(path, "completed.txt");
                        JSONObject audit = new JSONObject();
                        audit.put("School", String.valueOf(schoolId));
                        audit.put("Code", emisCode);
                        // GPS values are preferred; an empty GPS latitude switches latitude and
                        // provider to the network values, while longitude checks the GPS longitude
                        // on its own.
                        String latitude = App.gpsLatitude.equalsIgnoreCase("")? App.networkLatitude : App.gpsLatitude;
                        String longitude = App.gpsLongitude.equalsIgnoreCase("")? App.networkLongitude : App.gpsLongitude;
                        String locProvider = App.gpsLatitude.equalsIgnoreCase("")? "Network" : "GPS";
                        audit.put("Latitude", latitude);
                        audit.put("Longitude", longitude);
                        audit.put("LocationProvider", locProvider);
                        audit.put("DateTime", date);
                        // FileWriter replaces any earlier completed.txt rather than appending.
                        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                        writer.write(audit.toString());
                        writer.close();
	                    Toast.makeText(getBaseContext(), 
	                    		"The selected School Baseline Survey has been Marked as Completed", 
	                    		Toast.LENGTH_LONG).show();
	                    // Closing happens only after a successful write; on any exception the
	                    // activity stays open so the user can try again.
	                    finish();
                    } catch (Exception e) {
                        Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                    }
        		}
    	   }).setNegativeButton(android.R.string.no, null).show();
    }

    @Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
        setContentView(R.layout.survey_sections);
        // finish() does not return from this method, so the setup below still runs before the
        // activity closes.
        if (App.userId.equalsIgnoreCase("")) {
        	finish();
        }

        Intent i = getIntent();
        schoolId = i.getIntExtra("SchoolId", 0);
        schoolName = i.getStringExtra("School");
        emisCode = i.getStringExtra("Code");
        TextView tv = (TextView) findViewById(R.id.tvSchool);
        tv.setText(schoolName);
        tv = (TextView) findViewById(R.id.tvCode);
        tv.setText("EMIS CODE: " + emisCode);

        inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        sections = new Vector<Section>();
        // The adapter wraps the sections vector directly, so later changes to the vector show up
        // after notifyDataSetChanged.
        adapter = new SectionAdapter(this, R.layout.survey_sections_list_item, R.id.tvSection, sections);
        ListView listView = (ListView) findViewById(R.id.lvSections);
        listView.setAdapter(adapter);

    	final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Section s = adapter.getItem(position);
				Intent intent = null;
				// A type of V in any case opens the dynamic screen whatever the id; otherwise only
				// the listed ids are routed, for example id 4 goes to SurveyStudentEnrolment, id 3
				// keeps the default SurveyTeacherNumbers, and id 7 only shows the toast.
				if (s.type.equalsIgnoreCase("V")) {
		            intent = new Intent(getApplicationContext(), SurveySectionDynamic.class);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else if (s.id == 3 || s.id == 4 || s.id == 5 || s.id == 13 || s.id == 14 || 
					       s.id == 15 || s.id == 16) {
					Class<?> cls = SurveyTeacherNumbers.class;
					if (s.id == 4) cls =  SurveyStudentEnrolment.class;
					else if (s.id == 5) cls =  SurveyStudentNumbers.class;
					else if (s.id == 13) cls =  SurveyRoomConditions.class;
					else if (s.id == 14) cls =  SurveySchoolFacilities.class;
					else if (s.id == 15) cls =  SurveyCheckList.class;
					else if (s.id == 16) cls =  SurveyDeclaration.class;
		            intent = new Intent(getApplicationContext(), cls);
		            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				} else {				
		        	Toast.makeText(getBaseContext(), "This Survey Section is Not available" +
		        			" at the moment.", Toast.LENGTH_LONG).show();
		            return;
				}
				// Every routed screen gets the same school context plus the tapped section's id
				// and name.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.putExtra("SchoolId", schoolId);
	            intent.putExtra("School", schoolName);
	            intent.putExtra("Code", emisCode);
	            intent.putExtra("SectionId", s.id);
	            intent.putExtra("Section", s.name);
	            startActivity(intent);
	        }
	    };

	    listView.setOnItemClickListener(listener);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (App.userId.equalsIgnoreCase("")) {
        	this.finish();
        }
        // Same base context check and prompt on every resume, before the sections reload.
        if (AppUtil.shouldPrompt(getBaseContext())) {
        	AppUtil.showPrompt(getBaseContext(), this);
        }
        // A new fetch starts on every resume, so returning from a section screen refreshes the
        // completion marks.
        progressDialog = LoadingDialog.show(this);
    	new SectionsFetchTask().execute();
		AppUtil.checkPermissions(this, this);
    }

    /**
     * Turns the stored login response into a small status JSON string that onPostExecute parses on
     * the UI thread.
     */
    public class SectionsFetchTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... c) {
        	try {
        		// The built responses use single quotes, which the org.json parser accepts.
        		String resp = "";
                String path = Environment.getExternalStorageDirectory().toString() + 
                		File.separator + "humqadam" + File.separator;
            	File rootDir = new File(path);
                rootDir.mkdirs();
    	        // The login response is read from internal storage; a missing file throws and ends
    	        // in the re-login error.
    	        File dataFile = new File(getFilesDir(), "login.txt");
                StringBuilder fbuilder = new StringBuilder("");
                BufferedReader breader = new BufferedReader(new FileReader(dataFile));
                String fline;
                // Lines are joined with no separator, so the JSON is parsed as one string.
                while ((fline = breader.readLine()) != null) {
                	fbuilder.append(fline);
                }
                breader.close();
                if (!fbuilder.toString().equalsIgnoreCase("")) {
	                JSONObject loginResp = new JSONObject(fbuilder.toString());
	                // A missing Status or Sections key throws JSONException, which the catch below
	                // turns into the same re-login error.
	                if (loginResp.getString("Status").equalsIgnoreCase("OK")) {
	            		resp = "{'Status':'OK','Sections':" + loginResp.getJSONArray("Sections").toString() + "}";
	                } else {
	                	resp = "{'Status':'ERROR','Message':'Please re-login in the App!'}";
	                }
                } else {
                	resp = "{'Status':'ERROR','Message':'Please re-login in the App!'}";
                }
                return resp;
            } catch (Exception e) {
            	// Any failure, from file reading or JSON parsing, yields the same re-login
            	// message, so the activity closes in onPostExecute.
            	return "{'Status':'ERROR','Message':'Please re-login in the App!'}";
			}
        }

        @Override
        public void onPostExecute(String result) {
			try {
	        	JSONObject response = new JSONObject(result);
	        	if (response.getString("Status").equalsIgnoreCase("OK")) {
	            	JSONArray s = response.getJSONArray("Sections");
	            	// An empty Sections array closes the activity with a message instead of
	            	// showing an empty list.
	            	if (s.length() != 0) {
	            		// Clearing first stops repeated resumes from adding the same sections
	            		// again.
	            		sections.clear();
	                    String path = Environment.getExternalStorageDirectory().toString() + 
	                    		File.separator + "humqadam" + File.separator + "EMIS" + 
	                    		emisCode + File.separator;
	                	File emisDir = new File(path);
	                    emisDir.mkdirs();
	                    // a section counts as completed once its data file has been saved
	                	boolean allCompleted = true;
		            	for (int i = 0; i < s.length(); i++) {
		            		// Id and Position arrive as strings and are converted to numbers here.
		            		int id = Integer.valueOf(s.getJSONObject(i).getString("Id"));
		                    File file = new File(path, "section" + id + ".txt");
		                	boolean completed = file.exists() && file.canRead();
		                	if (completed == false) {
		                		allCompleted = false;
		                	}
		                	Section section = new Section(id, s.getJSONObject(i).getString("Name"), 
		            				s.getJSONObject(i).getString("Type"), 
		            				Integer.valueOf(s.getJSONObject(i).getString("Position")), 
		            				completed);
		                	sections.add(section);
		            	}
		            	// Sorted by position after loading, whatever order the JSON had.
		            	Collections.sort(sections);
		            	adapter.notifyDataSetChanged();		                    
		            	// The button is only made visible here when every section in the array has
		            	// its file.
		            	if (allCompleted == true) {
		            		Button cb = (Button) findViewById(R.id.btnCompleted);
		            		cb.setVisibility(View.VISIBLE);
		            	}
	            	} else {
	                	Toast.makeText(getBaseContext(), "No Survey Section Defined in the System.", Toast.LENGTH_LONG).show();
	                	finish();
	            	}
	        	} else {
	            	Toast.makeText(getBaseContext(), response.getString("Message"), Toast.LENGTH_LONG).show();
	            	finish();
	        	}
			} catch (JSONException e) {
		    	Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
		    	finish();
			}
			// Errors while hiding or dismissing the dialog are swallowed so they cannot affect the
			// result already shown.
			try {
	            progressDialog.hide();
	            progressDialog.dismiss();
			} catch (Exception e) {}
        }
    }
}
