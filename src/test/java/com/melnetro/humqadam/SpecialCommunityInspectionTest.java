package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.storage;
import static com.melnetro.humqadam.Host.text;
import static com.melnetro.humqadam.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.aditya.filebrowser.FileChooser;
import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpecialCommunityInspectionTest
{
    static final List<String> OFFERED = List.of("Asad Khan - SDE", "Bilal Ahmed - PCE", "Imran Shah - SDE", "Nadia Qureshi - DE");

    BackendServer server;
    Intent dashboard;

    @Before
    public void logIn() throws Exception
    {
        server = Host.startServer();
        dashboard = Host.login("officer", "officer123");
        // These static dates outlive a single test, so each test resets them; a date left by
        // another test would otherwise show up here.
        SpecialInspection.inspectionDate = "0000-00-00";
        CommunityInspection.inspectionDate = "0000-00-00";
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    @Test
    public void specialInspectionFromStageIsSavedListedAndUploaded() throws Exception
    {
        SpecialInspection screen = special().get();
        assertEquals("GPS Chak 12", text(screen, R.id.tvSchool));
        assertEquals("Handing Over", text(screen, R.id.tvStage));
        assertEquals(View.GONE, visibility(screen, R.id.tvBlock));

        String today = text(screen, R.id.etDate);
        click(screen, R.id.etDate);
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's max date is today, so no future inspection date can be picked.
        assertEquals(today, new SimpleDateFormat("yyyy-MM-dd").format(new Date(picker.getDatePicker().getMaxDate())));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -3);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Calendar.MONTH is zero-based, so March (2) is written "03" to match the field's
        // yyyy-MM-dd text.
        String date = String.format("%d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DATE));
        assertEquals(date, text(screen, R.id.etDate));

        select(screen, R.id.spnrVisitType, "Stakeholder Visit");
        type(screen, R.id.etTitle, "Cracks in boundary wall");
        type(screen, R.id.etConcerns, "Wall leaning");
        check(screen, R.id.cbCritical);
        click(screen, R.id.cbNotify);
        assertEquals(View.VISIBLE, visibility(screen, R.id.llUsers));
        // Row indices follow the OFFERED order, but the saved ids are not row + 1: rows 0 and 2
        // save as "1,4", row 1 as "2", row 3 as "5".
        assertEquals(OFFERED, pickUsers(screen, 0, 2));
        assertEquals("Asad Khan - SDE\nImran Shah - SDE", text(screen, R.id.btnUsers));
        select(screen, R.id.spnrStatus, "Closed");

        File photo = takePhoto(screen);
        File gallery = Host.writeJpeg(sdcard("DCIM/7.jpg"));
        Intent pick = tap(screen, "Pick Photo");
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        File pdf = sdcard("Download/report.pdf");
        pdf.getParentFile().mkdirs();
        Files.write(pdf.toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        Intent choose = tap(screen, "Pick File");
        // The chooser is limited to these extensions.
        assertEquals("pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif", choose.getStringExtra("ALLOWED_FILE_EXTENSIONS"));
        shadowOf(screen).receiveResult(choose, Activity.RESULT_OK, chooseFile(choose, "report.pdf"));
        // The camera photo, the gallery picture and the PDF each add one tile.
        assertEquals(3, ((GridView) screen.findViewById(R.id.gvPictures)).getAdapter().getCount());

        locate(screen);
        File entry = save(screen, "Special", "Special Inspection Entry saved successfully!");
        JSONObject saved = read(entry);
        // The entry folder is named after the prefix plus the saved InspectionCode.
        assertEquals("Special" + saved.getString("InspectionCode"), entry.getParentFile().getName());
        // Spinner labels save as codes: Stakeholder Visit as S, Closed as C. Block is saved
        // although its view is hidden.
        has(saved, "VisitType", "S", "Title", "Cracks in boundary wall", "Concerns", "Wall leaning", "Critical", "Y", "Notify", "Y", "Users", "1,4",
                "Status", "C", "Date", date, "School", "1001", "EmisCode", "31001", "Stage", "8", "StageName", "Handing Over", "Block", "1",
                "Latitude", "31.5", "LocationProvider", "GPS", "Documents", "3", "Document_0_Name", photo.getName(), "Document_1_Name", "7.jpg",
                "Document_2_Name", "report.pdf");
        assertTrue(Base64.getDecoder().decode(saved.getString("Document_0_Data")).length > 0);
        assertEquals("%PDF-1.4 report", new String(Base64.getDecoder().decode(saved.getString("Document_2_Data")), StandardCharsets.UTF_8));
        // The camera photo is removed once its bytes are in the entry; the picked gallery original
        // must stay.
        assertFalse(photo.exists());
        assertTrue(gallery.exists());

        assertEquals("Special Inspection: Cracks in boundary wall;", pending("1"));
        upload("save-special-inspection.php", entry, saved);
        assertEquals("", pending("0"));
        assertEquals(today, text(special().get(), R.id.etDate)); // a new inspection starts from today, not the date picked above
    }

    @Test
    public void specialInspectionValidation() throws Exception
    {
        SpecialInspection screen = special().get();
        // Validation reports one problem per tap in this fixed order, location first; each step
        // fills only the field named by the previous message.
        saveSays(screen, "Please wait while we are reading your Location.");
        saveSays(screen, "Please select the Visit Type.");
        select(screen, R.id.spnrVisitType, "Senior Management Visit");
        saveSays(screen, "Please enter the Title.");
        type(screen, R.id.etTitle, "Visit");
        click(screen, R.id.cbNotify);
        saveSays(screen, "Please select the SDE Users for Notification.");
        // Unchecking Notify hides the list and drops the users requirement, so the next message
        // moves on to Status.
        click(screen, R.id.cbNotify);
        assertEquals(View.GONE, visibility(screen, R.id.llUsers));
        saveSays(screen, "Please select the Inspection Status.");
        select(screen, R.id.spnrStatus, "Open");
        // A picture from QaInspectionTest.CLOUD does not count as a document, so the picture
        // message below still appears.
        shadowOf(screen).receiveResult(tap(screen, "Pick Photo"), Activity.RESULT_OK, new Intent().setData(QaInspectionTest.CLOUD));
        saveSays(screen, "Please select/take a Picture/Document.");
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.btnSave).isEnabled());
        // A rejected save leaves the screen open, the button enabled, and no folder written.
        assertTrue(storage("").list((dir, name) -> name.startsWith("Special")).length == 0);
    }

    @Test
    public void specialInspectionSurvivesRecreation() throws Exception
    {
        ActivityController<SpecialInspection> controller = special();
        SpecialInspection screen = controller.get();
        select(screen, R.id.spnrVisitType, "PM, PCM, CSM");
        type(screen, R.id.etTitle, "Roof leak");
        check(screen, R.id.cbCritical);
        click(screen, R.id.cbNotify);
        pickUsers(screen, 1);
        select(screen, R.id.spnrStatus, "Open");
        File photo = takePhoto(screen);

        screen = QaInspectionTest.recreatedWhileCameraOpen(controller);
        // Checked before idle(), so no posted main-looper work has run yet.
        assertFalse(QaInspectionTest.listening(controller.get(), controller.get().gpsListener, controller.get().networkListener));
        idle();
        assertTrue(((CheckBox) screen.findViewById(R.id.cbCritical)).isChecked());
        assertEquals("Roof leak", text(screen, R.id.etTitle));
        assertEquals("Bilal Ahmed - PCE", text(screen, R.id.btnUsers));
        assertEquals("Handing Over", text(screen, R.id.tvStage));
        locate(screen);
        // The failing save writes under screen.inspectionCode, and save() then asserts exactly one
        // Special folder, so the code kept across recreation must match the one the retry uses.
        saveFails(screen, storage("Special" + screen.inspectionCode + "/inspection.txt"), photo);
        JSONObject saved = read(save(screen, "Special", "Special Inspection Entry saved successfully!"));
        has(saved, "VisitType", "P", "Title", "Roof leak", "Critical", "Y", "Notify", "Y", "Users", "2", "Status", "O", "Stage", "8", "Documents", "2",
                "Document_0_Name", photo.getName());
    }

    @Test
    public void communityCallLogIsSavedListedAndUploaded() throws Exception
    {
        CommunityInspection.inspectionDate = "2023-03-01"; // left by an entry saved on an earlier day
        CommunityInspection screen = community().get();
        // The date field shows today whatever the static date holds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(screen, R.id.etDate));
        assertEquals("GPS Chak 12", text(screen, R.id.tvSchool));
        assertEquals("45%", text(screen, R.id.tvProgress));
        assertEquals("2023-03-01", text(screen, R.id.tvStartDate));
        select(screen, R.id.spnrVisitType, "Call Log");
        assertEquals(View.VISIBLE, visibility(screen, R.id.llCallLog));
        assertEquals(View.VISIBLE, visibility(screen, R.id.llCommunityInspection));
        assertEquals(View.GONE, visibility(screen, R.id.llActivity));
        assertEquals(View.GONE, visibility(screen, R.id.llCcsiPtc));
        type(screen, R.id.etPerson, "Rashid Mehmood");
        type(screen, R.id.etDesignation, "Chairman");
        type(screen, R.id.etContactNo, "03001234567");
        select(screen, R.id.spnrWorkPerception, "Good");
        select(screen, R.id.spnrConstructionWork, "Delayed");
        select(screen, R.id.spnrIssues, "Yes");
        select(screen, R.id.spnrWorkIssues, "Others");
        assertEquals(View.VISIBLE, visibility(screen, R.id.etWorkIssues));
        type(screen, R.id.etWorkIssues, "Water shortage");
        select(screen, R.id.spnrTheme, "Yes");
        assertEquals(View.VISIBLE, visibility(screen, R.id.llProjectStatus));
        select(screen, R.id.spnrProjectTheme, "WASH");
        select(screen, R.id.spnrProjectStatus, "In progress");
        type(screen, R.id.etObservations, "Community satisfied");
        click(screen, R.id.cbNotify);
        pickUsers(screen, 3);
        File photo = takePhoto(screen);

        locate(screen);
        File entry = save(screen, "Community", "Community Inspection Entry saved successfully!");
        JSONObject saved = read(entry);
        // On a call log the activity is empty and the CCSI and PTC lists save as empty JSON
        // arrays.
        has(saved, "VisitType", "CL", "Person", "Rashid Mehmood", "Designation", "Chairman", "ContactNo", "03001234567", "Activity", "",
                "WorkPerception", "Good", "ConstructionWork", "Delayed", "Issues", "Yes", "WorkIssues", "Others", "IssueComments", "Water shortage",
                "Theme", "Yes", "ProjectTheme", "WASH", "ProjectStatus", "In progress", "Ccsi", "[]", "Ptc", "[]", "Observations", "Community satisfied",
                "Critical", "N", "Notify", "Y", "Users", "5", "School", "1001", "EmisCode", "31001", "Latitude", "31.5", "Documents", "1",
                "Document_0_Name", photo.getName());
        // Community entries carry no Stage.
        assertFalse(saved.has("Stage"));
        assertFalse(photo.exists());

        assertEquals("Community Inspection: Call Log;", pending("1"));
        upload("save-community-inspection-revised.php", entry, saved);
        assertEquals("", pending("0"));
    }

    @Test
    public void communitySiteVisitRowsAddDeleteRenumberAndUpload() throws Exception
    {
        CommunityInspection screen = community().get();
        select(screen, R.id.spnrVisitType, "Site Visit");
        assertEquals(View.VISIBLE, visibility(screen, R.id.llActivity));
        assertEquals(View.VISIBLE, visibility(screen, R.id.llCcsiPtc));
        assertEquals(View.GONE, visibility(screen, R.id.llCallLog));
        select(screen, R.id.spnrActivity, "Follow-up meeting");
        assertEquals(View.VISIBLE, visibility(screen, R.id.llFollowUpMeeting));
        assertEquals(View.GONE, visibility(screen, R.id.llCommunityInspection));
        check(screen, R.id.cb4A);
        check(screen, R.id.cb4D);

        LinearLayout ccsi = screen.findViewById(R.id.llCcsi);
        View add = screen.findViewById(R.id.btnAddCcsi);
        assertEquals(1, ccsi.getChildCount());
        // The CCSI list starts with one row and nine adds reach ten, the most allowed; the add
        // button is then hidden.
        for (int i = 0; i < 9; i++) assertTrue(add.performClick());
        assertEquals(10, ccsi.getChildCount());
        assertEquals(View.GONE, add.getVisibility());
        for (int i = 0; i < 10; i++) type(ccsi.getChildAt(i), R.id.etName, "C" + (i + 1));
        // Deleting the third row (C3) shows the add button again and renumbers the serials 1 to 9
        // with no gap.
        assertTrue(ccsi.getChildAt(2).findViewById(R.id.ivDelete).performClick());
        assertEquals(9, ccsi.getChildCount());
        assertEquals(View.VISIBLE, add.getVisibility());
        for (int i = 0; i < 9; i++) assertEquals(String.valueOf(i + 1), text(ccsi.getChildAt(i), R.id.tvSerial));
        // Removes the last row (C10), leaving C1, C2 and C4 to C9 as eight names.
        assertTrue(ccsi.getChildAt(8).findViewById(R.id.ivDelete).performClick());
        LinearLayout ptc = screen.findViewById(R.id.llPtc);
        click(screen, R.id.btnAddPtc);
        type(ptc.getChildAt(0), R.id.etName, "P1");
        type(ptc.getChildAt(1), R.id.etName, "P2");

        Host.writeJpeg(sdcard("DCIM/7.jpg"));
        Host.writeJpeg(sdcard("DCIM/8.jpg"));
        Intent pick = tap(screen, "Pick Photo");
        Intent photos = new Intent();
        // Several gallery picks come back as ClipData; both URIs resolve through Gallery.
        ClipData clip = ClipData.newRawUri("", ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7));
        clip.addItem(new ClipData.Item(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 8)));
        photos.setClipData(clip);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, photos);

        locate(screen);
        File entry = save(screen, "Community", "Community Inspection Entry saved successfully!");
        JSONObject saved = read(entry);
        // cb4A and cb4D save comma-joined. Fields of the other activity and of Call Log save as
        // empty strings.
        has(saved, "VisitType", "VS", "Activity", "Follow-up meeting", "FollowUpMeeting", "SOR Follow-up,Post Completion Follow-up",
                "IntroductoryMeeting", "", "Person", "", "Ccsi", "[\"C1\",\"C2\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\"]",
                "Ptc", "[\"P1\",\"P2\"]", "Documents", "2", "Document_0_Name", "7.jpg", "Document_1_Name", "8.jpg");
        upload("save-community-inspection-revised.php", entry, saved);
    }

    @Test
    public void communityInspectionValidation() throws Exception
    {
        CommunityInspection screen = community().get();
        saveSays(screen, "Please wait while we are reading your Location.");
        saveSays(screen, "Please select the Visit Type.");
        select(screen, R.id.spnrVisitType, "Site Visit");
        saveSays(screen, "Please select the Community Activity.");
        select(screen, R.id.spnrActivity, "Cluster Training");
        saveSays(screen, "Please enter the CCSI Name # 1");
        type(row(screen, R.id.llCcsi, 0), R.id.etName, "C1");
        saveSays(screen, "Please enter the SC/PTC Name # 1");
        type(row(screen, R.id.llPtc, 0), R.id.etName, "P1");
        click(screen, R.id.cbNotify);
        // Community asks for "Users"; the special screen asks for "SDE Users".
        saveSays(screen, "Please select the Users for Notification.");
        click(screen, R.id.cbNotify);
        saveSays(screen, "Please select/take a Picture/Document.");

        // Switching visit type keeps the site-visit entries, but validation now walks the call-log
        // fields.
        select(screen, R.id.spnrVisitType, "Call Log");
        saveSays(screen, "Please enter the Name of Person Called.");
        type(screen, R.id.etPerson, "Rashid");
        saveSays(screen, "Please enter the Designation of Person Called.");
        type(screen, R.id.etDesignation, "Chairman");
        saveSays(screen, "Please enter the Contact No of Person Called.");
        type(screen, R.id.etContactNo, "0300");
        saveSays(screen, "Please select Community Perception of Construction work.");
        select(screen, R.id.spnrWorkPerception, "Poor");
        saveSays(screen, "Please select Progress of construction work.");
        select(screen, R.id.spnrConstructionWork, "Stopped");
        // The expected text includes "?." exactly as the screen shows it.
        saveSays(screen, "Is there any issue/concern?.");
        select(screen, R.id.spnrIssues, "Yes");
        saveSays(screen, "Please select the Work Issues.");
        select(screen, R.id.spnrWorkIssues, "Others");
        saveSays(screen, "Please enter the Issue/Concerns.");
        type(screen, R.id.etWorkIssues, "Delay");
        // Two different messages: "Please select Project Theme." is for the yes/no spinner,
        // "Please select the Project Theme." for the theme itself.
        saveSays(screen, "Please select Project Theme.");
        select(screen, R.id.spnrTheme, "Yes");
        saveSays(screen, "Please select the Project Theme.");
        select(screen, R.id.spnrProjectTheme, "Others");
        saveSays(screen, "Please enter the Project Theme Comments.");
        type(screen, R.id.etProjectTheme, "Solar");
        shadowOf(screen).receiveResult(tap(screen, "Pick Photo"), Activity.RESULT_OK, new Intent().setData(QaInspectionTest.CLOUD));
        saveSays(screen, "Please select/take a Picture/Document.");
        assertFalse(screen.isFinishing());
        assertTrue(storage("").list((dir, name) -> name.startsWith("Community")).length == 0);
    }

    @Test
    public void communityInspectionSurvivesRecreation() throws Exception
    {
        ActivityController<CommunityInspection> controller = community();
        CommunityInspection screen = controller.get();
        select(screen, R.id.spnrVisitType, "Site Visit");
        select(screen, R.id.spnrActivity, "Introductory Meeting with School Community");
        check(screen, R.id.cb1B);
        click(screen, R.id.btnAddCcsi);
        type(row(screen, R.id.llCcsi, 0), R.id.etName, "C1");
        type(row(screen, R.id.llCcsi, 1), R.id.etName, "C2");
        type(row(screen, R.id.llPtc, 0), R.id.etName, "P1");
        click(screen, R.id.cbNotify);
        pickUsers(screen, 0);
        File photo = takePhoto(screen);

        screen = QaInspectionTest.recreatedWhileCameraOpen(controller);
        assertFalse(QaInspectionTest.listening(controller.get(), controller.get().gpsListener, controller.get().networkListener));
        idle();
        assertEquals("Asad Khan - SDE", text(screen, R.id.btnUsers));
        // Opening the dialog with no rows picked still offers all four users, and the earlier
        // choice is kept (Users "1" below).
        assertEquals(OFFERED, pickUsers(screen));
        // Rows added before recreation are rebuilt with their names.
        assertEquals(2, ((LinearLayout) screen.findViewById(R.id.llCcsi)).getChildCount());
        assertEquals("C1 C2 P1", text(row(screen, R.id.llCcsi, 0), R.id.etName) + " " + text(row(screen, R.id.llCcsi, 1), R.id.etName) + " "
                + text(row(screen, R.id.llPtc, 0), R.id.etName));
        assertTrue(((CheckBox) screen.findViewById(R.id.cb1B)).isChecked());
        assertEquals(View.VISIBLE, visibility(screen, R.id.llIntroductoryMeeting));
        locate(screen);
        saveFails(screen, storage("Community" + screen.inspectionCode + "/inspection.txt"), photo);
        JSONObject saved = read(save(screen, "Community", "Community Inspection Entry saved successfully!"));
        has(saved, "VisitType", "VS", "IntroductoryMeeting", "CCSI Formation", "Ccsi", "[\"C1\",\"C2\"]", "Ptc", "[\"P1\"]", "Notify", "Y",
                "Users", "1", "Documents", "2");
    }

    // --- the screens before, as a user reaches them ---

    private ActionsList actions() throws Exception
    {
        // Each Dashboard is built from the login intent kept in logIn().
        Dashboard home = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        type(home, R.id.etEmisCode, "31001");
        click(home, R.id.btnGo);
        ActionsList actions = Robolectric.buildActivity(ActionsList.class, started(home, ActionsList.class)).setup().get();
        // The actions adapter is set asynchronously; tapping earlier finds no groups.
        Host.waitFor(() -> ((ExpandableListView) actions.findViewById(R.id.elvActions)).getExpandableListAdapter() != null);
        return actions;
    }

    private ActivityController<SpecialInspection> special() throws Exception
    {
        ActionsList actions = actions();
        tapGroup(actions.findViewById(R.id.elvActions), "Special Inspections");
        Stages stages = Robolectric.buildActivity(Stages.class, started(actions, Stages.class)).setup().get();
        Host.waitFor(() -> ((ExpandableListView) stages.findViewById(R.id.elvStages)).getExpandableListAdapter() != null);
        tapGroup(stages.findViewById(R.id.elvStages), "Handing Over");
        return Robolectric.buildActivity(SpecialInspection.class, started(stages, SpecialInspection.class)).setup();
    }

    private ActivityController<CommunityInspection> community() throws Exception
    {
        ActionsList actions = actions();
        tapGroup(actions.findViewById(R.id.elvActions), "Community Inspections");
        return Robolectric.buildActivity(CommunityInspection.class, started(actions, CommunityInspection.class)).setup();
    }

    /** The Dashboard's pending-inspections list once its count shows {@code count}: "type: details;" per entry. */
    private String pending(String count) throws Exception
    {
        Dashboard home = Robolectric.buildActivity(Dashboard.class, dashboard).setup().get();
        // Waits until the dashboard count matches, since it loads asynchronously.
        Host.waitFor(() -> text(home, R.id.tvInspections).equals(count));
        click(home, R.id.tvInspections);
        // The header text shows the entries list has been filled.
        Host.waitFor(() -> text(home, R.id.tvUnSyncedEntries).equals("Inspection Entries"));
        LinearLayout entries = home.findViewById(R.id.llEntries);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < entries.getChildCount(); i++)
            out.append(text(entries.getChildAt(i), R.id.tvInspectionType)).append(": ").append(text(entries.getChildAt(i), R.id.tvDetails)).append(";");
        return out.toString();
    }

    private void upload(String endpoint, File entry, JSONObject saved) throws Exception
    {
        Host.runSync();
        // A finished upload removes the entry's folder, so its absence means the sync is done.
        Host.waitFor(() -> !entry.getParentFile().exists());
        assertEquals(1, server.received(endpoint).size());
        JSONObject sent = server.received(endpoint).get(0);
        // Every saved key must reach the server with the same string value; extra keys in the
        // request are allowed.
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            assertEquals(key, saved.getString(key), sent.getString(key));
        }
    }

    // --- small user actions ---

    private static Intent started(Activity from, Class<?> to) throws Exception
    {
        // A one-element array, because the lambda can only capture effectively final locals.
        Intent[] found = { null };
        Host.waitFor(() -> {
            // Drains started intents until one targets the wanted activity; intents for other
            // activities are skipped.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(to.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private static void tapGroup(ExpandableListView list, String title)
    {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            // A fresh group view with no convert view, used only to search its text.
            View row = adapter.getGroupView(i, false, null, list);
            ArrayList<View> found = new ArrayList<View>();
            row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty())
            {
                // The click goes through the list with the flat position, as a real tap on the
                // group row would.
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), adapter.getGroupId(i));
                return;
            }
        }
        fail("no row " + title);
    }

    /** Taps the button showing {@code label} and returns the Intent it started. */
    private static Intent tap(Activity screen, String label)
    {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches the label.
        assertTrue(found.get(0).performClick());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static File takePhoto(Activity screen) throws Exception
    {
        Intent camera = tap(screen, "Take Photo");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs here, so the test writes a JPEG at the path the app passed in
        // EXTRA_OUTPUT. The result carries no data, as with camera apps given an output URI.
        File photo = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        return photo;
    }

    /** The file chooser as the user uses it: check the file named {@code name}, tap OK; returns its result. */
    private static Intent chooseFile(Intent request, String name)
    {
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        chooser.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        // The matched text view sits directly in the chooser's ListView.
        ListView list = (ListView) found.get(0).getParent();
        list.performItemClick(found.get(0), list.getPositionForView(found.get(0)), 0);
        tap(chooser, "OK");
        return shadowOf(chooser).getResultIntent();
    }

    private static List<String> pickUsers(Activity screen, int... rows)
    {
        click(screen, R.id.btnUsers);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // A click on a multi-choice row toggles it; no view is needed.
        for (int row : rows) list.performItemClick(null, row, row);
        List<String> names = new ArrayList<String>();
        // Returns every offered name, picked or not.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(list.getAdapter().getItem(i).toString());
        dialog.dismiss();
        return names;
    }

    private static void select(Activity screen, int spinner, String label)
    {
        Spinner view = screen.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++)
            if (view.getItemAtPosition(i).toString().equals(label))
            {
                view.setSelection(i);
                // Runs posted selection callbacks so dependent sections show or hide before the
                // next assertion.
                idle();
                return;
            }
        fail("no " + label);
    }

    private static void locate(Activity screen)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(74.3);
        // Time is set to now so the location counts as current.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    private static File save(Activity screen, String prefix, String message) throws Exception
    {
        click(screen, R.id.btnSave);
        // Saving completes asynchronously; the screen finishes only on success.
        Host.waitFor(screen::isFinishing);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Exactly one entry folder with this prefix must exist after a save.
        File[] folders = storage("").listFiles((dir, name) -> name.startsWith(prefix));
        assertEquals(1, folders.length);
        return new File(folders[0], "inspection.txt");
    }

    /** Saves while a folder stands where the entry's file goes, so the write fails: the camera photo must stay for the retry. */
    private static void saveFails(Activity screen, File entry, File photo) throws Exception
    {
        entry.mkdirs();
        click(screen, R.id.btnSave);
        // The button comes back enabled once the failed save ends, which is the signal to read the
        // error toast.
        Host.waitFor(() -> screen.findViewById(R.id.btnSave).isEnabled());
        assertEquals("An ERROR occurred, please re-try!", ShadowToast.getTextOfLatestToast());
        assertTrue(photo.exists());
        // Removes the empty directory standing in for the entry file, so the retry can write it;
        // its parent folder stays and is reused by the next save.
        entry.delete();
    }

    private static void saveSays(Activity screen, String message)
    {
        click(screen, R.id.btnSave);
        // Validation toasts show at once, so no waiting is needed.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity screen, int id)
    {
        assertTrue(screen.findViewById(id).performClick());
    }

    private static void check(Activity screen, int id)
    {
        ((CheckBox) screen.findViewById(id)).setChecked(true);
    }

    private static View row(Activity screen, int rows, int index)
    {
        return ((LinearLayout) screen.findViewById(rows)).getChildAt(index);
    }

    private static int visibility(Activity screen, int id)
    {
        return screen.findViewById(id).getVisibility();
    }

    private static void has(JSONObject saved, String... keysAndValues) throws Exception
    {
        // Arguments come as key, value pairs. JSONObject.getString coerces non-string values, so
        // numbers such as Documents 3 or Latitude 31.5 compare as "3" and "31.5".
        for (int i = 0; i < keysAndValues.length; i += 2) assertEquals(keysAndValues[i], keysAndValues[i + 1], saved.getString(keysAndValues[i]));
    }

    private static JSONObject read(File file) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static File sdcard(String path)
    {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The media store's answer for a picked picture: content://media/external/images/media/N is DCIM/N.jpg. */
    public static class Gallery extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(columns);
            // The row holds one value, so a query must ask for exactly one column;
            // MatrixCursor.addRow throws when the value count differs from the column count.
            cursor.addRow(new Object[] { sdcard("DCIM/" + uri.getLastPathSegment() + ".jpg").getPath() });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * The provider only answers queries; writes do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
