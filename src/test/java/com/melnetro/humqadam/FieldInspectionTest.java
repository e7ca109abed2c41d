package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static com.melnetro.humqadam.Host.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.aditya.filebrowser.FileChooser;
import com.melnetro.humqadam.server.BackendServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FieldInspectionTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Set by inspection() at login, so it is only usable after a test has gone through it.
     */
    private Intent dashboard;

    /**
     * A fresh backend for each test, stopped afterwards.
     */
    @Before
    public void start() throws Exception { server = Host.startServer(); }

    @After
    public void stop() { server.stop(); }

    @Test
    public void inspectionSavesEntryWithMembersUsersAndCameraPicture() throws Exception
    {
        Inspection a = openInspection("Superstructure", "Columns");
        Host.waitFor(() -> !a.users.isEmpty());
        locate(a);
        // DatePicker months are zero-based, so (2025, 10, 3) is saved as 2025-11-03. The dialog's
        // maximum date must fall within the last minute before now.
        long latest = pickDate(a, R.id.etDate, 2025, 10, 3).getDatePicker().getMaxDate();
        assertTrue("no date after today", latest <= System.currentTimeMillis() && latest > System.currentTimeMillis() - 60000);
        tap(a, R.id.cbEngineerOnSite);
        type(a, R.id.etContractorEngineer, "Waqas Ahmed");
        select(a, R.id.spnrCdcMember, "Akbar Ali");
        tap(a, R.id.cbCcsiMembersOnSite);
        click(a, "Add CCSI Member");
        ShadowActivity.IntentForResult member = shadowOf(a).getNextStartedActivityForResult();
        SchoolMember m = open(SchoolMember.class, member.intent);
        // The designation list loads asynchronously; this waits until it holds more than its first
        // item.
        Host.waitFor(() -> ((Spinner) m.findViewById(R.id.spnrDesignation)).getCount() > 1);
        type(m, R.id.etName, "Sadia Bibi");
        select(m, R.id.spnrDesignation, "Member");
        tap(m, R.id.btnSave);
        Host.waitFor(m::isFinishing);
        // Robolectric does not route results between activities, so the member screen's answer is
        // handed back to the inspection by hand.
        shadowOf(a).receiveResult(member.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        tap(a, R.id.btnCcsiMembers);
        check("Rashid Mehmood", "Sadia Bibi");
        tap(a, R.id.rbActive, R.id.rbDelayed, R.id.cbNotifyAnyone, R.id.btnUsers);
        check("Imran Shah");
        type(a, R.id.etDelayDuration, "2 weeks");
        File shot = camera(a, 1600, 1200);
        click(a, "Take Photo");
        // A cancelled second camera request must leave the earlier photo in place.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("a cancelled photo keeps the one taken", shot.getAbsolutePath(), a.picturePath);
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPicture).getVisibility());
        assertNotNull(((ImageView) a.findViewById(R.id.ivPicture)).getDrawable());

        tap(a, R.id.btnSave);
        Intent next = next(InspectionObservations.class);
        File dir = folder(next.getStringExtra("InspectionCode"));
        JSONObject saved = read(new File(dir, "inspection.txt"));
        JSONArray members = new JSONArray(new String(Files.readAllBytes(storage("humqadam/members/31001.txt").toPath())));
        // The member added on the SchoolMember screen is the last one in the school's members
        // file, so CcsiMembers is the existing member followed by its Id. 31001 is the EMIS code
        // typed in openSchool.
        assertEquals("Columns|2025-11-03|1001|1|21|cft|Y|Waqas Ahmed|601|Y|501," + members.getJSONObject(members.length() - 1).getString("Id") + "|A|D|2 weeks|Y|4|31.52",
                join(saved, "Title", "Date", "School", "Block", "Stage", "Unit", "EngineerOnSite", "ContractorEngineer", "CdcMember",
                        "CcsiMembersOnSite", "CcsiMembers", "SiteStatus", "SiteProgress", "DelayDuration", "NotifyAnyone", "NotifyUsers", "Latitude"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(dir, saved.getString("PictureName")).getPath(), size);
        // A 1600x1200 shot is scaled down so its longer side is 1000, giving 1000x750.
        assertEquals("a resized copy", 1000, Math.max(size.outWidth, size.outHeight));
        // The camera's own file is removed once the resized copy is saved.
        assertFalse(shot.exists());
        assertEquals("1001|21|1|1|cft", ints(next, "SchoolId", "StageId", "Blocks", "BlockId") + "|" + next.getStringExtra("Unit"));
        // A fresh Inspection screen fills in today's date, whatever date was picked before.
        assertEquals("a new inspection starts from today", LocalDate.now().toString(), text(open(Inspection.class, a.getIntent()), R.id.etDate));
    }

    @Test
    public void inspectionValidationThenGalleryPictureAndChosenFile() throws Exception
    {
        Inspection a = openInspection("Miscellaneous Works", "Miscellaneous");
        // Each save shows only the first failing check, so the checks are passed one at a time in
        // the screen's order, starting with the location.
        save(a, "Please wait while we are reading your Location.");
        save(a, "Please enter the Title.");
        type(a, R.id.etTitle, "Drainage");
        tap(a, R.id.cbEngineerOnSite);
        save(a, "Please enter the Contractor Engineer Name.");
        tap(a, R.id.cbEngineerOnSite, R.id.cbCcsiMembersOnSite);
        save(a, "Please select the CCSI Members.");
        tap(a, R.id.cbCcsiMembersOnSite);
        save(a, "Please select the Site Status");
        tap(a, R.id.rbActive);
        save(a, "Please select the Site Progress");
        tap(a, R.id.rbDelayed);
        save(a, "Please enter the Site Delay Duration");
        // Switching to In-Active replaces the delay duration check with the in-active duration
        // check.
        tap(a, R.id.rbInActive);
        save(a, "Please enter the Site In-Active Duration");
        type(a, R.id.etInActiveDuration, "3 months");
        tap(a, R.id.cbNotifyAnyone);
        save(a, "Please select the Users for Notification.");
        tap(a, R.id.cbNotifyAnyone);
        save(a, "Please select/take a Picture.");

        File picked = gallery(a, "drain.webp");
        write(storage("Download/boq.xlsx"), "sheet");
        choose(a, "Download/boq.xlsx");
        assertEquals("boq.xlsx", text(a, R.id.tvFile));
        locate(a);
        tap(a, R.id.btnSave);
        File dir = folder(next(InspectionObservations.class).getStringExtra("InspectionCode"));
        assertEquals("Drainage|I|3 months|N|" + picked.getName() + "|boq.xlsx",
                join(read(new File(dir, "inspection.txt")), "Title", "SiteStatus", "InActiveDuration", "NotifyAnyone", "PictureName", "DocumentName"));
        // The gallery picture and the chosen file are copied into the folder, and the gallery
        // original is kept.
        assertTrue(new File(dir, picked.getName()).exists() && new File(dir, "boq.xlsx").exists() && picked.exists());
    }

    @Test
    public void observationsSavePicturesAndDocumentsThenSkipToDocuments() throws Exception
    {
        InspectionObservations o = toObservations();
        File dir = folder(o.getIntent().getStringExtra("InspectionCode"));
        save(o, "Please wait while we are reading your Location.");
        save(o, "Please enter the Observation Title.");
        type(o, R.id.etTitle, "Honeycombing");
        save(o, "Please enter the Description.");
        type(o, R.id.etDescription, "Voids in column C3");
        save(o, "Please select the Date of Closure.");
        // Month 4 is May: 2031-05-20.
        pickDate(o, R.id.etDate, 2031, 4, 20);
        save(o, "Please enter the Suggested Remedial Measure.");
        type(o, R.id.etRemedy, "Grout and plaster");
        save(o, "Please select/take a Picture/Document.");
        File shot = camera(o, 64, 48);
        File picked = gallery(o, "beam.jpg");
        Host.writeJpeg(storage("Download/site.jpg"));
        Host.writeJpeg(storage("Pictures/site.jpg"));
        write(storage("Download/plan.pdf"), "%PDF-1.4");
        choose(o, "Download/site.jpg", "Pictures/site.jpg", "Download/plan.pdf");
        locate(o);
        tap(o, R.id.btnSave);
        // After an observation is saved, the skip button relabels itself as a continue button.
        Host.waitFor(() -> "CONTINUE >".equals(text(o, R.id.btnSkip)));
        assertEquals("Observation Entry saved successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject saved = read(new File(dir, "observation-1.txt"));
        // There are 5 documents: the camera shot, the gallery picture, two files named site.jpg
        // from different folders, and plan.pdf.
        assertEquals("Honeycombing|Voids in column C3|2031-05-20|Grout and plaster|1001|21|1|5", join(saved, "Title", "Description", "Date", "Remedy", "School", "Stage", "Block", "Documents"));
        Set<String> names = new HashSet<>();
        for (int k = 0; k < 5; k++) {
            String name = saved.getString("Document_" + k + "_Name");
            // Names must be unique, so one of the two site.jpg copies is stored under another name
            // while the other keeps site.jpg.
            assertTrue(name + " is in the inspection folder", new File(dir, name).exists() && names.add(name));
        }
        // The camera shot is moved into the folder (its original is gone), while the gallery
        // picture is only copied.
        assertTrue(names.containsAll(Arrays.asList(shot.getName(), picked.getName(), "site.jpg", "plan.pdf")) && !shot.exists());

        tap(o, R.id.btnSkip);
        Intent docs = next(InspectionDocuments.class);
        assertEquals(dir.getName() + "|21|1|cft", docs.getStringExtra("InspectionCode") + "|" + ints(docs, "StageId", "BlockId") + "|" + docs.getStringExtra("Unit"));
    }

    @Test
    public void documentsSaveFilesAndFinishWritesFailedStatus() throws Exception
    {
        InspectionDocuments d = toDocuments();
        File dir = folder(d.getIntent().getStringExtra("InspectionCode"));
        Spinner reasons = d.findViewById(R.id.spnrReason);
        // The stage's failure reasons; "Other" at position 3 is saved as Reason 5 in status.txt.
        assertEquals("the stage's reasons", "4|Other", reasons.getCount() + "|" + reasons.getItemAtPosition(3));
        // Save stays disabled until a picture is taken.
        assertFalse(d.findViewById(R.id.btnSave).isEnabled());
        File shot = camera(d, 64, 48);
        tap(d, R.id.btnSave);
        // The picture strip hides once the document is saved.
        Host.waitFor(() -> d.findViewById(R.id.llPictures).getVisibility() == View.GONE);
        assertTrue(new File(dir, shot.getName()).exists());
        assertEquals("Document Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(shot.exists());

        finish(d, "Please select the Inspection Status.");
        select(d, R.id.spnrStatus, "Pass");
        finish(d, "Please select the Stage Completion Status.");
        select(d, R.id.spnrStatus, "Fail");
        // Fail hides the stage completion choice and relabels the reason field.
        assertEquals(View.GONE + "|Failure Reason", d.findViewById(R.id.llStageCompletion).getVisibility() + "|" + text(d, R.id.tvFailureReason));
        finish(d, "Please select the Failure Reason.");
        select(d, R.id.spnrReason, "Other");
        finish(d, "Please enter the Failure Reason.");
        type(d, R.id.etComments, "Shuttering not plumb");
        finish(d, "Please select the Re-Inspection Date.");
        // Month 0 is January: 2031-01-15.
        pickDate(d, R.id.etReInspection, 2031, 0, 15);
        tap(d, R.id.btnFinish);
        Host.waitFor(d::isFinishing);
        assertEquals("Your Inspection has been Completed Successfully.", ShadowToast.getTextOfLatestToast());
        // A failed inspection leaves StageCompleted empty.
        assertEquals("F||5|Shuttering not plumb|2031-01-15|1001|21", join(read(new File(dir, "status.txt")), "Status", "StageCompleted", "Reason", "Comments", "ReInspection", "School", "Stage"));
        Host.runSync();
        // A finished failed inspection is zipped by the next sync pass.
        Host.waitFor(() -> new File(dir, dir.getName() + ".zip").exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes, so that the rows' widths are those of a device
    public void measurementsRowsWithUnitsNegativeAndRemovedRowsAreSaved() throws Exception
    {
        InspectionMeasurements m = toMeasurements();
        File dir = folder(m.inspectionCode);
        // Pass with the stage completed is written to status.txt before the measurements screen
        // opens.
        assertEquals("P|Y", join(read(new File(dir, "status.txt")), "Status", "StageCompleted"));
        LinearLayout rows = m.findViewById(R.id.llMeasurements);
        View row = rows.getChildAt(0);
        save(m, "Please select the BOQ Item");
        select(row, "Excavation");
        save(m, "Please enter the Measurement Title");
        fill(row, R.id.etTitle, "Pit A");
        save(m, "Please enter the Length");
        // 13 inches is rejected; inches must stay below a foot.
        fill(row, R.id.etLengthFeet, "10", R.id.etLengthInches, "13");
        save(m, "Please enter valid Inches Value");
        // 10 ft 6 in is saved as a Length of 10.5.
        fill(row, R.id.etLengthInches, "6");
        save(m, "Please enter the Width");
        fill(row, R.id.etWidthFeet, "4");
        save(m, "Please enter the Height");
        // A multiplier of 0 is rejected; a blank multiplier is saved as 1.0.
        fill(row, R.id.etHeightFeet, "2", R.id.etMultiplier, "0");
        save(m, "Please enter valid Multiplier Value");
        fill(row, R.id.etMultiplier, "2");

        select(addRow(m), "Cement Plaster");
        // Cement Plaster has no height row, so its Height is saved as 0.0.
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.trHeight).getVisibility());
        fill(rows.getChildAt(1), R.id.etTitle, "Wall", R.id.etLengthFeet, "12", R.id.etWidthFeet, "9");
        // Adds a negative row directly after the Wall row. It becomes child 2, shares the BOQ item
        // (2, 2 in BoqItem) and is saved with Negative Y.
        rows.getChildAt(1).findViewById(R.id.btnNegative).performClick();
        fill(rows.getChildAt(2), R.id.etTitle, "Window", R.id.etLengthFeet, "3", R.id.etWidthFeet, "4");
        select(row = addRow(m), "Steel Doors");
        // Steel Doors counts pieces: the length label reads NOS and the inches field is hidden, so
        // only feet are kept (2.0, width 0.0).
        assertEquals("NOS|" + View.INVISIBLE, text(row, R.id.tvLength) + "|" + row.findViewById(R.id.llLengthInches).getVisibility());
        fill(row, R.id.etTitle, "Door", R.id.etLengthFeet, "2");
        row = addRow(m);
        row.findViewById(R.id.btnRemove).performClick();
        // Advances the main looper clock so the removal completes before the rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Pit A, Wall, its negative Window row and Door remain; the fifth row is gone.
        assertEquals(4, rows.getChildCount());
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(R.id.trBoqItem).getVisibility());
        // A negative row copies the BOQ item of the row above and locks it.
        assertTrue("a row not followed by a negative row keeps its BOQ item free", rows.getChildAt(0).findViewById(R.id.spnrBoqItem).isEnabled());
        assertFalse("a row followed by a negative row keeps its BOQ item", rows.getChildAt(1).findViewById(R.id.spnrBoqItem).isEnabled());
        idle();
        // Every row's right-hand controls must end within the window width.
        for (int i = 0; i < rows.getChildCount(); i++)
            for (int id : new int[] {R.id.btnRemove, R.id.btnNegative, R.id.etLengthInches, R.id.etWidthInches}) {
                View v = rows.getChildAt(i).findViewById(id);
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                assertTrue("row " + (i + 1) + " fits the screen", at[0] + v.getWidth() <= m.getWindow().getDecorView().getWidth());
            }

        tap(m, R.id.btnSave);
        Host.waitFor(m::isFinishing);
        assertEquals("Your Inspection Measurements have been Saved Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("[1, 2, 2, 4]|[Pit A, Wall, Window, Door]|[10.5, 12.0, 3.0, 2.0]|[4.0, 9.0, 4.0, 0.0]|[2.0, 0.0, 0.0, 0.0]|[2.0, 1.0, 1.0, 1.0]|[N, N, Y, N]|1001|21",
                join(read(new File(dir, "measurements.txt")), "BoqItem", "Title", "Length", "Width", "Height", "Multiplier", "Negative", "School", "Stage"));
    }

    @Test
    public void syncUploadsFinishedInspectionAndServerReportsIt() throws Exception
    {
        InspectionMeasurements m = toMeasurements();
        File dir = folder(m.inspectionCode);
        Host.runSync().syncTask.run(); // the pass started with the status save, its scan also run here to be over before the measurements
        // Saving the status alone does not produce the zip; zipping waits for the measurements.
        assertFalse("not zipped before its measurements", new File(dir, dir.getName() + ".zip").exists());
        View row = ((LinearLayout) m.findViewById(R.id.llMeasurements)).getChildAt(0);
        select(row, "Skirting");
        fill(row, R.id.etTitle, "Skirting", R.id.etLengthFeet, "40");
        tap(m, R.id.btnSave);
        Host.waitFor(m::isFinishing);

        File zip = new File(dir, dir.getName() + ".zip");
        Host.runSync();
        // Waits until the archive opens as a complete zip, not just until the file exists, so a
        // half-written file is never uploaded or inspected.
        Host.waitFor(() -> { try (ZipFile z = new ZipFile(zip)) { return true; } catch (Exception e) { return false; } });
        // A second sync pass uploads the zip, after which the inspection folder is deleted.
        Host.runSync();
        Host.waitFor(() -> !dir.exists());
        List<JSONObject> got = server.received("save-inspection-zip");
        assertEquals(1, got.size());
        assertEquals(zip.getName(), got.get(0).getString("FileName"));
        Map<String, String> entries = new HashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(got.get(0).getString("FileData"))));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(in.readAllBytes()));
        // The three text files plus exactly one more entry; any extra or missing file fails.
        assertTrue(entries.keySet().toString(), entries.keySet().containsAll(Arrays.asList("inspection.txt", "status.txt", "measurements.txt")) && entries.size() == 4);
        assertEquals("[Skirting]|[40.0]", join(new JSONObject(entries.get("measurements.txt")), "Title", "Length"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()); // posted by the upload after it empties the folder
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The notification title carries the entry number.
        assertEquals("Inspection Entry # 1 Synced", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "DATA_ENTRY_SYNC".equals(i.getAction())));

        ActionsList actions = openSchool();
        Host.waitFor(() -> actions.findViewById(R.id.llEntryDetails).getVisibility() == View.VISIBLE);
        assertEquals("Columns|Main Block|Inspector: Asad Khan", text(actions, R.id.tvStage) + "|" + text(actions, R.id.tvBlock) + "|" + text(actions, R.id.tvInspector));
        ExpandableListAdapter stages = openStages(actions).getExpandableListAdapter();
        // Group 1 is Superstructure, and its child 0 is Columns.
        assertEquals("Superstructure in progress, Columns done", "1|2", ((Stages.Stage) stages.getGroup(1)).status + "|" + ((Stages.Stage) stages.getChild(1, 0)).status);
    }

    @Test
    public void resumeFromDashboardOpensObservationsOfUnfinishedInspection() throws Exception
    {
        String code = toObservations().getIntent().getStringExtra("InspectionCode");
        Dashboard d = open(Dashboard.class, dashboard);
        tap(d, R.id.tvInspections);
        LinearLayout entries = d.findViewById(R.id.llEntries);
        Host.waitFor(() -> entries.getChildCount() == 1);
        assertEquals(code, text(entries, R.id.tvInspectionCode));
        entries.findViewById(R.id.btnResume).performClick();
        Intent resume = next(InspectionObservations.class);
        assertEquals("1001|21|1|1", ints(resume, "SchoolId", "StageId", "Blocks", "BlockId"));
        InspectionObservations o = open(InspectionObservations.class, resume);
        // With only one block, the block label is hidden.
        assertEquals(View.GONE, o.findViewById(R.id.tvBlock).getVisibility());
        type(o, R.id.etTitle, "Curing");
        type(o, R.id.etDescription, "Not cured");
        type(o, R.id.etRemedy, "Cure 7 days");
        pickDate(o, R.id.etDate, 2031, 1, 1);
        camera(o, 64, 48);
        locate(o);
        tap(o, R.id.btnSave);
        Host.waitFor(() -> "CONTINUE >".equals(text(o, R.id.btnSkip)));
        assertEquals("1001|21|1", join(read(new File(folder(code), "observation-1.txt")), "School", "Stage", "Block"));
    }

    @Test
    public void inspectionKeepsUsersToNotifyAndAPhotoTakenWhileRecreated() throws Exception
    {
        ActivityController<Inspection> screen = inspection("Superstructure", "Columns");
        Host.waitFor(() -> !screen.get().users.isEmpty());
        tap(screen.get(), R.id.cbNotifyAnyone, R.id.btnUsers);
        check("Imran Shah");
        Inspection a = photoWhileRecreated(screen).get();
        assertEquals("Imran Shah", text(a, R.id.btnUsers));
        assertTrue(new File(a.picturePath).exists());
    }

    @Test
    public void observationsKeepAPhotoTakenWhileRecreatedAndAFreshScreenHasNoDate() throws Exception
    {
        ActivityController<InspectionObservations> screen = observations();
        pickDate(screen.get(), R.id.etDate, 2031, 1, 1);
        InspectionObservations o = photoWhileRecreated(screen).get();
        // Month 1 is February. The picked date and the photo both survive re-creation.
        assertEquals("2031-02-01|1", text(o, R.id.etDate) + "|" + o.pictures.size());
        assertTrue(new File(o.pictures.get(0)).exists());
        // A new screen on the same intent starts with an empty date, unlike the Inspection screen.
        assertEquals("", text(open(InspectionObservations.class, o.getIntent()), R.id.etDate));
    }

    // the screen is left for the camera and re-created while away, so the photo arrives before it resumes
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> photoWhileRecreated(ActivityController<T> screen) throws Exception
    {
        click(screen.get(), "Take Photo");
        Uri output = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        screen.pause();
        List<LocationListener> listening = shadowOf((LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
        // Pausing must unregister every location listener that belongs to the screen; a listener's
        // enclosing class identifies it as the screen's.
        assertTrue("no location updates once left", listening.stream().noneMatch(l -> l.getClass().getEnclosingClass() == screen.get().getClass()));
        // The photo is written while the screen is stopped, because the camera app writes it
        // before the screen is re-created.
        Host.writeJpeg(storage(output.getPath()));
        Bundle state = new Bundle();
        screen.stop().saveInstanceState(state).destroy();
        // Robolectric builds the new screen from the saved Bundle, and the camera result is
        // delivered after create and restore but before resume. Without this order, the picture
        // path must survive only through the saved state.
        ActivityController<T> again = Robolectric.buildActivity((Class<T>) screen.get().getClass(), screen.getIntent()).create(state).start().restoreInstanceState(state).postCreate(state);
        shadowOf(again.get()).callOnActivityResult(App.cameraRequestCode, Activity.RESULT_OK, null);
        return again.resume().visible();
    }

    // the screens before the one a test is about

    private ActionsList openSchool() throws Exception
    {
        Dashboard d = open(Dashboard.class, dashboard);
        type(d, R.id.etEmisCode, "31001");
        tap(d, R.id.btnGo);
        return open(ActionsList.class, next(ActionsList.class));
    }

    private ExpandableListView openStages(ActionsList actions) throws Exception
    {
        ExpandableListView list = actions.findViewById(R.id.elvActions);
        Host.waitFor(() -> list.getExpandableListAdapter() != null);
        clickRow(list, "Field Inspections");
        ExpandableListView stages = open(Stages.class, next(Stages.class)).findViewById(R.id.elvStages);
        Host.waitFor(() -> stages.getExpandableListAdapter() != null);
        return stages;
    }

    private ActivityController<Inspection> inspection(String group, String stage) throws Exception
    {
        dashboard = Host.login("officer", "officer123");
        ExpandableListView stages = openStages(openSchool());
        clickRow(stages, group);
        clickRow(stages, stage);
        return Robolectric.buildActivity(Inspection.class, next(Inspection.class)).setup();
    }

    private Inspection openInspection(String group, String stage) throws Exception { return inspection(group, stage).get(); }

    private ActivityController<InspectionObservations> observations() throws Exception
    {
        Inspection a = openInspection("Superstructure", "Columns");
        locate(a);
        tap(a, R.id.rbActive, R.id.rbOnTrack);
        camera(a, 64, 48);
        tap(a, R.id.btnSave);
        return Robolectric.buildActivity(InspectionObservations.class, next(InspectionObservations.class)).setup();
    }

    private InspectionObservations toObservations() throws Exception { return observations().get(); }

    private InspectionDocuments toDocuments() throws Exception
    {
        tap(toObservations(), R.id.btnSkip);
        return open(InspectionDocuments.class, next(InspectionDocuments.class));
    }

    private InspectionMeasurements toMeasurements() throws Exception
    {
        InspectionDocuments d = toDocuments();
        select(d, R.id.spnrStatus, "Pass");
        select(d, R.id.spnrCompleted, "Yes");
        assertFalse(d.findViewById(R.id.btnFinish).isEnabled());
        tap(d, R.id.btnContinue);
        return open(InspectionMeasurements.class, next(InspectionMeasurements.class));
    }

    // user actions

    private static <T extends Activity> T open(Class<T> type, Intent intent) { return Robolectric.buildActivity(type, intent).setup().get(); }

    /**
     * Drains every started activity and keeps the last one of the given type; others started in
     * between are discarded.
     */
    private Intent next(Class<?> type) throws Exception
    {
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static void fill(View row, Object... idsAndValues)
    {
        // Arguments are id/value pairs; an odd count fails on the missing value.
        for (int i = 0; i < idsAndValues.length; i += 2) ((EditText) row.findViewById((Integer) idsAndValues[i])).setText((String) idsAndValues[i + 1]);
    }

    private static void tap(Activity a, int... ids)
    {
        // Idles after each click so posted work finishes before the next tap.
        for (int id : ids) { a.findViewById(id).performClick(); idle(); }
    }

    private static void click(Activity a, String label)
    {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the label, ignoring case, so only a
        // Button whose text equals the label is clicked.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found)
            if (v instanceof Button && ((Button) v).getText().toString().equals(label)) { assertTrue(v.performClick()); idle(); return; }
        fail("no button " + label);
    }

    private static void clickRow(ExpandableListView list, String label)
    {
        // Idles so the list is laid out before its children are searched.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty() && ((TextView) found.get(0)).getText().toString().equals(label)) {
                // Child indices count only visible rows, so the adapter position is offset by the
                // first visible one.
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        fail("no row " + label);
    }

    private static void select(View root, int id, String label)
    {
        Spinner spinner = root.findViewById(id);
        // If several items match, the last one is selected; if none do, the assert below fails.
        for (int i = 0; i < spinner.getCount(); i++) if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
        idle();
        assertEquals(label, spinner.getSelectedItem().toString());
    }

    private static void select(Activity a, int id, String label) { select(a.getWindow().getDecorView(), id, label); }

    /**
     * Idles first so the row's BOQ adapter is filled.
     */
    private static void select(View row, String label) { idle(); select(row, R.id.spnrBoqItem, label); }

    private static View addRow(InspectionMeasurements m)
    {
        click(m, "Add Measurements");
        // Gives the new row 600 ms on the main looper clock to appear before it is taken as the
        // last child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        LinearLayout rows = m.findViewById(R.id.llMeasurements);
        return rows.getChildAt(rows.getChildCount() - 1);
    }

    private static void check(String... labels)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (String label : labels)
            for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().equals(label)) shadowOf(dialog).clickOnItem(i);
    }

    /**
     * month is zero-based. Returns the dialog so its limits can be checked.
     */
    private static DatePickerDialog pickDate(Activity a, int field, int year, int month, int day)
    {
        tap(a, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private static void save(Activity a, String message) { tap(a, R.id.btnSave); assertEquals(message, ShadowToast.getTextOfLatestToast()); }

    private static void finish(Activity a, String message) { tap(a, R.id.btnFinish); assertEquals(message, ShadowToast.getTextOfLatestToast()); }

    private static void locate(Activity a)
    {
        // Only the latitude is set; the saved Latitude reads 31.52.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.52);
        // Both wall time and elapsed realtime are set to now, so the fix is current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
    }

    // the camera app writes the JPEG to the requested output, then answers OK
    private static File camera(Activity a, int width, int height) throws Exception
    {
        click(a, "Take Photo");
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        // The output Uri's path is taken as relative to external storage.
        File file = storage(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (OutputStream out = new FileOutputStream(file)) { jpeg(out, width, height); }
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        return file;
    }

    // the gallery answers with the content Uri of a picture in the media store
    private static File gallery(Activity a, String name) throws Exception
    {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // "jpg" maps to the image/jpeg MIME type; other extensions are used as they stand.
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/" + name.substring(name.lastIndexOf('.') + 1).replace("jpg", "jpeg"));
        image.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (OutputStream out = a.getContentResolver().openOutputStream(uri)) { jpeg(out, 64, 48); }
        click(a, "Pick Photo");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        // Returns the file behind the media store entry, so a test can check that it still exists.
        try (Cursor row = a.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    // chooses the files in the file chooser the app starts and hands its answer back
    private static void choose(Activity a, String... paths)
    {
        click(a, "Pick File");
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        FileChooser chooser = open(FileChooser.class, request);
        // The chooser's list is the first child of the first child of its content view.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        for (String path : paths)
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i).equals(path)) {
                    // Multi-choice lists are checked and confirmed with OK; a single-choice click
                    // may already finish the chooser.
                    if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) list.setItemChecked(i, true);
                    else list.performItemClick(null, i, i);
                }
        if (!chooser.isFinishing()) click(chooser, "OK");
        shadowOf(a).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    // files

    private static void jpeg(OutputStream out, int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid gray image at JPEG quality 90.
        bitmap.eraseColor(Color.GRAY);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static File storage(String path) { return new File(Environment.getExternalStorageDirectory(), path); }

    private static File folder(String code) { return storage("humqadam/" + code); }

    private static void write(File file, String text) throws Exception
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static JSONObject read(File file) throws Exception
    {
        // Waits for the file, since screens write it in the background.
        Host.waitFor(file::exists);
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static String join(JSONObject json, String... keys) throws Exception
    {
        StringJoiner all = new StringJoiner("|");
        // getString throws if a key is missing, so every listed key must be saved.
        for (String key : keys) all.add(json.getString(key));
        return all.toString();
    }

    private static String ints(Intent intent, String... keys)
    {
        StringJoiner all = new StringJoiner("|");
        // A missing extra reads as 0.
        for (String key : keys) all.add(String.valueOf(intent.getIntExtra(key, 0)));
        return all.toString();
    }
}
