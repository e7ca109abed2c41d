package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest
{
    // Section 1: a Primary school for boys; section 2: morning shift, multi-grading as in the pre-selection
    static final Object[] PROFILE = {1, 3001, 4001, 5000, "Farah Naz", 6000, "03001234567"}, TIMING = {2, 1001, 2001, 3000, "2"};

    BackendServer server;

    @Before
    public void start() throws Exception
    {
        server = Host.startServer();
        // These fields are static and outlive a test; without the reset a time or date picked in
        // one test would carry into the next.
        SurveyStudentNumbers.morningFromTime = SurveyStudentNumbers.morningToTime = "";
        SurveyDeclaration.servingDate = SurveyDeclaration.signDate = "0000-00-00";
    }

    static File dir(String code) { return new File(Environment.getExternalStorageDirectory(), "humqadam/EMIS" + code); }

    static JSONObject json(File dir, String name) throws Exception { return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8")); }

    /**
     * getIdentifier returns 0 for an unknown name, and findViewById(0) then finds no view.
     */
    static int id(String name) { return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.melnetro.humqadam"); }

    static void idle() throws Exception
    {
        // Screens load their data behind a LoadingDialog, so a view is read only once no such
        // dialog is still showing.
        Host.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception
    {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    // Opens the screen, then has it recreated as a rotation does
    static <T extends Activity> T recreated(Class<T> cls, Intent intent) throws Exception
    {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        idle();
        screen.recreate();
        idle();
        return screen.get();
    }

    // The Activity the screen started (of the class, or any when null)
    static Intent next(Activity from, Class<?> cls) throws Exception
    {
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            // Drains every started Activity queued so far and keeps the last match, so a later
            // call sees only starts made after this one.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (cls == null || i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // Types the text after an EditText's id, clicks any other view
    static void fill(Activity a, Object... steps)
    {
        for (int i = 0; i < steps.length; i++)
        {
            View view = a.findViewById((Integer) steps[i]);
            // The ++i consumes the value, so every EditText id must be followed by its String or
            // the remaining steps fall out of step.
            if (view instanceof EditText) ((EditText) view).setText((String) steps[++i]);
            else assertTrue(view.performClick() || view instanceof CompoundButton);
        }
    }

    // Clicks Save and expects the toast; the screen stays
    static void refused(Activity a, String toast)
    {
        fill(a, R.id.btnSave);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    static void save(Activity a) throws Exception
    {
        fill(a, R.id.btnSave);
        Host.waitFor(a::isFinishing);
    }

    static List<View> find(View root, String label, List<View> found)
    {
        // A view with no content description yields "null" from String.valueOf, so it matches only
        // the label "null".
        if (label.equals(String.valueOf(root.getContentDescription())) || root instanceof Button && label.equals(((Button) root).getText().toString())) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) find(((ViewGroup) root).getChildAt(i), label, found);
        return found;
    }

    /**
     * Matches are collected depth-first from the decor view; index 1 is the second view carrying
     * the label.
     */
    static View find(Activity a, String label, int index) { return find(a.getWindow().getDecorView(), label, new ArrayList<>()).get(index); }

    // "Take Photo" (from the options when offered); the camera leaves a JPEG at its output
    static void camera(Activity a, View view) throws Exception
    {
        // A grown dialog count means an options list opened; item 0 is taken for the camera and
        // item 1 for the gallery.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(view.performClick());
        if (ShadowDialog.getShownDialogs().size() > dialogs) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = next(a, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output path is resolved under external storage, where the screen looks for the
        // captured JPEG when the result arrives.
        Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
    }

    // "Choose from Gallery" (from the options when offered) of a cloud gallery's picture, whose row gives no file path
    static void galleryWithoutPath(Activity a, View view) throws Exception
    {
        RoboCursor row = new RoboCursor();
        row.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        // One row whose DATA column is null, so the picked picture resolves to no file path.
        row.setResults(new Object[][] {{null}});
        shadowOf(a.getContentResolver()).setCursor(row);
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertTrue(view.performClick());
        if (ShadowDialog.getShownDialogs().size() > dialogs) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(a).receiveResult(next(a, null), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.gallery/picture/7")));
    }

    static void removeFirstPicture(Activity a)
    {
        GridView grid = a.findViewById(R.id.gvPictures);
        assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivRemove).performClick());
    }

    // Picks a time (hour, minute) or a date (year, month, day) in the picker the view opens
    static void pick(Activity a, int view, int... value) throws Exception
    {
        assertTrue(a.findViewById(view).performClick());
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog instanceof TimePickerDialog) ((TimePickerDialog) dialog).updateTime(value[0], value[1]);
        else ((DatePickerDialog) dialog).updateDate(value[0], value[1] - 1, value[2]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !dialog.isShowing());
    }

    // Logs in (GPS on), looks the school up on the Dashboard, opens its actions
    static ActionsList actions(String code) throws Exception
    {
        // Both the GPS and the network provider are enabled before the Dashboard starts.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(provider, true);
        Activity dashboard = Robolectric.buildActivity(Dashboard.class, Host.login("officer", "officer123")).setup().get();
        fill(dashboard, R.id.etEmisCode, code, R.id.btnGo);
        return open(ActionsList.class, next(dashboard, ActionsList.class));
    }

    static Intent surveyAction(ActionsList actions)
    {
        ExpandableListView list = actions.findViewById(R.id.elvActions);
        for (int i = 0; i < list.getCount(); i++)
            if (((ActionsList.ActionItem) list.getItemAtPosition(i)).kind.equals("Survey"))
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        // Null when no Survey action exists or clicking it started nothing; one test relies on
        // that null.
        return shadowOf(actions).getNextStartedActivity();
    }

    static void locate() throws Exception
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(74.3);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The fix is taken only once App.gpsLatitude is filled in.
        Host.waitFor(() -> !App.gpsLatitude.isEmpty());
    }

    // A qualifying pre-selection of 31001 with a picture; returns the SurveySections it opens
    static Intent preSelection() throws Exception
    {
        return preSelection(open(Survey.class, surveyAction(actions("31001"))));
    }

    static Intent preSelection(Survey survey) throws Exception
    {
        fill(survey, R.id.rbOperationalY, R.id.rbPefProgrammeN, R.id.rbLandAvailableY, R.id.rbLandDisputeN, R.id.rbOtherFundingN, R.id.etClassRooms, "4",
                R.id.etEducationalRooms, "3", R.id.rbShelterLessN, R.id.rbMultiGradingY, R.id.etAvgAttendance, "150", R.id.rbQualifyPreSelectionY);
        // The second view labelled "1" is the one that takes the picture; the location is set
        // before saving because saving without it is refused.
        camera(survey, find(survey, "1", 1));
        locate();
        fill(survey, R.id.btnSave);
        return next(survey, SurveySections.class);
    }

    static Intent tap(ActivityController<SurveySections> list, int id) throws Exception
    {
        SurveySections sections = list.get();
        int position = 0;
        while (sections.sections.get(position).id != id) position++;
        ListView view = sections.findViewById(R.id.lvSections);
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        Intent intent = next(sections, null);
        // The list is paused while a section is open; done() resumes it and waits for the reload
        // so it reflects the saved section.
        list.pause();
        return intent;
    }

    @SuppressWarnings("unchecked")
    static Activity section(ActivityController<SurveySections> list, int id) throws Exception
    {
        Intent intent = tap(list, id);
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    static ActivityController<SurveySections> sections() throws Exception
    {
        ActivityController<SurveySections> list = Robolectric.buildActivity(SurveySections.class, preSelection()).setup();
        idle();
        return list;
    }

    // Opens section answer[0], fills the rest, saves
    static void answer(ActivityController<SurveySections> list, Object... answer) throws Exception
    {
        Activity a = section(list, (Integer) answer[0]);
        // answer[0] is the section id; the rest are fill steps.
        fill(a, Arrays.copyOfRange(answer, 1, answer.length));
        done(list, a);
    }

    static void done(ActivityController<SurveySections> list, Activity a) throws Exception
    {
        save(a);
        list.resume();
        idle();
    }

    void sync(String endpoint, int count) throws Exception
    {
        Host.runSync();
        // Waits for at least count requests at the endpoint and for the upload queue to drain, so
        // the next sync starts from an empty queue.
        Host.waitFor(() -> server.received(endpoint).size() >= count && App.queuedUploads.isEmpty());
    }

    @Test
    public void preSelectionWithPictureSavesSurveyAndOpensSections() throws Exception
    {
        Intent intent = surveyAction(actions("31001"));
        assertEquals(1, intent.getIntExtra("Province", 0));
        Intent sections = preSelection(open(Survey.class, intent));
        assertEquals("The Baseline Survey Pre-Selection Questions have been saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("31001", sections.getStringExtra("Code"));
        assertEquals(1001, sections.getIntExtra("SchoolId", 0));
        JSONObject saved = json(dir("31001"), "survey.txt");
        assertEquals("Y", saved.getString("Operational"));
        assertEquals("N", saved.getString("LandDispute"));
        assertEquals("GPS", saved.getString("LocationProvider"));
        // Pictures is stored as a bracketed list; with one picture, stripping the brackets leaves
        // its file name.
        String title = saved.getString("Pictures").replaceAll("[\\[\\]]", "");
        assertTrue(title, title.startsWith("EMIS31001-Q01-"));
        assertTrue(new File(dir("31001"), title).length() > 0);
        assertFalse(new File(dir("31001"), "completed.txt").exists());
        Survey again = recreated(Survey.class, intent);
        assertTrue(((CompoundButton) again.findViewById(R.id.rbMultiGradingY)).isChecked());
        assertEquals("150", text(again, R.id.etAvgAttendance));
        assertEquals(View.VISIBLE, again.findViewById(R.id.llPictures).getVisibility());
        // A gallery pick without a file path adds nothing, so the count stays at the one picture
        // taken earlier.
        galleryWithoutPath(again, find(again, "1", 1));
        assertEquals(1, again.pictures.size());
        removeFirstPicture(again);
        // Removing a picture from the grid leaves its file on disk.
        assertTrue(new File(dir("31001"), title).exists());
    }

    @Test
    public void disqualifiedSchoolFinishesAtPreSelectionAndUploads() throws Exception
    {
        Intent intent = surveyAction(actions("32006"));
        Survey survey = open(Survey.class, intent);
        assertEquals(View.GONE, survey.findViewById(R.id.llPefProgramme).getVisibility());
        fill(survey, R.id.rbOperationalY, R.id.rbLandAvailableY, R.id.rbLandDisputeN, R.id.rbOtherFundingN, R.id.etClassRooms, "2", R.id.etEducationalRooms, "2",
                R.id.rbShelterLessY, R.id.rbMultiGradingN, R.id.rbQualifyPreSelectionY, R.id.etAvgAttendance, "80");
        // Focus moves off etAvgAttendance before the button label is checked.
        survey.findViewById(R.id.etAvgAttendance).requestFocus();
        survey.findViewById(R.id.etComments).requestFocus();
        assertEquals("SAVE & FINISH", text(survey, R.id.btnSave));
        locate();
        save(survey);
        assertEquals("The selected School Baseline Survey has been Completed successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("80", json(dir("32006"), "survey.txt").getString("AvgAttendance"));
        assertEquals("32006", json(dir("32006"), "completed.txt").getString("Code"));
        // Reopening a completed survey finishes the screen at once.
        assertTrue(open(Survey.class, intent).isFinishing());
        assertEquals("The selected School Baseline Survey is already Completed", ShadowToast.getTextOfLatestToast());

        sync("save-survey.php", 1);
        sync("survey-completed.php", 1);
        assertEquals("80", server.received("save-survey.php").get(0).getString("AvgAttendance"));
        assertEquals(0, server.received("survey-section.php").size());
        // The school's folder is deleted only after its uploads have been accepted.
        Host.waitFor(() -> !dir("32006").exists());
        ActionsList actions = actions("32006");
        assertEquals("Y", actions.getIntent().getStringExtra("Survey"));
        assertEquals(null, surveyAction(actions));
        assertEquals("The Baseline Survey for this School has already been conducted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void preSelectionValidatesEachAnswerShowsHintsAndSavesOtherDispute() throws Exception
    {
        Survey survey = open(Survey.class, surveyAction(actions("31001")));
        fill(survey, R.id.btnSave);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The Humqadam APP is unable to acquire information for this location."));
        // Each step applies its answers, presses Save and expects the toast naming the next
        // unanswered question; the first step answers nothing.
        Object[][] steps = {{"Is the school operational?"}, {"Please choose the Non-Operational reason", R.id.rbOperationalN},
                {"Is the school part of the PEF (Punjab Education Foundation) Programme?", R.id.rbOperationalY},
                {"Does the school have enough land for new construction?", R.id.rbPefProgrammeN}, {"Is the school having any land dispute?", R.id.rbLandAvailableY},
                {"Is the school involved in any other project providing funding for classroom infrastructure?", R.id.rbLandDisputeN},
                {"How many classrooms does your school have?", R.id.rbOtherFundingN},
                {"Out of the total number how many classrooms are in use for educational purposes?", R.id.etClassRooms, "2", R.id.etEducationalRooms, "3"},
                {"Are there any shelter-less grades being taught?", R.id.etEducationalRooms, "2"},
                {"Are there more than 2 grades being taught in one classroom (multi-grading)", R.id.rbShelterLessN},
                {"What is the average attendance of school?", R.id.rbMultiGradingN}, {"Does the School Qualify Pre-Selection?", R.id.etAvgAttendance, "120"},
                {"Please enter the Comments", R.id.rbQualifyPreSelectionN}, {"Please choose the Land Dispute", R.id.rbLandDisputeY}};
        for (Object[] step : steps)
        {
            fill(survey, Arrays.copyOfRange(step, 1, step.length));
            fill(survey, R.id.btnSave);
            assertEquals(step[0], ShadowToast.getTextOfLatestToast());
        }
        // llOtherFunding is expected hidden once the land dispute is answered Y.
        assertEquals(View.GONE, survey.findViewById(R.id.llOtherFunding).getVisibility());
        assertTrue(find(survey, "3", 0).performClick());
        String hint = text(survey, R.id.tvHint);
        assertTrue(hint, hint.contains("ownership documents should be asked for") && hint.contains("no one is taking any legal actions against any extra"));
        assertTrue(find(survey, "Close", 0).performClick());
        assertEquals(View.GONE, survey.findViewById(R.id.llHint).getVisibility());
        fill(survey, R.id.rbDispute7);
        save(survey);
        assertEquals("Other", json(dir("31001"), "survey.txt").getString("LandDispute"));
        assertTrue(new File(dir("31001"), "completed.txt").exists());
    }

    @Test
    public void surveyWithPicturesReachesSurveyCompleted() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        assertEquals(View.GONE, list.get().findViewById(R.id.btnCompleted).getVisibility());
        Object[][] answers = {PROFILE, TIMING, {3, R.id.etTeachersSanctionedMale, "3"},
                {4, R.id.etPrimaryMale, "40"}, {6, 1002, 5001}, {7}, {8, 3000, "12", 4000, "7"}, {9, 1002}, {10, 1001}, {11}, {12},
                {13, R.id.etAge, "12", R.id.etStoreys, "1", R.id.cbConfinedMasonry}};
        for (Object[] answer : answers) answer(list, answer);
        // Sections 5 and 14 to 16 need pickers, generated ids or pictures, so they are filled one
        // by one.
        Activity a = section(list, 5);
        pick(a, R.id.btnMorningFromTime, 7, 30);
        pick(a, R.id.btnMorningToTime, 12, 30);
        // Grades 0 to 5 give six fields, etMorningBoys0 to etMorningBoys5.
        for (int grade = 0; grade <= 5; grade++) fill(a, id("etMorningBoys" + grade), "5");
        done(list, a);
        a = section(list, 14);
        for (String field : "GirlsT BoysT BothT BoundryWallT BoundryWallMaterial BoundryWallHeight MainGateT MainGateMaterial MainGateHeight RetainingWallT RetainingWallMaterial RetainingWallHeight".split(" "))
            fill(a, id("et" + field), "10");
        done(list, a);
        a = section(list, 15);
        camera(a, find(a, "Camera", 0));
        fill(a, R.id.etTotalArea, "5000", R.id.etStudents, "150", R.id.cbNorthArrow);
        done(list, a);
        a = section(list, 16);
        pick(a, R.id.etServingDate, 2015, 3, 1);
        camera(a, find(a, "Camera", 0));
        done(list, a);

        // The completion button is expected to show only after every section is saved.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.btnCompleted).getVisibility());
        fill(list.get(), R.id.btnCompleted);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(list.get()::isFinishing);
        assertEquals("1001", json(dir("31001"), "completed.txt").getString("School"));

        sync("save-survey.php", 1);
        // Three pictures: one from the pre-selection and one each from sections 15 and 16.
        sync("survey-picture.php", 3);
        // One upload per section, 16 in all; get(15) below is the last.
        sync("survey-section.php", 16);
        sync("survey-completed.php", 1);
        // Completion is recorded under the key EMIS plus the code in the UserInfo preferences.
        Host.waitFor(() -> "Y".equals(RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).getString("EMIS31001", "")));
        Host.waitFor(() -> !dir("31001").exists());
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Survey Entry Synced (EMIS: 31001)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "DATA_ENTRY_SYNC".equals(i.getAction())));
        assertEquals("31001", server.received("survey-picture.php").get(2).getString("Code"));
        assertEquals("16", server.received("survey-section.php").get(15).getString("Section"));
        assertEquals("1001", server.received("survey-completed.php").get(0).getString("School"));
        assertEquals("Y", actions("31001").getIntent().getStringExtra("Survey"));
    }
}
