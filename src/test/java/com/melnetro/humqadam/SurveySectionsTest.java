package com.melnetro.humqadam;

import static com.melnetro.humqadam.Host.text;
import static com.melnetro.humqadam.SurveyTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the section list and each section screen. Section files are read back from the school's
 * directory, 31001.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveySectionsTest
{
    @Before
    public void start() throws Exception
    {
        // These fields are static, so a value left by one test would carry into the next. They are
        // reset here so that every test starts alike.
        Host.startServer();
        SurveyStudentNumbers.morningFromTime = SurveyStudentNumbers.morningToTime = "";
        SurveyDeclaration.servingDate = SurveyDeclaration.signDate = "0000-00-00";
    }

    /**
     * "Answers" is kept as a JSON string inside the section file, so it is parsed a second time.
     * No bound is set: a missing question runs off the end of the array and throws instead of
     * returning null.
     */
    static JSONObject saved(File dir, int section, int question) throws Exception
    {
        JSONArray answers = new JSONArray(json(dir, "section" + section + ".txt").getString("Answers"));
        for (int i = 0; ; i++) if (answers.getJSONObject(i).getInt("Question") == question) return answers.getJSONObject(i);
    }

    @Test
    public void sectionsAreListedRouteToTheirScreensAndShowDoneOnes() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        SurveySections sections = list.get();
        assertEquals(16, sections.sections.size());
        ListView view = sections.findViewById(R.id.lvSections);
        assertEquals("School Profile", ((TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.tvSection)).getText().toString());
        // Sections of type "V" open the dynamic screen and every other section must appear in this
        // map. A missing id yields null and fails with an exception, not an assertion.
        Map<Integer, Class<?>> screens = Map.of(3, SurveyTeacherNumbers.class, 4, SurveyStudentEnrolment.class, 5, SurveyStudentNumbers.class,
                13, SurveyRoomConditions.class, 14, SurveySchoolFacilities.class, 15, SurveyCheckList.class, 16, SurveyDeclaration.class);
        for (int i = 0; i < 16; i++)
        {
            SurveySections.Section s = sections.sections.get(i);
            assertEquals(i + 1, s.id);
            Intent intent = tap(list, s.id);
            assertEquals((s.type.equals("V") ? SurveySectionDynamic.class : screens.get(s.id)).getName(), intent.getComponent().getClassName());
            assertEquals(s.name, intent.getStringExtra("Section"));
            assertEquals(s.id, intent.getIntExtra("SectionId", 0));
            // Brings the list back to the front so that the next tap starts from it.
            list.resume();
            idle();
        }

        Activity teachers = section(list, 3);
        fill(teachers, R.id.etTeachersSanctionedMale, "4", R.id.etTeachersFilledMale, "3");
        teachers.findViewById(R.id.etTeachersSanctionedMale).requestFocus();
        // Moving focus away from etTeachersSanctionedMale lets the screen react to that field
        // before the enabled checks.
        teachers.findViewById(R.id.etTeachersFilledMale).requestFocus();
        assertFalse(teachers.findViewById(R.id.etTeachersFilledFemale).isEnabled());
        assertFalse(teachers.findViewById(R.id.etTeachersSanctionedBoth).isEnabled());
        done(list, teachers);
        assertEquals("Teachers and Staff Section has been saved successfully", ShadowToast.getTextOfLatestToast());
        // The list is 0-based, so section id 3 sits at index 2.
        assertTrue(list.get().sections.get(2).completed);
        assertFalse(list.get().sections.get(3).completed);
        assertEquals(R.drawable.list_even_row_selected, shadowOf(view.getAdapter().getView(2, null, view).getBackground()).getCreatedFromResId());
        // Stays hidden while only 1 of the 16 sections is done.
        assertEquals(View.GONE, sections.findViewById(R.id.btnCompleted).getVisibility());
        assertEquals("3", json(dir("31001"), "section3.txt").getString("TeachersFilledMale"));
        assertEquals("4", text(section(list, 3), R.id.etTeachersSanctionedMale));
    }

    @Test
    public void dynamicSectionShowsLinkedQuestionsTakesPicturesAndReloads() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        Activity a = section(list, 6);
        assertEquals("Land", text(a, R.id.tvSection));
        // Saving with nothing answered is refused with the question's own text.
        refused(a, "Is land available for new construction?");
        fill(a, 1001, 2001);
        assertEquals(View.VISIBLE, a.findViewById(2999).getVisibility());
        assertEquals(View.GONE, a.findViewById(3999).getVisibility());
        assertEquals(View.GONE, a.findViewById(4999).getVisibility());
        // Switching the first answer hides its branch and clears the answers chosen inside it,
        // such as 2001.
        fill(a, 1002);
        assertEquals(View.GONE, a.findViewById(1999).getVisibility());
        assertEquals(View.GONE, a.findViewById(2999).getVisibility());
        assertFalse(((CompoundButton) a.findViewById(2001)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(4999).getVisibility());
        refused(a, "Why is no land available?");
        camera(a, find(a, "20", 0));
        fill(a, 5001, 5003, 550000, "Shared with college", 6000, "40");
        done(list, a);
        File dir = dir("31001");
        assertEquals("N", saved(dir, 6, 20).getString("Answer"));
        // A question hidden by the chosen branch is still saved, with an empty answer.
        assertEquals("", saved(dir, 6, 21).getString("Answer"));
        // Several chosen options are joined with newlines. The free "Other" text is kept in a
        // separate field.
        assertEquals("Occupied\nNot owned by the department", saved(dir, 6, 24).getString("Answer"));
        assertEquals("Shared with college", saved(dir, 6, 24).getString("Other"));
        // "Pictures" is a bracketed list. Stripping the brackets gives a single name only because
        // one picture was taken.
        String picture = json(dir, "section6.txt").getString("Pictures").replaceAll("[\\[\\]]", "");
        // Picture names carry the school code and the question number.
        assertTrue(picture, picture.startsWith("EMIS31001-Q20-") && new File(dir, picture).exists());

        a = section(list, 6);
        assertTrue(((CompoundButton) a.findViewById(1002)).isChecked());
        assertTrue(((CompoundButton) a.findViewById(5003)).isChecked());
        assertEquals("Shared with college", text(a, 550000));
        assertEquals(View.GONE, a.findViewById(1999).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llPictures).getVisibility());
    }

    @Test
    public void dynamicSectionChecksInputsHintsAndPreSelection() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        Activity a = section(list, 1);
        assertEquals("31001", text(a, 1000));
        assertEquals("GPS Chak 12", text(a, 2000));
        assertEquals(InputType.TYPE_CLASS_PHONE, ((EditText) a.findViewById(6000)).getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((EditText) a.findViewById(7000)).getInputType());
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) a.findViewById(8000)).getInputType());
        // The label holds HTML markup. Tapping it shows the hint as plain text.
        assertTrue(find(a, "<b>Level</b> as notified by the department", 0).performClick());
        assertEquals("Level as notified by the department", text(a, R.id.tvHint));
        refused(a, "School Level");
        fill(a, 3001, 4001, 5000, "Farah 2");
        refused(a, "Principal Name");
        fill(a, 5000, "Farah Naz");
        refused(a, "Principal Contact No");
        fill(a, 6000, "0300");
        done(list, a);
        assertEquals("Primary", saved(dir("31001"), 1, 75).getString("Answer"));

        a = section(list, 2);
        fill(a, 1001, 2002);
        // A-4 is checked against the answer to the question it depends on. 2002 contradicts it,
        // 2001 does not.
        refused(a, "Question A-4. Your Answer does not match with Pre-selection question.");
        fill(a, 2001);
        refused(a, "Number of multi-grade classes");
        a = section(list, 8);
        // Counts outside the allowed range are refused: 120 here, then 100 against the 0-10
        // furniture condition.
        fill(a, 3000, "120", 4000, "5");
        refused(a, "Number of fans");
        fill(a, 3000, "12", 4000, "100");
        refused(a, "Furniture condition (0-10)");
    }

    @Test
    public void dynamicSectionKeepsItsSavedPictureOnceWhenRecreated() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        Activity a = section(list, 6);
        camera(a, find(a, "20", 0));
        fill(a, 1002, 5001);
        done(list, a);
        SurveySectionDynamic d = recreated(SurveySectionDynamic.class, tap(list, 6));
        // A gallery result without a path adds nothing, so the reloaded picture stays the only
        // one.
        galleryWithoutPath(d, find(d, "20", 0));
        assertEquals(1, d.pictures.size());
        File saved = new File(d.pictures.get(0));
        removeFirstPicture(d);
        // Removing a picture that was loaded from the saved section keeps its file on disk.
        assertTrue(saved.exists());
    }

    @Test
    public void checkListAndDeclarationKeepSavedPicturesOnceAndDatesToTheirEntry() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        Activity a = section(list, 15);
        camera(a, find(a, "Camera", 0));
        fill(a, R.id.etTotalArea, "5000", R.id.etStudents, "150");
        done(list, a);
        SurveyCheckList c = recreated(SurveyCheckList.class, tap(list, 15));
        galleryWithoutPath(c, find(c, "Gallery", 0));
        assertEquals(1, c.picturePaths.size());
        File saved = new File(c.picturePaths.get(0));
        removeFirstPicture(c);
        assertTrue(saved.exists());

        a = section(list, 16);
        pick(a, R.id.etServingDate, 2015, 3, 1);
        // An unsaved date must not reach the next screen, even though servingDate is static.
        a.finish(); // left without saving
        assertEquals("", text(section(list, 16), R.id.etServingDate));
        SurveyDeclaration d = recreated(SurveyDeclaration.class, tap(list, 16));
        pick(d, R.id.etServingDate, 2015, 3, 1);
        galleryWithoutPath(d, find(d, "Gallery", 0));
        camera(d, find(d, "Camera", 0));
        done(list, d);
        d = recreated(SurveyDeclaration.class, tap(list, 16));
        assertEquals(1, d.pictures.size());
        saved = new File(d.pictures.get(0));
        removeFirstPicture(d);
        assertTrue(saved.exists());
    }

    @Test
    public void enrolmentAsksForTheGradesAndGenderOfSectionOne() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        // In section 1, 3003 gives a Middle (6-8) school, and with 4002 only the female field
        // takes input.
        answer(list, 1, 3003, 4002, 5000, "Farah Naz", 6000, "0300");
        Activity a = section(list, 4);
        assertEquals("School Type: Middle (6-8)", text(a, R.id.tvSchoolType));
        assertEquals(View.GONE, a.findViewById(R.id.llPrimary).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llMiddle68).getVisibility());
        assertFalse(a.findViewById(R.id.etMiddleG68Male).isEnabled());
        refused(a, "Please enter No of Female Students");
        fill(a, R.id.etMiddleG68Female, "55");
        done(list, a);
        assertEquals("55", json(dir("31001"), "section4.txt").getString("MiddleG68Female"));
        assertEquals("55", text(section(list, 4), R.id.etMiddleG68Female));
    }

    @Test
    public void studentNumbersTakeShiftTimesTotalsAndGradePictures() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        answer(list, PROFILE);
        answer(list, TIMING);
        Activity a = section(list, 5);
        assertEquals(View.GONE, a.findViewById(R.id.llEvening).getVisibility());
        refused(a, "Please select the Morning Shift Time (From)");
        pick(a, R.id.btnMorningFromTime, 12, 30);
        // A picked 12:30 is shown as "12:30 PM" and saved as "12:30:00". 13:00 shows as "01:00
        // PM".
        assertEquals("12:30 PM", text(a, R.id.btnMorningFromTime));
        refused(a, "Please select the Morning Shift Time (To)");
        a.finish();
        list.resume();
        // The static times were reset by the earlier pick, and the unsaved screen must not leave
        // them set.
        a = section(list, 5); // a new screen does not take the times of the one left unsaved
        refused(a, "Please select the Morning Shift Time (From)");
        pick(a, R.id.btnMorningFromTime, 12, 30);
        pick(a, R.id.btnMorningToTime, 13, 0);
        refused(a, "Grade 0 (Boys)");
        for (int grade = 0; grade <= 5; grade++) fill(a, id("etMorningBoys" + grade), String.valueOf(grade));
        a.findViewById(id("etMorningBoys5")).requestFocus();
        // Focus leaving the grade fields updates the total: 0+1+2+3+4+5 = 15.
        a.findViewById(id("etMorningBoys0")).requestFocus();
        assertEquals("15", text(a, R.id.etMorningBoysTotal));
        camera(a, find(a, "3", 0));
        done(list, a);
        File dir = dir("31001");
        JSONObject saved = json(dir, "section5.txt");
        assertEquals("12:30:00", saved.getString("MorningFromTime"));
        assertEquals("15", saved.getString("MorningBoysTotal"));
        File picture = new File(dir, saved.getString("Pictures").replaceAll("[\\[\\]]", ""));
        // Grade pictures are named with the section and grade, here S5-G3.
        assertTrue(picture.getName(), picture.getName().startsWith("EMIS31001-S5-G3-") && picture.exists());

        // With the static cleared, the times shown next can only come from the saved section file.
        SurveyStudentNumbers.morningFromTime = "";
        a = section(list, 5);
        assertEquals("12:30 PM", text(a, R.id.btnMorningFromTime));
        assertEquals("01:00 PM", text(a, R.id.btnMorningToTime));
        GridView grid = a.findViewById(R.id.gvPictures);
        assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.ivRemove).performClick());
        assertTrue(picture.exists()); // the saved section still lists it until the screen saves
        done(list, a);
        // Once the screen is saved, the removed picture is gone from the list, leaving "[]".
        assertEquals("[]", json(dir, "section5.txt").getString("Pictures"));
    }

    @Test
    public void roomConditionsCheckEachBlockAndKeepOneBlockAcrossTheCamera() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        // Built directly so that the test controls the lifecycle around the camera round trip.
        ActivityController<SurveyRoomConditions> screen = Robolectric.buildActivity(SurveyRoomConditions.class, tap(list, 13)).setup();
        idle();
        SurveyRoomConditions a = screen.get();
        LinearLayout blocks = a.findViewById(R.id.llBlocks);
        assertEquals(1, blocks.getChildCount());
        assertTrue(a.findViewById(R.id.btnCamera).performClick());
        Intent capture = next(a, null);
        // Mirrors a real capture. The screen stops, the photo is written to the EXTRA_OUTPUT path
        // under external storage, and the screen restarts, takes the result and resumes. Coming
        // back must not add a second block.
        screen.pause().stop();
        Host.writeJpeg(new File(Environment.getExternalStorageDirectory(), ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        screen.restart();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        screen.resume();
        idle();
        assertEquals(1, blocks.getChildCount());
        assertEquals(1, a.pictures.size());

        refused(a, "Block # 1 Age");
        fill(a, R.id.etAge, "30");
        refused(a, "Block # 1 Storeys");
        fill(a, R.id.etStoreys, "2");
        refused(a, "Please select Construction Material");
        fill(a, R.id.cbFrameStructure, R.id.etRoom1T, "5", R.id.etRoom1G, "3", R.id.etRoom1R, "1");
        // Room 1 totals 5 but G + R is only 3 + 1 = 4. Adding D = 1 makes the parts sum to 5.
        refused(a, "Block # 1 Total Mismatch for Classrooms used for educational purposed");
        fill(a, R.id.etRoom1D, "1", R.id.btnAdd);
        assertEquals(2, blocks.getChildCount());
        refused(a, "Block # 2 Age");
        assertTrue(blocks.getChildAt(1).findViewById(R.id.btnRemove).performClick());
        // The removal completes only after the main looper advances. One second covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, blocks.getChildCount());
        done(list, a);
        JSONObject saved = json(dir("31001"), "section13.txt");
        assertEquals("1", saved.getString("Blocks"));
        // Each block is saved as its own JSON string under "BlockN". The frame structure is stored
        // as "F".
        JSONObject block = new JSONObject(saved.getString("Block1"));
        assertEquals("F", block.getString("Materials"));
        assertEquals("5", block.getString("Room1T"));
        assertTrue(saved.getString("Pictures").startsWith("[EMIS31001-S13-B1-"));

        a = (SurveyRoomConditions) section(list, 13);
        assertEquals(1, ((LinearLayout) a.findViewById(R.id.llBlocks)).getChildCount());
        assertEquals("30", text(a, R.id.etAge));
        assertTrue(((CompoundButton) a.findViewById(R.id.cbFrameStructure)).isChecked());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recreatedSectionScreensShowSavedPicturesOnceAndKeepTheUsersEdits() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        ActivityController<Activity> screen = null;
        // Each screen is seeded with a section file naming one picture. After recreation its grid
        // must still hold exactly one.
        for (int id : new int[] {3, 4, 5, 13, 14})
        {
            Host.writeJpeg(new File(dir("31001"), "saved" + id + ".jpg"));
            java.nio.file.Files.write(new File(dir("31001"), "section" + id + ".txt").toPath(), ("{\"Pictures\":\"[saved" + id + ".jpg]\",\"GirlsT\":\"5\"}").getBytes());
            Intent intent = tap(list, id);
            screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            idle();
            if (id == 14) Host.type(screen.get(), R.id.etGirlsT, "7");
            screen.recreate();
            idle();
            assertEquals(String.valueOf(id), 1, ((GridView) screen.get().findViewById(R.id.gvPictures)).getAdapter().getCount());
            list.resume();
        }
        // The last screen is 14. A typed 7 must outlast recreation over the saved 5.
        assertEquals("7", text(screen.get(), R.id.etGirlsT));
    }

    @Test
    public void roomConditionsNumberBlocksByPositionAfterRecreationAndRemoval() throws Exception
    {
        ActivityController<SurveyRoomConditions> screen = Robolectric.buildActivity(SurveyRoomConditions.class, tap(sections(), 13)).setup();
        idle();
        screen.recreate();
        idle();
        LinearLayout blocks = screen.get().findViewById(R.id.llBlocks);
        assertEquals(1, blocks.getChildCount());
        // A lone block cannot be removed.
        assertEquals(View.GONE, blocks.getChildAt(0).findViewById(R.id.btnRemove).getVisibility());
        fill(screen.get(), R.id.btnAdd, R.id.btnAdd);
        assertTrue(blocks.getChildAt(1).findViewById(R.id.btnRemove).performClick());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fill(screen.get(), R.id.btnAdd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Blocks are numbered by their position, not by the order they were added: after add, add,
        // remove the second and add, they read 1, 2, 3.
        for (int i = 0; i < 3; i++) assertEquals(String.valueOf(i + 1), blocks.getChildAt(i).findViewById(R.id.btnCamera).getContentDescription());
    }

    @Test
    public void facilitiesRemovingAPictureDeletesOnlyAnUnsavedCapture() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        File saved = Host.writeJpeg(new File(dir("31001"), "EMIS31001-S14-Q1-1.jpg"));
        java.nio.file.Files.write(new File(dir("31001"), "section14.txt").toPath(), ("{\"Pictures\":\"[" + saved.getName() + "]\"}").getBytes());
        SurveySchoolFacilities a = (SurveySchoolFacilities) section(list, 14);
        camera(a, find(a, "1", 0));
        File captured = new File(a.pictureList.get(1));
        GridView grid = a.findViewById(R.id.gvPictures);
        // Removes from the last index down, so each index is still valid after the removal before
        // it.
        for (int i = 1; i >= 0; i--) assertTrue(grid.getAdapter().getView(i, null, grid).findViewById(R.id.ivRemove).performClick());
        assertTrue(saved.exists());
        // Only the capture that was never saved is deleted. The file already listed in the section
        // stays.
        assertFalse(captured.exists());
    }

    @Test
    public void facilitiesChecklistAndDeclarationRequireTheirFieldsAndPictures() throws Exception
    {
        ActivityController<SurveySections> list = sections();
        answer(list, PROFILE);
        Activity a = section(list, 14);
        refused(a, "Playgrounds for Girls (sq ft)");
        // Fills every field but RetainingWallHeight, so the next refusal must point at that field.
        for (String field : "GirlsT BoysT BothT BoundryWallT BoundryWallMaterial BoundryWallHeight MainGateT MainGateMaterial MainGateHeight RetainingWallT RetainingWallMaterial".split(" "))
            fill(a, id("et" + field), "10");
        refused(a, "Retaining Wall (Height in ft)");
        fill(a, R.id.etRetainingWallHeight, "4");
        done(list, a);
        assertEquals("4", json(dir("31001"), "section14.txt").getString("RetainingWallHeight"));

        a = section(list, 15);
        refused(a, "Please select select/take a Site Plan Picture.");
        camera(a, find(a, "Camera", 0));
        refused(a, "Total Area (sq ft)");
        fill(a, R.id.etTotalArea, "5000");
        refused(a, "No of Students");
        fill(a, R.id.etStudents, "150", R.id.cbSlopes);
        done(list, a);
        JSONObject saved = json(dir("31001"), "section15.txt");
        assertEquals("Y", saved.getString("Slopes"));
        // A checked box is saved as "Y" and an unchecked one as an empty string.
        assertEquals("", saved.getString("NorthArrow"));
        assertTrue(saved.getString("Pictures").startsWith("[EMIS31001-site-plan-"));

        a = section(list, 16);
        // The principal's name is taken from the section 1 answer saved by PROFILE.
        assertEquals("Farah Naz", text(a, R.id.etPrincipal));
        refused(a, "Please select the principal / Head Teacher Joining Date");
        pick(a, R.id.etServingDate, 2015, 3, 1);
        assertEquals("2015-03-01", text(a, R.id.etServingDate));
        refused(a, "Please select select/take a Declaration Picture.");
        pick(a, R.id.etSignDate, 2024, 1, 15);
        camera(a, find(a, "Camera", 0));
        done(list, a);
        saved = json(dir("31001"), "section16.txt");
        assertEquals("2015-03-01", saved.getString("ServingDate"));
        assertEquals("2024-01-15", saved.getString("SignDate"));
        assertEquals("2024-01-15", text(section(list, 16), R.id.etSignDate));
    }
}
