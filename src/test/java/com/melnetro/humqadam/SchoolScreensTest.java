package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class SchoolScreensTest
{
    private static final String INVALID = "Invalid EMIS Code or You don't have permissions!";
    private static final Object[] S1001 = {"SchoolId", 1001, "School", "GPS Chak 12", "Code", "31001"};
    private static final Object[] S1002 = {"SchoolId", 1002, "School", "GGHS Mohalla Jadeed", "Code", "32002"};
    private static final Object[] W1001 = {"WorkStartDate", "2023-03-01", "WorkEndDate", "2024-06-30", "WorkProgress", "45"};
    private static final Object[] W1002 = {"WorkStartDate", "2023-05-15", "WorkEndDate", "2024-12-31", "WorkProgress", "20"};
    private static final Object[] MEMBERS = {"Members", 2, "CdcMembers", 2, "AllUsers", 6};
    private BackendServer server;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception
    {
        server = Host.startServer();
        // Kept so a test that went offline can restore the original network.
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void schoolLookupOpensActionsListOnlineOrOfflineElseShowsMessage() throws Exception
    {
        Activity dashboard = dashboard("sde").get();
        lookup(dashboard, "31001");
        Intent online = started(dashboard);
        assertExtras(online, ActionsList.class, S1001, "Dropped", "N", "Survey", "N", "Sor", "N", "Disqualified", "N", "Dangerous", "N", "Hss", "N",
                "Province", 1, "District", 101, "Blocks", 1, W1001);
        assertLists(online, "BlocksInfo", 1, MEMBERS);
        assertEquals("31001", server.received("check-school.php").get(0).getString("School"));
        lookup(dashboard, "99999");
        toast(INVALID);
        // A code of only a space counts as no code.
        lookup(dashboard, " ");
        assertEquals("Please enter the School EMIS Code", ShadowToast.getTextOfLatestToast());

        offline();
        lookup(dashboard, "31001");
        Intent offline = started(dashboard);
        // The offline lookup must give the very same extras as the online one, taken from what the
        // online lookup cached.
        assertEquals(online.getExtras().keySet(), offline.getExtras().keySet());
        for (String key : online.getExtras().keySet()) assertEquals(key, online.getExtras().get(key), offline.getExtras().get(key));
        // 32002 was never looked up online, so offline it has nothing cached and is refused.
        lookup(dashboard, "32002");
        toast(INVALID);
        // None of the refused lookups started a screen.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Only "31001" and "99999" reach the server: a blank code is refused locally and offline
        // lookups send nothing.
        assertEquals(2, server.received("check-school.php").size());
    }

    @Test
    public void dashboardCountsListsAndResumesPendingEntries() throws Exception
    {
        for (String folder : new String[] {"1700000000001", "1700000000002", "QA1700000000003", "Special1700000000004", "Community1700000000005"})
            inspection(folder);
        // Entry 02 gets Status "P", and the expected row for it shows no Resume button, unlike
        // entry 01.
        write("1700000000002/status.txt", new JSONObject().put("Status", "P"));
        write("SOR32002/sor.txt", new JSONObject().put("SchoolName", "GGHS Mohalla Jadeed").put("EmisCode", "32002").put("DateTime", "2024-03-06 09:05:00"));
        write("EMIS31003/survey.txt", new JSONObject().put("SchoolName", "GHSS Kot Addu").put("Code", "31003").put("DateTime", "2024-03-07 10:00:00"));
        document("DOC1700000000006");
        ActivityController<Dashboard> controller = dashboard("officer");
        Dashboard dashboard = controller.get();
        Host.waitFor(() -> text(dashboard, R.id.tvInspections).equals("5"));
        for (int id : new int[] {R.id.tvInspections, R.id.tvSors, R.id.tvSurveys, R.id.tvDocuments}) assertCount(dashboard, id, id == R.id.tvInspections ? "5" : "1");

        dashboard.findViewById(R.id.tvInspections).performClick();
        LinearLayout entries = showList(dashboard, "Inspection Entries", 5);
        // Each row's code is this prefix plus two digits, e.g. "17000000000" + "01" gives
        // "1700000000001".
        String entry = "GPS Chak 12|31001|Inspection Title|Excavation check|17000000000";
        assertEquals(new HashSet<String>(Arrays.asList("Field Inspection|" + entry + "01|5-Mar-2024 2:30 PM|Resume",
                "Field Inspection|" + entry + "02|5-Mar-2024 2:30 PM", "QA/QC Inspection|" + entry + "03|5-Mar-2024 2:30 PM|Resume",
                "Special Inspection|" + entry + "04|5-Mar-2024 2:30 PM", "Community Inspection|GPS Chak 12|31001|Visit Type|Call Log|1700000000005|5-Mar-2024 2:30 PM")),
                new HashSet<String>(rows(entries)));
        entry(entries, "1700000000001").findViewById(R.id.btnResume).performClick();
        assertEquals(InspectionObservations.class.getName(), started(dashboard).getComponent().getClassName());
        entry(entries, "1700000000003").findViewById(R.id.btnResume).performClick();
        assertEquals(QaObservations.class.getName(), started(dashboard).getComponent().getClassName());

        int[] counts = {R.id.tvSors, R.id.tvSurveys, R.id.tvDocuments};
        String[] titles = {"SOR", "Survey", "Documentation"}, listed = {"SOR|GGHS Mohalla Jadeed|32002|6-Mar-2024 9:05 AM",
                "Baseline Survey|GHSS Kot Addu|31003|7-Mar-2024 10:00 AM", "Documentation|GPS Chak 12|31001|Document|Site Handover Certificate|1700000000006|8-Mar-2024 11:00 AM"};
        for (int i = 0; i < 3; i++)
        {
            dashboard.findViewById(counts[i]).performClick();
            assertEquals(Arrays.asList(listed[i]), rows(showList(dashboard, titles[i] + " Entries", 1)));
        }

        // Leaves the SOR32002 folder empty; the resumed Dashboard must count it as 0 and delete
        // the folder.
        new File(root(), "SOR32002/sor.txt").delete();
        // Pausing and resuming makes the Dashboard count the entries again.
        controller.pause().resume();
        Host.waitFor(() -> text(dashboard, R.id.tvSors).equals("0"));
        assertCount(dashboard, R.id.tvSors, "0");
        assertFalse(new File(root(), "SOR32002").exists());
    }

    @Test
    public void countsRefreshWhenSyncServiceBroadcastsDataEntrySync() throws Exception
    {
        inspection("1700000000001");
        write("1700000000001/status.txt", new JSONObject().put("School", "1001").put("Stage", "11").put("InspectionCode", "1700000000001")
                .put("Status", "P").put("StageCompleted", "N"));
        ActivityController<Dashboard> controller = dashboard("officer");
        Dashboard dashboard = controller.get();
        Host.waitFor(() -> text(dashboard, R.id.tvInspections).equals("1"));
        File folder = new File(root(), "1700000000001");
        Host.runSync();
        // The first sync has to leave a two-entry zip in the entry folder; the second run is the
        // one that uploads it.
        Host.waitFor(() -> zipped(new File(folder, "1700000000001.zip")));
        Host.runSync();
        // the main looper is left alone until the upload is done, so only the broadcast can bring the new count
        for (int i = 0; i < 1000 && folder.exists() && folder.list().length > 0; i++) Thread.sleep(20);
        // No main-looper work has run since the upload, so the old count must still show here.
        assertEquals("1", text(dashboard, R.id.tvInspections));
        Host.waitFor(() -> text(dashboard, R.id.tvInspections).equals("0"));
        assertEquals(1, server.received("save-inspection-zip.php").size());

        Intent synced = new Intent("DATA_ENTRY_SYNC").setPackage(dashboard.getPackageName());
        controller.pause().stop().destroy();
        // After destroy, no receiver may remain for DATA_ENTRY_SYNC, so the Dashboard has to
        // unregister when it closes.
        assertTrue("closed Dashboard still receives", shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(synced).isEmpty());
    }

    @Test
    public void actionsListShowsRecentEntryAndOpensEachAction() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "32002");
        Host.waitFor(() -> actions.findViewById(R.id.llEntryDetails).getVisibility() == View.VISIBLE);
        assertEquals("Roof Repair|Block A|Date: 2024-01-15|Inspector: Bilal Ahmed", texts(actions.getWindow().getDecorView(), R.id.tvStage, R.id.tvBlock, R.id.tvDate, R.id.tvInspector));
        assertEquals("1002", server.received("get-school-recent-entry.php").get(0).getString("School"));

        ExpandableListView list = actions.findViewById(R.id.elvActions);
        click(list, "Documentation");
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(texts(list.getAdapter().getView(i, null, list), R.id.tvTitle));
        assertEquals(Arrays.asList("Documentation", "Statement of Requirements (SOR)", "Site Handover Certificate", "Completion Certificate",
                "Field Inspections", "QA/QC Inspections", "Special Inspections", "Community Inspections", "Baseline Surveys"), titles);
        click(list, "Site Handover Certificate");
        assertExtras(started(actions), Documents.class, S1002, "Type", "2", "Document", "Site Handover Certificate");
        click(list, "Statement of Requirements (SOR)");
        Intent sor = started(actions);
        assertExtras(sor, SOR.class, S1002, "Province", 2, "Hss", "N", "Dangerous", "N");
        assertLists(sor, "Members", 2);
        // Each group pairs its title with the InspectionType it must pass on; Field Inspections
        // passes an empty string.
        for (String[] kind : new String[][] {{"Field Inspections", ""}, {"QA/QC Inspections", "QA"}, {"Special Inspections", "Special"}})
        {
            click(list, kind[0]);
            Intent blocks = started(actions);
            assertExtras(blocks, Blocks.class, S1002, "Province", 2, "District", 201, "Blocks", 5, "InspectionType", kind[1], W1002);
            assertLists(blocks, "BlocksInfo", 5, MEMBERS);
        }
        click(list, "Community Inspections");
        Intent community = started(actions);
        assertExtras(community, CommunityInspection.class, S1002, "Province", 2, "District", 201, W1002);
        assertLists(community, "AllUsers", 6);
        click(list, "Baseline Surveys");
        assertExtras(started(actions), Survey.class, S1002, "Province", 2);
    }

    @Test
    public void actionsListRefusesDroppedSchoolAndRepeatedSurveyOrSor() throws Exception
    {
        Activity dashboard = dashboard("officer").get();
        ActionsList dropped = actions(dashboard, "32004");
        for (String group : new String[] {"Field Inspections", "QA/QC Inspections", "Special Inspections"})
            refused(dropped, group, "Request denied, The specified School has been Dropped!");

        // Marks 31001 as surveyed and SOR-entered only through preferences; the online lookup gave
        // it Survey "N" and Sor "N".
        RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).edit().putString("EMIS31001", "2024-03-05")
                .putString("SOR31001", "2024-03-05").commit();
        // 31005 has no preference set, so its refusals must come from the school data alone.
        for (String code : new String[] {"31005", "31001"})
        {
            ActionsList done = actions(dashboard, code);
            refused(done, "Baseline Surveys", "The Baseline Survey for this School has already been conducted.");
            // The SOR item is a child of Documentation, so that group has to be expanded first.
            click(done.findViewById(R.id.elvActions), "Documentation");
            refused(done, "Statement of Requirements (SOR)", "The SOR has already been entered for this School.");
        }
        ActionsList disqualified = actions(dashboard, "32006");
        click(disqualified.findViewById(R.id.elvActions), "Documentation");
        refused(disqualified, "Statement of Requirements (SOR)", "This School has been Disqualified in Baseline Survey.");
    }

    @Test
    public void blocksListExpandAndSelectOpensStages() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "32002");
        click(actions.findViewById(R.id.elvActions), "QA/QC Inspections");
        Activity blocks = open(Blocks.class, started(actions));
        ListView list = blocks.findViewById(R.id.lvBlocks);
        Host.waitFor(() -> list.getAdapter().getCount() == 5);
        String[] expected = {"A|Single|Regular|Rehabilitation|1800|Old block, rehabilitation", "B|Double|Regular|New Construction|3200|Double storey classrooms",
                "C|Triple|Regular|New Construction|4500|Triple storey classrooms", "D|Single|Bespoke|New Construction|1500|Bespoke laboratory block",
                "E|Single|Regular|Retrofitting|1200|Retrofitting of the hall"};
        // Drops the field labels and the unit so only the values are compared.
        for (int i = 0; i < 5; i++) assertEquals("Block " + expected[i], texts(list.getAdapter().getView(i, null, list), R.id.tvBlock, R.id.tvStoreyType,
                R.id.tvDesignType, R.id.tvWorkType, R.id.tvArea, R.id.tvDetails).replaceAll("(Storey|Design|Work) Type: |Covered Area: | sft", ""));
        View row = click(list, "Block B");
        assertEquals(View.VISIBLE, row.findViewById(R.id.llDetails).getVisibility());
        row.findViewById(R.id.ivIcon).performClick();
        assertEquals(View.GONE, row.findViewById(R.id.llDetails).getVisibility());

        row(list, "Block E").findViewById(R.id.ibSelect).performClick();
        Intent stages = started(blocks);
        assertExtras(stages, Stages.class, S1002, "Province", 2, "District", 201, "Blocks", 5, "BlockId", 5, "Block", "Block E", "Storey", "S",
                "Design", "R", "Work", "F", "InspectionType", "QA", W1002);
        assertLists(stages, MEMBERS);
        // Blocks finishes once a block is selected.
        assertTrue(blocks.isFinishing());
    }

    @Test
    public void stagesShowTreeCacheItAndLeafOpensInspectionByType() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "31001");
        // 31001 has no recent entry; waiting for that lookup to finish keeps it apart from the
        // clicks below.
        Host.waitFor(() -> actions.findViewById(R.id.llRecentEntry).getVisibility() == View.GONE);
        Intent[] intents = new Intent[3];
        String[] groups = {"Field Inspections", "QA/QC Inspections", "Special Inspections"};
        for (int i = 0; i < 3; i++)
        {
            click(actions.findViewById(R.id.elvActions), groups[i]);
            intents[i] = started(actions);
        }
        assertExtras(intents[0], Stages.class, S1001, "Province", 1, "District", 101, "Blocks", 1, "BlockId", 1, "Block", "Main Block",
                "Storey", "S", "Design", "R", "Work", "N", "InspectionType", "", W1001);
        assertLists(intents[0], MEMBERS);

        Stages field = open(Stages.class, intents[0]);
        assertEquals(Arrays.asList("Foundation", "Superstructure", "Handing Over", "Miscellaneous Works"), roots(field));
        JSONObject asked = server.received("get-school-stages.php").get(0);
        assertEquals("1001|1", asked.getString("School") + "|" + asked.getString("Block"));
        // The cache file holds all 12 stages flat, though the tree shows only 4 roots.
        assertEquals(12, new JSONObject(read(new File(root(), "schools/31001-1.txt"))).getJSONArray("Stages").length());
        ExpandableListView tree = field.findViewById(R.id.elvStages);
        click(tree, "Foundation");
        click(tree, "Excavation");
        Intent inspection = started(field);
        assertExtras(inspection, Inspection.class, S1001, "Province", 1, "District", 101, "StageId", 11, "Stage", "Excavation", "Unit", "cft",
                "Blocks", 1, "BlockId", 1, "Block", "Main Block", W1001);
        assertLists(inspection, MEMBERS);
        // Stages finishes once a stage is chosen.
        assertTrue(field.isFinishing());

        Stages qa = open(Stages.class, intents[1]);
        // "Handing Over" has no children, so clicking the root opens the inspection directly.
        click(qa.findViewById(R.id.elvStages), "Handing Over");
        assertExtras(started(qa), QaInspection.class, S1001, "StageId", 8, "Stage", "Handing Over", "Unit", "", "BlockId", 1);

        Stages special = open(Stages.class, intents[2]);
        click(special.findViewById(R.id.elvStages), "Foundation");
        // The sub-stage is searched inside the expanded row, one level below "Brick Masonry".
        find(click(special.findViewById(R.id.elvStages), "Brick Masonry"), " - Damp Proof Course").performClick();
        assertExtras(started(special), SpecialInspection.class, S1001, "StageId", 122, "Stage", " - Damp Proof Course", "Unit", "sft", "BlockId", 1);
    }

    @Test
    public void stagesStoppedAndRestartedWhileLoadingLoadOnce() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "31001");
        click(actions.findViewById(R.id.elvActions), "Field Inspections");
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the stage load unfinished across stop and restart, so the test
        // sees whether a restart starts a second load.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<Stages> stages = Robolectric.buildActivity(Stages.class, started(actions)).setup();
        stages.pause().stop().restart().resume();
        background.runAll();
        // Restores the default executor so later tests are not stuck behind the paused one.
        ShadowPausedAsyncTask.overrideExecutor(null);
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        assertEquals(12, stages.get().allStages.size());
        // One request and 12 stages show the pending load was neither repeated nor doubled.
        assertEquals(1, server.received("get-school-stages.php").size());
    }

    @Test
    public void stagesOfflineFromCacheElseFromLoginListOfTheBlockWork() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "32002");
        click(actions.findViewById(R.id.elvActions), "Field Inspections");
        Intent blocks = started(actions);
        // Both Stages intents are taken while online; only Block B is then opened online, which
        // caches its stages.
        Intent blockB = select(blocks, "Block B"), blockE = select(blocks, "Block E");
        List<String> doubleStorey = Arrays.asList("Foundation", "Superstructure", "First Floor", "Handing Over", "Miscellaneous Works");
        assertEquals(doubleStorey, roots(open(Stages.class, blockB)));
        assertTrue(new File(root(), "schools/32002-2.txt").exists());

        offline();
        // Block E has no cached stages; offline it gets the stages of its work type from the login
        // data.
        assertEquals(Arrays.asList("Retrofitting Works", "Handing Over", "Miscellaneous Works"), roots(open(Stages.class, blockE)));
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "login.txt").delete());
        // With login.txt gone Block B still loads, so its stages come from the cache.
        assertEquals(doubleStorey, roots(open(Stages.class, blockB)));
        Robolectric.buildActivity(Stages.class, blockE).setup();
        toast("Please connect to Internet first.");
        // Only the Block B load reached the server.
        assertEquals(1, server.received("get-school-stages.php").size());
    }

    @Test
    public void schoolMemberAddedOnlineOrRefused() throws Exception
    {
        Activity member = memberScreen();
        save(member, "", "", 0);
        assertEquals("Please enter the Member Name.", ShadowToast.getTextOfLatestToast());
        save(member, "Rashid Mehmood", "", 0);
        assertEquals("Please select the Designation.", ShadowToast.getTextOfLatestToast());
        // A duplicate Name/Designation/Phone is refused before any post, and Save stays enabled
        // for a retry.
        save(member, "Rashid Mehmood", "", 1);
        toast("A Member with same Name/Designation/Phone already exists!");
        assertTrue(member.findViewById(R.id.btnSave).isEnabled());
        assertTrue(server.received("save-school-member.php").isEmpty());

        save(member, "Nadia Hameed", "03451234567", 3);
        Host.waitFor(member::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        assertEquals("Member Added successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject posted = server.received("save-school-member.php").get(0);
        assertEquals("1001|2|Nadia Hameed|03451234567|3", String.join("|", posted.getString("School"), posted.getString("Type"),
                posted.getString("Name"), posted.getString("Phone"), posted.getString("Designation")));
        JSONArray cached = new JSONArray(read(new File(root(), "members/31001.txt")));
        // The school's cached member list grows from 2 to 3, with the new member last.
        assertEquals("3 Nadia Hameed", cached.length() + " " + cached.getJSONObject(2).getString("Name"));
    }

    @Test
    public void schoolMemberQueuedOfflineIsUploadedBeforeOtherEntries() throws Exception
    {
        Activity member = memberScreen();
        offline();
        save(member, "Nadia Hameed", "03451234567", 3);
        Host.waitFor(member::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        File[] queued = new File(root(), "school-members").listFiles();
        JSONObject entry = new JSONObject(read(queued[0]));
        // Offline, the member is queued as a single file under school-members.
        assertEquals("1 1001 Nadia Hameed 3", queued.length + " " + entry.getString("School") + " " + entry.getString("Name") + " " + entry.getString("Designation"));
        assertEquals(3, new JSONArray(read(new File(root(), "members/31001.txt"))).length());
        assertTrue(server.received("save-school-member.php").isEmpty());

        // A pending document entry shows that the queued member is uploaded before other entries.
        document("DOC1700000000006");
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        Host.runSync();
        Host.waitFor(() -> !queued[0].exists());
        // Leaves time for a wrongly ordered document upload to reach the server before checking
        // that none did.
        Thread.sleep(500);
        // The upload reuses the Id written into the queued file while offline.
        assertEquals(entry.getString("Id"), server.received("save-school-member.php").get(0).getString("Id"));
        assertTrue(server.received("save-document-entry.php").isEmpty());
        Host.runSync();
        // The emptied queue folder is removed by the next sync; only the sync after that uploads
        // the document entry.
        Host.waitFor(() -> !new File(root(), "school-members").exists());
        Host.runSync();
        Host.waitFor(() -> server.received("save-document-entry.php").size() == 1);
        // The member is uploaded exactly once across all three syncs.
        assertEquals(1, server.received("save-school-member.php").size());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent)
    {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static File root()
    {
        return new File(Environment.getExternalStorageDirectory(), "humqadam");
    }

    private static void write(String path, JSONObject json) throws Exception
    {
        File file = new File(root(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception
    {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    // An inspection entry folder as the inspection screens write it
    private static void inspection(String folder) throws Exception
    {
        // InspectionCode keeps only the digits of the folder name, so "QA1700000000003" gives
        // "1700000000003"; the prefix alone decides the listed type.
        write(folder + "/inspection.txt", new JSONObject().put("InspectionCode", folder.replaceAll("\\D", "")).put("SchoolName", "GPS Chak 12")
                .put("EmisCode", "31001").put("DateTime", "2024-03-05 14:30:00").put("Date", "2024-03-05").put("Title", "Excavation check")
                .put("VisitType", "CL").put("School", "1001").put("Stage", "11").put("StageName", "Excavation").put("Unit", "cft")
                .put("Blocks", "1").put("Block", "1").put("BlockName", "Main Block"));
    }

    private static void document(String folder) throws Exception
    {
        write(folder + "/document.txt", new JSONObject().put("EntryCode", folder).put("SchoolName", "GPS Chak 12").put("EmisCode", "31001")
                .put("DateTime", "2024-03-08 11:00:00").put("Document", "Site Handover Certificate").put("School", "1001").put("Code", "31001")
                .put("Type", "2").put("Date", "2024-03-08").put("Comments", "Handed over").put("Documents", "0"));
    }

    private static ConnectivityManager connectivity()
    {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static void offline()
    {
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    // The Dashboard the login opens, with the screens started before it forgotten
    private static ActivityController<Dashboard> dashboard(String user) throws Exception
    {
        ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class, Host.login(user, user + "123")).setup();
        // Empties the queue of activities started before and by the Dashboard, so each later
        // started() returns only what the test itself triggered.
        while (shadowOf(dashboard.get()).getNextStartedActivity() != null) { }
        return dashboard;
    }

    private static void lookup(Activity dashboard, String code)
    {
        ((EditText) dashboard.findViewById(R.id.etEmisCode)).setText(code);
        dashboard.findViewById(R.id.btnGo).performClick();
    }

    private static ActionsList actions(Activity dashboard, String code) throws Exception
    {
        lookup(dashboard, code);
        return open(ActionsList.class, started(dashboard));
    }

    private static void refused(ActionsList actions, String action, String message) throws Exception
    {
        // Clears earlier toasts so an identical message from a previous refusal cannot pass the
        // check.
        ShadowToast.reset();
        click(actions.findViewById(R.id.elvActions), action);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // A refused action must not start any screen.
        assertNull(shadowOf(actions).getNextStartedActivity());
    }

    // The Stages intent Blocks starts when the block is selected
    private static Intent select(Intent blocksIntent, String block) throws Exception
    {
        Activity blocks = open(Blocks.class, blocksIntent);
        row(blocks.findViewById(R.id.lvBlocks), block).findViewById(R.id.ibSelect).performClick();
        return started(blocks);
    }

    private static List<String> roots(Stages stages) throws Exception
    {
        ExpandableListView tree = stages.findViewById(R.id.elvStages);
        // The tree adapter is set only after the stages load.
        Host.waitFor(() -> tree.getExpandableListAdapter() != null);
        List<String> names = new ArrayList<String>();
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++)
            names.add(((Stages.Stage) tree.getExpandableListAdapter().getGroup(g)).name);
        return names;
    }

    // The add-member screen as SOR opens it for the school 31001
    private static Activity memberScreen() throws Exception
    {
        ActionsList actions = actions(dashboard("officer").get(), "31001");
        click(actions.findViewById(R.id.elvActions), "Documentation");
        click(actions.findViewById(R.id.elvActions), "Statement of Requirements (SOR)");
        Activity sor = open(SOR.class, started(actions));
        find(sor.getWindow().getDecorView(), "Add CCSI Member").performClick();
        Intent add = started(sor);
        assertExtras(add, SchoolMember.class, S1001, "TypeId", "2", "Type", "CCSI Member");
        Activity member = open(SchoolMember.class, add);
        Spinner designation = member.findViewById(R.id.spnrDesignation);
        // Waits until the five designations have loaded into the spinner.
        Host.waitFor(() -> designation.getAdapter().getCount() == 5);
        return member;
    }

    private static void save(Activity member, String name, String phone, int designation)
    {
        ((EditText) member.findViewById(R.id.etName)).setText(name);
        ((EditText) member.findViewById(R.id.etPhone)).setText(phone);
        ((Spinner) member.findViewById(R.id.spnrDesignation)).setSelection(designation);
        member.findViewById(R.id.btnSave).performClick();
    }

    private static Intent started(Activity activity) throws Exception
    {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda.
        Host.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void toast(String text) throws Exception
    {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // The shown texts of the views, joined with "|"
    private static String texts(View view, int... ids)
    {
        List<String> texts = new ArrayList<String>();
        // An adapter view made with a null parent has no parent and never counts as shown, so
        // every id is read; in an attached row, hidden views are skipped, which is why "Resume"
        // appears only where the button is visible.
        for (int id : ids) if (view.findViewById(id).isShown() || view.getParent() == null) texts.add(((TextView) view.findViewById(id)).getText().toString());
        return String.join("|", texts);
    }

    private static List<Object> flat(Object... pairs)
    {
        List<Object> flat = new ArrayList<Object>();
        // An Object[] argument such as S1001 is spliced in as its own key/value pairs; keys must
        // sit at even positions, and an odd total makes the last key read past the end.
        for (Object pair : pairs) flat.addAll(pair instanceof Object[] ? Arrays.asList((Object[]) pair) : Arrays.asList(pair));
        return flat;
    }

    private static void assertExtras(Intent intent, Class<?> screen, Object... pairs)
    {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        List<Object> flat = flat(pairs);
        // Values are compared as boxed objects, so an int pair like "SchoolId", 1001 fails if the
        // screen put the extra as a String or long.
        for (int i = 0; i < flat.size(); i += 2) assertEquals((String) flat.get(i), flat.get(i + 1), intent.getExtras().get((String) flat.get(i)));
    }

    // Extras that carry a JSON list, by their length
    private static void assertLists(Intent intent, Object... pairs) throws Exception
    {
        List<Object> flat = flat(pairs);
        // Only the length of each JSON list extra is checked, not its contents.
        for (int i = 0; i < flat.size(); i += 2) assertEquals((String) flat.get(i), flat.get(i + 1), new JSONArray(intent.getStringExtra((String) flat.get(i))).length());
    }

    private static void assertCount(Activity dashboard, int id, String count)
    {
        TextView view = dashboard.findViewById(id);
        boolean pending = !count.equals("0");
        assertEquals(count, view.getText().toString());
        // Pending counts use the dark text and "entries_pending" background; a zero count uses the
        // light pair.
        assertEquals(Color.parseColor(pending ? "#666666" : "#cccccc"), view.getCurrentTextColor());
        // Each getDrawable call returns a new instance, so drawables are compared by their
        // constant state.
        assertEquals(dashboard.getDrawable(pending ? R.drawable.entries_pending : R.drawable.entries_none).getConstantState(), view.getBackground().getConstantState());
    }

    private static LinearLayout showList(Activity dashboard, String title, int count) throws Exception
    {
        LinearLayout entries = dashboard.findViewById(R.id.llEntries);
        // Waits for both title and row count, since the list is filled after the click returns.
        Host.waitFor(() -> text(dashboard, R.id.tvUnSyncedEntries).equals(title) && entries.getChildCount() == count);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.llUnSyncedEntries).getVisibility());
        return entries;
    }

    // Each listed entry as "type|school|EMIS code|details label|details|code|date|Resume", the parts it shows
    private static List<String> rows(LinearLayout entries)
    {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < entries.getChildCount(); i++) rows.add(texts(entries.getChildAt(i), R.id.tvInspectionType, R.id.tvSchoolName, R.id.tvEmisCode,
                R.id.tvDetailsLabel, R.id.tvDetails, R.id.tvInspectionCode, R.id.tvDateTime, R.id.btnResume));
        return rows;
    }

    private static View entry(LinearLayout entries, String code)
    {
        for (int i = 0; i < entries.getChildCount(); i++)
            if (texts(entries.getChildAt(i), R.id.tvInspectionCode).equals(code)) return entries.getChildAt(i);
        throw new AssertionError(code + " is not listed");
    }

    private static boolean zipped(File zip)
    {
        // A partly written or missing zip fails to open and gives false, so the wait keeps polling
        // until both entries are in.
        try (ZipFile file = new ZipFile(zip)) { return file.size() == 2; } catch (Exception e) { return false; }
    }

    private static TextView find(View view, String text)
    {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        // Depth-first, so the first match in child order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static int index(AbsListView list, String text) throws Exception
    {
        // Waits for rows to load; a text still missing afterwards fails the test.
        Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (find(list.getAdapter().getView(i, null, list), text) != null) return i;
        throw new AssertionError(text + " is not listed");
    }

    // The row of a list showing the text: the one on screen when laid out, else as the adapter makes it
    private static View row(AbsListView list, String text) throws Exception
    {
        int i = index(list, text);
        // getChildAt counts from the first visible row and gives null for a row off screen or a
        // list not yet laid out.
        View shown = list.getChildAt(i - list.getFirstVisiblePosition());
        // A row made fresh by the adapter is not attached, so clicks on it reach only that copy.
        return shown != null && find(shown, text) != null ? shown : list.getAdapter().getView(i, null, list);
    }

    private static View click(AbsListView list, String text) throws Exception
    {
        View row = row(list, text);
        int i = index(list, text);
        // On an ExpandableListView a group click expands it, so its children join the flat
        // positions only after this.
        list.performItemClick(row, i, list.getItemIdAtPosition(i));
        return row;
    }
}
