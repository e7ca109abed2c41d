/*
 * Shows the actions available for one school and sends each tap to the screen for that action,
 * passing the school's details along as intent extras. The school details arrive as extras on the
 * launching intent and onCreate copies them into public fields. The static getters read those
 * fields back for the anonymous listeners. onStart builds the list once on the main thread from
 * the document types stored in the "UserInfo" shared preferences plus a fixed set of inspection
 * and survey groups, then binds it through ActionsAdapter. onResume runs a data sync when a
 * connection exists and fetches the school's most recent entry from the server into a separate
 * panel.
 */
package com.melnetro.humqadam;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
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
import unnamed.BoqItem;
import unnamed.LoadingDialog;

/**
 * Each item in items is either a group (parentId 0) or a child of the group whose id equals its
 * parentId. groups and childMap are the adapter's views of that same list, and
 * LoadActionsTask.onPostExecute rebuilds them together.
 */
public class ActionsList extends BaseActivity
{

    //declaration of controls
    public ExpandableListView expandableListView;
    // all action items, groups and their children
    public Vector<ActionItem> items;
    /**
     * Created in onStart just before LoadActionsTask runs, and dismissed at the end of that task's
     * onPostExecute.
     */
    public LoadingDialog progressDialog;

    /**
     * Maps each group id to its children in list order. Every group gets an entry, possibly an
     * empty one, so the adapter's lookups by group id always find a list.
     */
    public Map<Integer, List<ActionItem>> childMap;
    public List<ActionItem> groups;


    /**
     * Set from the launching intent's extras in onCreate. The click handlers pass these on to the
     * next activity when an action is chosen.
     */
    public int schoolId;
    public String school;
    public String code;
    public int province;
    public int district;
    /**
     * Number of blocks at the school. It defaults to 1 when the extra is missing, which sends
     * inspections straight to Stages for a single block.
     */
    public int blocks;
    public String members;
    public String cdcMembers;
    public String allUsers;

    /**
     * The click handlers compare these flag strings case-insensitively with "Y" to refuse actions:
     * dropped blocks inspections, survey blocks a new baseline survey, sor blocks a new SOR entry,
     * and disqualified blocks SOR.
     */
    public String dropped;
    public String survey;
    public String sor;
    public String disqualified;
    public String dangerous;
    public String hss;
    /**
     * JSON array text with one object per block. For a single block, the first object's Storey,
     * Design, Work and Name are read when an inspection starts.
     */
    public String blocksInfo;
    public String workStartDate;
    public String workEndDate;
    public String workProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actions_list);

        // finish() only marks the activity to close; the rest of onCreate still runs in this call.
        if (App.userId.equalsIgnoreCase("")) finish();


        Intent i = getIntent();
        // Integer extras fall back to the given default when absent, and string extras come back
        // as null.
        this.schoolId = i.getIntExtra("SchoolId", 0);
        this.school = i.getStringExtra("School");
        this.code = i.getStringExtra("Code");
        this.dropped = i.getStringExtra("Dropped");
        this.survey = i.getStringExtra("Survey");
        this.sor = i.getStringExtra("Sor");
        this.disqualified = i.getStringExtra("Disqualified");
        this.dangerous = i.getStringExtra("Dangerous");
        this.hss = i.getStringExtra("Hss");
        this.province = i.getIntExtra("Province", 0);
        this.district = i.getIntExtra("District", 0);
        this.blocks = i.getIntExtra("Blocks", 1);
        this.blocksInfo = i.getStringExtra("BlocksInfo");
        this.members = i.getStringExtra("Members");
        this.cdcMembers = i.getStringExtra("CdcMembers");
        this.allUsers = i.getStringExtra("AllUsers");
        this.workStartDate = i.getStringExtra("WorkStartDate");
        this.workEndDate = i.getStringExtra("WorkEndDate");
        this.workProgress = i.getStringExtra("WorkProgress");

        //Create items and initialize
        TextView txtSchool = (TextView) findViewById(R.id.tvSchool);
        txtSchool.setText(this.school);
        TextView txtCode = (TextView) findViewById(R.id.tvCode);
        txtCode.setText("EMIS CODE: " + this.code);


        // Starts empty so that onStart knows the action list still has to be built.
        items = new Vector<ActionItem>();
        items.clear();
        expandableListView = (ExpandableListView) findViewById(R.id.elvActions);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on every resume, so the screen closes rather than loading once the user id
        // is empty.
        if (App.userId.equalsIgnoreCase("")) finish();

        // The sync is skipped without a connection; LoadRecentEntryTask then reports its own
        // offline result.
        if (AppUtil.isConnected(getBaseContext())) AppUtil.syncData(getBaseContext(), this);

        // A new task instance is created each time because an AsyncTask can be executed only once.
        new LoadRecentEntryTask().execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart also runs when returning from another screen. The size check stops the list from
        // being appended to a second time once it has been built.
        if (items.size() == 0)
        {
            progressDialog = LoadingDialog.show(this);
            new LoadActionsTask().execute();
        }
    }

    // builds the action list from the stored document types and the fixed actions
    public class LoadActionsTask extends AsyncTask<Void, Void, String> {

        /**
         * Returns at once. All the building happens in onPostExecute on the main thread, where the
         * views can be touched.
         */
        @Override
        public String doInBackground(Void... params) {
            return "";
        }

        @Override
        public void onPostExecute(String result) {

            List<BoqItem> inspectionDocuments = new ArrayList<BoqItem>();

            // If parsing throws, the empty list above is kept, so Documentation gets no children
            // and only the fixed groups appear.
            try {
                // Reads from the "UserInfo" preferences; an absent key passes "" to parseList.
                inspectionDocuments   = BoqItem.parseList(getSharedPreferences("UserInfo", MODE_PRIVATE).getString("DocumentTypes", ""));
            }
            catch (Exception ex){
            }

            // Documentation is group id 1. Its expandable value is the document count, so with no
            // documents it is 0: the arrow is hidden and, because its kind is "", tapping it
            // starts nothing.
            items.add(new ActionItem(1, "Documentation", "", "-", 0, inspectionDocuments.size()));
            // Child ids and later group ids run on consecutively from 2. With three document
            // types, the documents get ids 2, 3 and 4 and the fixed groups get 5 to 9.
            int id = 2;
            for (int i = 0; i < inspectionDocuments.size(); i++) {
                // Each document type becomes a child of group 1. Its type holds the document's id,
                // which is later passed to Documents as "Type".
                items.add(new ActionItem(id++, inspectionDocuments.get(i).name, "InspectionDocuments", inspectionDocuments.get(i).id, 1, 0));
            }

            // The kind strings decide what a tap opens: kinds containing "Inspection" open
            // inspection screens, and "Survey" opens the survey.
            items.add(new ActionItem(id++, "Field Inspections", "Inspection", "-", 0, 0));
            items.add(new ActionItem(id++, "QA/QC Inspections", "QAInspection", "-", 0, 0));
            items.add(new ActionItem(id++, "Special Inspections", "SpecialInspection", "-", 0, 0));

            items.add(new ActionItem(id++, "Community Inspections", "CommunityInspection", "-", 0, 0));

            // The last item uses id without incrementing it, since nothing follows.
            items.add(new ActionItem(id, "Baseline Surveys", "Survey", "-", 0, 0));


            childMap = new LinkedHashMap<>();

            groups = new ArrayList<>();
            groups.clear();

            // For each group, the whole list is scanned for items whose parentId matches the
            // group's id, so this nested scan is quadratic in the item count.
            for (int i = 0; i < items.size(); i++) {
                ActionItem actionItem = items.get(i);

                // Items with parentId 0 or less are groups; every fixed item uses 0 and every
                // document uses 1.
                if (actionItem.parentId <= 0) {
                    groups.add(actionItem);


                    List<ActionItem> childs = new ArrayList<>();
                    for (int j = 0; j < items.size(); j++) {
                        if (items.get(j).parentId == actionItem.id) childs.add(items.get(j));
                    }

                    childMap.put(actionItem.id, childs);
                }
            }


            // Declared final so the listeners below can read items back from it by position.
            final ExpandableListAdapter adapter = new ActionsAdapter(ActionsList.this, groups, childMap);
            expandableListView.setAdapter(adapter);

            // Removes the default expand indicator, since ActionsAdapter draws its own arrow.
            expandableListView.setGroupIndicator(null);

            expandableListView.setClickable(true);

            // Returning false from this listener lets the list do its default expand or collapse,
            // so Documentation still opens while childless groups just start their activity.
            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                    ActionItem actionItem = (ActionItem) adapter.getGroup(groupPosition);

                    // Only groups without children launch screens. Documentation with at least one
                    // document falls through to the default expand.
                    if (actionItem.expandable == 0) {
                        // Checked before the generic "Inspection" test because
                        // "CommunityInspection" also contains "Inspection"; as a result, community
                        // inspections are not refused for dropped schools.
                        if (actionItem.kind.equalsIgnoreCase("CommunityInspection")) {
                            Intent intent = new Intent(getApplicationContext(), CommunityInspection.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                            intent.putExtra("School", getSchool(ActionsList.this));
                            intent.putExtra("Code", getCode(ActionsList.this));
                            intent.putExtra("Province", getProvince(ActionsList.this));
                            intent.putExtra("District", getDistrict(ActionsList.this));
                            intent.putExtra("AllUsers", getAllUsers(ActionsList.this));
                            intent.putExtra("WorkStartDate", getWorkStartDate(ActionsList.this));
                            intent.putExtra("WorkEndDate", getWorkEndDate(ActionsList.this));
                            intent.putExtra("WorkProgress", getWorkProgress(ActionsList.this));
                            startActivity(intent);
                        }
                        else if (actionItem.kind.contains("Inspection")) {
                            // A dropped school gets a message and no screen opens.
                            if (getDropped(ActionsList.this).equalsIgnoreCase("Y")) {
                                Toast.makeText(getBaseContext(), "Request denied, The specified School has been Dropped!", Toast.LENGTH_LONG).show();
                                return false;
                            }
                            String inspectionType = "";
                            // Kinds are compared ignoring case, so "QAInspection" matches here and
                            // gives "QA". "SpecialInspection" gives "Special", and the field
                            // inspection kind "Inspection" leaves the type empty.
                            if (actionItem.kind.equalsIgnoreCase("QaInspection")) inspectionType = "QA";
                            else if (actionItem.kind.equalsIgnoreCase("SpecialInspection")) inspectionType = "Special";

                            Intent intent;
                            // With one block, the block list is skipped and Stages opens directly
                            // for block 1.
                            if (getBlocks(ActionsList.this) == 1) {
                                // These defaults are used if BlocksInfo cannot be parsed. Fields
                                // read before a failing one keep their parsed values; for example,
                                // a first object with Storey, Design and Work but no Name keeps
                                // "Block - 1" as the name.
                                String name = "Block - 1";
                                String storey = "S";
                                String design = "R";
                                String work = "N";
                                try {
                                    JSONArray jarray = new JSONArray(getBlocksInfo(ActionsList.this));
                                    storey = jarray.getJSONObject(0).getString("Storey");
                                    design = jarray.getJSONObject(0).getString("Design");
                                    work = jarray.getJSONObject(0).getString("Work");
                                    name = jarray.getJSONObject(0).getString("Name");
                                }
                                catch (JSONException e) {}

                                intent = new Intent(getApplicationContext(), Stages.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // CLEAR_TOP removes the activities above an existing instance of
                                // the target in the task, and NO_ANIMATION suppresses the
                                // transition.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                                intent.putExtra("School", getSchool(ActionsList.this));
                                intent.putExtra("Code", getCode(ActionsList.this));
                                intent.putExtra("Province", getProvince(ActionsList.this));
                                intent.putExtra("District", getDistrict(ActionsList.this));
                                intent.putExtra("Blocks", getBlocks(ActionsList.this));
                                intent.putExtra("BlockId", 1);
                                intent.putExtra("Block", name);
                                intent.putExtra("Storey", storey);
                                intent.putExtra("Design", design);
                                intent.putExtra("Work", work);
                                intent.putExtra("Members", getMembers(ActionsList.this));
                                intent.putExtra("CdcMembers", getCdcMembers(ActionsList.this));
                                intent.putExtra("AllUsers", getAllUsers(ActionsList.this));
                                intent.putExtra("InspectionType", inspectionType);
                                intent.putExtra("WorkStartDate", getWorkStartDate(ActionsList.this));
                                intent.putExtra("WorkEndDate", getWorkEndDate(ActionsList.this));
                                intent.putExtra("WorkProgress", getWorkProgress(ActionsList.this));
                            }
                            else {
                                // With several blocks, Blocks receives the whole BlocksInfo text
                                // so that one block can be picked there.
                                intent = new Intent(getApplicationContext(), Blocks.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                                intent.putExtra("School", getSchool(ActionsList.this));
                                intent.putExtra("Code", getCode(ActionsList.this));
                                intent.putExtra("Province", getProvince(ActionsList.this));
                                intent.putExtra("District", getDistrict(ActionsList.this));
                                intent.putExtra("Blocks", getBlocks(ActionsList.this));
                                intent.putExtra("BlocksInfo", getBlocksInfo(ActionsList.this));
                                intent.putExtra("Members", getMembers(ActionsList.this));
                                intent.putExtra("CdcMembers", getCdcMembers(ActionsList.this));
                                intent.putExtra("AllUsers", getAllUsers(ActionsList.this));
                                intent.putExtra("InspectionType", inspectionType);
                                intent.putExtra("WorkStartDate", getWorkStartDate(ActionsList.this));
                                intent.putExtra("WorkEndDate", getWorkEndDate(ActionsList.this));
                                intent.putExtra("WorkProgress", getWorkProgress(ActionsList.this));
                            }
                            startActivity(intent);
                        }
                        else if (actionItem.kind.equalsIgnoreCase("Survey")) {

                            SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            // A value stored on this device under "EMIS" plus the school code also
                            // counts as a completed survey, alongside the survey flag from the
                            // intent.
                            String saved = sp.getString("EMIS" + getCode(ActionsList.this), "");

                            if (getSurvey(ActionsList.this).equalsIgnoreCase("Y") || !saved.equalsIgnoreCase("")) {
                                Toast.makeText(getBaseContext(), "The Baseline Survey for this School has already been conducted.", Toast.LENGTH_LONG).show();
                                return false;
                            }

                            // Survey receives only the school id, name, code and province.
                            Intent intent = new Intent(getApplicationContext(), Survey.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                            intent.putExtra("School", getSchool(ActionsList.this));
                            intent.putExtra("Code", getCode(ActionsList.this));
                            intent.putExtra("Province", getProvince(ActionsList.this));
                            startActivity(intent);
                        }
                    }

                    // Returns false for every group tap, including refused ones, so the default
                    // expand handling always follows.
                    return false;
                }
            });

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    // Only Documentation has children, so every child reaching here is a document
                    // item.
                    ActionItem actionItem = (ActionItem) adapter.getChild(groupPosition, childPosition);

                    if (actionItem.kind.equalsIgnoreCase("InspectionDocuments")) {

                        // The SOR document is recognised by its title text, compared ignoring
                        // case, and it opens the SOR screen instead of Documents.
                        if (actionItem.title.equalsIgnoreCase("Statement of Requirements (SOR)")) {
                            SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            // A non-empty value under "SOR" plus the school code marks an SOR
                            // already saved on this device.
                            String date = sp.getString("SOR" + getCode(ActionsList.this), "");

                            // The SOR check comes before the disqualified check, so a school that
                            // already has an SOR shows that message even if it is disqualified.
                            if (getSor(ActionsList.this).equalsIgnoreCase("Y") || !date.equalsIgnoreCase("")) {
                                Toast.makeText(getBaseContext(), "The SOR has already been entered for this School.", Toast.LENGTH_LONG).show();
                                return true;
                            }

                            if (getDisqualified(ActionsList.this).equalsIgnoreCase("Y")) {
                                Toast.makeText(getBaseContext(), "This School has been Disqualified in Baseline Survey.", Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // SOR also receives the Hss, Dangerous and Members values from the
                            // intent; unlike the group actions, no intent flags are added.
                            Intent intent = new Intent(getApplicationContext(), SOR.class);
                            intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                            intent.putExtra("School", getSchool(ActionsList.this));
                            intent.putExtra("Code", getCode(ActionsList.this));
                            intent.putExtra("Province", getProvince(ActionsList.this));
                            intent.putExtra("Hss", getHss(ActionsList.this));
                            intent.putExtra("Dangerous", getDangerous(ActionsList.this));
                            intent.putExtra("Members", getMembers(ActionsList.this));
                            startActivity(intent);
                            return true;
                        }

                        // Every other document type opens Documents, with the document's id as
                        // "Type" and its title as "Document".
                        Intent intent = new Intent(getApplicationContext(), Documents.class);
                        intent.putExtra("SchoolId", getSchoolId(ActionsList.this));
                        intent.putExtra("School", getSchool(ActionsList.this));
                        intent.putExtra("Code", getCode(ActionsList.this));
                        intent.putExtra("Type", actionItem.type);
                        intent.putExtra("Document", actionItem.title);
                        startActivity(intent);
                    }

                    // Returning true marks the child click as handled.
                    return true;
                }
            });

            // Any exception from hiding or dismissing the dialog is ignored, so the list stays
            // usable.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ignore) {}
        }
    }

    // loads the most recent entry for this school
    public class LoadRecentEntryTask extends AsyncTask<String, Void, String> {
        /**
         * Shows the recent-entry panel with its spinner and hides the detail rows until the
         * response arrives.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            ((LinearLayout) findViewById(R.id.llRecentEntry)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llProgressBar)).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.llEntryDetails)).setVisibility(View.GONE);
        }

        @Override
        public String doInBackground(String... params) {
            // Without a connection no request is made. This JSON, whose single quotes org.json
            // accepts, has Status ERROR, so onPostExecute hides the panel.
            if (!AppUtil.isConnected(getBaseContext()))
                return "{'Status':'ERROR','Message':'Internet not available!'}";

            ContentValues nvp = new ContentValues();
            // The server receives the school id as a string under "School".
            nvp.put("School", String.valueOf(getSchoolId(ActionsList.this)));

            return WebClient.post("get-school-recent-entry.php", nvp);
        }

        @Override
        public void onPostExecute(String json) {
            // Any status other than OK, or a response that is not valid JSON or lacks a field,
            // hides the whole recent-entry panel.
            try {
                JSONObject jobject = new JSONObject(json);

                // On OK the response must contain Stage, Block, Date and Inspector; a missing key
                // throws, and the catch below hides the panel.
                if (jobject.getString("Status").equalsIgnoreCase("OK")) {
                    ((TextView) findViewById(R.id.tvStage)).setText(jobject.getString("Stage"));
                    ((TextView) findViewById(R.id.tvBlock)).setText(jobject.getString("Block"));
                    ((TextView) findViewById(R.id.tvDate)).setText(Html.fromHtml("<b>Date: </b>" + jobject.getString("Date")));
                    ((TextView) findViewById(R.id.tvInspector)).setText(Html.fromHtml("<b>Inspector: </b>" + jobject.getString("Inspector")));

                    ((LinearLayout) findViewById(R.id.llProgressBar)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llEntryDetails)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout) findViewById(R.id.llRecentEntry)).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                ((LinearLayout) findViewById(R.id.llRecentEntry)).setVisibility(View.GONE);
            }
        }
    }

    //Adapter Class for Expandable List (Child or Parent)
    public class ActionsAdapter
            extends BaseExpandableListAdapter {
        /**
         * Holds the same list and map objects that the activity built, by reference.
         */
        public Map<Integer, List<ActionItem>> childMap;
        public List<ActionItem> groups;
        public Activity activity;

        public ActionsAdapter(Activity activity, List<ActionItem> groups, Map<Integer, List<ActionItem>> map) {
            this.activity = activity;
            this.childMap = map;
            this.groups = groups;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Children are looked up by the group's id, not by its position; position 0
            // (Documentation, id 1) maps to the document list.
            return this.childMap.get(groups.get(groupPosition).id).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
            ActionItem childaction = (ActionItem) getChild(groupPosition, childPosition);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and the passed-in view is not reused, so the
            // ViewHolder tag is never read back here.
            view = inflater.inflate(R.layout.actions_child_row, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            TextView item = holder.getTitle();
            item.setText(childaction.title);
            // The child's id is stored as the title's content description.
            item.setContentDescription(String.valueOf(childaction.id));

            ImageView arrow = holder.getArrow();
            arrow.setImageResource(R.mipmap.right_arrow);
            // Document children are created with expandable 0, so their arrow is hidden.
            if (childaction.expandable == 0) arrow.setVisibility(View.GONE);
            else arrow.setVisibility(View.VISIBLE);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The map has an entry for every group, so this size is 0 for the fixed groups.
            return this.childMap.get(groups.get(groupPosition).id).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions as well.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
            ActionItem groupaction = (ActionItem) getGroup(groupPosition);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.actions_main_row, null);
            ViewHolder holder = new ViewHolder(view);
            view.setTag(holder);

            // Backgrounds alternate by position: positions 0, 2 and 4 use the even-row drawable,
            // and 1, 3 and 5 use the odd-row one.
            view.setBackgroundResource(groupPosition % 2 == 0 ? R.drawable.list_even_row : R.drawable.list_odd_row);

            TextView item = holder.getTitle();
            item.setText(groupaction.title);

            ImageView arrow = holder.getArrow();
            // Shows a down arrow while the group is expanded and a right arrow while it is
            // collapsed.
            arrow.setImageResource(isExpanded ? R.mipmap.down_arrow : R.mipmap.right_arrow);

            // Groups that launch a screen on tap show no arrow.
            if (groupaction.expandable == 0) arrow.setVisibility(View.GONE);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps every child row enabled, so taps reach the child click
            // listener.
            return true;
        }

        // caches the row's title and arrow views
        public class ViewHolder {

            /**
             * Each getter looks up its view on the first call and caches it in the field.
             */
            public View row;
            public TextView title = null;
            public ImageView arrow = null;

            public ViewHolder(View row) {
                this.row = row;
            }

            public TextView getTitle() {
                if (title == null) title = (TextView) row.findViewById(R.id.tvTitle);

                return title;
            }

            public ImageView getArrow() {
                if (arrow == null) arrow = (ImageView) row.findViewById(R.id.ivArrow);

                return arrow;
            }
        }
    }


    /**
     * One row of the action list. id is unique within items, and parentId is 0 for a group or
     * otherwise the id of its group. kind selects the action, and type holds a document id for
     * document children and "-" for everything else. expandable is the child count for
     * Documentation and 0 for the rest; the code only checks whether it is 0.
     */
    public class ActionItem {
        public int id;
        public String title;
        public String kind;
        public String type;
        public int parentId;
        public int expandable;

        public ActionItem(int id, String title, String kind, String type, int parentId, int expandable) {
            this.id = id;
            this.title = title;
            this.kind = kind;
            this.type = type;
            this.parentId = parentId;
            this.expandable = expandable;
        }

        /**
         * Returns the title, so the item reads as its label wherever it is turned into text.
         */
        @Override
        public String toString() {
            return this.title;
        }
    }

    //region Properties
    public static int getSchoolId(ActionsList activity) {
        // These static getters read the fields of the given instance; the anonymous listeners call
        // them with ActionsList.this.
        return activity.schoolId;
    }

    public static String getSchool(ActionsList activity) {
        return activity.school;
    }

    public static String getCode(ActionsList activity) {
        return activity.code;
    }

    public static int getProvince(ActionsList activity) {
        return activity.province;
    }

    public static int getDistrict(ActionsList activity) {
        return activity.district;
    }

    public static int getBlocks(ActionsList activity) {
        return activity.blocks;
    }

    public static String getBlocksInfo(ActionsList activity) {
        return activity.blocksInfo;
    }

    public static String getMembers(ActionsList activity) {
        return activity.members;
    }

    public static String getCdcMembers(ActionsList activity) {
        return activity.cdcMembers;
    }

    public static String getAllUsers(ActionsList activity) {
        return activity.allUsers;
    }

    public static String getWorkStartDate(ActionsList activity) {
        return activity.workStartDate;
    }

    public static String getWorkEndDate(ActionsList activity) {
        return activity.workEndDate;
    }

    public static String getWorkProgress(ActionsList activity) {
        return activity.workProgress;
    }

    public static String getDropped(ActionsList activity) {
        return activity.dropped;
    }

    public static String getSurvey(ActionsList activity) {
        return activity.survey;
    }

    public static String getSor(ActionsList activity) {
        return activity.sor;
    }

    public static String getDisqualified(ActionsList activity) {
        return activity.disqualified;
    }

    public static String getDangerous(ActionsList activity) {
        return activity.dangerous;
    }

    public static String getHss(ActionsList activity) {
        return activity.hss;
    }

    /**
     * Returns the live items vector itself.
     */
    public static Vector<ActionItem> getItems(ActionsList activity) {
        return activity.items;
    }
    //endregion
}
