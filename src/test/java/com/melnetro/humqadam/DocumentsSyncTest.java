package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aditya.filebrowser.FileChooser;
import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import unnamed.AppUtil;

/**
 * Tests of the Documents entry screen and of SyncService upload passes against Host's local
 * server, run after logging in.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsSyncTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private Intent dashboardIntent;

    @Before
    public void logIn() throws Exception
    {
        // A fresh server for each test, stopped after it.
        server = Host.startServer();
        dashboardIntent = Host.login("officer", "officer123");
    }

    @After
    public void stopAll()
    {
        server.stop();
    }

    @Test
    public void documentEntryIsSavedCountedListedAndUploaded() throws Exception
    {
        Documents doc = openDocuments();
        assertEquals("Site Handover Certificate", ((TextView) doc.findViewById(R.id.tvDocument)).getText().toString());
        gpsFix();
        doc.findViewById(R.id.etDate).performClick();
        // Idles so the date picker dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based: 4 is May, saved as 2024-05-20.
        picker.updateDate(2024, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) doc.findViewById(R.id.etComments)).setText("Handed over to the contractor");

        // The camera photo is written where the camera intent's EXTRA_OUTPUT points.
        String photo = takePhoto(doc);
        File ext = Environment.getExternalStorageDirectory();
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "garden.jpg");
        image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The gallery image is registered in MediaStore so the picked Uri resolves to a real file
        // path.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        File garden;
        try (Cursor row = app.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            garden = Host.writeJpeg(new File(row.getString(0)));
        }
        button(doc, "Pick Photo").performClick();
        Intent gallery = shadowOf(doc).getNextStartedActivity();
        shadowOf(doc).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        byte[] pdf = "%PDF-1.4 site handover".getBytes("UTF-8");
        File plan = new File(ext, "Download/plan.pdf");
        plan.getParentFile().mkdirs();
        Files.write(plan.toPath(), pdf);
        button(doc, "Pick File").performClick();
        Intent pick = shadowOf(doc).getNextStartedActivity();
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, pick).setup().get();
        // The chooser's file list is the first child of its content layout.
        ListView files = (ListView) ((ViewGroup) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Checks only plan.pdf.
        for (int i = 0; i < files.getCount(); i++) files.setItemChecked(i, files.getItemAtPosition(i).equals("Download/plan.pdf"));
        button(chooser, "OK").performClick();
        shadowOf(doc).receiveResult(pick, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // Three attachments: camera, gallery and file.
        assertEquals(3, ((GridView) doc.findViewById(R.id.gvPictures)).getAdapter().getCount());

        doc.findViewById(R.id.btnSave).performClick();
        Host.waitFor(doc::isFinishing);
        assertEquals("Documents Entry saved successfully!", ShadowToast.getTextOfLatestToast());
        File entry = docFolder();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(entry, "document.txt").toPath()), "UTF-8"));
        assertEquals("2", saved.getString("Type"));
        assertEquals("1001", saved.getString("School"));
        assertEquals("2024-05-20", saved.getString("Date"));
        assertEquals("Handed over to the contractor", saved.getString("Comments"));
        assertEquals("GPS", saved.getString("LocationProvider"));
        assertEquals("31.52", saved.getString("Latitude"));
        assertEquals("3", saved.getString("Documents"));
        // Names follow the order of adding: the camera photo's name, the gallery file's name, then
        // the picked file's name.
        assertEquals(photo, saved.getString("Document_0_Name"));
        assertEquals(garden.getName(), saved.getString("Document_1_Name"));
        assertEquals("plan.pdf", saved.getString("Document_2_Name"));
        // JPEG data begins with 0xFF, and the PDF bytes must survive base64 unchanged.
        assertEquals((byte) 0xFF, Base64.decode(saved.getString("Document_0_Data"), 0)[0]);
        assertEquals(Base64.encodeToString(pdf, Base64.NO_WRAP), saved.getString("Document_2_Data"));
        // The camera photo is moved out of the shared folder on save; the gallery picture stays.
        assertFalse(new File(ext, "humqadam/" + photo).exists());
        assertTrue(garden.exists());
        // A new screen resets the date to today.
        assertEquals("a new entry starts from today", LocalDate.now().toString(), text(Robolectric.buildActivity(Documents.class, doc.getIntent()).setup().get(), R.id.etDate));

        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, dashboardIntent).setup().get();
        Host.waitFor(() -> text(dashboard, R.id.tvDocuments).equals("1"));
        dashboard.findViewById(R.id.tvDocuments).performClick();
        LinearLayout list = dashboard.findViewById(R.id.llEntries);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals("GPS Chak 12", text(list, R.id.tvSchoolName));
        assertEquals("Site Handover Certificate", text(list, R.id.tvDetails));

        assertTrue(new File(ext, "humqadam/members").isDirectory());
        SyncService sync = sync();
        // After upload the entry folder is deleted and the service stops itself.
        Host.waitFor(() -> !entry.exists() && shadowOf(sync).isStoppedBySelf());
        JSONObject posted = server.received("save-document-entry.php").get(0);
        // The entry folder's name is sent as EntryCode.
        assertEquals(entry.getName(), posted.getString("EntryCode"));
        assertEquals(saved.getString("Document_2_Data"), posted.getString("Document_2_Data"));
    }

    @Test
    public void saveWarnsUntilLocationIsReadAndAPictureIsChosen() throws Exception
    {
        Documents doc = openDocuments();
        doc.findViewById(R.id.btnSave).performClick();
        assertEquals("Please wait while we are reading your Location.", ShadowToast.getTextOfLatestToast());
        doc.findViewById(R.id.btnSave).performClick();
        // With no fix and no picture, the second Save reaches the picture check.
        assertEquals("Please select/take a Picture/Document.", ShadowToast.getTextOfLatestToast());
        assertFalse(doc.isFinishing());
        // Nothing is saved.
        assertNull(docFolder());
    }

    @Test
    public void leavingTheScreenStopsItsLocationUpdates() throws Exception
    {
        ActivityController<Documents> screen = documents();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The screen's listener is found by being a class nested in Documents.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().stream().anyMatch(l -> l.getClass().getEnclosingClass() == Documents.class));
        screen.pause();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().stream().anyMatch(l -> l.getClass().getEnclosingClass() == Documents.class));
    }

    @Test
    public void failedSaveKeepsTheCameraPhotoForTheRetry() throws Exception
    {
        Documents doc = openDocuments();
        gpsFix();
        String photo = takePhoto(doc);
        File entry = new File(Environment.getExternalStorageDirectory(), "humqadam/" + ReflectionHelpers.getField(doc, "entryCode"));
        // A plain file at the entry's folder path stops the folder from being made, so the save
        // fails.
        assertTrue("the entry's folder can't be made", entry.createNewFile());
        doc.findViewById(R.id.btnSave).performClick();
        Host.waitFor(() -> doc.findViewById(R.id.btnSave).isEnabled());
        assertEquals("An ERROR occurred, please re-try!", ShadowToast.getTextOfLatestToast());
        // The camera photo stays in place for the retry.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "humqadam/" + photo).exists());
    }

    @Test
    public void refusedUploadIsKeptAndRetriedOnTheNextPass() throws Exception
    {
        File entry = saveDocument();
        // With the server down, the upload fails.
        server.stop();
        sync();
        // Waits for the logged failure and for the entry, keyed by the hash of its path, to leave
        // App.queuedUploads.
        Host.waitFor(() -> ShadowLog.getLogsForTag("Humqadam").stream().anyMatch(log -> log.msg.startsWith("Document Upload: "))
                && !App.queuedUploads.contains(AppUtil.hash(entry.getPath())));
        // The refused entry is kept.
        assertTrue(new File(entry, "document.txt").exists());

        server = Host.startServer();
        SyncService retry = sync();
        Host.waitFor(() -> !entry.exists() && shadowOf(retry).isStoppedBySelf());
        assertEquals(entry.getName(), server.received("save-document-entry.php").get(0).getString("EntryCode"));
    }

    @Test
    public void syncDataStartsServiceWhichUploadsSchoolMembersFirst() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Offline, so the member is queued and not sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent add = new Intent(app, SchoolMember.class).putExtra("SchoolId", 1001).putExtra("School", "GPS Chak 12").putExtra("Code", "31001")
                .putExtra("TypeId", "2").putExtra("Type", "CCSI Member").putExtra("Members", "[]");
        SchoolMember member = Robolectric.buildActivity(SchoolMember.class, add).setup().get();
        Spinner designation = member.findViewById(R.id.spnrDesignation);
        Host.waitFor(() -> designation.getAdapter().getCount() > 1);
        ((EditText) member.findViewById(R.id.etName)).setText("Nasreen Akhtar");
        designation.setSelection(2);
        member.findViewById(R.id.btnSave).performClick();
        Host.waitFor(member::isFinishing);
        File queue = new File(Environment.getExternalStorageDirectory(), "humqadam/school-members");
        // One queued member file.
        assertEquals(1, queue.list().length);
        shadowOf(cm).setActiveNetworkInfo(network);

        File entry = saveDocument();
        sync();
        // This pass uploads the members only; the document waits.
        Host.waitFor(() -> queue.list().length == 0);
        assertEquals("Nasreen Akhtar", server.received("save-school-member.php").get(0).getString("Name"));
        assertTrue(new File(entry, "document.txt").exists());
        assertTrue(server.received("save-document-entry.php").isEmpty());

        while (shadowOf(app).getNextStartedService() != null) ;
        // Earlier services were drained above, so the next one comes from this Dashboard start.
        Robolectric.buildActivity(Dashboard.class, dashboardIntent).setup();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Host.waitFor(() -> !queue.exists());
        SyncService next = sync();
        Host.waitFor(() -> !entry.exists() && shadowOf(next).isStoppedBySelf());
        // The document is uploaded once in all.
        assertEquals(1, server.received("save-document-entry.php").size());
    }

    @Test
    public void completedUploadNotifiesAndRefreshesDashboardCounts() throws Exception
    {
        File entry = saveDocument();
        File inspection = writeInspection();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, dashboardIntent).setup().get();
        Host.waitFor(() -> text(dashboard, R.id.tvDocuments).equals("1") && text(dashboard, R.id.tvInspections).equals("1"));
        // An inspection is zipped in one pass and uploaded in a later one.
        File zip = new File(inspection, inspection.getName() + ".zip");
        sync();
        // The first pass uploads the document and leaves a zip holding 2 entries.
        Host.waitFor(() -> !entry.exists() && zipEntries(zip) == 2);
        // The count isn't refreshed by the first pass.
        assertEquals("1", text(dashboard, R.id.tvDocuments));
        SyncService upload = sync();
        Host.waitFor(() -> !inspection.exists() && shadowOf(upload).isStoppedBySelf());
        Host.waitFor(() -> text(dashboard, R.id.tvDocuments).equals("0") && text(dashboard, R.id.tvInspections).equals("0"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 on the app's channel.
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Humqadam", notification.getChannelId());
        assertEquals("Inspection Entry # 1 Synced", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("School: GPS Chak 12"));
    }

    @Test
    public void internetReceiverStartsSyncAndServiceStopsOfflineOrLoggedOut() throws Exception
    {
        File inspection = writeInspection();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        while (shadowOf(app).getNextStartedService() != null) ;
        // A connectivity broadcast while online starts SyncService.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Offline: no start, an INTERNET_DISCONNECTED broadcast, and a pass stops itself.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "INTERNET_DISCONNECTED".equals(i.getAction())));
        assertTrue(shadowOf(sync()).isStoppedBySelf());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Logged out: the pass stops without zipping.
        App.userId = "";
        assertTrue(shadowOf(sync()).isStoppedBySelf());
        assertTrue(new File(inspection, "inspection.txt").exists());
        assertFalse(new File(inspection, inspection.getName() + ".zip").exists());
    }

    @Test
    public void entryWhoseFileCannotBeReadIsKeptNotZipped() throws Exception
    {
        File inspection = writeInspection();
        // A link to a missing file makes the zip fail; the entry stays and no zip is left.
        Files.createSymbolicLink(new File(inspection, "picture.jpg").toPath(), new File(inspection, "gone.jpg").toPath());
        sync();
        Host.waitFor(() -> ShadowLog.getLogsForTag("Humqadam").stream().anyMatch(l -> l.msg.startsWith("Zip Error ::: ")));
        Host.waitFor(() -> !new File(inspection, inspection.getName() + ".zip").exists());
        assertTrue(new File(inspection, "inspection.txt").exists());
    }

    @Test
    public void passFindingNoFolderStopsSoTheNextStartRuns() throws Exception
    {
        // The storage root is removed; the pass must still stop and clear isSyncRunning.
        SyncService.deleteRecursively(Host.storage(""));
        assertTrue(Host.storage("").delete());
        SyncService pass = sync();
        Host.waitFor(() -> !App.isSyncRunning);
        assertTrue(shadowOf(pass).isStoppedBySelf());
    }

    @Test
    public void pushMessagePostsNotificationOpeningDashboard() throws Exception
    {
        Intent message = new Intent(app, FcmNotificationService.class).putExtra("title", "Inspection due").putExtra("body", "Visit GPS Chak 12 this week");
        // The start command is sent directly with the extras.
        Robolectric.buildService(FcmNotificationService.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Humqadam", notification.getChannelId());
        assertEquals("HumqadamChannel", nm.getNotificationChannel("Humqadam").getName().toString());
        assertEquals("Inspection due", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Visit GPS Chak 12 this week", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens the Dashboard.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Dashboard.class.getName(), open.getComponent().getClassName());
    }

    // Dashboard → EMIS code → ActionsList → Documentation → "Site Handover Certificate", as a user goes
    private Documents openDocuments() throws Exception { return documents().get(); }

    private ActivityController<Documents> documents() throws Exception
    {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, dashboardIntent).setup().get();
        ((EditText) dashboard.findViewById(R.id.etEmisCode)).setText("31001");
        dashboard.findViewById(R.id.btnGo).performClick();
        ActionsList actions = Robolectric.buildActivity(ActionsList.class, started(dashboard, ActionsList.class)).setup().get();
        ExpandableListView list = actions.findViewById(R.id.elvActions);
        // The list fills in the background, so the test waits for its rows.
        Host.waitFor(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 0);
        // Expands the first group.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Scans the children up to the label; the test fails if the label is missing.
        int child = 0;
        while (!adapter.getChild(0, child).toString().equals("Site Handover Certificate")) child++;
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        // Child views are indexed from the first visible row.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, child);
        return Robolectric.buildActivity(Documents.class, started(actions, Documents.class)).setup();
    }

    private File saveDocument() throws Exception
    {
        Documents doc = openDocuments();
        gpsFix();
        takePhoto(doc);
        doc.findViewById(R.id.btnSave).performClick();
        Host.waitFor(doc::isFinishing);
        return docFolder();
    }

    private static Intent started(Activity from, Class<?> screen) throws Exception
    {
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Skips other started intents until the wanted screen appears.
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; )
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            return found[0] != null;
        });
        return found[0];
    }

    private void gpsFix()
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.52);
        fix.setLongitude(74.35);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idles so the fix reaches the listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String takePhoto(Activity activity) throws Exception
    {
        button(activity, "Take Photo").performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // EXTRA_OUTPUT's path is taken under external storage.
        File photo = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        // The result has no data; the picture arrives through EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return photo.getName();
    }

    // A finished field inspection as Inspection and InspectionDocuments leave it
    private File writeInspection() throws Exception
    {
        // The folder is named by the current millis and doubles as InspectionCode.
        File dir = new File(Environment.getExternalStorageDirectory(), "humqadam/" + System.currentTimeMillis());
        dir.mkdirs();
        Files.write(new File(dir, "inspection.txt").toPath(), new JSONObject().put("InspectionCode", dir.getName()).put("SchoolName", "GPS Chak 12")
                .put("EmisCode", "31001").put("StageName", "Excavation").put("BlockName", "Main Block").put("School", "1001").put("Block", "1")
                .put("Stage", "11").put("Date", "2024-05-20").put("Title", "Foundation check").toString().getBytes("UTF-8"));
        Files.write(new File(dir, "status.txt").toPath(), new JSONObject().put("School", "1001").put("Stage", "11").put("InspectionCode", dir.getName())
                .put("Status", "P").put("StageCompleted", "N").toString().getBytes("UTF-8"));
        return dir;
    }

    private SyncService sync()
    {
        return Host.runSync();
    }

    private static File docFolder()
    {
        // Document entry folders start with DOC; the first one found is returned.
        File[] found = new File(Environment.getExternalStorageDirectory(), "humqadam").listFiles((dir, name) -> name.startsWith("DOC"));
        return found == null || found.length == 0 ? null : found[0];
    }

    private static int zipEntries(File zip)
    {
        // -1 while the zip is missing or incomplete, so waits keep polling.
        try (ZipFile file = new ZipFile(zip)) { return file.size(); } catch (Exception e) { return -1; }
    }

    private static View button(Activity activity, String label)
    {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) if (view instanceof Button) return view;
        // Fails the test when no shown button carries the label.
        throw new AssertionError("no button " + label);
    }
}
