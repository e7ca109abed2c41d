/*
 * Lets a surveyor record, for one school section, the condition of up to ten building blocks, each
 * with age, storeys, construction materials and ten rows of Total/Good/Rehabilitation/Dilapidated
 * room counts, plus attached pictures. On start a background task reads any earlier save for the
 * same section from a per-code folder on external storage, rebuilds the block views and merges its
 * pictures into the shared pictures and pictureTitles lists. Pictures come from the camera, the
 * media gallery or a file chooser through onActivityResult, and each tap records in currentBlock
 * which block the picture belongs to. Save checks every block on the UI thread and builds a JSON
 * object. A second task then copies the pictures, writes the section file and closes the screen on
 * success.
 */
package com.melnetro.humqadam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.CacheKey;
import unnamed.AppUtil;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

/**
 * Form state lives in public fields shared by the lifecycle methods, the two AsyncTask inner
 * classes and the picture adapter. LoadSectionTask fills savedValues on its worker thread and its
 * onPostExecute then reads it on the UI thread, while SaveSectionTask reads pictures and
 * pictureTitles on its worker thread.
 */
public class SurveyRoomConditions extends BaseActivity {
    public String schoolName;
    public int schoolId;
    public String emisCode;
    public String sectionName;
    public int sectionId;
    /**
     * Resource id of a platform check-box drawable, looked up by name in onCreate and applied to
     * the four material check boxes of every block that addBlock inflates.
     */
    public int checkDrawableId;
    /**
     * Key/value pairs read from the saved section file, all held as strings, with nested block
     * objects kept as their JSON text. Its size also serves as the loaded flag that stops onStart
     * from starting LoadSectionTask again.
     */
    public Map<String, String> savedValues = new HashMap<>();
    public PictureAdapter pictureAdapter;
    public GridView pictureGrid;
    /**
     * Number of block views now shown. addBlock raises it and hides the Add button when it reaches
     * 10, and removeBlock lowers it and shows the button again.
     */
    public int blockCount = 0;
    /**
     * 1-based number of the block whose camera, gallery or file button was tapped last. It goes
     * into the "-B" part of the title built when that picture comes back.
     */
    public int currentBlock = 0;
    /**
     * Between takePhoto and the camera result this holds the bare file name inside photoDir. After
     * a result it holds the absolute path of the picture just added. It is kept in the instance
     * state, so a camera round trip that recreates the activity still finds the file.
     */
    public String pendingPictureName = "";
    /**
     * Absolute paths of the attached pictures, backing the grid adapter. pictureTitles holds the
     * target file name for the same index, so both lists are appended and removed together and
     * must stay the same length.
     */
    public ArrayList<String> pictures = new ArrayList<>();
    public ArrayList<String> pictureTitles = new ArrayList<>();
    public LoadingDialog loadingDialog;
    /**
     * Folder on external storage where camera shots are written before saving. The per-code folder
     * that SaveSectionTask fills sits inside it.
     */
    public File photoDir;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_room_conditions);

        // Without a logged-in user id the screen is asked to finish at once.
        if (App.userId.equalsIgnoreCase("")) finish();

        // Starts from empty picture lists. When a saved state exists, both lists are then replaced
        // by the ones stored in the bundle, so pictures added before recreation reappear.
        pictures.clear(); pictureTitles.clear();
        if (savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            sectionId = savedInstanceState.getInt("SectionId", 0);
            sectionName = savedInstanceState.getString("Section");
            pendingPictureName = savedInstanceState.getString("Picture");
            pictures = savedInstanceState.getStringArrayList("Pictures");
            pictureTitles = savedInstanceState.getStringArrayList("Titles");
            // The last tapped block number survives recreation, so a camera or gallery result that
            // arrives afterwards is still tagged with it. It defaults to 1 when absent.
            currentBlock = savedInstanceState.getInt("Block", 1);
        } else {
            // On a first launch the identifying values come from the starting intent, with 0 as
            // the default for the two ids.
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            schoolName = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            sectionId = intent.getIntExtra("SectionId", 0);
            sectionName = intent.getStringExtra("Section");
        }
        // A section needs both a non-empty name and a non-zero id. Otherwise the user is told to
        // log in again and the screen is asked to finish.
        if (sectionName.equalsIgnoreCase("") || sectionId == 0) {
            Toast.makeText(this.getBaseContext(), "Invalid Request, Please re-login in the App.", Toast.LENGTH_LONG).show();
            finish();
        }
        ((TextView) findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);
        // getIdentifier returns 0 when the platform has no drawable of that name.
        checkDrawableId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");
        // mkdirs creates the folder and any missing parents, and does nothing when the folder
        // already exists.
        photoDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
        photoDir.mkdirs();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The grid and adapter are rebuilt on every start around the current pictures list object.
        // This has to follow onCreate, which may have swapped that list for the one restored from
        // the bundle.
        pictureGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, pictures);
        pictureGrid.setAdapter(pictureAdapter);
        // Sizes the grid to the restored picture count before any load finishes.
        updatePictureLayout();
        // Loading runs only while savedValues is still empty, so coming back from the camera or
        // gallery after a successful load does not rebuild the blocks a second time. If no saved
        // file exists, savedValues stays empty and the task runs again on each start. Its
        // onPostExecute then adds a first block only when none is shown yet.
        if (savedValues.size() == 0) {
            loadingDialog = LoadingDialog.show(this);
            new LoadSectionTask().execute();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Checks the login again on every return to the screen, and shows AppUtil's prompt over
        // this activity whenever AppUtil.shouldPrompt reports true.
        if (App.userId.equalsIgnoreCase("")) finish();
        if (AppUtil.shouldPrompt(this.getBaseContext())) AppUtil.showPrompt(this.getBaseContext(), this);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the identifiers, the pending picture name, both picture lists and the block
        // counters under the keys that onCreate reads back.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putString("School", schoolName);
        savedInstanceState.putString("Code", emisCode);
        savedInstanceState.putInt("SectionId", sectionId);
        savedInstanceState.putString("Section", sectionName);
        savedInstanceState.putString("Picture", pendingPictureName);
        savedInstanceState.putStringArrayList("Pictures", pictures);
        savedInstanceState.putStringArrayList("Titles", pictureTitles);
        savedInstanceState.putInt("Blocks", blockCount);
        savedInstanceState.putInt("Block", currentBlock);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks add nothing. For any successful result the per-code folder is created
        // first.
        if (resultCode == Activity.RESULT_OK) {
            // Example: with emisCode "123" this is the external storage root, then the app's
            // folder, then "EMIS123" with a trailing separator.
            String emisDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
                    + "EMIS" + emisCode + File.separator;
            (new File(emisDirectory)).mkdirs();

            // Camera result: the camera app wrote the image to the FileProvider URI that takePhoto
            // prepared for photoDir plus pendingPictureName.
            if (requestCode == App.cameraRequestCode) {
                // An empty pending name means no takePhoto call came before this result, so
                // nothing is added.
                if (pendingPictureName != null && !pendingPictureName.equalsIgnoreCase("")) {
                    File file = new File(photoDir, pendingPictureName);
                    // The same File is passed to AppUtil.preparePicture and then to
                    // AppUtil.compressImage before its absolute path is listed.
                    AppUtil.preparePicture(file);
                    AppUtil.compressImage(file);
                    pendingPictureName = file.getAbsolutePath();
                    pictures.add(pendingPictureName);
                    // Title the picture will be copied under on save. Example: emisCode "123",
                    // sectionId 4, currentBlock 2 and a clock reading of 5000 ms give
                    // "EMIS123-S4-B2-5000.jpg". Gallery and file picks use the same pattern.
                    pictureTitles.add(
                            "EMIS" + emisCode
                                    + "-S" + sectionId
                                    + "-B" + currentBlock
                                    + "-" + System.currentTimeMillis()
                                    + ".jpg"
                    );
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureLayout();
                }
            } else if (requestCode == App.galleryRequestCode) {
                // Gallery result: the content URI is turned into a file path through the media
                // store DATA column, reading the first row of the query.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                cursor.moveToFirst();
                pendingPictureName = cursor.getString(columnIndex);
                // Makes the path absolute so the prefix checks in the adapter and in
                // SaveSectionTask compare like with like.
                pendingPictureName = (new File(pendingPictureName)).getAbsolutePath();
                pictures.add(pendingPictureName);
                pictureTitles.add(
                        "EMIS" + emisCode
                                + "-S" + sectionId
                                + "-B" + currentBlock
                                + "-" + System.currentTimeMillis()
                                + ".jpg"
                );
                pictureAdapter.notifyDataSetChanged();
                updatePictureLayout();
            } else if (requestCode == App.fileRequestCode) {
                // File chooser result: the path part of the returned URI is taken as the file
                // path. A null intent adds nothing.
                if (data != null) {
                    File file = new File(data.getData().getPath());
                    pendingPictureName = file.getAbsolutePath();
                    pictures.add(pendingPictureName);
                    pictureTitles.add(
                            "EMIS" + emisCode
                                    + "-S" + sectionId
                                    + "-B" + currentBlock
                                    + "-" + System.currentTimeMillis()
                                    + ".jpg"
                    );
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureLayout();
                }
            }
        }
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open hint panel. Only when no hint is visible does it leave the
        // screen.
        if (((LinearLayout) findViewById(R.id.llHint)).getVisibility() == View.VISIBLE)
            ((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.GONE);
        else super.onBackPressed();
    }

    public void pickFile(View view) {
        // Every picture button carries its 1-based block number in its content description, set by
        // addBlock and renumberBlocks. Parsing it here tags the returning picture with that block.
        currentBlock = Integer.valueOf(((ImageView) view).getContentDescription().toString());

        // Opens the file chooser library for one file, limited to the two JPEG extensions. Its
        // result comes back under App.fileRequestCode.
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
        startActivityForResult(intent, App.fileRequestCode);
    }
    public void pickPhoto(View view) {
        currentBlock = Integer.valueOf(((ImageView) view).getContentDescription().toString());

        // Asks for a single image from the external media store through a chooser. Its result
        // comes back under App.galleryRequestCode.
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }
    public void takePhoto(View view) {
        currentBlock = Integer.valueOf(((ImageView) view).getContentDescription().toString());

        // Nothing happens when photoDir is missing, so no capture starts without a place to store
        // the shot.
        if (photoDir.exists()) {
            // Bare file name such as "EMIS123-5000.jpg". The adapter's remove handler checks for
            // this "EMIS<code>-" prefix before it deletes an unsaved shot.
            pendingPictureName = "EMIS" + emisCode
                    + "-" + System.currentTimeMillis()
                    + ".jpg"
            ;
            File file = new File(photoDir, pendingPictureName);
            // The camera app writes through this content URI rather than a raw file path. The
            // authority string has to match a FileProvider declared for the app.
            Uri outputFileUri = FileProvider.getUriForFile(this,
                    "com.melnetro.humqadam.provider",
                    file
            );
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Grants the receiving camera app read and write access to that URI for this request.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, App.cameraRequestCode);
        }
    }

    public void addBlock(View view) {
        // Inflates one block layout, appends it under llBlocks and gives its check boxes the
        // shared check drawable.
        final LinearLayout llBlocks = ((LinearLayout) findViewById(R.id.llBlocks));
        LinearLayout block = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.survey_room_conditions_block, null);
        // The new block's picture buttons get the number blockCount + 1, so the third block added
        // gets "3". renumberBlocks later rewrites these from the block's position.
        llBlocks.addView(block);

        ((CheckBox) block.findViewById(R.id.cbConfinedMasonry)).setButtonDrawable(checkDrawableId);
        ((CheckBox) block.findViewById(R.id.cbUnconfinedMasonry)).setButtonDrawable(checkDrawableId);
        ((CheckBox) block.findViewById(R.id.cbStoneMasonry)).setButtonDrawable(checkDrawableId);
        ((CheckBox) block.findViewById(R.id.cbFrameStructure)).setButtonDrawable(checkDrawableId);
        ((ImageButton) block.findViewById(R.id.btnCamera)).setContentDescription(String.valueOf(blockCount + 1));
        ((ImageButton) block.findViewById(R.id.btnPhoto)).setContentDescription(String.valueOf(blockCount + 1));
        ((ImageButton) block.findViewById(R.id.btnFile)).setContentDescription(String.valueOf(blockCount + 1));

        // The first block keeps its remove button hidden, so it cannot be removed through its own
        // button.
        if (blockCount > 0)
            ((ImageButton) block.findViewById(R.id.btnRemove)).setVisibility(View.VISIBLE);

        // Pre-increment: adding the tenth block makes blockCount 10 and hides Add, which caps the
        // form at ten blocks.
        if (++blockCount == 10)
            ((Button) findViewById(R.id.btnAdd)).setVisibility(View.GONE);
        // Deferred by 500 ms so the new view exists before numbering. A null view means
        // LoadSectionTask made the call rather than the Add button, and then the survey also
        // scrolls back to the top.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view == null)
                    ((ScrollView) findViewById(R.id.svSurvey)).smoothScrollTo(0, 0);
                renumberBlocks();
            }
        }, 500);
    }
    public void removeBlock(View view) {
        // Walks four levels up from the tapped remove button to the block's root LinearLayout, so
        // it depends on how deeply the button sits inside the block layout.
        final LinearLayout block = (LinearLayout) view.getParent().getParent().getParent().getParent();
        // AppUtil.collapse runs first. The view is detached only 350 ms later, and then the
        // remaining blocks are renumbered.
        AppUtil.collapse(block);
        // The counter drops at once and Add reappears, since the total is now below ten.
        blockCount--;
        ((Button) findViewById(R.id.btnAdd)).setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                block.removeAllViews();
                ((LinearLayout) block.getParent()).removeView(block);
                renumberBlocks();
            }
        }, 350);
    }

    /**
     * Sizes the horizontal picture strip: one column per picture, each 150 density-independent
     * units wide. Example: 3 pictures at density 2.0 give 150 × 3 × 2.0 = 900 pixels and 3
     * columns. The strip's container is hidden when the list is empty.
     */
    public void updatePictureLayout() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int frameLayoutWidth = (int) ((150 * pictures.size()) * displayMetrics.density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(frameLayoutWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        pictureGrid.setLayoutParams(layoutParams);
        pictureGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility((pictures.size() == 0) ? View.GONE : View.VISIBLE);
    }
    /**
     * Numbers the blocks by position after adds and removals, so the headings read "Block # 1",
     * "Block # 2" and so on without gaps.
     */
    public void renumberBlocks() {
        LinearLayout llBlocks = (LinearLayout) findViewById(R.id.llBlocks);
        for (int index = 0; index < llBlocks.getChildCount(); index++) {
            LinearLayout ll = (LinearLayout) llBlocks.getChildAt(index);
            TextView tvHeading = (TextView) ll.findViewById(R.id.tvHeading);
            // The picture buttons get the same number, so currentBlock stays in step with the
            // heading after a middle block is removed.
            tvHeading.setText("Block # " + (index + 1));
            ((ImageButton) ll.findViewById(R.id.btnCamera)).setContentDescription(String.valueOf(index + 1));
            ((ImageButton) ll.findViewById(R.id.btnPhoto)).setContentDescription(String.valueOf(index + 1));
            ((ImageButton) ll.findViewById(R.id.btnFile)).setContentDescription(String.valueOf(index + 1));
            // Shows remove on every block except the first. The first block's button is never made
            // visible here.
            if (index > 0)
                ((ImageButton) ll.findViewById(R.id.btnRemove)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the hint panel with the explanation chosen by the tapped icon.
     */
    public void showPopup(View view) {
        String[] hintItems = {
                /*Hint 1*/                      "<b>T</b> - Stands for \"Total\""
                /*Hint 2*/          , "<b>G</b> - Stands for \"Good condition or requires minor works\" - " +
                        "it is expected that very few facilities will require " +
                        "no works at all. For a facility to achieve a \"G\" it " +
                        "should only have minor defects such as:" + "<br /><br />" +
                        "&bull; Minor/Hairline wall cracks, most of which would require simple plastering and painting" + "<br /><br />" +
                        "&bull; Paint peeling" + "<br /><br />" +
                        "&bull; Minor joint cracks, requiring some chicken mesh to be plastered onto the wall for additional strength" + "<br /><br />" +
                        "&bull; Minor floor repairs required" + "<br /><br />" +
                        "&bull; Minor roof repairs required" + "<br />"
                /*Hint 3*/          , "<b>R</b> - Stands for \"Requires Rehabilitation works\". For a facility to be assigned " +
                        "\"R\" it is likely to have:" + "<br /><br />" +
                        "&bull; Medium to major cracks in the walls" + "<br /><br />" +
                        "&bull; Medium cracks in a couple of columns and/or beams. If there are major cracks in the columns and " +
                        "beams, or majority of the columns " +
                        "and beams have cracking, then it is possible that the structure should be classed as dilapidated instead, " +
                        "as the columns and beams are the " +
                        "structural supports" + "<br /><br />" +
                        "&bull; Water damage – which often indicates at least a roof replacement is required" + "<br /><br />" +
                        "&bull; Medium to major cracking in the floor" + "<br />"
                /*Hint 4*/          , "<b>D</b> – Stands for \"Dilapidated, should not be used\". In some cases it is possible that the building has " +
                        "already been abandoned. In these cases that facility is " +
                        "highly likely to be a \"D\". For a facility to be assigned \"D\" it is likely to have:" + "<br /><br />" +
                        "&bull; Significant cracks, which appear to be irreparable, or are so great in number that a section appears to be unstable" + "<br /><br />" +
                        "&bull; Sections of the walls missing or displaced" + "<br /><br />" +
                        "&bull; Sections of the roof caving in" + "<br /><br />" +
                        "&bull; Significant floor cracks, or displacement of the floor (indicating the foundations are damaged)" + "<br /><br />" +
                        "&bull; Significant water damage" + "<br />"
        };
        // The icon's content description runs from 1 to 4 and maps to array index 0 to 3.
        // Html.fromHtml then renders the bold letters, line breaks and bullet entities.
        int index = Integer.valueOf(((ImageView) view).getContentDescription().toString()) - 1;
        ((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvHint)).setText(Html.fromHtml(hintItems[index]));
    }
    public void hidePopup(View view) {
        ((LinearLayout) findViewById(R.id.llHint)).setVisibility(View.GONE);
    }

    /**
     * Checks every block in on-screen order. At the first problem it shows a message, focuses the
     * field at fault, turns Save back on and returns without saving anything.
     */
    public void save(View view) {
        final Button btnSave = (Button) findViewById(R.id.btnSave);
        // Turned off at once so a second tap cannot start a second save. Each early return and the
        // JSON failure path turn it back on, and SaveSectionTask's onPostExecute does so after the
        // write.
        btnSave.setEnabled(false);
        try {
            JSONObject jsonSection = new JSONObject();
            LinearLayout llBlocks = (LinearLayout) findViewById(R.id.llBlocks);
            for (int index = 0; index < llBlocks.getChildCount(); index++) {
                LinearLayout llBlock = (LinearLayout) llBlocks.getChildAt(index);
                JSONObject jsonBlock = new JSONObject();
                String blockMissing = "";
                // Age is checked before Storeys, so only the first empty one is reported. The same
                // name then picks which field gets focus.
                blockMissing = blockMissing.equalsIgnoreCase("") ? (((EditText) llBlock.findViewById(R.id.etAge)).getText().toString().equalsIgnoreCase("") ? "Age" : "") : blockMissing;
                blockMissing = blockMissing.equalsIgnoreCase("") ? (((EditText) llBlock.findViewById(R.id.etStoreys)).getText().toString().equalsIgnoreCase("") ? "Storeys" : "") : blockMissing;
                if (!blockMissing.equalsIgnoreCase("")) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " " + blockMissing, Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(blockMissing.equalsIgnoreCase("Age") ? R.id.etAge : R.id.etStoreys)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                String materials;
                // Each ticked material adds its letter, comma-separated in a fixed order. Ticking
                // the first and third boxes gives "R,S". LoadSectionTask reads this back by
                // searching for each letter.
                materials = ((CheckBox) llBlock.findViewById(R.id.cbConfinedMasonry)).isChecked() ? "R" : "";
                if (((CheckBox) llBlock.findViewById(R.id.cbUnconfinedMasonry)).isChecked()) {
                    if (!materials.equalsIgnoreCase("")) materials += ",";
                    materials += "U";
                }
                if (((CheckBox) llBlock.findViewById(R.id.cbStoneMasonry)).isChecked()) {
                    if (!materials.equalsIgnoreCase("")) materials += ",";
                    materials += "S";
                }
                if (((CheckBox) llBlock.findViewById(R.id.cbFrameStructure)).isChecked()) {
                    if (!materials.equalsIgnoreCase("")) materials += ",";
                    materials += "F";
                }
                // At least one material has to be ticked in each block.
                if (materials.equalsIgnoreCase("")) {
                    Toast.makeText(this.getBaseContext(), "Please select Construction Material", Toast.LENGTH_LONG).show();
                    btnSave.setEnabled(true);
                    return;
                }
                // Values are stored as the raw field text, so empty fields are saved as empty
                // strings.
                jsonBlock.put("Age", ((EditText) llBlock.findViewById(R.id.etAge)).getText().toString());
                jsonBlock.put("Storeys", ((EditText) llBlock.findViewById(R.id.etStoreys)).getText().toString());
                jsonBlock.put("Materials", materials);

                // Each room type: Total must equal Good + Rehabilitation + Dilapidated
                Integer total, good, rehab, dilapdated;
                // A blank field counts as 0. Example: a total of 5 with good 2, rehab 2 and
                // dilapidated 1 passes, but a total of 5 with good 2, rehab 2 and dilapidated
                // blank fails. The sum is an int, so total is unboxed and compared by value.
                total = ((EditText) llBlock.findViewById(R.id.etRoom1T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom1T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom1G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom1G)).getText().toString());
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom1R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom1R)).getText().toString());
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom1D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom1D)).getText().toString());
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Classrooms used for educational purposed", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom1T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                // A row's four raw strings are copied only after the row balances. Rows 2 to 10
                // repeat the same check-then-copy pattern, each with its own message and focus
                // field.
                jsonBlock.put("Room1T", ((EditText) llBlock.findViewById(R.id.etRoom1T)).getText().toString());
                jsonBlock.put("Room1G", ((EditText) llBlock.findViewById(R.id.etRoom1G)).getText().toString());
                jsonBlock.put("Room1R", ((EditText) llBlock.findViewById(R.id.etRoom1R)).getText().toString());
                jsonBlock.put("Room1D", ((EditText) llBlock.findViewById(R.id.etRoom1D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom2T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom2T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom2G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom2G)).getText().toString());
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom2R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom2R)).getText().toString());
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom2D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom2D)).getText().toString());
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Classrooms used for any other purposes", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom2T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room2T", ((EditText) llBlock.findViewById(R.id.etRoom2T)).getText().toString());
                jsonBlock.put("Room2G", ((EditText) llBlock.findViewById(R.id.etRoom2G)).getText().toString());
                jsonBlock.put("Room2R", ((EditText) llBlock.findViewById(R.id.etRoom2R)).getText().toString());
                jsonBlock.put("Room2D", ((EditText) llBlock.findViewById(R.id.etRoom2D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom3T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom3T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom3G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom3G)).getText().toString());
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom3R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom3R)).getText().toString());
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom3D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom3D)).getText().toString());
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Safe Wheelchair Access Ramp", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom3T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room3T", ((EditText) llBlock.findViewById(R.id.etRoom3T)).getText().toString());
                jsonBlock.put("Room3G", ((EditText) llBlock.findViewById(R.id.etRoom3G)).getText().toString());
                jsonBlock.put("Room3R", ((EditText) llBlock.findViewById(R.id.etRoom3R)).getText().toString());
                jsonBlock.put("Room3D", ((EditText) llBlock.findViewById(R.id.etRoom3D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom4T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom4T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom4G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom4G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom4R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom4R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom4D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom4D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Female Students", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom4T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room4T", ((EditText) llBlock.findViewById(R.id.etRoom4T)).getText().toString());
                jsonBlock.put("Room4G", ((EditText) llBlock.findViewById(R.id.etRoom4G)).getText().toString());
                jsonBlock.put("Room4R", ((EditText) llBlock.findViewById(R.id.etRoom4R)).getText().toString());
                jsonBlock.put("Room4D", ((EditText) llBlock.findViewById(R.id.etRoom4D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom5T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom5T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom5G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom5G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom5R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom5R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom5D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom5D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Male Students", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom5T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room5T", ((EditText) llBlock.findViewById(R.id.etRoom5T)).getText().toString());
                jsonBlock.put("Room5G", ((EditText) llBlock.findViewById(R.id.etRoom5G)).getText().toString());
                jsonBlock.put("Room5R", ((EditText) llBlock.findViewById(R.id.etRoom5R)).getText().toString());
                jsonBlock.put("Room5D", ((EditText) llBlock.findViewById(R.id.etRoom5D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom6T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom6T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom6G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom6G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom6R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom6R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom6D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom6D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Female Teachers", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom6T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room6T", ((EditText) llBlock.findViewById(R.id.etRoom6T)).getText().toString());
                jsonBlock.put("Room6G", ((EditText) llBlock.findViewById(R.id.etRoom6G)).getText().toString());
                jsonBlock.put("Room6R", ((EditText) llBlock.findViewById(R.id.etRoom6R)).getText().toString());
                jsonBlock.put("Room6D", ((EditText) llBlock.findViewById(R.id.etRoom6D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom7T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom7T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom7G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom7G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom7R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom7R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom7D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom7D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Male Teachers", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom7T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room7T", ((EditText) llBlock.findViewById(R.id.etRoom7T)).getText().toString());
                jsonBlock.put("Room7G", ((EditText) llBlock.findViewById(R.id.etRoom7G)).getText().toString());
                jsonBlock.put("Room7R", ((EditText) llBlock.findViewById(R.id.etRoom7R)).getText().toString());
                jsonBlock.put("Room7D", ((EditText) llBlock.findViewById(R.id.etRoom7D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom8T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom8T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom8G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom8G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom8R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom8R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom8D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom8D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Unisex for Students", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom8T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room8T", ((EditText) llBlock.findViewById(R.id.etRoom8T)).getText().toString());
                jsonBlock.put("Room8G", ((EditText) llBlock.findViewById(R.id.etRoom8G)).getText().toString());
                jsonBlock.put("Room8R", ((EditText) llBlock.findViewById(R.id.etRoom8R)).getText().toString());
                jsonBlock.put("Room8D", ((EditText) llBlock.findViewById(R.id.etRoom8D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom9T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom9T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom9G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom9G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom9R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom9R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom9D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom9D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets- Unisex for Teachers", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom9T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room9T", ((EditText) llBlock.findViewById(R.id.etRoom9T)).getText().toString());
                jsonBlock.put("Room9G", ((EditText) llBlock.findViewById(R.id.etRoom9G)).getText().toString());
                jsonBlock.put("Room9R", ((EditText) llBlock.findViewById(R.id.etRoom9R)).getText().toString());
                jsonBlock.put("Room9D", ((EditText) llBlock.findViewById(R.id.etRoom9D)).getText().toString());

                total = ((EditText) llBlock.findViewById(R.id.etRoom10T)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf(((EditText) llBlock.findViewById(R.id.etRoom10T)).getText().toString());
                good = ((EditText) llBlock.findViewById(R.id.etRoom10G)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom10G)).getText().toString()));
                rehab = ((EditText) llBlock.findViewById(R.id.etRoom10R)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom10R)).getText().toString()));
                dilapdated = ((EditText) llBlock.findViewById(R.id.etRoom10D)).getText().toString().equalsIgnoreCase("") ? 0 : Integer.valueOf((((EditText) llBlock.findViewById(R.id.etRoom10D)).getText().toString()));
                if (total != (good + rehab + dilapdated)) {
                    Toast.makeText(this.getBaseContext(), "Block # " + (index + 1) + " Total Mismatch for Toilets – Both Teacher/Student", Toast.LENGTH_LONG).show();
                    ((EditText) llBlock.findViewById(R.id.etRoom10T)).requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
                jsonBlock.put("Room10T", ((EditText) llBlock.findViewById(R.id.etRoom10T)).getText().toString());
                jsonBlock.put("Room10G", ((EditText) llBlock.findViewById(R.id.etRoom10G)).getText().toString());
                jsonBlock.put("Room10R", ((EditText) llBlock.findViewById(R.id.etRoom10R)).getText().toString());
                jsonBlock.put("Room10D", ((EditText) llBlock.findViewById(R.id.etRoom10D)).getText().toString());

                // Each checked block is stored under "Block" plus its 1-based position, so the
                // third view becomes "Block3".
                jsonSection.put("Block" + (index + 1), jsonBlock);
            }
            // The three other-block rows and the comments sit outside the block list. They are
            // saved once per section without any check.
            jsonSection.put("OtherBlock1", ((EditText) findViewById(R.id.etOtherBlock1)).getText().toString());
            jsonSection.put("OtherDetails1", ((EditText) findViewById(R.id.etOtherDetails1)).getText().toString());
            jsonSection.put("OtherBlock2", ((EditText) findViewById(R.id.etOtherBlock2)).getText().toString());
            jsonSection.put("OtherDetails2", ((EditText) findViewById(R.id.etOtherDetails2)).getText().toString());
            jsonSection.put("OtherBlock3", ((EditText) findViewById(R.id.etOtherBlock3)).getText().toString());
            jsonSection.put("OtherDetails3", ((EditText) findViewById(R.id.etOtherDetails3)).getText().toString());
            jsonSection.put("Comments", ((EditText) findViewById(R.id.etComments)).getText().toString());

            // The block count tells LoadSectionTask how many block views to create before filling
            // them.
            jsonSection.put("Blocks", llBlocks.getChildCount());
            loadingDialog = LoadingDialog.show(this);
            // The object travels into the task as a JSON string, and the task's onPostExecute
            // dismisses the loading dialog.
            new SaveSectionTask().execute(jsonSection.toString());
        } catch (JSONException e) {
            Toast.makeText(this.getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
            btnSave.setEnabled(true);
        }
    }

    /**
     * Writes the section on a worker thread and returns a small JSON status string, which
     * onPostExecute parses on the UI thread.
     */
    public class SaveSectionTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            String emisDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
                    + "EMIS" + emisCode + File.separator;
            // photoDir and this folder share the same root, so this folder is photoDir's
            // "EMIS<code>" child.
            File destinationDir = new File(emisDirectory);
            destinationDir.mkdirs();
            try {
                // Pictures are walked by index so each one's title comes from the matching entry
                // of pictureTitles.
                for (int index = 0; index < pictures.size(); index++) {
                    File source = new File(pictures.get(index));
                    // A picture already inside the per-code folder stays where it is. Any other
                    // picture is copied in under its title, for example
                    // ".../EMIS123/EMIS123-S4-B2-5000.jpg".
                    if (!source.getAbsoluteFile().toString().startsWith(destinationDir.getAbsolutePath().toString() + "/")) {
                        AppUtil.copyFile(source, new File(emisDirectory + File.separator + pictureTitles.get(index)));
                    }

                    // After the copy, originals that sit in photoDir but not in the per-code
                    // folder are deleted; these are the camera shots not yet saved. Gallery and
                    // file-chooser originals elsewhere on storage are kept.
                    if (source.getAbsoluteFile().toString().startsWith(photoDir.getAbsolutePath().toString() + "/")
                            && !source.getAbsoluteFile().toString().startsWith(destinationDir.getAbsolutePath().toString() + "/"))
                        source.delete();
                }

                // The save time is formatted as year-month-day hour:minute:second in the device's
                // default locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date currentDate = new Date();
                // One text file per section inside the per-code folder, named "section4.txt" for
                // sectionId 4.
                File section = new File(emisDirectory, "section" + sectionId + ".txt");
                JSONObject sectionJson = new JSONObject();

                // The school id is stored as a string and the section id as a number.
                sectionJson.put("School", String.valueOf(schoolId));
                sectionJson.put("Code", emisCode);
                sectionJson.put("Section", sectionId);
                sectionJson.put("DateTime", dateFormat.format(currentDate));
                // Stores the titles rather than the absolute paths, so LoadSectionTask rebuilds
                // each path from the per-code folder and the title.
                sectionJson.put("Pictures", pictureTitles.toString());
                // GPS coordinates are preferred. Network coordinates are used when the GPS
                // latitude is empty, and the provider label follows that latitude test alone.
                sectionJson.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("")
                        ? App.gpsLatitude : App.networkLatitude)
                );
                sectionJson.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("")
                        ? App.gpsLongitude : App.networkLongitude)
                );
                sectionJson.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("")
                        ? "GPS" : "Network")
                );

                // Merges the form data from save() on top of the metadata. getString turns each
                // nested block object into its JSON text, so blocks are stored as strings and
                // LoadSectionTask parses them again.
                JSONObject sectionData = new JSONObject(params[0]);
                Iterator<String> keys = sectionData.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    sectionJson.put(key, sectionData.getString(key));
                }

                // FileWriter without append truncates any earlier file for this section, so a
                // later save replaces it.
                BufferedWriter writer = new BufferedWriter(new FileWriter(section));
                writer.write(sectionJson.toString());
                writer.close();
                // The org.json parser in onPostExecute accepts these single-quoted keys and
                // values.
                return "{'Status':'OK','Message':'" + sectionName + " Section has been saved successfully'}";
            } catch (Exception ex) {
                // Any failure while copying, building or writing becomes one generic message.
                // Files copied before the failure stay where they are.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                // A status of "OK" shows the message and finishes the activity. Any other status
                // only shows the message, and the Save button is turned back on in every case.
                if (jsonResponse.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(SurveyRoomConditions.this.getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else Toast.makeText(SurveyRoomConditions.this.getBaseContext(), jsonResponse.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (JSONException jsonE) {
                Toast.makeText(SurveyRoomConditions.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            // Dismissal is wrapped so a dialog that is already gone does not crash the callback.
            try {
                loadingDialog.hide();
                loadingDialog.dismiss();
            } catch (Exception ex) {}
        }
    }
    /**
     * Restores an earlier save of this section. It reads the file in the background, then rebuilds
     * the blocks and pictures on the UI thread.
     */
    public class LoadSectionTask extends AsyncTask<Void, Void, String> {
        /**
         * Pictures found in the file, kept apart from the shared lists until onPostExecute merges
         * them on the UI thread.
         */
        public ArrayList<String> loadedPictures = new ArrayList<>();
        public ArrayList<String> loadedTitles = new ArrayList<>();
        @Override
        public String doInBackground(Void... params) {
            try {
                String emisDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator
                        + "EMIS" + emisCode + File.separator;
                (new File(emisDirectory)).mkdirs();

                // A missing or unreadable file throws, and the empty catch leaves savedValues
                // empty, which onPostExecute treats as a fresh section.
                File section = new File(emisDirectory, "section" + sectionId + ".txt");
                String line;
                StringBuilder text = new StringBuilder("");
                BufferedReader reader = new BufferedReader(new FileReader(section));
                // Lines are joined without separators. JSONObject.toString writes the saved object
                // as one line, so nothing is lost.
                while((line = reader.readLine()) != null) {
                    text.append(line);
                }
                reader.close();

                if (!text.toString().equalsIgnoreCase("")) {
                    JSONObject jsonSection = new JSONObject(text.toString());
                    Iterator<String> keys = jsonSection.keys();
                    while(keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonSection.getString(key);
                        // Every value is kept as a string, so numbers such as "Blocks" are parsed
                        // back where they are used.
                        savedValues.put(key, value);
                    }
                    // "Pictures" holds the titles list in List.toString() form: [a.jpg, b.jpg]
                    if (jsonSection.has("Pictures") && !jsonSection.getString("Pictures").equalsIgnoreCase("") && !jsonSection.getString("Pictures").equalsIgnoreCase("[]")) {
                        // Trace: "[EMIS123-S4-B1-5000.jpg, EMIS123-S4-B2-6000.jpg]" loses its
                        // brackets and splits on ", " into two titles. Each title is resolved to
                        // an absolute path inside the per-code folder.
                        String pictureNames = jsonSection.getString("Pictures").replace("[", "")
                                .replace("]", ""
                                );
                        String[] pictureArray = pictureNames.split(", ");
                        for (int index = 0; index < pictureArray.length; index++) {
                            loadedPictures.add((new File(emisDirectory, pictureArray[index].trim())).getAbsolutePath());
                            loadedTitles.add(pictureArray[index].trim());
                        }
                    }
                }
            } catch (Exception ex) {}
            return "";
        }
        @Override
        public void onPostExecute(String response) {
            // With saved data, one block view is created per saved block and then filled. Without
            // saved data, a single empty block is added unless one already exists.
            if (savedValues.size() > 0) {
                // A missing "Blocks" key creates no blocks.
                int blocks = (savedValues.get("Blocks") != null ? Integer.valueOf(savedValues.get("Blocks")) : 0);
                for (int index = 0; index < blocks; index++) {
                    // Passing null marks these as adds made in code, so each one's delayed
                    // callback scrolls the survey to the top.
                    addBlock(null);
                }
                try {
                    LinearLayout llBlocks = (LinearLayout) findViewById(R.id.llBlocks);
                    for (int index = 0; index < llBlocks.getChildCount(); index++) {
                        LinearLayout llBlock = (LinearLayout) llBlocks.getChildAt(index);
                        // Blocks are matched by position: the n-th view gets the parsed text
                        // stored under "Block" + n.
                        JSONObject jsonBlock = new JSONObject(savedValues.get("Block" + (index + 1)));
                        String[] materialsArray = jsonBlock.getString("Materials").split(",");
                        ((EditText) llBlock.findViewById(R.id.etAge)).setText(jsonBlock.getString("Age"));
                        ((EditText) llBlock.findViewById(R.id.etStoreys)).setText(jsonBlock.getString("Storeys"));
                        // Materials are matched by letter with contains, so "R,S" ticks the first
                        // and third boxes.
                        if (jsonBlock.getString("Materials").contains("R"))
                            ((CheckBox) llBlock.findViewById(R.id.cbConfinedMasonry)).setChecked(true);
                        if (jsonBlock.getString("Materials").contains("U"))
                            ((CheckBox) llBlock.findViewById(R.id.cbUnconfinedMasonry)).setChecked(true);
                        if (jsonBlock.getString("Materials").contains("S"))
                            ((CheckBox) llBlock.findViewById(R.id.cbStoneMasonry)).setChecked(true);
                        if (jsonBlock.getString("Materials").contains("F"))
                            ((CheckBox) llBlock.findViewById(R.id.cbFrameStructure)).setChecked(true);

                        ((EditText) llBlock.findViewById(R.id.etRoom1T)).setText(jsonBlock.getString("Room1T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom1G)).setText(jsonBlock.getString("Room1G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom1R)).setText(jsonBlock.getString("Room1R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom1D)).setText(jsonBlock.getString("Room1D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom2T)).setText(jsonBlock.getString("Room2T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom2G)).setText(jsonBlock.getString("Room2G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom2R)).setText(jsonBlock.getString("Room2R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom2D)).setText(jsonBlock.getString("Room2D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom3T)).setText(jsonBlock.getString("Room3T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom3G)).setText(jsonBlock.getString("Room3G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom3R)).setText(jsonBlock.getString("Room3R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom3D)).setText(jsonBlock.getString("Room3D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom4T)).setText(jsonBlock.getString("Room4T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom4G)).setText(jsonBlock.getString("Room4G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom4R)).setText(jsonBlock.getString("Room4R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom4D)).setText(jsonBlock.getString("Room4D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom5T)).setText(jsonBlock.getString("Room5T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom5G)).setText(jsonBlock.getString("Room5G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom5R)).setText(jsonBlock.getString("Room5R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom5D)).setText(jsonBlock.getString("Room5D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom6T)).setText(jsonBlock.getString("Room6T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom6G)).setText(jsonBlock.getString("Room6G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom6R)).setText(jsonBlock.getString("Room6R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom6D)).setText(jsonBlock.getString("Room6D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom7T)).setText(jsonBlock.getString("Room7T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom7G)).setText(jsonBlock.getString("Room7G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom7R)).setText(jsonBlock.getString("Room7R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom7D)).setText(jsonBlock.getString("Room7D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom8T)).setText(jsonBlock.getString("Room8T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom8G)).setText(jsonBlock.getString("Room8G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom8R)).setText(jsonBlock.getString("Room8R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom8D)).setText(jsonBlock.getString("Room8D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom9T)).setText(jsonBlock.getString("Room9T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom9G)).setText(jsonBlock.getString("Room9G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom9R)).setText(jsonBlock.getString("Room9R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom9D)).setText(jsonBlock.getString("Room9D"));

                        ((EditText) llBlock.findViewById(R.id.etRoom10T)).setText(jsonBlock.getString("Room10T"));
                        ((EditText) llBlock.findViewById(R.id.etRoom10G)).setText(jsonBlock.getString("Room10G"));
                        ((EditText) llBlock.findViewById(R.id.etRoom10R)).setText(jsonBlock.getString("Room10R"));
                        ((EditText) llBlock.findViewById(R.id.etRoom10D)).setText(jsonBlock.getString("Room10D"));
                    }

                    ((EditText) findViewById(R.id.etOtherBlock1)).setText(savedValues.get("OtherBlock1"));
                    ((EditText) findViewById(R.id.etOtherDetails1)).setText(savedValues.get("OtherDetails1"));
                    ((EditText) findViewById(R.id.etOtherBlock2)).setText(savedValues.get("OtherBlock2"));
                    ((EditText) findViewById(R.id.etOtherDetails2)).setText(savedValues.get("OtherDetails2"));
                    ((EditText) findViewById(R.id.etOtherBlock3)).setText(savedValues.get("OtherBlock3"));
                    ((EditText) findViewById(R.id.etOtherDetails3)).setText(savedValues.get("OtherDetails3"));
                    ((EditText) findViewById(R.id.etComments)).setText(savedValues.get("Comments"));
                } catch (Exception ex) {}
            } else if (((LinearLayout) findViewById(R.id.llBlocks)).getChildCount() == 0) addBlock(null);

            // Guarded in the same way as in SaveSectionTask, so a dialog that is already gone does
            // not crash the callback.
            try {
                loadingDialog.hide();
                loadingDialog.dismiss();
            } catch (Exception ex) {}
            // a recreated screen holds the saved pictures already
            for (int index = 0; index < loadedPictures.size(); index++) {
                // Only paths not already listed are added, so pictures restored from the bundle
                // are not duplicated. Each title goes in at the same time, keeping the two lists
                // aligned.
                if (!pictures.contains(loadedPictures.get(index))) {
                    pictures.add(loadedPictures.get(index));
                    pictureTitles.add(loadedTitles.get(index));
                }
            }
            // Refreshes the grid and its width for the merged list.
            pictureAdapter.notifyDataSetChanged();
            updatePictureLayout();
        }
    }

    /**
     * Grid adapter over the shared pictures list. It shows each entry as a thumbnail with a remove
     * icon.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;

        /**
         * The list passed in is the activity's pictures list itself, so calling
         * notifyDataSetChanged after adding or removing paths is enough to refresh the grid.
         */
        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> pictures) {
            super(context, resource, textViewResourceId, pictures);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row and its holder when one is given, and inflates a new row only
            // when convertView is null.
            PictureHolder holder = null;
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.survey_pictures_grid_item, null);
                holder = new PictureHolder(row);
                row.setTag(holder);
            } else holder = (PictureHolder) row.getTag();

            ImageView ivPicture = holder.getPictureView();
            // Sets the placeholder first so a recycled row does not keep showing its earlier
            // picture while the new one loads.
            ivPicture.setImageResource(R.mipmap.no_image);
            ivPicture.setContentDescription(String.valueOf(position));

            String imgName = pictures.get(position);
            if (imgName.startsWith("/")) imgName = "file://" + imgName;
            ImageLoader.with(SurveyRoomConditions.this)
                    .load(imgName)
                    .signature(new CacheKey(imgName))
                    .thumbnail(0.20f)
                    .placeholder(R.mipmap.no_image)
                    .transition(ImageTransitions.crossFade())
                    .into(ivPicture);

            ImageView ivRemove = holder.getRemoveView();
            // The click handler reads the position from this content description, which every bind
            // rewrites, so a recycled row removes the entry it shows now.
            ivRemove.setContentDescription(String.valueOf(position));
            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.valueOf(((ImageView) v).getContentDescription().toString());
                    // A file is deleted from disk only when it sits under photoDir but outside its
                    // per-code folder and carries the "EMIS<code>-" name prefix that takePhoto
                    // uses; these are unsaved camera shots. Gallery picks, file picks and saved
                    // copies are only dropped from the list.
                    if (pictures.get(position).startsWith(photoDir.getAbsolutePath() + "/") && !pictures.get(position).startsWith(photoDir.getAbsolutePath() + "/EMIS" + emisCode + "/")) {
                        File file = new File(pictures.get(position));
                        if (file.exists() && file.getName().startsWith("EMIS"+ emisCode + "-"))
                            file.delete();
                    }

                    // Removes the same index from both lists to keep them aligned, then refreshes
                    // the grid and its width.
                    pictures.remove(position);
                    pictureTitles.remove(position);
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureLayout();
                }
            });
            return row;
        }
    }
    /**
     * Per-row cache of the two image views. Each view is looked up once on first use and then
     * reused for later binds of that row.
     */
    public class PictureHolder {
        public View itemView;
        public ImageView pictureView = null;
        public ImageView removeView = null;

        public PictureHolder (View view) {
            itemView = view;
        }

        public ImageView getPictureView() {
            if (pictureView == null) pictureView = itemView.findViewById(R.id.ivPicture);
            return pictureView;
        }
        public ImageView getRemoveView() {
            if (removeView == null) removeView = itemView.findViewById(R.id.ivRemove);
            return removeView;
        }
    }
}
