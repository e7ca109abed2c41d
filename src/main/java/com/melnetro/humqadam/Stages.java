/*
 * Shows the construction stages of one school block as a tappable tree and opens the chosen
 * stage's inspection screen. onCreate copies the school and block details from the launching
 * intent, onStart starts SchoolStagesLoader once, and the loader gets the stage list from the
 * server or, offline, from a cached block file or the stored login data. onPostExecute turns the
 * flat list into root stages plus a map from each root id to its children, which StageListAdapter
 * renders as groups and child rows; deeper levels are built on demand inside a child row when it
 * is tapped. Tapping a stage whose child count is zero starts the inspection activity picked by
 * inspectionType, forwards the block details and closes this screen.
 */
package com.melnetro.humqadam;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.WebClient;
import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.LoadingDialog;

/**
 * Holds the block context in public fields that the loader and the click listeners read.
 * allStages, rootStages and stagesByParent are filled only by SchoolStagesLoader.onPostExecute.
 */
public class Stages extends BaseActivity {

    /**
     * Created in onStart before the loader runs and dismissed at the end of onPostExecute. While
     * it is showing, onStart does not start a second load.
     */
    public LoadingDialog loadingDialog;
    public int schoolId, provinceId, districtId, blocks, blockId;
    public String schoolName, code, storey, work, design, blockName, members, cdcMembers, allUsers, workStartDate;
    public String workEndDate, workProgress, inspectionType;
    public ExpandableListView expandableList;
    /**
     * Keyed by root stage id. The loader puts one sorted child list for every root, an empty list
     * for roots without children, so the adapter never looks up a missing key for a valid group.
     */
    public Map<Integer, List<Stage>> stagesByParent;
    public List<Stage> rootStages;
    /**
     * Every stage from the reply, in ascending position order. It is scanned by parentId to build
     * sub-lists for deeper stages when a child row is tapped. A size of zero is how onStart tells
     * that nothing has been loaded yet.
     */
    public Vector<Stage> allStages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stages);
        // An empty user id is treated as no session, so the screen is asked to close.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        Intent intent = getIntent();
        // Missing int extras fall back to 0, except Blocks and BlockId, which default to 1. Work,
        // design and storey are read again by the offline branch of the loader to choose which
        // stored array to use.
        schoolId = intent.getIntExtra("SchoolId", 0);
        schoolName = intent.getStringExtra("School");
        provinceId = intent.getIntExtra("Province", 0);
        districtId = intent.getIntExtra("District", 0);
        code = intent.getStringExtra("Code");
        blocks = intent.getIntExtra("Blocks", 1);
        blockId = intent.getIntExtra("BlockId", 1);
        blockName = intent.getStringExtra("Block");
        storey = intent.getStringExtra("Storey");
        design = intent.getStringExtra("Design");
        work = intent.getStringExtra("Work");
        members = intent.getStringExtra("Members");
        cdcMembers = intent.getStringExtra("CdcMembers");
        allUsers = intent.getStringExtra("AllUsers");
        inspectionType = intent.getStringExtra("InspectionType");
        workStartDate = intent.getStringExtra("WorkStartDate");
        workEndDate = intent.getStringExtra("WorkEndDate");
        workProgress = intent.getStringExtra("WorkProgress");

        TextView tvSchool = (TextView) findViewById(R.id.tvSchool);
        tvSchool.setText(schoolName);
        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        tvCode.setText("EMIS CODE: " + code);
        TextView tvBlock = (TextView) findViewById(R.id.tvBlock);
        tvBlock.setText(blockName);
        // Starts empty here so that the size check in onStart triggers the first load.
        allStages = new Vector<Stage>();
        allStages.clear();

        expandableList = (ExpandableListView) findViewById(R.id.elvStages);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }
        // Sync runs only when AppUtil.isConnected reports a connection; an offline resume skips
        // it.
        if (AppUtil.isConnected(getBaseContext())) {
            AppUtil.syncData(getBaseContext(), this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (allStages.size() == 0 && (loadingDialog == null || !loadingDialog.isShowing())) { // none loaded and none loading
            // The dialog is shown before the task starts, so a second onStart that comes before
            // the load ends sees it showing and does not start another loader.
            loadingDialog = LoadingDialog.show(this);
            new SchoolStagesLoader().execute();
        }
    }

    /**
     * Runs the stage lookup off the main thread and returns one of three JSON strings: the server
     * reply, a reply rebuilt from a cached or stored array, or an ERROR object carrying a Message
     * for the user.
     */
    public class SchoolStagesLoader extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {
            // A server reply is used only if it parses and its Status is OK in any letter case. A
            // parse failure or any other status falls through to the offline sources below.
            if (AppUtil.isConnected(getBaseContext())) {
                ContentValues data = new ContentValues();
                data.put("School", String.valueOf(schoolId));
                data.put("Block", String.valueOf(blockId));
                String result = WebClient.post("get-school-stages.php", data);
                try {
                    JSONObject stagesResult = new JSONObject(result);
                    String status = stagesResult.getString("Status");
                    if (status.equalsIgnoreCase("OK")) {
                        return result;
                    }
                } catch (JSONException e) {
                }
            }
            // Offline: use the cached school file, else the stage list stored with the login data
            try {
                // The per-block cache lives at humqadam/schools/<code>-<blockId>.txt under
                // external storage, the same name onPostExecute writes. For code 1234 and block 3
                // the loader reads 1234-3.txt and keeps arrayName as Stages, because that file
                // holds a full stages reply.
                String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "schools" + File.separator;
                File file = new File(path);
                file.mkdirs();
                String arrayName = "Stages";
                file = new File(path, code + "-" + String.valueOf(blockId) + ".txt");
                // Without a cache file, the stages come from login.txt in the app's private files
                // directory. The array to read depends on work first, then design, then storey.
                // For example, work N, design B and storey D selects BsStages, because design is
                // tested before storey. With no match on any field, SsStages is used.
                if (!file.exists()) {
                    path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
                    file = new File(path);
                    file.mkdirs();
                    file = new File(getFilesDir(), "login.txt");
                    if (work.equalsIgnoreCase("R")) {
                        arrayName = "RhStages";
                    } else if (work.equalsIgnoreCase("F")) {
                        arrayName = "RfStages";
                    } else if (design.equalsIgnoreCase("B")) {
                        arrayName = "BsStages";
                    } else if (storey.equalsIgnoreCase("D")) {
                        arrayName = "DsStages";
                    } else if (storey.equalsIgnoreCase("T")) {
                        arrayName = "TsStages";
                    } else {
                        arrayName = "SsStages";
                    }
                }
                // Lines are joined with no separator. JSON treats line breaks between tokens as
                // whitespace, so the joined text parses the same way.
                String ret = "";
                BufferedReader inputReader = new BufferedReader(new FileReader(file));
                String inputString;
                StringBuffer stringBuffer = new StringBuffer();
                while ((inputString = inputReader.readLine()) != null) {
                    stringBuffer.append(inputString);
                }
                inputReader.close();
                ret = stringBuffer.toString();
                if (!ret.equalsIgnoreCase("")) {
                    JSONObject userData = new JSONObject(ret);
                    String status = userData.getString("Status");
                    if (status.equalsIgnoreCase("OK")) {
                        // The reply is rebuilt with single quotes, which the org.json parser
                        // accepts. onPostExecute therefore sees the same shape as a server reply:
                        // a Status plus a Stages array.
                        return "{'Status':'OK','Stages':" + userData.getJSONArray(arrayName).toString() + "}";
                    }
                }
            } catch (Exception e) {

            }
            // Reached when the server is unreachable or not OK and neither offline source gives an
            // OK object containing the chosen array. Any read or parse failure above also ends
            // here.
            return "{'Status':'ERROR','Message':'Please connect to Internet first.'}";
        }

        /**
         * Runs on the main thread. On OK it caches the reply, builds the tree and wires the click
         * listeners; otherwise it shows the reply's Message or a generic error. The loading dialog
         * is dismissed in both cases.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject stagesResult = new JSONObject(result);
                String status = stagesResult.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    // The cache is written whenever a connection is present and the reply is OK.
                    // This includes a reply rebuilt from login data, which is then stored as this
                    // block's file.
                    if (AppUtil.isConnected(getBaseContext())) {
                        try {
                            String path = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "schools" + File.separator;
                            File file = new File(path);
                            file.mkdirs();
                            file = new File(path, code + "-" + String.valueOf(blockId) + ".txt");
                            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                            writer.write(result);
                            writer.close();
                        }
                        catch (Exception e) {

                        }
                    }
                    JSONArray stages = stagesResult.getJSONArray("Stages");
                    // An empty stage list leaves nothing to inspect, so the screen closes after
                    // the toast.
                    if (stages.length() == 0) {
                        Toast.makeText(getBaseContext(), "No Stage Defined in the System.", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        rootStages = new ArrayList<Stage>();
                        rootStages.clear();
                        for (int i = 0; i < stages.length(); i++) {
                            // Each field arrives as a string and is parsed to an int. A parent of
                            // 0 marks a root stage. childs is the count the server reports, and it
                            // later decides whether tapping the stage opens an inspection or a
                            // sub-list.
                            int parent = Integer.valueOf(stages.getJSONObject(i).getString("parent"));
                            int childs = Integer.valueOf(stages.getJSONObject(i).getString("childs"));
                            Stage stage = new Stage(Integer.valueOf(stages.getJSONObject(i).getString("id")), stages.getJSONObject(i).getString("name"), stages.getJSONObject(i).getString("unit"), Integer.valueOf(stages.getJSONObject(i).getString("status")), parent, childs, Integer.valueOf(stages.getJSONObject(i).getString("position")));
                            if (parent == 0) {
                                rootStages.add(stage);
                            }
                            allStages.add(stage);
                        }
                        // Both lists are sorted ascending by position through compareTo, so
                        // positions 3, 1, 2 come out as 1, 2, 3.
                        Collections.sort(rootStages);
                        Collections.sort(allStages);
                        stagesByParent = new LinkedHashMap<>();

                        // Only children of root stages go into the map, found by scanning
                        // allStages for a matching parentId. Take roots 5 and 8 and stages with
                        // parentId 5, 5 and 9: root 5 gets two children, root 8 gets an empty
                        // list, and the stage under 9 waits for the on-demand sub-list.
                        for (int p = 0; p < rootStages.size(); p++) {
                            List<Stage> children = new ArrayList<>();
                            for (int c = 0; c < allStages.size(); c++) {
                                if (allStages.get(c).parentId == rootStages.get(p).id) {
                                    children.add(allStages.get(c));
                                }
                            }
                            Collections.sort(children);
                            stagesByParent.put(rootStages.get(p).id, children);
                        }
                        final StageListAdapter adapter = new StageListAdapter(Stages.this, rootStages, stagesByParent);
                        expandableList.setAdapter(adapter);
                        // Rows draw their own arrow image in the adapter, so the list's built-in
                        // indicator is turned off.
                        expandableList.setGroupIndicator(null);
                        expandableList.setClickable(false);
                        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // A root with no children opens the inspection directly. Returning
                                // false leaves the list's default handling in place, so roots with
                                // children expand or collapse.
                                Stage stage = (Stage) adapter.getGroup(groupPosition);
                                if (stage.childCount == 0) {
                                    Intent intent = new Intent(getApplicationContext(), Inspection.class);
                                    // Inspection is the default. QA, Special and Community, in any
                                    // letter case, each pick their own activity; the other two
                                    // click handlers make the same choice.
                                    if (getInspectionType().equalsIgnoreCase("QA")) {
                                        intent = new Intent(getApplicationContext(), QaInspection.class);
                                    } else if (getInspectionType().equalsIgnoreCase("Special")) {
                                        intent = new Intent(getApplicationContext(), SpecialInspection.class);
                                    } else if (getInspectionType().equalsIgnoreCase("Community")) {
                                        intent = new Intent(getApplicationContext(), CommunityInspection.class);
                                    }
                                    // All block context received in onCreate is passed on, plus
                                    // the tapped stage's id, name and unit. Calling finish after
                                    // startActivity removes this screen from the back stack.
                                    intent.putExtra("SchoolId", schoolId);
                                    intent.putExtra("School", getSchoolName());
                                    intent.putExtra("Code", code);
                                    intent.putExtra("Province", provinceId);
                                    intent.putExtra("District", districtId);
                                    intent.putExtra("StageId", stage.id);
                                    intent.putExtra("Stage", stage.name);
                                    intent.putExtra("Unit", stage.unit);
                                    intent.putExtra("Blocks", blocks);
                                    intent.putExtra("BlockId", blockId);
                                    intent.putExtra("Block", blockName);
                                    intent.putExtra("Members", getMembers());
                                    intent.putExtra("CdcMembers", getCdcMembers());
                                    intent.putExtra("AllUsers", getAllUsers());
                                    intent.putExtra("WorkStartDate", getWorkStartDate());
                                    intent.putExtra("WorkEndDate", getWorkEndDate());
                                    intent.putExtra("WorkProgress", getWorkProgress());
                                    startActivity(intent);
                                    finish();
                                }
                                return false;
                            }
                        });

                        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                            @Override
                            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                // Leaf children open the inspection the same way groups do. A
                                // child with its own children instead toggles a sub-list built
                                // inside its row.
                                Stage stage = (Stage) adapter.getChild(groupPosition, childPosition);
                                if (stage.childCount == 0) {
                                    Intent intent = new Intent(getApplicationContext(), Inspection.class);
                                    if (getInspectionType().equalsIgnoreCase("QA")) {
                                        intent = new Intent(getApplicationContext(), QaInspection.class);
                                    } else if (getInspectionType().equalsIgnoreCase("Special")) {
                                        intent = new Intent(getApplicationContext(), SpecialInspection.class);
                                    } else if (getInspectionType().equalsIgnoreCase("Community")) {
                                        intent = new Intent(getApplicationContext(), CommunityInspection.class);
                                    }
                                    intent.putExtra("SchoolId", schoolId);
                                    intent.putExtra("School", getSchoolName());
                                    intent.putExtra("Code", code);
                                    intent.putExtra("Province", provinceId);
                                    intent.putExtra("District", districtId);
                                    intent.putExtra("StageId", stage.id);
                                    intent.putExtra("Stage", stage.name);
                                    intent.putExtra("Unit", stage.unit);
                                    intent.putExtra("Blocks", blocks);
                                    intent.putExtra("BlockId", blockId);
                                    intent.putExtra("Block", blockName);
                                    intent.putExtra("Members", getMembers());
                                    intent.putExtra("CdcMembers", getCdcMembers());
                                    intent.putExtra("AllUsers", getAllUsers());
                                    intent.putExtra("WorkStartDate", getWorkStartDate());
                                    intent.putExtra("WorkEndDate", getWorkEndDate());
                                    intent.putExtra("WorkProgress", getWorkProgress());
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // These casts depend on the stage_child_row layout. Its root
                                    // LinearLayout must hold a TableLayout first, whose first row
                                    // has the arrow ImageView at index 1, and the details
                                    // LinearLayout second.
                                    LinearLayout ll = (LinearLayout) v;
                                    TableLayout tl = (TableLayout) ll.getChildAt(0);
                                    TableRow tr = (TableRow) tl.getChildAt(0);
                                    ImageView iv = (ImageView) tr.getChildAt(1);
                                    LinearLayout rl = (LinearLayout) ll.getChildAt(1);
                                    if (rl.getVisibility() == View.GONE) {
                                        // Sub-rows are built only the first time the row is
                                        // opened; later taps just show or hide the existing views.
                                        // Children come from allStages by parentId, because
                                        // stagesByParent holds root children only.
                                        if (rl.getChildCount() == 0) {
                                            List<Stage> children = new ArrayList<>();
                                            for (int c = 0; c < allStages.size(); c++) {
                                                if (allStages.get(c).parentId == stage.id) {
                                                    children.add(allStages.get(c));
                                                }
                                            }
                                            Collections.sort(children);
                                            TextView textView;

                                            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                            for (int i = 0; i < children.size(); i++) {
                                                final LinearLayout layout = (LinearLayout) vi.inflate(R.layout.stage_sub_child_row, null);
                                                textView = (TextView) layout.findViewById(R.id.tvStage);
                                                textView.setText(children.get(i).name);
                                                textView.setTag(children.get(i));
                                                // Status -1 gets a muted background with dark text.
                                                // Otherwise status 1, status 2 and any other value
                                                // each get their own background with white text, in
                                                // shades that differ from the adapter's child rows.
                                                if (children.get(i).status == -1) {
                                                    textView.setBackgroundColor(Color.parseColor("#dcdcdc"));
                                                    textView.setTextColor(Color.parseColor("#666666"));
                                                } else {
                                                    textView.setBackgroundColor(Color.parseColor((children.get(i).status == 1 ? "#d48a1f" : (children.get(i).status == 2 ? "#6b9219" : "#b52a21"))));
                                                    textView.setTextColor(Color.parseColor("#ffffff"));
                                                }
                                                // The stage is read back from the view's tag set
                                                // just above, so each sub-row opens its own stage.
                                                // Sub-rows open an inspection whatever their child
                                                // count.
                                                textView.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Stage stage = (Stage) v.getTag();

                                                        Intent intent = new Intent(getApplicationContext(), Inspection.class);
                                                        if (getInspectionType().equalsIgnoreCase("QA")) {
                                                            intent = new Intent(getApplicationContext(), QaInspection.class);
                                                        } else if (getInspectionType().equalsIgnoreCase("Special")) {
                                                            intent = new Intent(getApplicationContext(), SpecialInspection.class);
                                                        } else if (getInspectionType().equalsIgnoreCase("Community")) {
                                                            intent = new Intent(getApplicationContext(), CommunityInspection.class);
                                                        }
                                                        intent.putExtra("SchoolId", schoolId);
                                                        intent.putExtra("School", getSchoolName());
                                                        intent.putExtra("Code", code);
                                                        intent.putExtra("Province", provinceId);
                                                        intent.putExtra("District", districtId);
                                                        intent.putExtra("StageId", stage.id);
                                                        intent.putExtra("Stage", stage.name);
                                                        intent.putExtra("Unit", stage.unit);
                                                        intent.putExtra("Blocks", blocks);
                                                        intent.putExtra("BlockId", blockId);
                                                        intent.putExtra("Block", blockName);
                                                        intent.putExtra("Members", getMembers());
                                                        intent.putExtra("CdcMembers", getCdcMembers());
                                                        intent.putExtra("AllUsers", getAllUsers());
                                                        intent.putExtra("WorkStartDate", getWorkStartDate());
                                                        intent.putExtra("WorkEndDate", getWorkEndDate());
                                                        intent.putExtra("WorkProgress", getWorkProgress());
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                                rl.addView(layout);
                                            }
                                        }
                                        iv.setImageResource(R.mipmap.down_arrow);
                                        rl.setVisibility(View.VISIBLE);
                                    } else {
                                        iv.setImageResource(R.mipmap.right_arrow);
                                        rl.setVisibility(View.GONE);
                                    }
                                }
                                // Returning true marks the child click as fully handled, whether
                                // it launched an inspection or toggled a sub-list.
                                return true;
                            }
                        });
                    }
                } else {
                    // A non-OK reply shows its Message, or a generic text if it has none. The
                    // screen stays open with an empty list.
                    String message;
                    try {
                        message = stagesResult.getString("Message");
                    } catch (JSONException e) {
                        message = "An ERROR occurred, please re-try";
                    }
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            // Dismissal runs after every outcome, including the error paths. Any exception from
            // hiding or dismissing the dialog is ignored.
            try {
                loadingDialog.hide();
                loadingDialog.dismiss();
            } catch (Exception e) {

            }
        }
    }


    /**
     * One stage as parsed from the reply. Collections.sort uses compareTo, which orders by
     * ascending position. The Comparator method compare orders by descending position and is not
     * passed to any sort in this class.
     */
    public class Stage implements Comparator<Stage>, Comparable<Stage> {

        public int id;
        public String name;
        public String unit;
        /**
         * Drives row colours: -1, 1 and 2 each get their own colours, and any other value shares
         * one fallback colour.
         */
        public int status;
        public int parentId;
        /**
         * The sub-stage count reported by the server, not the number of stages found with this
         * parent. A value of zero makes a tap open the inspection.
         */
        public int childCount;
        public int position;

        public Stage(int id, String name, String unit, int status, int parentId, int childCount, int position) {
            this.id = id;
            this.name = name;
            this.unit = unit;
            this.status = status;
            this.parentId = parentId;
            this.childCount = childCount;
            this.position = position;
        }

        /**
         * Reverse order: stage1 at position 4 against stage2 at position 2 returns -1, so higher
         * positions sort first.
         */
        public int compare(Stage stage1, Stage stage2) {
            if (stage1.position > stage2.position) {
                return -1;
            } else if (stage1.position < stage2.position) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Ascending order: position 2 against position 4 returns -1, and equal positions return 0.
         */
        public int compareTo(Stage other) {
            if (position > other.position) {
                return 1;
            } else if (position < other.position) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            return position + " : " + name;
        }
    }


    /**
     * Two-level adapter. Groups are the root stages in the given list order, and each group's
     * children come from the map by the root's id. The constructor stores the given list and map
     * themselves rather than copies.
     */
    public class StageListAdapter extends BaseExpandableListAdapter {
        public Activity activity;
        public List<Stage> parents;
        public Map<Integer, List<Stage>> stagesByParent;

        public StageListAdapter(Activity activity, List<Stage> stages, Map<Integer, List<Stage>> stagesByParent) {
            this.activity = activity;
            this.stagesByParent = stagesByParent;
            parents = stages;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Looks up the child list by the group's stage id. The loader puts a list for every
            // root, so a valid group position always finds one.
            return stagesByParent.get(parents.get(groupPosition).id).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Positions serve as ids, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Stage child = (Stage) getChild(groupPosition, childPosition);
            TextView textView;

            RowViewHolder rowHolder;
            LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = vi.inflate(R.layout.stage_child_row, null);
            rowHolder = new RowViewHolder(rowView);
            rowView.setTag(rowHolder);

            textView = rowHolder.getStageText();
            textView.setText(child.name);
            // The stage id is stored as the text view's content description.
            rowHolder.getStageText().setContentDescription(String.valueOf(child.id));
            ImageView iv = rowHolder.getArrowImage();
            if (rowHolder.getDetailsLayout().getVisibility() == View.GONE) {
                iv.setImageResource(R.mipmap.right_arrow);
            } else {
                iv.setImageResource(R.mipmap.down_arrow);
            }
            // The arrow is hidden for leaf stages, because tapping them opens an inspection
            // instead of a sub-list.
            if (child.childCount == 0) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }

            TableRow tableRow;
            // The colour goes on the TableRow that directly contains the text view, so the whole
            // row is tinted.
            tableRow = (TableRow) textView.getParent();
            if (child.status == -1) {
                tableRow.setBackgroundColor(Color.parseColor("#cacaca"));
                textView.setTextColor(Color.parseColor("#444444"));
            } else {
                tableRow.setBackgroundColor(Color.parseColor((child.status == 1 ? "#ec9413" : (child.status == 2 ? "#81b613" : "#dc2116"))));
                textView.setTextColor(Color.parseColor("#ffffff"));
            }

            return rowView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return stagesByParent.get(parents.get(groupPosition).id).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return parents.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return parents.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            Stage parentDetails = (Stage) getGroup(groupPosition);
            TextView textView;

            RowViewHolder rowHolder;
            LayoutInflater vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = vi.inflate(R.layout.stage_main_row, null);
            rowHolder = new RowViewHolder(rowView);
            rowView.setTag(rowHolder);

            textView = rowHolder.getStageText();
            textView.setText(parentDetails.name);
            textView.setContentDescription(String.valueOf(parentDetails.id));
            ImageView iv = rowHolder.getArrowImage();
            if (isExpanded) {
                iv.setImageResource(R.mipmap.down_arrow);
            } else {
                iv.setImageResource(R.mipmap.right_arrow);
            }
            if (parentDetails.childCount == 0) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }

            TableRow tableRow;
            tableRow = (TableRow) textView.getParent();
            // One nested choice maps -1, 1, 2 and any other status to its own background. Unlike
            // child rows, the text colour is left as the layout sets it.
            tableRow.setBackgroundColor(Color.parseColor((parentDetails.status == -1 ? "#aaaaaa" : (parentDetails.status == 1 ? "#ff9700" : (parentDetails.status == 2 ? "#8bcf00" : "#ff0e00")))));

            return rowView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Looks up each view on its first request and caches it, so repeated getter calls on one
         * row run findViewById at most once per view.
         */
        public class RowViewHolder {
            public View rowView;
            public TextView stageText = null;
            public ImageView arrowImage = null;
            public LinearLayout detailsLayout = null;

            public RowViewHolder(View rowView) {
                this.rowView = rowView;
            }

            public LinearLayout getDetailsLayout() {
                if (detailsLayout == null) {
                    detailsLayout = (LinearLayout) rowView.findViewById(R.id.llDetails);
                }
                return detailsLayout;
            }

            public ImageView getArrowImage() {
                if (arrowImage == null) {
                    arrowImage = (ImageView) rowView.findViewById(R.id.ivArrow);
                }
                return arrowImage;
            }

            public TextView getStageText() {
                if (stageText == null) {
                    stageText = (TextView) rowView.findViewById(R.id.tvStage);
                }
                return stageText;
            }
        }
    }

    /**
     * Each getter returns the field as set in onCreate from the launching intent. The click
     * handlers read several of them when forwarding extras to the inspection screens.
     */
    public int getSchoolId() {
        return this.schoolId;
    }

    public int getProvinceId() {
        return this.provinceId;
    }

    public int getDistrictId() {
        return this.districtId;
    }

    public int getBlocks() {
        return this.blocks;
    }

    public String getBlockName() {
        return this.blockName;
    }

    public String getMembers() {
        return this.members;
    }

    public String getCdcMembers() {
        return this.cdcMembers;
    }

    public String getAllUsers() {
        return this.allUsers;
    }

    public String getWorkStartDate() {
        return this.workStartDate;
    }

    public String getWorkEndDate() {
        return this.workEndDate;
    }

    public String getWorkProgress() {
        return this.workProgress;
    }

    public int getBlockId() {
        return this.blockId;
    }

    public String getCode() {
        return this.code;
    }

    public String getWork() {
        return this.work;
    }

    public String getStorey() {
        return this.storey;
    }

    public String getDesign() {
        return this.design;
    }

    /**
     * Returns the activity's own Vector as a raw type, so callers see stages added later by the
     * loader.
     */
    public Vector getAllStages() {
        return this.allStages;
    }

    public String getInspectionType() {
        return this.inspectionType;
    }

    public String getSchoolName() {
        return this.schoolName;
    }
}
