package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static com.melnetro.humqadam.Host.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.melnetro.humqadam.server.BackendServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtil;
import unnamed.BoqItem;
import unnamed.LoadingDialog;

@RunWith(RobolectricTestRunner.class)
public class SorTest
{
    private BackendServer server;
    private Activity dashboard;
    private Intent sorIntent;

    @Before
    public void start() throws Exception
    {
        server = Host.startServer();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void sorHeaderValidatesAddsAParticipantSavesAndOpensSections() throws Exception
    {
        SOR sor = open(SOR.class, sor("31003"));
        Spinner engineers = sor.findViewById(R.id.spnrDistrictEngineer), ccsi = sor.findViewById(R.id.spnrCcsi);
        assertEquals(3, engineers.getCount());
        // Saving before any fix arrives only shows the wait message. Each later save shows the
        // next missing field, in this order.
        save(sor, "Please wait while we are reading your Location.");
        locate();
        save(sor, "Please select the District Engineer");
        select(engineers, "3");
        save(sor, "Please select the CCSI Representative");
        select(ccsi, "505");
        sor.findViewById(R.id.etDate).performClick();
        sor.getFragmentManager().executePendingTransactions();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March and the field reads "2024-03-15".
        picker.updateDate(2024, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The date callback is posted to the main looper, so the field is updated only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-03-15", text(sor, R.id.etDate));
        type(sor, R.id.etPrincipal, "Abdul Sattar");
        type(sor, R.id.etContactNo, "03001112223");
        type(sor, R.id.etPtc, "Nadeem Akhtar");

        click(sor, "Add CCSI Member");
        Intent add = next(sor, SchoolMember.class);
        SchoolMember member = open(SchoolMember.class, add);
        type(member, R.id.etName, "Sajjad Haider");
        ((Spinner) member.findViewById(R.id.spnrDesignation)).setSelection(1);
        member.findViewById(R.id.btnSave).performClick();
        Host.waitFor(member::isFinishing);
        shadowOf(sor).receiveResult(add, Activity.RESULT_OK, new Intent());
        // The added member grows the CCSI spinner to 3 items, and the earlier selection 505 is
        // kept.
        assertEquals(3, ccsi.getCount());
        assertEquals("505", ((BoqItem) ccsi.getSelectedItem()).getId());
        click(sor, "Select Participants");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Sajjad Haider", text(sor, R.id.btnParticipants));

        save(sor, "SOR Entry saved successfully!");
        Intent sections = next(sor, SorSections.class);
        assertEquals("31003", sections.getStringExtra("Code"));
        assertEquals("Y", sections.getStringExtra("Hss"));
        assertTrue(sor.isFinishing());
        JSONArray members = new JSONArray(new String(Files.readAllBytes(new File(dir("members"), "31003.txt").toPath())));
        JSONObject saved = json(new File(dir("SOR31003"), "sor.txt"));
        assertEquals(members.getJSONObject(1).getString("Id"), saved.getString("Participants"));
        // Latitude 30.25 and provider GPS come from the fix sent by locate(). District engineer 3
        // and CCSI 505 are the ids selected above.
        assertEquals("1003|31003|2024-03-15|3|Abdul Sattar|03001112223|Nadeem Akhtar|505|30.25|GPS",
                fields(saved, "School", "EmisCode", "Date", "DistrictEngineer", "Principal", "ContactNo", "Ptc", "Ccsi", "Latitude", "LocationProvider"));
    }

    @Test
    public void sectionsUnlockAfterSectionAAndCompleteOnlyWhenAllAreDone() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        SorSections sections = controller.get();
        ListView list = sections.findViewById(R.id.lvSections);
        View completed = sections.findViewById(R.id.btnCompleted);
        assertEquals(4, list.getCount());
        assertEquals("Section C:\nRehabilitation", sections.m_adapter.getItem(2).title);
        assertEquals(View.GONE, completed.getVisibility());
        list.performItemClick(null, 1, 1);
        assertEquals("Please first Complete Section A to continue", ShadowToast.getTextOfLatestToast());

        saveA(section(controller, 0, SorSectionA.class), true, true);
        resume(controller);
        // With info correct and qualified both "Y", all four sections count as done and Completed
        // appears.
        for (int i = 0; i < 4; i++) assertTrue(sections.m_adapter.getItem(i).selected);
        assertEquals(View.VISIBLE, completed.getVisibility());
        list.performItemClick(null, 3, 3);
        assertEquals("You cannot Update this section as You Agree with Baseline Survey Results", ShadowToast.getTextOfLatestToast());

        SorSectionA a = section(controller, 0, SorSectionA.class);
        assertTrue(((RadioButton) a.findViewById(R.id.rbInfoCorrectY)).isChecked());
        // Changing info correct to "N" clears the done marks of the later sections and hides
        // Completed again. No section2.txt is written for them.
        saveA(a, false, true);
        resume(controller);
        assertFalse(new File(dir("SOR31003"), "section2.txt").exists());
        assertFalse(sections.m_adapter.getItem(1).selected);
        assertEquals(View.GONE, completed.getVisibility());

        // With the school not qualified, section C refuses edits, yet Completed can still be used.
        saveA(section(controller, 0, SorSectionA.class), false, false);
        resume(controller);
        list.performItemClick(null, 2, 2);
        assertEquals("You cannot Update this section as the School is Disqualified", ShadowToast.getTextOfLatestToast());
        File marker = new File(dir("SOR31003"), "completed.txt");
        // A directory standing at the marker's path makes the completion write fail. delete()
        // below succeeds only because the directory is still empty.
        assertTrue(marker.mkdir()); // the marker cannot be written
        completed.performClick();
        confirm();
        assertEquals("An ERROR occurred, please re-try!", ShadowToast.getTextOfLatestToast());
        assertFalse(sections.isFinishing());
        assertTrue(marker.delete());
        completed.performClick();
        confirm();
        assertEquals("The selected School SOR has been Marked as Completed", ShadowToast.getTextOfLatestToast());
        assertTrue(sections.isFinishing());
        JSONObject done = json(new File(dir("SOR31003"), "completed.txt"));
        assertEquals("1003|31003|GPS", fields(done, "School", "Code", "LocationProvider"));

        // Reopening SOR with the same intent after completion shows a toast and closes at once.
        SOR again = Robolectric.buildActivity(SOR.class, sorIntent).setup().get();
        assertEquals("The selected School SOR is already Completed", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    @Test
    public void sectionAShowsBaselineValidatesAndSavesWithACameraPicture() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        SorSectionA a = section(controller, 0, SorSectionA.class);
        assertEquals("Existing: 650", text(a, R.id.tvAttendance));
        assertEquals("Proposed: 6", text(a, R.id.tvClassroomsProposed));
        assertEquals(View.VISIBLE, a.findViewById(R.id.llDangerous).getVisibility());
        save(a, "Is all information as per Baseline Survey Correct?");
        check(a, R.id.rbInfoCorrectY);
        save(a, "Is the fast-track design Correct as per requirements?");
        check(a, R.id.rbDesignCorrectY);
        save(a, "Is the School Qualified?");
        check(a, R.id.rbQualifiedY);
        check(a, R.id.rbAttendanceN);
        check(a, R.id.rbLibraryY);
        save(a, "You have Disagreement with Baseline Survey results, you cannot Mark All Info Correct check as 'Yes'?");
        check(a, R.id.rbInfoCorrectN);
        type(a, R.id.etComments, "Attendance is lower");
        File photo = camera(a);
        save(a, "SOR Section A saved successfully!");

        JSONObject saved = json(new File(dir("SOR31003"), "section1.txt"));
        assertEquals("N|Y|N|Y|Y|Attendance is lower|[" + photo.getName() + "]",
                fields(saved, "Attendance", "Library", "InfoCorrect", "DesignCorrect", "Qualified", "Comments", "Pictures"));
        // The camera file is moved into the SOR folder, so the copy exists and the original is
        // gone.
        assertTrue(new File(dir("SOR31003"), photo.getName()).exists());
        assertFalse(photo.exists());
        assertFalse(new File(dir("SOR31003"), "section2.txt").exists());

        ActivityController<SorSectionA> reopened = opened(controller, 0, SorSectionA.class);
        SorSectionA again = reopened.get();
        assertTrue(((RadioButton) again.findViewById(R.id.rbAttendanceN)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rbInfoCorrectN)).isChecked());
        assertEquals("Attendance is lower", text(again, R.id.etComments));
        assertEquals(1, again.pictures.size());
        assertEquals(View.VISIBLE, again.findViewById(R.id.llPictures).getVisibility());
        SorSectionA recreated = recreate(reopened);
        assertEquals(1, recreated.pictures.size());
        assertTrue(((RadioButton) recreated.findViewById(R.id.rbInfoCorrectN)).isChecked());
        SurveyTest.removeFirstPicture(recreated);
        // Removing a picture from the grid leaves its file until the section is saved again.
        assertTrue("a saved picture stays until the section is saved", new File(dir("SOR31003"), photo.getName()).exists());
    }

    @Test
    public void sectionBAddsUpToTheNumberOfFacilitiesValidatesAndSaves() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        saveA(section(controller, 0, SorSectionA.class), false, true);
        SorSectionB b = section(controller, 1, SorSectionB.class);
        LinearLayout panels = b.findViewById(R.id.llFacilities);
        View add = b.findViewById(R.id.btnAdd);
        assertEquals(1, panels.getChildCount());
        // Add hides at the maximum, which is 7 panels. The bound of 10 stops the loop if it never
        // hides.
        for (int i = 0; i < 10 && add.getVisibility() == View.VISIBLE; i++) add.performClick();
        assertEquals(7, panels.getChildCount());
        // Panels are removed from the end down to index 2. Each removal takes effect only after
        // the looper advances, and 600 ms covers that.
        for (int i = 6; i > 1; i--)
        {
            panels.getChildAt(i).findViewById(R.id.btnRemove).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        assertEquals(2, panels.getChildCount());
        assertEquals(View.VISIBLE, add.getVisibility());

        View first = panels.getChildAt(0), second = panels.getChildAt(1);
        save(b, "Please select the Facility # 1");
        select(first.findViewById(R.id.spnrFacility), "11");
        // Both rows use facility 11. The duplicate error only appears once row 1 passes its own
        // checks.
        select(second.findViewById(R.id.spnrFacility), "11");
        save(b, "Please enter the Design Requirements # 1");
        type(first, R.id.etNumbers, "4");
        save(b, "Please select the Space Available # 1");
        ((RadioButton) first.findViewById(R.id.rbSpaceAvailableY)).setChecked(true);
        save(b, "Facility # 2 is already selected");
        select(second.findViewById(R.id.spnrFacility), "18");
        // Facility 18 hides the space question and asks for attendance numbers, so its
        // SpaceAvailable is saved empty.
        assertEquals(View.GONE, second.findViewById(R.id.rgSpaceAvailable).getVisibility());
        save(b, "Please enter the Attendance Numbers # 2");
        type(second, R.id.etNumbers, "620");
        type(b, R.id.etOverallComments, "Two more classrooms");
        File picked = gallery(b);
        save(b, "SOR Section B saved successfully!");

        JSONObject saved = json(new File(dir("SOR31003"), "section2.txt"));
        JSONArray data = new JSONArray(saved.getString("Data"));
        assertEquals("11|4|Y", fields(data.getJSONObject(0), "Facility", "Numbers", "SpaceAvailable"));
        assertEquals("18|620|", fields(data.getJSONObject(1), "Facility", "Numbers", "SpaceAvailable"));
        assertEquals("Two more classrooms", saved.getString("OverallComments"));
        // Pictures is stored as "[name]". Stripping the brackets gives the single file name.
        String title = saved.getString("Pictures").replaceAll("[\\[\\]]", "");
        assertTrue(title.startsWith("SOR31003-SectionB-"));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(dir("SOR31003"), title).toPath()));

        ActivityController<SorSectionB> reopened = opened(controller, 1, SorSectionB.class);
        SorSectionB again = reopened.get();
        LinearLayout shown = again.findViewById(R.id.llFacilities);
        assertEquals(2, shown.getChildCount());
        assertEquals("18", ((BoqItem) ((Spinner) shown.getChildAt(1).findViewById(R.id.spnrFacility)).getSelectedItem()).getId());
        assertEquals("620", text(shown.getChildAt(1), R.id.etNumbers));
        assertTrue(((RadioButton) shown.getChildAt(0).findViewById(R.id.rbSpaceAvailableY)).isChecked());
        assertEquals("Two more classrooms", text(again, R.id.etOverallComments));
        assertEquals(1, again.pictures.size());
        assertEquals(1, recreate(reopened).pictures.size());
    }

    @Test
    public void sectionCKeepsCommentsAndPicturesAcrossItsBlocks() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        saveA(section(controller, 0, SorSectionA.class), false, true);
        ActivityController<SorSectionC> sectionC = opened(controller, 2, SorSectionC.class);
        SorSectionC c = sectionC.get();
        type(c, R.id.etComments, "Roof leaks");
        File plan = chooser(c);
        click(c, "Add Block");
        // "Add Block" saves section3.txt before opening the block, so comments and pictures
        // survive the round trip.
        JSONObject section = json(new File(dir("SOR31003"), "section3.txt"));
        assertEquals("Roof leaks", section.getString("Comments"));
        String title = section.getString("Pictures").replaceAll("[\\[\\]]", "");
        assertArrayEquals(Files.readAllBytes(plan.toPath()), Files.readAllBytes(new File(dir("SOR31003"), title).toPath()));

        Intent blockIntent = next(c, SorSectionCBlock.class);
        assertEquals(1, blockIntent.getIntExtra("Index", 0));
        SorSectionCBlock block = open(SorSectionCBlock.class, blockIntent);
        LinearLayout panels = block.findViewById(R.id.llFacilities);
        View add = block.findViewById(R.id.btnAdd);
        for (int i = 0; i < 10 && add.getVisibility() == View.VISIBLE; i++) add.performClick();
        assertEquals(7, panels.getChildCount());
        save(block, "Please enter the Block Name.");
        type(block, R.id.etBlock, "Old Block");
        save(block, "Please select the Facility # 1");
        String[] ids = {"11", "12", "13", "14", "18", "31", "32"};
        for (int i = 0; i < 7; i++) select(panels.getChildAt(i).findViewById(R.id.spnrFacility), ids[i == 1 ? 0 : i]);
        save(block, "Please enter the Existing # 1");
        type(panels.getChildAt(0), R.id.etExisting, "3");
        save(block, "Please enter the Rehab # 1");
        type(panels.getChildAt(0), R.id.etRehab, "2");
        save(block, "Facility # 2 is already selected");
        select(panels.getChildAt(1).findViewById(R.id.spnrFacility), "12");
        for (int i = 1; i < 7; i++)
        {
            type(panels.getChildAt(i), R.id.etExisting, "1");
            type(panels.getChildAt(i), R.id.etRehab, "1");
        }
        type(panels.getChildAt(0), R.id.etComments, "Cracked walls");
        save(block, "SOR Section C Block saved successfully!");
        assertTrue(block.isFinishing());
        JSONObject saved = json(new File(dir("SOR31003"), "section3-block1.txt"));
        JSONArray data = new JSONArray(saved.getString("Data"));
        assertEquals("Old Block|1", fields(saved, "Block", "Index"));
        assertEquals(7, data.length());
        assertEquals("11|3|2|Cracked walls", fields(data.getJSONObject(0), "Facility", "Existing", "Rehab", "Comments"));

        // back from the block as on a device: restart, start, result and resume all run before the loads do
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        sectionC.pause().stop().restart();
        shadowOf(c).receiveResult(blockIntent, Activity.RESULT_OK, new Intent());
        sectionC.resume();
        // The queued loads run only now, after restart, result and resume have all been delivered.
        // This is the order under test.
        background.runAll();
        assertEquals(plan.getAbsolutePath(), c.picturePaths.get(0)); // the loads hand their pictures to the grid on the main thread
        // Clears the executor override so later AsyncTasks in this test run again instead of
        // waiting in the paused queue that nothing drains.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no loading dialog left", ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof LoadingDialog && d.isShowing()));
        LinearLayout blocks = c.findViewById(R.id.llBlocks);
        assertEquals(1, blocks.getChildCount());
        assertEquals("Old Block", text(blocks.getChildAt(0), R.id.tvBlock));
        assertEquals("Roof leaks", text(c, R.id.etComments));
        assertEquals(1, c.picturePaths.size());
        save(c, "SOR Section C saved successfully!");
        assertEquals("Roof leaks|[" + title + "]", fields(json(new File(dir("SOR31003"), "section3.txt")), "Comments", "Pictures"));

        SorSectionC again = section(controller, 2, SorSectionC.class);
        ((LinearLayout) again.findViewById(R.id.llBlocks)).getChildAt(0).performClick();
        SorSectionCBlock reopened = open(SorSectionCBlock.class, next(again, SorSectionCBlock.class));
        assertEquals("Old Block", text(reopened, R.id.etBlock));
        assertEquals(7, ((LinearLayout) reopened.findViewById(R.id.llFacilities)).getChildCount());
        assertEquals(View.GONE, reopened.findViewById(R.id.btnAdd).getVisibility());
    }

    @Test
    public void sectionDValidatesAndSavesForASchoolWithoutRehab() throws Exception
    {
        ActivityController<SorSections> controller = sections("31001");
        // School 31001 has no rehabilitation section, so it has 3 sections and section D is at
        // position 2, not 3.
        assertEquals(3, ((ListView) controller.get().findViewById(R.id.lvSections)).getCount());
        saveA(section(controller, 0, SorSectionA.class), false, true);
        SorSectionD d = section(controller, 2, SorSectionD.class);
        save(d, "Agreed Floor Height of New Buildings");
        check(d, R.id.rbHeightN);
        type(d, R.id.etHeightComments, "Flood level needs 3 ft plinth");
        type(d, R.id.etComments, "None");
        File photo = camera(d);
        save(d, "SOR Section D saved successfully!");
        JSONObject saved = json(new File(dir("SOR31001"), "section4.txt"));
        assertEquals("N|Flood level needs 3 ft plinth|None|[" + photo.getName() + "]",
                fields(saved, "Height", "HeightComments", "Comments", "Pictures"));

        ActivityController<SorSectionD> reopened = opened(controller, 2, SorSectionD.class);
        SorSectionD again = reopened.get();
        assertTrue(((RadioButton) again.findViewById(R.id.rbHeightN)).isChecked());
        assertEquals("Flood level needs 3 ft plinth", text(again, R.id.etHeightComments));
        assertEquals(1, again.pictures.size());
        SorSectionD recreated = recreate(reopened);
        assertEquals(1, recreated.pictures.size());
        // Saving again after recreation keeps the same single picture name and does not add a
        // second copy.
        save(recreated, "SOR Section D saved successfully!");
        assertEquals("[" + photo.getName() + "]", json(new File(dir("SOR31001"), "section4.txt")).getString("Pictures"));
    }

    @Test
    public void aPdfChosenFromAnotherSorFolderKeepsItsTypeAndStaysThere() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        saveA(section(controller, 0, SorSectionA.class), false, true);
        // JPEG bytes are written under a .pdf name in another SOR's folder. The saved name must
        // keep the .pdf extension, and the file must stay in that folder.
        File pdf = Host.writeJpeg(Host.storage("SOR31001/plan.pdf"));
        SorSectionB b = section(controller, 1, SorSectionB.class);
        View panel = ((LinearLayout) b.findViewById(R.id.llFacilities)).getChildAt(0);
        select(panel.findViewById(R.id.spnrFacility), "12");
        type(panel, R.id.etNumbers, "2");
        ((RadioButton) panel.findViewById(R.id.rbSpaceAvailableN)).setChecked(true);
        chooser(b, pdf);
        save(b, "SOR Section B saved successfully!");
        assertTrue(pdf.exists());
        SorSectionD d = section(controller, 3, SorSectionD.class);
        check(d, R.id.rbHeightY);
        chooser(d, pdf);
        save(d, "SOR Section D saved successfully!");
        for (String name : new String[] { "section2.txt", "section4.txt" })
            assertTrue(name, json(new File(dir("SOR31003"), name)).getString("Pictures").endsWith(".pdf]"));
    }

    @Test
    public void completedSorWithPicturesUploadsInOrderAndBlocksASecondSor() throws Exception
    {
        ActivityController<SorSections> controller = sections("31003");
        SorSectionA a = section(controller, 0, SorSectionA.class);
        File photo = camera(a);
        byte[] photoBytes = Files.readAllBytes(photo.toPath());
        saveA(a, false, true);
        SorSectionB b = section(controller, 1, SorSectionB.class);
        View panel = ((LinearLayout) b.findViewById(R.id.llFacilities)).getChildAt(0);
        select(panel.findViewById(R.id.spnrFacility), "12");
        type(panel, R.id.etNumbers, "2");
        ((RadioButton) panel.findViewById(R.id.rbSpaceAvailableN)).setChecked(true);
        save(b, "SOR Section B saved successfully!");
        SorSectionC c = section(controller, 2, SorSectionC.class);
        chooser(c);
        click(c, "Add Block");
        Intent blockIntent = next(c, SorSectionCBlock.class);
        SorSectionCBlock block = open(SorSectionCBlock.class, blockIntent);
        type(block, R.id.etBlock, "Main Block");
        View row = ((LinearLayout) block.findViewById(R.id.llFacilities)).getChildAt(0);
        select(row.findViewById(R.id.spnrFacility), "11");
        type(row, R.id.etExisting, "4");
        type(row, R.id.etRehab, "4");
        save(block, "SOR Section C Block saved successfully!");
        shadowOf(c).receiveResult(blockIntent, Activity.RESULT_OK, new Intent());
        settle();
        save(c, "SOR Section C saved successfully!");
        SorSectionD d = section(controller, 3, SorSectionD.class);
        check(d, R.id.rbHeightY);
        save(d, "SOR Section D saved successfully!");
        resume(controller);
        controller.get().findViewById(R.id.btnCompleted).performClick();
        confirm();

        File folder = dir("SOR31003");
        // The first pass only posts save-sor and deletes sor.txt; no pictures go out yet (next
        // asserts). The second pass uploads the pictures until only .txt files remain in the
        // folder.
        Host.runSync();
        Host.waitFor(() -> server.received("save-sor").size() == 1 && !new File(folder, "sor.txt").exists());
        assertEquals(0, server.received("sor-picture").size());
        Host.runSync();
        Host.waitFor(() -> folder.list((f, name) -> !name.endsWith(".txt")).length == 0);
        List<JSONObject> pictures = server.received("sor-picture");
        assertEquals(2, pictures.size());
        for (JSONObject picture : pictures) assertEquals("31003", picture.getString("Code"));
        // The two picture posts are not matched by position. The camera picture is picked out by
        // its file name so its bytes can be compared.
        JSONObject first = pictures.get(0).getString("FileName").equals(photo.getName()) ? pictures.get(0) : pictures.get(1);
        assertArrayEquals(photoBytes, Base64.decode(first.getString("FileData"), Base64.DEFAULT));
        assertEquals(0, server.received("sor-section").size());

        // block 1 is still on its way in another pass: sor-completed must wait for it
        String blockKey = AppUtil.hash(folder.getPath() + "section3-block1.txt");
        // Putting block 1's key in App.queuedUploads makes the sync treat it as still uploading in
        // another pass. The string hashed is the folder path followed directly by the file name,
        // with no separator.
        App.queuedUploads.add(blockKey);
        Host.runSync();
        Host.waitFor(() -> !new File(folder, "section4.txt").exists());
        Host.runSync();
        // Nothing changes on disk that could be polled for, so a fixed pause gives this pass time
        // to finish. The next two asserts check that the four sections went out and that
        // sor-completed did not while block 1 is held in the queue.
        Thread.sleep(1500);
        // section1 to section4 make four sor-section posts.
        assertEquals(4, server.received("sor-section").size());
        assertEquals(0, server.received("sor-completed").size());
        App.queuedUploads.remove(blockKey);
        Host.runSync();
        // Releasing the key lets the next pass send the block and delete its file. sor-completed
        // still waits for a later pass (next assert).
        Host.waitFor(() -> !new File(folder, "section3-block1.txt").exists());
        assertEquals(0, server.received("sor-completed").size());
        Host.runSync();
        // Completion is recorded as "Y" under "SOR" plus the code in the UserInfo preferences. The
        // wait ends only once that has been written.
        Host.waitFor(() -> "Y".equals(RuntimeEnvironment.getApplication().getSharedPreferences("UserInfo", 0).getString("SOR31003", "")));
        // Index 4 is the fifth sor-section post, so the block is sent after the four section
        // files.
        assertEquals("Main Block", server.received("sor-section").get(4).getString("Block"));
        assertEquals("31003", server.received("sor-completed").get(0).getString("Code"));
        Notification notification = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("SOR Entry Synced (EMIS: 31003)", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("SOR Entry for School with EMIS Code 31003 has been Synced with server successfully", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i -> "DATA_ENTRY_SYNC".equals(i.getAction())));

        ActionsList list = actions("31003");
        assertEquals("Y", list.getIntent().getStringExtra("Sor"));
        // No activity starts once the SOR is completed, so clickSor returns null.
        assertNull(clickSor(list));
        assertEquals("The SOR has already been entered for this School.", ShadowToast.getTextOfLatestToast());
    }

    private static File dir(String name)
    {
        return new File(Environment.getExternalStorageDirectory(), "humqadam" + File.separator + name);
    }

    private static JSONObject json(File file) throws Exception
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static String fields(JSONObject object, String... keys) throws Exception
    {
        String[] values = new String[keys.length];
        for (int i = 0; i < keys.length; i++) values[i] = object.getString(keys[i]);
        return String.join("|", values);
    }

    private static void settle() throws InterruptedException
    {
        Host.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof LoadingDialog) || !ShadowDialog.getLatestDialog().isShowing());
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException
    {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity from, Class<?> type)
    {
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; )
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        throw new AssertionError(type.getSimpleName() + " not opened");
    }

    private static void check(Activity activity, int id)
    {
        ((RadioButton) activity.findViewById(id)).setChecked(true);
    }

    private static void select(Spinner spinner, String id)
    {
        for (int i = 0; i < spinner.getCount(); i++)
            if (((BoqItem) spinner.getItemAtPosition(i)).getId().equals(id))
            {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        throw new AssertionError("no item " + id);
    }

    private static void save(Activity activity, String toast) throws InterruptedException
    {
        activity.findViewById(R.id.btnSave).performClick();
        settle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void click(Activity activity, String label)
    {
        View button = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
    }

    private static View find(View view, String label)
    {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private static void confirm()
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void locate()
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(71.5);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File camera(Activity activity) throws Exception
    {
        click(activity, "Camera");
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), output.getPath()));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    private static File gallery(Activity activity) throws Exception
    {
        click(activity, "Gallery");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg");
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File photo;
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null))
        {
            cursor.moveToFirst();
            photo = Host.writeJpeg(new File(cursor.getString(0)));
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return photo;
    }

    private static File chooser(Activity activity) throws Exception
    {
        return chooser(activity, Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), "Download/plan.jpg")));
    }

    private static File chooser(Activity activity, File file)
    {
        click(activity, "File");
        Intent choose = next(activity, com.aditya.filebrowser.FileChooser.class);
        assertEquals("pdf;png;jpg;jpeg", choose.getStringExtra("ALLOWED_FILE_EXTENSIONS"));
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file;
    }

    private ActionsList actions(String code) throws Exception
    {
        if (dashboard == null) dashboard = Robolectric.buildActivity(Dashboard.class, Host.login("officer", "officer123")).setup().get();
        type(dashboard, R.id.etEmisCode, code);
        dashboard.findViewById(R.id.btnGo).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] found = new Intent[1];
        Host.waitFor(() -> {
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(ActionsList.class.getName())) found[0] = intent;
            return found[0] != null;
        });
        return open(ActionsList.class, found[0]);
    }

    private static Intent clickSor(ActionsList list)
    {
        while (shadowOf(list).getNextStartedActivity() != null) ;
        ExpandableListView actions = list.findViewById(R.id.elvActions);
        actions.expandGroup(0);
        // With group 0 expanded, flat position 1 is its first child.
        actions.performItemClick(null, 1, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    private Intent sor(String code) throws Exception
    {
        // Kept in a field so a later step can reopen SOR with the same intent.
        sorIntent = clickSor(actions(code));
        assertEquals(SOR.class.getName(), sorIntent.getComponent().getClassName());
        assertEquals(code, sorIntent.getStringExtra("Code"));
        return sorIntent;
    }

    private ActivityController<SorSections> sections(String code) throws Exception
    {
        SOR sor = open(SOR.class, sor(code));
        locate();
        select(sor.findViewById(R.id.spnrDistrictEngineer), "1");
        select(sor.findViewById(R.id.spnrCcsi), ((BoqItem) ((Spinner) sor.findViewById(R.id.spnrCcsi)).getItemAtPosition(1)).getId());
        save(sor, "SOR Entry saved successfully!");
        ActivityController<SorSections> controller = Robolectric.buildActivity(SorSections.class, next(sor, SorSections.class)).setup();
        settle();
        return controller;
    }

    private static void resume(ActivityController<SorSections> controller) throws InterruptedException
    {
        controller.pause().resume();
        settle();
    }

    private static <T extends Activity> T section(ActivityController<SorSections> controller, int position, Class<T> type) throws Exception
    {
        return opened(controller, position, type).get();
    }

    private static <T extends Activity> ActivityController<T> opened(ActivityController<SorSections> controller, int position, Class<T> type) throws Exception
    {
        resume(controller);
        ((ListView) controller.get().findViewById(R.id.lvSections)).performItemClick(null, position, position);
        ActivityController<T> opened = Robolectric.buildActivity(type, next(controller.get(), type)).setup();
        settle();
        return opened;
    }

    private static <T extends Activity> T recreate(ActivityController<T> controller) throws InterruptedException
    {
        controller.recreate();
        settle();
        return controller.get();
    }

    private static void saveA(SorSectionA a, boolean infoCorrect, boolean qualified) throws InterruptedException
    {
        check(a, infoCorrect ? R.id.rbInfoCorrectY : R.id.rbInfoCorrectN);
        check(a, R.id.rbDesignCorrectY);
        check(a, qualified ? R.id.rbQualifiedY : R.id.rbQualifiedN);
        save(a, "SOR Section A saved successfully!");
    }
}
