/*
 * Runs the rehab construction screen for one school: a comments field, a one-row strip of attached
 * pictures or PDFs, and a list of rehab blocks, all kept as files under "humqadam/SOR<code>/" on
 * external storage. Pictures come from the camera, the gallery or a file chooser through
 * onActivityResult and are held in two parallel lists: source paths and the file names used in the
 * school folder. Both save and addBlock copy the pictures into that folder and write section3.txt
 * as JSON. LoadSectionTask reads the numbered block files and section3.txt back to rebuild the
 * rows and the picture lists. It runs on the first start and again whenever a block screen returns
 * OK.
 */
package com.melnetro.humqadam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.FileChooserOptions;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;
import unnamed.CacheKey;

public class SorSectionC extends BaseActivity {

    public int schoolId = 0;
    public String schoolName = "-";
    public String emisCode = "-";
    public int province = 0;
    public String hss = "";
    public String dangerous = "";
    public LoadingDialog progressDialog;
    /**
     * Keys and values of section3.txt from the last load; onStart reloads only while this is
     * empty, so a missing or empty section3.txt makes each start load again.
     */
    public Map<String, String> sectionData = new HashMap<String, String>();
    /**
     * Maps a block number as a string ("1", "2", ...) to the "Block" value of that block file; the
     * row builder looks numbers up from 1 to size().
     */
    public Map<String, String> blockTexts = new HashMap<String, String>();
    /**
     * After a load this is one past the last consecutive block file, so if block1 and block2 exist
     * it is 3, the number addBlock hands to a new block.
     */
    public int blockIndex = 1;
    /**
     * The "humqadam" root, set in onResume; camera shots are written here before being copied into
     * the school folder.
     */
    public File pictureDir;
    /**
     * Holds the camera file name before capture and the absolute path afterwards; it is kept in
     * instance state so a camera result that arrives after recreation still finds the file.
     */
    public String pendingPicture = "";
    public int newBlockRequest = 10004;
    public int editBlockRequest = 10005;
    /**
     * Parallel to pictureTitles: index i of both lists describes the same attachment, so every add
     * or remove must touch both. The adapter is built over this list object.
     */
    public ArrayList<String> picturePaths = new ArrayList<String>();
    public ArrayList<String> pictureTitles = new ArrayList<String>();
    public PictureAdapter pictureAdapter;
    public GridView gridPictures;

    /**
     * Sizes the grid to one column per picture, so it lays out as a single row: 3 pictures at
     * density 2.0 give 3 × 150 × 2 = 900 px of width.
     */
    public void updatePictureGrid () {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dp = 150f;
        int width = (int) (this.picturePaths.size() * dp * metrics.density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        this.gridPictures.setLayoutParams(layoutParams);
        this.gridPictures.setNumColumns(this.picturePaths.size());
        ((LinearLayout)this.findViewById(R.id.llPictures)).setVisibility(this.picturePaths.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Saves the section like SaveSectionTask, but on the calling thread, then opens the block
     * editor for a new block. If writing fails, a toast is shown and no block screen is opened.
     */
    public void addBlock (View view) {
        String rootPath = Environment.getExternalStorageDirectory().toString() +  File.separator + "humqadam" + File.separator + "SOR" + this.emisCode + File.separator;
        File folder = new File(rootPath);
        folder.mkdirs();

        try {
            File file = new File(rootPath, "section3.txt");

            // Copy pictures into the school's folder and remove temporary camera files
            for (int i=0; i<this.picturePaths.size(); i++) {
                File srcFile = new File(this.picturePaths.get(i));
                // Files already inside the school folder, such as those rebuilt from section3.txt,
                // are not copied again. The trailing "/" keeps folder "SOR12" from matching a path
                // in "SOR123/".
                if (!srcFile.getAbsoluteFile().toString().startsWith(folder.getAbsolutePath().toString()+"/")) {
                    AppUtil.copyFile(srcFile, new File(rootPath + File.separator + this.pictureTitles.get(i)));
                }
                // Only a camera shot matches, since its path is pictureDir plus its own title.
                // Gallery and chooser entries get freshly generated titles, so their source files
                // are normally left alone. The paths list is rebuilt from section3.txt by the
                // reload that follows a block screen returning OK.
                if (srcFile.getAbsoluteFile().equals(new File(this.pictureDir, this.pictureTitles.get(i)).getAbsoluteFile())) {
                    srcFile.delete();
                }
            }

            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());

            JSONObject data = new JSONObject();
            data.put("School", String.valueOf(this.schoolId));
            data.put("Code", this.emisCode);
            data.put("DateTime", dateTime);
            data.put("Section", "3");
            data.put("Comments", ((EditText) this.findViewById(R.id.etComments)).getText().toString());
            // Stored as the list's toString, e.g. "[a.jpg, b.pdf]". LoadSectionTask parses it by
            // stripping brackets and splitting on ", ", so titles must not contain those
            // characters.
            data.put("Pictures", this.pictureTitles.toString());
            // The GPS coordinate is used when non-empty, otherwise the network one; the provider
            // label is chosen from the latitude alone.
            data.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude));
            data.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude));
            data.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network"));

            // FileWriter replaces any earlier section3.txt completely.
            BufferedWriter output = new BufferedWriter(new FileWriter(file));
            output.write(data.toString());
            output.close();
        } catch (Exception ex) {
            Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try!", Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(getApplicationContext(), SorSectionCBlock.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SchoolId", this.schoolId);
        intent.putExtra("School", this.schoolName);
        intent.putExtra("Code", this.emisCode);
        intent.putExtra("Hss", this.hss);
        intent.putExtra("Dangerous", this.dangerous);
        // The next free block number counted by the last load; the editor result comes back under
        // newBlockRequest.
        intent.putExtra("Index", this.blockIndex);
        startActivityForResult(intent, this.newBlockRequest);
    }

    /**
     * Cancelled or failed results are ignored. Picture results add one entry to both lists and
     * refresh the grid, while block-screen results trigger a full reload instead.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            String rootPath = Environment.getExternalStorageDirectory().toString() +  File.separator + "humqadam" + File.separator + "SOR" + this.emisCode + File.separator;
            File folder = new File(rootPath);
            folder.mkdirs();
            if (requestCode == App.cameraRequestCode) {
                // A camera result with no recorded file name cannot be located, so it is dropped.
                if (this.pendingPicture == null || this.pendingPicture.equalsIgnoreCase("")) { return; }
                File file = new File(this.pictureDir, this.pendingPicture);
                // The captured file in pictureDir goes through AppUtil.preparePicture and
                // compressImage before it is listed; its own name becomes its title.
                AppUtil.preparePicture(file);
                AppUtil.compressImage(file);
                this.pendingPicture = file.getAbsolutePath();
                this.picturePaths.add(this.pendingPicture);
                this.pictureTitles.add(file.getName());
            } else if (requestCode == App.galleryRequestCode) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // Resolves the returned content URI to a file path through the MediaStore DATA
                // column, reading only the first row.
                Cursor cursor = this.getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                cursor.moveToFirst();
                this.pendingPicture = cursor.getString(columnIndex);
                File file = new File(this.pendingPicture);
                this.pendingPicture = file.getAbsolutePath();
                this.pendingPicture = file.getAbsolutePath();
                this.picturePaths.add(this.pendingPicture);
                // The title is generated as "SOR<code>-SectionC-<millis>.jpg", so the copy made on
                // save gets a unique name in the school folder.
                this.pictureTitles.add("SOR" + this.emisCode + "-SectionC-" + System.currentTimeMillis() + ".jpg");
            } else if (requestCode == App.fileRequestCode) {
                if (data == null) { return; }
                // The chooser's URI path is taken as a file path directly. The title keeps the
                // source's extension, which matters because the adapter shows a PDF icon based on
                // the ending.
                File file = new File(data.getData().getPath());
                this.pendingPicture = file.getAbsolutePath();
                this.picturePaths.add(this.pendingPicture);
                this.pictureTitles.add("SOR" + this.emisCode + "-SectionC-" + System.currentTimeMillis() + "." + AppUtil.getExtension(this.pendingPicture));
            } else if (requestCode == this.newBlockRequest || requestCode == this.editBlockRequest) {
                this.progressDialog = LoadingDialog.show(this);
                new LoadSectionTask().execute();
                return;
            } else { return; }
            this.pictureAdapter.notifyDataSetChanged();
            this.updatePictureGrid();
        }
    }

    /**
     * Clears the picture lists, then takes the school details and lists from saved state when
     * recreating, or from the launching intent otherwise. Runs before onStart, which binds the
     * adapter to whichever list ends up in picturePaths.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sor_section_c);

        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }

        this.picturePaths.clear();
        this.pictureTitles.clear();

        if (savedInstanceState != null) {
            this.schoolId = savedInstanceState.getInt("SchoolId", 0);
            this.schoolName = savedInstanceState.getString("School");
            this.emisCode = savedInstanceState.getString("Code");
            this.province = savedInstanceState.getInt("Province", 0);
            this.hss = savedInstanceState.getString("Hss");
            this.dangerous = savedInstanceState.getString("Dangerous");
            this.pendingPicture = savedInstanceState.getString("Picture");
            // The restored lists replace the field objects; this is fine here because the adapter
            // is created afterwards, in onStart.
            this.picturePaths = savedInstanceState.getStringArrayList("Pictures");
            this.pictureTitles = savedInstanceState.getStringArrayList("Titles");
        } else {
            Intent intent = this.getIntent();
            this.schoolId = intent.getIntExtra("SchoolId", 0);
            this.schoolName = intent.getStringExtra("School");
            this.emisCode = intent.getStringExtra("Code");
            this.province = intent.getIntExtra("Province", 0);
            this.hss = intent.getStringExtra("Hss");
            this.dangerous = intent.getStringExtra("Dangerous");
        }

        Log.e("Humqadam", this.province + " :: " + " " + this.dangerous + " : " + this.hss);

        // Entry is allowed only when the province is 2, or Hss or Dangerous is "Y" (ignoring
        // case); otherwise a toast is shown and the screen finishes.
        if(this.province != 2 && !this.hss.equalsIgnoreCase("Y") && !this.dangerous.equalsIgnoreCase("Y")) {
            Toast.makeText(this.getBaseContext(), "You cannot enter Rehab Construction Details for this School", Toast.LENGTH_LONG).show();
            this.finish();
        }
        TextView tvSchool = (TextView)this.findViewById(R.id.tvSchool);
        tvSchool.setText(this.schoolName);
        TextView tvCode = (TextView)this.findViewById(R.id.tvCode);
        tvCode.setText("EMIS CODE: " + this.emisCode);
    }

    /**
     * Syncs data whenever a connection exists, and resets pictureDir on each resume; takePhoto
     * depends on that directory existing.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }

        if (AppUtil.isConnected(this.getBaseContext())) {
            AppUtil.syncData(this.getBaseContext(), this);
        }

        String rootPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        this.pictureDir = new File(rootPath);
        this.pictureDir.mkdirs();
    }

    /**
     * The keys must match those read back in onCreate; the picture lists are saved so attachments
     * that are not yet saved survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putString("School", schoolName);
        savedInstanceState.putString("Code", emisCode);
        savedInstanceState.putInt("Province", this.province);
        savedInstanceState.putString("Hss", hss);
        savedInstanceState.putString("Dangerous", dangerous);
        savedInstanceState.putString("Picture", pendingPicture);
        savedInstanceState.putStringArrayList("Pictures", this.picturePaths);
        savedInstanceState.putStringArrayList("Titles", this.pictureTitles);
    }

    /**
     * A new adapter is made on every start over the current picturePaths list. The section is
     * loaded only when nothing has been loaded yet, so returning from the camera or a picker does
     * not wipe the attachments just added.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.gridPictures = (GridView) findViewById(R.id.gvPictures);
        this.pictureAdapter = new PictureAdapter(this, R.layout.sor_pictures_grid_item, R.id.ivPicture, this.picturePaths);
        this.gridPictures.setAdapter(this.pictureAdapter);
        this.updatePictureGrid();

        if (this.sectionData.size() == 0) {
            this.progressDialog = LoadingDialog.show(this);
            new LoadSectionTask().execute();
        }
    }

    /**
     * Opens the file browser for a single file limited to pdf, png, jpg and jpeg; the result
     * arrives under App.fileRequestCode.
     */
    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;png;jpg;jpeg");
        this.startActivityForResult(intent, App.fileRequestCode);
    }

    public void pickPhoto(View view) {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/jpg");
        pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        this.startActivityForResult(Intent.createChooser(pickPhoto , "Select Picture"), App.galleryRequestCode);
    }

    /**
     * The comment text is read on the UI thread and passed to the task as params[0]. The save
     * button stays disabled until the task reports a failure.
     */
    public void save (View view) {
        String comments = ((EditText) this.findViewById(R.id.etComments)).getText().toString();
        ((Button)this.findViewById(R.id.btnSave)).setEnabled(false);
        this.progressDialog = LoadingDialog.show(this);
        new SaveSectionTask().execute(comments);
    }

    /**
     * Does nothing unless pictureDir exists. The camera writes into a FileProvider URI for
     * pictureDir/pendingPicture, and the grant flags let the camera app write to that URI.
     */
    public void takePhoto(View view) {
        if (this.pictureDir.exists()) {
            this.pendingPicture = "SOR" + this.emisCode + "-SectionC-" + System.currentTimeMillis() + ".jpg";
            Uri photoUri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(this.pictureDir, this.pendingPicture));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivityForResult(cameraIntent, App.cameraRequestCode);
        }
    }

    /**
     * Repeats addBlock's copy-and-write in the background and returns a status JSON string.
     * org.json accepts its single quotes, so onPostExecute can read Status and Message.
     */
    public class SaveSectionTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String response = "";
            String rootPath = Environment.getExternalStorageDirectory().toString() +  File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;
            File folder = new File(rootPath);
            folder.mkdirs();
            try {
                for (int i=0; i<picturePaths.size(); i++) {
                    File srcFile = new File(picturePaths.get(i));
                    if (!srcFile.getAbsoluteFile().toString().startsWith(folder.getAbsolutePath().toString()+"/")) {
                        AppUtil.copyFile(srcFile, new File(rootPath + File.separator + pictureTitles.get(i)));
                    }
                    if (srcFile.getAbsoluteFile().equals(new File(pictureDir, pictureTitles.get(i)).getAbsoluteFile())) {
                        srcFile.delete();
                    }
                }
                String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                File file = new File(rootPath, "section3.txt");
                JSONObject data = new JSONObject();
                data.put("School", String.valueOf(schoolId));
                data.put("Code", emisCode);
                data.put("DateTime", dateTime);
                data.put("Section", "3");
                data.put("Comments", params[0]);
                data.put("Pictures", pictureTitles.toString());
                data.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude));
                data.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude));
                data.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network"));
                BufferedWriter output = new BufferedWriter(new FileWriter(file));
                output.write(data.toString());
                output.close();
                // Any exception while copying or writing turns into the ERROR response instead,
                // which is shown as a toast.
                response = "{'Status':'OK','Message':'SOR Section C saved successfully!'}";
            } catch (Exception ex) {
                response = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
            return response;
        }

        /**
         * OK shows the message and closes the screen; ERROR or an unreadable response shows a
         * toast and re-enables save. The dialog is dismissed in both cases, with dismissal errors
         * ignored.
         */
        @Override
        public void onPostExecute(String response) {
            try {
                JSONObject masterJson = new JSONObject(response);
                if (masterJson.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), masterJson.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), masterJson.getString("Message"), Toast.LENGTH_LONG).show();
                    ((Button)findViewById(R.id.btnSave)).setEnabled(true);
                }
            } catch (JSONException ex) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                ((Button)findViewById(R.id.btnSave)).setEnabled(true);
            }
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ex) {}
        }
    }

    public class LoadSectionTask extends AsyncTask<Void, Void, String> {
        public LoadingDialog dialog = progressDialog; // each load ends its own dialog
        public ArrayList<String> loadedPaths, loadedTitles; // handed to the grid's lists on the main thread

        /**
         * Reads block files, then section3.txt. Results go into the shared fields, or into
         * loadedPaths and loadedTitles for the grid; the returned string is always empty.
         */
        @Override
        public String doInBackground(Void... params) {
            String response = "";
            try {
                String rootPath = Environment.getExternalStorageDirectory().toString() +  File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;
                File folder = new File(rootPath);
                folder.mkdirs();

                // Read section3-block1.txt, section3-block2.txt, ... until one is missing
                blockIndex = 1;
                // Stops at the first missing number, so a gap hides later blocks. An empty file
                // still counts, and blockIndex is incremented past it.
                while (true) {
                    File file = new File(rootPath, "section3-block" + blockIndex + ".txt");
                    if (file.exists()) {
                        StringBuilder builder = new StringBuilder("");
                        BufferedReader input = new BufferedReader(new FileReader(file));
                        String line = "";
                        while ((line=input.readLine()) != null) { builder.append(line); }
                        input.close();
                        if (!builder.toString().equalsIgnoreCase("")) {
                            JSONObject data = new JSONObject(builder.toString());
                            for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                String value = data.getString(key);
                                // Only the "Block" value is kept; it overwrites any earlier entry
                                // for the same number in blockTexts.
                                if (key.equalsIgnoreCase("Block")) {
                                    blockTexts.put(String.valueOf(blockIndex), value);
                                    break;
                                }
                            }
                        }
                        blockIndex++;
                    } else { break; }
                }

                // If section3.txt is missing, the reader throws, the error is logged, and
                // loadedPaths stays null, so onPostExecute keeps the current pictures.
                File file = new File(rootPath, "section3.txt");
                StringBuilder builder = new StringBuilder("");
                BufferedReader input = new BufferedReader(new FileReader(file));
                String line = "";
                while ((line=input.readLine()) != null) { builder.append(line); }
                input.close();
                // An empty file leaves sectionData and the picture lists unchanged.
                if (!builder.toString().equalsIgnoreCase("")) {
                    sectionData.clear();
                    loadedPaths = new ArrayList<String>();
                    loadedTitles = new ArrayList<String>();
                    JSONObject data = new JSONObject(builder.toString());
                    for (Iterator<String> iter = data.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = data.getString(key);
                        sectionData.put(key, value);
                    }
                    if (data.has("Pictures") && !data.getString("Pictures").equalsIgnoreCase("") && !data.getString("Pictures").equalsIgnoreCase("[]")) {
                        // "[a.jpg, b.pdf]" becomes "a.jpg" and "b.pdf", and each is resolved to an
                        // absolute path inside the school folder.
                        String[] pictures = data.getString("Pictures").replace("[","").replace("]","").split(", ");
                        for (int i=0; i<pictures.length; i++) {
                            loadedPaths.add(new File(rootPath, pictures[i].trim()).getAbsolutePath());
                            loadedTitles.add(pictures[i].trim());
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("Humqadam", ex.toString());
            }
            return response;
        }

        /**
         * Fills the comments field, rebuilds the block rows, dismisses the dialog captured at
         * creation, and then swaps in the loaded pictures.
         */
        @Override
        public void onPostExecute(String response) {
            if (sectionData.size() > 0) {
                try {
                    String comments = sectionData.get("Comments");
                    ((EditText)findViewById(R.id.etComments)).setText(comments);
                } catch (Exception ex) {}
            }

            try {
                LinearLayout llBlocks = (LinearLayout)findViewById(R.id.llBlocks);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                llBlocks.removeAllViews();
                // Rows are built for numbers 1 to size() with alternating backgrounds. Each row
                // stores its number in the content description so the click handler can reopen
                // that block.
                for (int i=0; i< blockTexts.size(); i++) {
                    LinearLayout block = (LinearLayout) inflater.inflate(R.layout.sor_section_c_rehab_block, null);
                    if (i % 2 == 0) { block.setBackgroundResource(R.drawable.list_even_row); }
                    else { block.setBackgroundResource(R.drawable.list_odd_row); }
                    TextView tvBlock = (TextView) block.findViewById(R.id.tvBlock);
                    tvBlock.setText(blockTexts.get(String.valueOf(i + 1)));
                    block.setContentDescription(String.valueOf(i + 1));
                    block.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LinearLayout block = (LinearLayout)view;
                            Intent intent = new Intent(getApplicationContext(), SorSectionCBlock.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("SchoolId", schoolId);
                            intent.putExtra("School", schoolName);
                            intent.putExtra("Code", emisCode);
                            intent.putExtra("Hss", hss);
                            intent.putExtra("Dangerous", dangerous);
                            // The stored number is parsed back; the edited block returns under
                            // editBlockRequest, which triggers a reload.
                            intent.putExtra("Index", Integer.valueOf(block.getContentDescription().toString()));
                            startActivityForResult(intent, editBlockRequest);
                        }
                    });
                    llBlocks.addView(block);
                }
            } catch (Exception ex) {
                Log.e("Humqadam", ex.toString());
            }

            try {
                dialog.hide();
                dialog.dismiss();
            } catch (Exception ex) {}

            // The lists are refilled in place rather than replaced, because the adapter holds the
            // picturePaths object; a new list would leave the grid showing stale items.
            if (loadedPaths != null) {
                picturePaths.clear();
                picturePaths.addAll(loadedPaths);
                pictureTitles.clear();
                pictureTitles.addAll(loadedTitles);
                pictureAdapter.notifyDataSetChanged();
            }
            updatePictureGrid();
        }
    }

    /**
     * Backed by the list passed in, which is picturePaths; getView reads picturePaths by position
     * directly.
     */
    public class PictureAdapter extends ArrayAdapter<String> {
        public Context context;
        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
        }

        @Override
        public View getView (int position, View view, ViewGroup parent) {
            PictureHolder holder = null;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.sor_pictures_grid_item, null);
                holder = new PictureHolder(view);
                view.setTag(holder);
            } else {
                holder = (PictureHolder) view.getTag();
            }

            ImageView imageView = holder.getImageView();
            // Resets the image first, since a recycled view may still show an earlier picture
            // while the new one loads.
            imageView.setImageResource(R.mipmap.no_image);
            imageView.setContentDescription(String.valueOf(position));
            String url = picturePaths.get(position);

            if (url.endsWith(".pdf")) {
                imageView.setImageResource(R.mipmap.pdf);
            } else {
                if (url.startsWith("/")) { url = "file://" + url; }
                ImageLoader.with(SorSectionC.this)
                        .load(url)
                        .signature(new CacheKey(url))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.no_image)
                        .transition(ImageTransitions.crossFade())
                        .into(imageView);
            }

            ImageView ivRemove = holder.getRemoveButton();
            // The position goes into the content description because the click handler receives
            // only the view.
            ivRemove.setContentDescription(String.valueOf(position));
            ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = Integer.valueOf(((ImageView) view).getContentDescription().toString());
                    // Deletes only files under pictureDir that are outside this school's SOR
                    // folder and carry the "SOR<code>-SectionC-" prefix, which is how camera shots
                    // waiting to be copied look. Gallery and chooser sources, and copies already
                    // saved, are kept.
                    if (picturePaths.get(position).startsWith(pictureDir.getAbsolutePath()) && !picturePaths.get(position).startsWith(new File(pictureDir, "SOR" + emisCode).getAbsolutePath() + "/")) {
                        File file = new File(picturePaths.get(position));
                        if (file.exists() && file.getName().startsWith("SOR" + emisCode + "-SectionC-")) { file.delete(); }
                    }
                    // Removes the same index from both lists to keep them parallel, then resizes
                    // the grid.
                    picturePaths.remove(position);
                    pictureTitles.remove(position);
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureGrid();
                }
            });
            return view;
        }

        /**
         * Looks up the two image views on first use and caches them for later bindings of the same
         * recycled view.
         */
        public class PictureHolder {
            public View itemView;
            public ImageView imageView = null;
            public ImageView removeButton = null;
            public PictureHolder(View view) {
                this.itemView = view;
            }

            public ImageView getImageView() {
                if (this.imageView == null) {
                    this.imageView = this.itemView.findViewById(R.id.ivPicture);
                }
                return this.imageView;
            }

            public ImageView getRemoveButton() {
                if (this.removeButton == null) {
                    this.removeButton = this.itemView.findViewById(R.id.ivRemove);
                }
                return this.removeButton;
            }
        }
    }
}
