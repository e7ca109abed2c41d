/*
 * Screen for adding a member to a school: it reads the school's details and its current member
 * list from the launching intent, fills a designation spinner from a locally saved login response,
 * and checks the form before saving. The save runs in a background task. It rejects a name and
 * designation pair already present for the same type. Offline, it writes the member to its own
 * JSON file on external storage. Online, it posts to a server endpoint. On an OK result the member
 * list is written to a file named by the code and the activity finishes with RESULT_OK. Both tasks
 * close the shared progressDialog field when they end.
 */
package com.melnetro.humqadam;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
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
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.LoadingDialog;
import unnamed.WebClient;
import unnamed.AppUtil;

public class SchoolMember extends BaseActivity {
    public String School = "-";
    public String Code = "-";
    public String TypeId = "";
    /**
     * Stays 0 when the intent has no SchoolId extra.
     */
    public int SchoolId = 0;
    public ArrayAdapter<BoqItem> designationAdapter;
    /**
     * JSON array text of the existing members, read by SaveMemberTask for the duplicate check and
     * for the offline result.
     */
    public String Members = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_member);

        // finish() does not return from onCreate, so the setup below still runs for a logged-out
        // user.
        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }

        Intent pIntent = getIntent();
        SchoolId = pIntent.getIntExtra("SchoolId", 0);
        // getStringExtra returns null for a missing extra, so these fields can be null;
        // SaveMemberTask checks Members for null.
        School = pIntent.getStringExtra("School");
        Code = pIntent.getStringExtra("Code");
        TypeId = pIntent.getStringExtra("TypeId");
        Members = pIntent.getStringExtra("Members");

        TextView tvSchool = (TextView) findViewById(R.id.tvSchool);
        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        TextView tvType = (TextView) findViewById(R.id.tvType);

        tvSchool.setText(School);
        tvCode.setText("EMIS CODE: " + Code);

        String type = pIntent.getStringExtra("Type");
        tvType.setText(type);

        designationAdapter = new ArrayAdapter<BoqItem>(this, R.layout.spinner);
        designationAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        // Placeholder with an empty id; save() treats an empty designation id as nothing selected.
        designationAdapter.add(new BoqItem("", "Select Designation"));
        Spinner designationSpinner = (Spinner) findViewById(R.id.spnrDesignation);
        designationSpinner.setAdapter(designationAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the dialog is shown and
        // designations are reloaded each time. The dialog is kept in a field so the task can close
        // it.
        progressDialog = LoadingDialog.show(SchoolMember.this);
        new LoadDesignationsTask().execute();
    }

    public LoadingDialog progressDialog;

    public void save(View v) {
        String Name = ((EditText) findViewById(R.id.etName)).getText().toString();
        String Phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
        Spinner spnrDesignation = (Spinner) findViewById(R.id.spnrDesignation);
        // The spinner position indexes the adapter directly; position 0 is the placeholder, whose
        // id is empty.
        String Designation = designationAdapter.getItem(spnrDesignation.getSelectedItemPosition()).getId().toString();

        if (Name.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Member Name.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etName)).requestFocus();
        } else if (Designation.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Designation.", Toast.LENGTH_SHORT).show();
            spnrDesignation.requestFocus();
        } else {
            // Disabling the button stops a second submit while the task runs; each error path in
            // onPostExecute turns it back on.
            findViewById(R.id.btnSave).setEnabled(false);
            progressDialog = LoadingDialog.show(SchoolMember.this);
            new SaveMemberTask().execute(Name, Phone, Designation);
        }
    }

    public class LoadDesignationsTask extends AsyncTask<Void, Void, String> {
        @Override
        public String doInBackground(Void... params) {
            String loginData = "";
            try {
                String baseFileDir = Environment
                        .getExternalStorageDirectory().toString();
                String slash = File.separator;
                baseFileDir += slash + "humqadam" + slash;
                File baseDirFile = new File(baseFileDir);
                baseDirFile.mkdirs();

                // Reads the login response from the app's internal files directory, joining its
                // lines without separators. Any failure leaves loginData empty.
                File file = new File(getFilesDir(), "login.txt");
                StringBuilder text = new StringBuilder("");

                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                loginData = text.toString();
            } catch (Exception e) {
            }

            return loginData;
        }

        @Override
        public void onPostExecute(String loginData) {
            try {
                // Clearing and re-adding the placeholder keeps repeated onStart calls from
                // stacking duplicate entries.
                designationAdapter.clear();
                designationAdapter.add(new BoqItem("", "Select Designation"));

                // An empty or bad string throws here and is ignored, which leaves only the
                // placeholder in the spinner.
                JSONObject details = new JSONObject(loginData);
                String Status = details.getString("Status");
                if (Status.equalsIgnoreCase("OK")) {
                    String designations = details.getJSONObject("Designations").toString();
                    // Designations is a JSON object; its text is turned into items by
                    // BoqItem.parseList.
                    designationAdapter.addAll(BoqItem.parseList(designations));
                }
            } catch (Exception e) {
            }

            try {
                // Exceptions from closing the dialog are ignored.
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    public class SaveMemberTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... szItems) {
            // Starts as an empty array so the offline branch can still append when no member list
            // was passed in.
            JSONArray members = new JSONArray();

            try {
                if (Members != null && !Members.equalsIgnoreCase("")) {
                    members = new JSONArray(Members);

                    for (int m = 0; m < members.length(); m++) {
                        String name = members.getJSONObject(m).getString("Name");
                        String type = members.getJSONObject(m).getString("Type");
                        String designation = members.getJSONObject(m).getString("Designation");

                        // A duplicate needs the same type, a case-insensitive name match and the
                        // same designation id. For example, an entry with Type "2", Name "Head"
                        // and Designation "5" blocks the input "head" with designation "5" when
                        // TypeId is "2".
                        if (type.equalsIgnoreCase(TypeId)) {
                            if (name.equalsIgnoreCase(szItems[0]) && designation.equalsIgnoreCase(szItems[2])) {
                                // Single-quoted JSON; the org.json parser accepts it in
                                // onPostExecute.
                                return "{'Status':'ERROR','Message':'A Member with same Name/Designation/Phone already exists!'}";
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reached when Members is not a JSON array or an entry lacks Name, Type or
                // Designation.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }

            if (!AppUtil.isConnected(getBaseContext())) {
                /**
                 * Store data in file
                 * */
                try {
                    String pattern = "yyyy-MM-dd HH:mm:ss";
                    SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
                    String dateTime = formatter.format(new Date());
                    // The current time in milliseconds serves as both the member Id and the file
                    // name.
                    String memberId = String.valueOf(System.currentTimeMillis());

                    JSONObject member = new JSONObject();
                    member.put("Id", memberId);
                    member.put("School", SchoolId);
                    member.put("Type", TypeId);
                    member.put("Name", szItems[0]);
                    member.put("Phone", szItems[1]);
                    member.put("Designation", szItems[2]);
                    member.put("DateTime", dateTime);

                    // file path
                    String baseFileDir = Environment
                            .getExternalStorageDirectory().toString();
                    String slash = File.separator;
                    // Each offline member goes into its own file under the school-members folder
                    // on external storage.
                    baseFileDir += slash + "humqadam" + slash + "school-members" + slash;

                    File baseDirFile = new File(baseFileDir);
                    baseDirFile.mkdirs();

                    // data object
                    File memberFile = new File(baseDirFile, memberId + ".txt");
                    BufferedWriter file = new BufferedWriter(new FileWriter(memberFile));
                    file.write(member.toString());
                    file.close();

                    // This copy leaves out School and DateTime and is appended to the in-memory
                    // list, so the result carries the whole list including the new member.
                    JSONObject memberNew = new JSONObject();
                    memberNew.put("Id", memberId);
                    memberNew.put("Type", TypeId);
                    memberNew.put("Name", szItems[0]);
                    memberNew.put("Phone", szItems[1]);
                    memberNew.put("Designation", szItems[2]);
                    members.put(memberNew);

                    // Built with the Status, Message and Members keys that onPostExecute reads, so
                    // offline and online results are handled alike.
                    return "{'Status':'OK','Message':'Member Added successfully!','Members':" + members.toString() + "}";
                } catch (Exception e) {
                    return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                }
            } else {
                /**
                 * We have Internet/Wi-Fi, send data to server
                 * */
                ContentValues params = new ContentValues();
                // ContentValues gets the school id as a string, like the other fields.
                params.put("School", String.valueOf(SchoolId));
                params.put("Type", TypeId);
                params.put("Name", szItems[0]);
                params.put("Phone", szItems[1]);
                params.put("Designation", szItems[2]);

                // The server's reply string goes straight to onPostExecute, which parses it as
                // JSON.
                return WebClient.post("save-school-member.php", params);
            }
        }

        @Override
        public void onPostExecute(String result) {
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            try {
                JSONObject memberInfo = new JSONObject(result);
                String status = memberInfo.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), memberInfo.getString("Message"), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), memberInfo.getString("Message"), Toast.LENGTH_LONG).show();
                    // Returning here keeps the activity open so the user can correct the entry.
                    findViewById(R.id.btnSave).setEnabled(true);
                    return;
                }

                try {
                    // file path
                    String baseFileDir = Environment
                            .getExternalStorageDirectory().toString();
                    String slash = File.separator;
                    baseFileDir += slash + "humqadam" + slash + "members" + slash;

                    File baseDirFile = new File(baseFileDir);
                    baseDirFile.mkdirs();

                    // data object
                    File memberFile = new File(baseDirFile, Code + ".txt");
                    BufferedWriter file = new BufferedWriter(new FileWriter(memberFile));
                    // On Android, getString on an array value returns the array's JSON text.
                    file.write(memberInfo.getString("Members"));
                    file.close();
                } catch (Exception e) {
                }

                Intent pIntent = new Intent();
                // Tells the launching activity that the save succeeded.
                setResult(RESULT_OK, pIntent);
                finish();
            } catch (JSONException e) {
                // Reached when the result is not valid JSON or lacks Status or Message; the button
                // is turned back on for another try.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                findViewById(R.id.btnSave).setEnabled(true);
                return;
            }
        }
    }
}
