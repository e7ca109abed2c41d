package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.storage;
import static com.melnetro.humqadam.Host.text;
import static com.melnetro.humqadam.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.aditya.filebrowser.FileChooser;
import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QaInspectionTest
{
    static final Uri CLOUD = Uri.parse("content://com.google.android.apps.docs.storage/document/7"); // a pick that gives no path

    BackendServer server;

    @Before
    public void start() throws Exception
    {
        // Both dates are static and would carry over from an earlier test. The checks for today's
        // date and for an empty closure date rely on this reset.
        server = Host.startServer();
        QaInspection.inspectionDate = "0000-00-00";
        QaObservations.date = "";
    }

    @Test
    public void inspectionFromStageSavesAndOpensObservations() throws Exception
    {
        QaInspection qa = openInspection().get();
        assertEquals("GPS Chak 12", text(qa, R.id.tvSchool));
        assertEquals("Excavation", text(qa, R.id.tvStage));
        String yesterday = day(-1);
        qa.findViewById(R.id.etDate).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        long max = picker.getDatePicker().getMaxDate();
        // Future dates are not allowed. The 60 s window allows for the time between opening the
        // picker and this check.
        assertTrue(max <= System.currentTimeMillis() && max > System.currentTimeMillis() - 60000);
        setDate(picker, yesterday);
        assertEquals(yesterday, text(qa, R.id.etDate));
        type(qa, R.id.etTitle, "Footing check");
        notifyUser(qa, "Imran Shah", "Asad Khan", "Imran Shah");

        Intent next = save(qa);
        JSONObject saved = read(new File(storage("QA" + qa.inspectionCode), "inspection.txt"));
        assertEquals(qa.inspectionCode, saved.getString("InspectionCode"));
        assertEquals("1001|1|11|Excavation|cft|31001|GPS Chak 12|Main Block|1",
                fields(saved, "School", "Block", "Stage", "StageName", "Unit", "EmisCode", "SchoolName", "BlockName", "Blocks"));
        assertEquals(yesterday + "|Footing check|Y|4|31.5|74.3|GPS", fields(saved, "Date", "Title", "Notify", "Users", "Latitude", "Longitude", "LocationProvider"));
        assertEquals(QaObservations.class.getName(), next.getComponent().getClassName());
        assertEquals(qa.inspectionCode, next.getStringExtra("InspectionCode"));
        assertEquals(1001, next.getIntExtra("SchoolId", 0));
        assertEquals(11, next.getIntExtra("StageId", 0));
        assertTrue(qa.isFinishing());
        assertEquals(day(0), text(openInspection().get(), R.id.etDate)); // a new inspection starts from today
    }

    @Test
    public void inspectionValidatesAndKeepsNotifyUsersAcrossRecreate() throws Exception
    {
        ActivityController<QaInspection> controller = openInspection();
        QaInspection qa = controller.get();
        qa.findViewById(R.id.btnSave).performClick();
        // No fix is simulated here. The second click is still expected to get past the location
        // rule and stop at the title.
        assertEquals("Please wait while we are reading your Location.", ShadowToast.getTextOfLatestToast());
        qa.findViewById(R.id.btnSave).performClick();
        assertEquals("Please enter the Title.", ShadowToast.getTextOfLatestToast());
        type(qa, R.id.etTitle, "Roof check");
        qa.findViewById(R.id.cbNotify).performClick();
        assertEquals(View.VISIBLE, qa.findViewById(R.id.llUsers).getVisibility());
        qa.findViewById(R.id.btnSave).performClick();
        assertEquals("Please select the SDE Users for Notification.", ShadowToast.getTextOfLatestToast());
        // A failed rule must write nothing.
        assertFalse(storage("QA" + qa.inspectionCode).exists());

        qa.findViewById(R.id.btnUsers).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        String code = qa.inspectionCode;
        QaInspection left = qa;
        // The left instance must stop listening for location once destroyed. Title and the chosen
        // notify user must come through the recreate.
        qa = controller.recreate().get();
        assertFalse(listening(left, left.gpsListener, left.networkListener));
        assertEquals("Imran Shah", text(qa, R.id.btnUsers));
        assertEquals("Roof check", text(qa, R.id.etTitle));
        save(qa);
        JSONObject saved = read(new File(storage("QA" + code), "inspection.txt"));
        assertEquals("Roof check|Y|4", fields(saved, "Title", "Notify", "Users"));
    }

    @Test
    public void observationsTakeCameraGalleryAndChooserFilesThenContinue() throws Exception
    {
        QaObservations obs = observations().get();
        File folder = storage("QA" + obs.inspectionCode);
        // Registered under the "media" authority, so MediaStore image URIs resolve through Gallery
        // to DCIM/gallery.jpg.
        Robolectric.setupContentProvider(Gallery.class, "media");
        File gallery = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/gallery.jpg"));
        File pdf = pdf("Downloads/report.pdf");
        fill(obs, "Cracks", "Cracks in footing", "Rebuild footing");
        ((CheckBox) obs.findViewById(R.id.cbCritical)).setChecked(true);

        button(obs, "Take Photo").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(obs).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera, writing the photo at the EXTRA_OUTPUT path the screen chose, under
        // external storage.
        File photo = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        shadowOf(obs).receiveResult(camera.intent, Activity.RESULT_OK, null);
        button(obs, "Pick Photo").performClick();
        Intent chooser = shadowOf(obs).getNextStartedActivityForResult().intent;
        shadowOf(obs).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        choose(obs, pdf);
        // Pictures keep the order they were added in: camera, gallery, chooser.
        assertEquals(Arrays.asList(photo.getAbsolutePath(), gallery.getAbsolutePath(), pdf.getAbsolutePath()), obs.pictures);

        obs.findViewById(R.id.btnSave).performClick();
        // The save finishes off the main thread. Both the file and the emptied list must be seen
        // before reading it.
        Host.waitFor(() -> new File(folder, "observation-1.txt").exists() && obs.pictures.isEmpty());
        assertEquals("Observation Entry saved successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject saved = read(new File(folder, "observation-1.txt"));
        assertEquals(obs.inspectionCode + "|1001|1|11|Cracks|Cracks in footing|" + day(7) + "|Rebuild footing|Y|3",
                fields(saved, "InspectionCode", "School", "Block", "Stage", "Title", "Description", "Date", "Remedy", "Critical", "Documents"));
        assertEquals(photo.getName() + "|gallery.jpg|report.pdf", fields(saved, "Document_0_Name", "Document_1_Name", "Document_2_Name"));
        // The first two documents are JPEGs and start with 0xFF. The PDF must come back byte for
        // byte.
        for (int i = 0; i < 2; i++) assertEquals((byte) 0xFF, Base64.decode(saved.getString("Document_" + i + "_Data"), 0)[0]);
        assertTrue(Arrays.equals(Files.readAllBytes(pdf.toPath()), Base64.decode(saved.getString("Document_2_Data"), 0)));
        // The camera photo is moved into the inspection, but the gallery original stays where it
        // was.
        assertFalse(photo.exists());
        assertTrue(gallery.exists());

        addObservation(obs, "Honeycombing", pdf);
        assertTrue(new File(folder, "observation-2.txt").exists());
        Button skip = (Button) obs.findViewById(R.id.btnSkip);
        // Once an observation is saved, the skip button reads "CONTINUE >".
        assertEquals("CONTINUE >", skip.getText().toString());
        skip.performClick();
        Intent next = shadowOf(obs).getNextStartedActivity();
        assertEquals(QaDocuments.class.getName(), next.getComponent().getClassName());
        assertEquals(obs.inspectionCode, next.getStringExtra("InspectionCode"));
        assertEquals(11, next.getIntExtra("StageId", 0));
    }

    @Test
    public void observationRequiresEveryField() throws Exception
    {
        QaObservations obs = observations().get();
        button(obs, "Pick Photo").performClick();
        // A pick with no file path adds nothing. That is why the last row still lacks a document.
        shadowOf(obs).receiveResult(shadowOf(obs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(CLOUD));
        obs.findViewById(R.id.btnSave).performClick();
        assertEquals("Please wait while we are reading your Location.", ShadowToast.getTextOfLatestToast());
        // Each row gives title, description and remedy, then the expected toast. Rows 3 and 4 have
        // the same text. A date is picked only before row 4, so row 3 stops at the date rule and
        // row 4 at the remedy rule.
        String[][] steps = { { "", "", "", "Please enter the Observation Title." }, { "Leak", "", "", "Please enter the Description." },
                { "Leak", "Roof leaks", "", "Please select the Date of Closure." }, { "Leak", "Roof leaks", "", "Please enter the Suggested Remedial Measure." },
                { "Leak", "Roof leaks", "Seal roof", "Please select/take a Picture/Document." } };
        for (int i = 0; i < steps.length; i++)
        {
            type(obs, R.id.etTitle, steps[i][0]);
            type(obs, R.id.etDescription, steps[i][1]);
            type(obs, R.id.etRemedy, steps[i][2]);
            if (i == 3) pickDate(obs, R.id.etDate, day(3));
            obs.findViewById(R.id.btnSave).performClick();
            assertEquals(steps[i][3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(new File(storage("QA" + obs.inspectionCode), "observation-1.txt").exists());
        QaObservations next = recreatedWhileCameraOpen(observations());
        assertEquals("", text(next, R.id.etDate)); // the next inspection's observation has no closure date yet
        // The one picture is the camera photo returned after recreation.
        assertEquals(1, next.pictures.size());
    }

    @Test
    public void documentsKeepAPhotoTakenAcrossRecreationAndReportAFailedMove() throws Exception
    {
        QaDocuments docs = recreatedWhileCameraOpen(documents());
        // The camera photo survives recreation.
        assertEquals(1, docs.pictures.size());
        button(docs, "Pick Photo").performClick();
        shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(CLOUD));
        File gone = pdf("Downloads/gone.pdf");
        choose(docs, gone);
        gone.delete(); // removed before the save: it cannot be moved
        docs.findViewById(R.id.btnSave).performClick();
        // Either outcome ends the wait: the button is enabled again on failure, or the list
        // empties on success.
        Host.waitFor(() -> docs.findViewById(R.id.btnSave).isEnabled() || docs.pictures.isEmpty());
        assertEquals("An ERROR occurred, please re-try!", ShadowToast.getTextOfLatestToast());
        // After the failed move both the camera photo and gone.pdf remain for a retry. The cloud
        // pick added nothing.
        assertEquals(2, docs.pictures.size());
    }

    @Test
    public void documentsAreSavedAndStatusStartsTheSync() throws Exception
    {
        QaDocuments docs = documents().get();
        File folder = storage("QA" + docs.inspectionCode);
        // Save stays disabled until something is picked.
        assertFalse(docs.findViewById(R.id.btnSave).isEnabled());
        File plan = pdf("Downloads/plan.pdf");
        choose(docs, plan);
        button(docs, "Take Photo").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(docs).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        shadowOf(docs).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(docs.findViewById(R.id.btnSave).isEnabled());
        docs.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> "Document Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        // Sorted because File.list gives no fixed order.
        assertEquals(Arrays.asList(photo.getName(), "plan.pdf"), sorted(new File(folder, "documents").list()));
        assertFalse(photo.exists());

        docs.findViewById(R.id.btnFinish).performClick();
        assertEquals("Please select the Inspection Status.", ShadowToast.getTextOfLatestToast());
        ((Spinner) docs.findViewById(R.id.spnrStatus)).setSelection(2);
        docs.findViewById(R.id.btnFinish).performClick();
        assertEquals("Please enter your Recommendations / Comments.", ShadowToast.getTextOfLatestToast());
        // An invalid status writes no file.
        assertFalse(new File(folder, "status.txt").exists());
        type(docs, R.id.etRecommendations, "Redo the footing");
        docs.findViewById(R.id.btnFinish).performClick();
        Host.waitFor(docs::isFinishing);
        assertEquals("QA Inspection Completed successfully!", ShadowToast.getTextOfLatestToast());
        JSONObject status = read(new File(folder, "status.txt"));
        assertEquals("1001|11|" + docs.inspectionCode + "|N|Redo the footing", fields(status, "School", "Stage", "InspectionCode", "Status", "Recommendations"));
        // Finishing starts SyncService.
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncUploadsInspectionObservationsStatusAndDocumentsDeletingEach() throws Exception
    {
        String code = completedInspection();
        File folder = storage("QA" + code);
        // Cleared so only this pass's log lines are counted.
        ShadowLog.clear();
        Host.runSync();
        // The folder goes only once every file in it has been uploaded and deleted.
        Host.waitFor(() -> !folder.exists());
        List<String> uploaded = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Humqadam"))
            if (item.msg.matches("QA .*(Uploaded|Saved): .*")) uploaded.add(item.msg.replaceAll(":.*", ""));
        // Upload order is inspection, observation, status, then document.
        assertEquals(Arrays.asList("QA Inspection Uploaded", "QA Observation Uploaded", "QA Inspection Status Saved", "QA Additional Document Uploaded"), uploaded);
        assertEquals(code + "|Footing check|1001|1|11", fields(server.received("save-qa-inspection").get(0), "InspectionCode", "Title", "School", "Block", "Stage"));
        assertEquals(code + "|Cracks|1|report.pdf", fields(server.received("save-qa-observation").get(0), "InspectionCode", "Title", "Documents", "Document_0_Name"));
        assertEquals(code + "|A|All good", fields(server.received("save-qa-status").get(0), "InspectionCode", "Status", "Recommendations"));
        assertEquals(code + "|plan.pdf", fields(server.received("save-qa-document").get(0), "InspectionCode", "DocumentName"));
        assertTrue(Arrays.equals("%PDF-1.4 plan.pdf".getBytes(), Base64.decode(server.received("save-qa-document").get(0).getString("DocumentData"), 0)));
        assertTrue(App.queuedUploads.isEmpty());
    }

    @Test
    public void emptyObservationsFolderIsRemovedSoTheObservationsUpload() throws Exception
    {
        File folder = storage("QA" + completedInspection()), photos = new File(folder, "observations");
        assertTrue(photos.mkdir());
        // The first pass only removes the empty folder. The second pass uploads the rest, and the
        // observation is received once across both.
        Host.runSync();
        Host.waitFor(() -> !photos.exists());
        Host.runSync();
        Host.waitFor(() -> !folder.exists());
        assertEquals(1, server.received("save-qa-observation").size());
    }

    @Test
    public void uploadsRefusedOnceAreSentAgainOnTheNextPass() throws Exception
    {
        String code = completedInspection();
        File folder = storage("QA" + code);
        // With the server stopped, every upload in this pass is refused.
        server.stop();
        ShadowLog.clear();
        SyncService refused = Host.runSync();
        Host.waitFor(() -> ShadowLog.getLogsForTag("Humqadam").stream().anyMatch(l -> l.msg.startsWith("QA Observation Sync Error")));
        // The queue drains even though every upload was refused.
        Host.waitFor(App.queuedUploads::isEmpty);
        SyncService.getExecutor(refused).shutdownNow(); // ends its 60 s wait: no later rescan
        // A refused pass must leave every file on disk for the next one.
        assertEquals(Arrays.asList("documents", "inspection.txt", "observation-1.txt", "status.txt"), sorted(folder.list()));

        server = Host.startServer();
        Host.runSync();
        Host.waitFor(() -> !folder.exists());
        // Each record arrives exactly once, with nothing sent twice after the retry.
        for (String endpoint : new String[] { "save-qa-inspection", "save-qa-observation", "save-qa-status", "save-qa-document" })
            assertEquals(endpoint, 1, server.received(endpoint).size());
    }

    @Test
    public void resumeFromDashboardOpensObservationsOfUnfinishedInspection() throws Exception
    {
        // An inspection saved without observations is what Dashboard lists as resumable.
        String code = observations().get().inspectionCode;
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, Host.login("officer", "officer123")).setup().get();
        dashboard.findViewById(R.id.tvInspections).performClick();
        LinearLayout entries = (LinearLayout) dashboard.findViewById(R.id.llEntries);
        // Entries load in the background; exactly one is expected.
        Host.waitFor(() -> entries.getChildCount() == 1);
        View entry = entries.getChildAt(0);
        assertEquals("QA/QC Inspection", text(entry, R.id.tvInspectionType));
        assertEquals("Footing check", text(entry, R.id.tvDetails));
        assertEquals(code, text(entry, R.id.tvInspectionCode));
        entry.findViewById(R.id.btnResume).performClick();
        Intent resume = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(QaObservations.class.getName(), resume.getComponent().getClassName());

        QaObservations obs = Robolectric.buildActivity(QaObservations.class, resume).setup().get();
        assertEquals("GPS Chak 12", text(obs, R.id.tvSchool));
        assertEquals("EMIS CODE: 31001", text(obs, R.id.tvCode));
        assertEquals("Excavation", text(obs, R.id.tvStage));
        addObservation(obs, "Resumed", pdf("Downloads/resumed.pdf"));
        JSONObject saved = read(new File(storage("QA" + code), "observation-1.txt"));
        assertEquals(code + "|1001|1|11|Resumed", fields(saved, "InspectionCode", "School", "Block", "Stage", "Title"));
    }

    /** Logs in, looks up school 31001 on the Dashboard, picks QA/QC Inspections and the leaf stage Excavation. */
    private ActivityController<QaInspection> openInspection() throws Exception
    {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, Host.login("officer", "officer123")).setup().get();
        type(dashboard, R.id.etEmisCode, "31001");
        dashboard.findViewById(R.id.btnGo).performClick();
        Intent actionsIntent = next(dashboard, ActionsList.class);
        ActionsList actions = Robolectric.buildActivity(ActionsList.class, actionsIntent).setup().get();
        ExpandableListView actionList = (ExpandableListView) actions.findViewById(R.id.elvActions);
        Host.waitFor(() -> actionList.getExpandableListAdapter() != null);
        // Flat positions: on the stage list, after expandGroup(0), position 0 is the group header
        // and position 1 is its first child.
        actionList.performItemClick(null, 2, 2);
        Intent stagesIntent = next(actions, Stages.class);
        assertEquals("QA", stagesIntent.getStringExtra("InspectionType"));
        Stages stages = Robolectric.buildActivity(Stages.class, stagesIntent).setup().get();
        ExpandableListView stageList = (ExpandableListView) stages.findViewById(R.id.elvStages);
        Host.waitFor(() -> stageList.getExpandableListAdapter() != null);
        stageList.expandGroup(0);
        stageList.performItemClick(null, 1, 0);
        return Robolectric.buildActivity(QaInspection.class, next(stages, QaInspection.class)).setup();
    }

    private ActivityController<QaObservations> observations() throws Exception
    {
        QaInspection qa = openInspection().get();
        type(qa, R.id.etTitle, "Footing check");
        return Robolectric.buildActivity(QaObservations.class, save(qa)).setup();
    }

    private ActivityController<QaDocuments> documents() throws Exception
    {
        QaObservations obs = observations().get();
        addObservation(obs, "Cracks", pdf("Downloads/report.pdf"));
        obs.findViewById(R.id.btnSkip).performClick();
        return Robolectric.buildActivity(QaDocuments.class, shadowOf(obs).getNextStartedActivity()).setup();
    }

    /** The system recreates the screen while its camera is open: the photo comes back after onStart, before onResume. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T recreatedWhileCameraOpen(ActivityController<T> controller) throws Exception
    {
        T left = controller.get();
        button(left, "Take Photo").performClick();
        Uri output = shadowOf(left).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop().destroy();
        ActivityController<T> again = Robolectric.buildActivity((Class<T>) left.getClass(), left.getIntent()).create(state).start().restoreInstanceState(state);
        // The new instance never started the camera itself, so the result is delivered under
        // App.cameraRequestCode directly.
        shadowOf(again.get()).callOnActivityResult(App.cameraRequestCode, Activity.RESULT_OK, null);
        return again.resume().visible().get();
    }

    static boolean listening(Activity screen, LocationListener... listeners)
    {
        // True if any of the given listeners is still registered with the LocationManager.
        return !Collections.disjoint(shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(), Arrays.asList(listeners));
    }

    /** Inspection, one observation, one document and status Approved, all saved through the screens. */
    private String completedInspection() throws Exception
    {
        QaDocuments docs = documents().get();
        choose(docs, pdf("Downloads/plan.pdf"));
        docs.findViewById(R.id.btnSave).performClick();
        // Done once the list is empty and Save is disabled again with nothing left to save.
        Host.waitFor(() -> docs.pictures.isEmpty() && !docs.findViewById(R.id.btnSave).isEnabled());
        ((Spinner) docs.findViewById(R.id.spnrStatus)).setSelection(1);
        type(docs, R.id.etRecommendations, "All good");
        docs.findViewById(R.id.btnFinish).performClick();
        Host.waitFor(docs::isFinishing);
        return docs.inspectionCode;
    }

    private Intent save(QaInspection qa) throws Exception
    {
        // A fix is needed first, or the save stops at the location rule.
        locate(qa);
        qa.findViewById(R.id.btnSave).performClick();
        return next(qa, QaObservations.class);
    }

    private void addObservation(QaObservations obs, String title, File file) throws Exception
    {
        fill(obs, title, title + " seen", "Fix it");
        choose(obs, file);
        obs.findViewById(R.id.btnSave).performClick();
        // Done once the list is empty and Save is enabled for the next entry.
        Host.waitFor(() -> obs.pictures.isEmpty() && obs.findViewById(R.id.btnSave).isEnabled());
    }

    private void fill(QaObservations obs, String title, String description, String remedy) throws Exception
    {
        locate(obs);
        type(obs, R.id.etTitle, title);
        type(obs, R.id.etDescription, description);
        type(obs, R.id.etRemedy, remedy);
        pickDate(obs, R.id.etDate, day(7));
    }

    private void notifyUser(QaInspection qa, String user, String... offered)
    {
        qa.findViewById(R.id.cbNotify).performClick();
        qa.findViewById(R.id.btnUsers).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) names.add(String.valueOf(list.getItemAtPosition(i)));
        assertEquals(Arrays.asList(offered), names);
        // The offered names are checked first, so a missing user fails the equality instead of
        // clicking position -1.
        list.performItemClick(null, names.indexOf(user), 0);
        assertEquals(user, text(qa, R.id.btnUsers));
    }

    /** Picks the files in the file chooser stand-in the screen opens and hands its result back. */
    private void choose(Activity activity, File... files)
    {
        button(activity, "Pick File").performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
        // Reaches the chooser's list as the first child of the content view's first child, so this
        // depends on FileChooser's layout.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        for (File file : files)
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i).equals(file.getAbsolutePath().substring(root.length()))) list.setItemChecked(i, true);
        button(chooser, "OK").performClick();
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    private void pickDate(Activity activity, int id, String date) throws Exception
    {
        activity.findViewById(id).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
        setDate((DatePickerDialog) ShadowDialog.getLatestDialog(), date);
    }

    private static void setDate(DatePickerDialog picker, String date) throws Exception
    {
        String[] parts = date.split("-");
        // Calendar months start at 0, so month 03 is passed as 2.
        picker.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes before the field is read.
        Host.waitFor(() -> !picker.isShowing());
    }

    private static void locate(Activity activity) throws Exception
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.5);
        fix.setLongitude(74.3);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the app has taken the fix, so a save right after sees it.
        Host.waitFor(() -> !App.gpsLatitude.isEmpty());
    }

    private static Intent next(Activity activity, Class<?> screen) throws Exception
    {
        Intent[] started = new Intent[1];
        // Intents for other screens, or with no component, are consumed and skipped until one for
        // the wanted screen turns up.
        Host.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(screen.getName()));
        return started[0];
    }

    private static String fields(JSONObject json, String... keys) throws Exception
    {
        StringBuilder joined = new StringBuilder();
        // Values are joined with "|"; fields(json, "A", "B") gives "a|b". A missing key throws,
        // failing the test.
        for (String key : keys) joined.append(joined.length() == 0 ? "" : "|").append(json.getString(key));
        return joined.toString();
    }

    static View button(Activity activity, String label)
    {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches any view whose text contains the label, ignoring case. A label
        // inside another button's text therefore fails here.
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    private static String day(int offset)
    {
        // Local date shifted by offset days; day(-1) is yesterday as yyyy-MM-dd.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    private static List<String> sorted(String[] names)
    {
        List<String> list = new ArrayList<String>(Arrays.asList(names));
        // A null comparator sorts by natural string order.
        list.sort(null);
        return list;
    }

    private static File pdf(String path) throws Exception
    {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // The content holds the file name, so each file's bytes differ. plan.pdf holds "%PDF-1.4
        // plan.pdf", which the sync test compares after upload.
        Files.write(file.toPath(), ("%PDF-1.4 " + file.getName()).getBytes());
        return file;
    }

    private static JSONObject read(File file) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /** The gallery's MediaStore: every picked image is DCIM/gallery.jpg. */
    public static class Gallery extends ContentProvider
    {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            // Any query, whatever its URI or selection, returns one row whose DATA is the gallery
            // file's path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { new File(Environment.getExternalStorageDirectory(), "DCIM/gallery.jpg").getAbsolutePath() });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes are never made; these only satisfy ContentProvider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
