/*
 * Records student enrolment counts for one section of a school survey and attaches pictures to it,
 * keeping everything in the humqadam folder on external storage. onCreate takes the school and
 * section from the launching intent or the restored bundle, and onStart builds the picture grid
 * and runs LoadSectionTask, which reads the section's earlier JSON file and the school type and
 * gender answers from section1.txt, then shows, disables and fills the matching inputs. Pictures
 * come from the camera, the gallery or a file chooser through onActivityResult into the parallel
 * lists pictures and titles, which must stay the same length and order. save checks the required
 * counts and hands a JSON string to SaveSectionTask, which copies the pictures into the EMIS<code>
 * folder, writes section<id>.txt and closes the screen on success.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.FileChooserOptions;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.CacheKey;
import unnamed.LoadingDialog;

public class SurveyStudentEnrolment extends BaseActivity {

    /**
     * Shown before each background task and closed in that task's onPostExecute; kept as a field
     * so the inner task classes can reach it.
     */
    private LoadingDialog progressDialog;
    /**
     * Taken from the intent or the restored bundle; sectionId names the saved file section<id>.txt
     * and is part of every generated picture name, and 0 makes onCreate reject the request.
     */
    private int schoolId, sectionId;
    /**
     * code is the EMIS code used in the folder name humqadam/EMIS<code>/ and in picture names;
     * section is the display name put into the save message.
     */
    private String school, code, section;
    private GridView pictureGrid;
    private PictureAdapter adapter;
    /**
     * Between takePhoto and the camera result this holds only the generated file name, relative to
     * picturesDir; after any pick it holds the absolute path of the last added picture. It is put
     * in the bundle so a pending camera name survives a recreated activity.
     */
    private String picturePath = "";
    /**
     * The humqadam root on external storage; camera photos are written here first and moved into
     * the EMIS<code> subfolder by SaveSectionTask.
     */
    private File picturesDir;
    /**
     * Paths of the attached pictures, in grid order; the adapter is built over this list, so
     * changes show after notifyDataSetChanged.
     */
    private ArrayList<String> pictures = new ArrayList<String>();
    /**
     * The file name each picture gets inside the EMIS folder on save; index i belongs to pictures
     * index i, so every add and remove touches both lists.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    /**
     * Answers read from section1.txt by LoadSectionTask, empty until it finishes; they decide
     * which input rows are shown, enabled and required.
     */
    private String schoolType = "", gender = "";
    /**
     * Every key and value of the section's earlier saved JSON; a non-zero size also tells onStart
     * that loading has already been done.
     */
    private Map<String, String> savedValues = new HashMap<String, String>();

    /**
     * Only RESULT_OK is handled, so a cancelled camera, gallery or chooser leaves both lists
     * untouched; each handled branch appends one path and one title, then the grid is refreshed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Makes sure the EMIS folder exists before any branch runs; with code "123" it is
            // <external storage>/humqadam/EMIS123/.
            String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + this.code + File.separator;
            File myDir = new File(dirPath);
            myDir.mkdirs();

            if (requestCode == App.cameraRequestCode) {
                // An empty name means takePhoto set nothing to wait for, so nothing is added.
                if ((this.picturePath == null) || (this.picturePath.equalsIgnoreCase(""))) {
                    return;
                }

                // The name from takePhoto is resolved against picturesDir because the camera was
                // told to write there.
                File f = new File(this.picturesDir, this.picturePath);

                AppUtil.preparePicture(f);
                AppUtil.compressImage(f);

                this.picturePath = f.getAbsolutePath();

                // The title is the file's own generated name, so the camera photo keeps the same
                // name once copied into the EMIS folder.
                this.pictures.add(this.picturePath);
                this.titles.add(f.getName());
            } else if (requestCode == App.galleryRequestCode) {
                // The gallery returns a content URI; querying its DATA column gives a file-system
                // path that the grid and the later copy can open as a File.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Uri selectedImage = data.getData();
                Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                int columnIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                c.moveToFirst();
                this.picturePath = c.getString(columnIndex);

                File f = new File(this.picturePath);
                this.picturePath = f.getAbsolutePath();

                this.pictures.add(this.picturePath);
                // The gallery picture stays where it is; its title is a fresh name such as
                // EMIS123-S4-<millis>.jpg for the copy made on save.
                this.titles.add("EMIS" + this.code + "-S" + this.sectionId + "-" + System.currentTimeMillis() + ".jpg");
            } else if ((requestCode == App.fileRequestCode) && (data != null)) {
                File f = new File(data.getData().getPath());
                this.picturePath = f.getAbsolutePath();

                this.pictures.add(this.picturePath);
                this.titles.add("EMIS" + this.code + "-S" + this.sectionId + "-" + System.currentTimeMillis() + ".jpg");
            } else {
                return;
            }

            // The grid width depends on the picture count, so the layout is recomputed after every
            // change to the lists.
            this.adapter.notifyDataSetChanged();
            this.updateGridLayout();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_student_enrolment);

        // Without a logged-in user id the screen is closed.
        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }

        // Lists are emptied first so a fresh start never carries pictures from an earlier
        // instance; a restore then replaces them with the bundled lists.
        this.pictures.clear();
        this.titles.clear();

        // A bundle wins over the intent so the picture lists and a pending camera name survive
        // rotation or process recreation.
        if (savedInstanceState != null) {
            this.schoolId = savedInstanceState.getInt("SchoolId", 0);
            this.school = savedInstanceState.getString("School");
            this.code = savedInstanceState.getString("Code");
            this.sectionId = savedInstanceState.getInt("SectionId", 0);
            this.section = savedInstanceState.getString("Section");
            this.picturePath = savedInstanceState.getString("Picture");
            this.pictures = savedInstanceState.getStringArrayList("Pictures");
            this.titles = savedInstanceState.getStringArrayList("Titles");
        } else {
            Intent i = getIntent();

            this.schoolId = i.getIntExtra("SchoolId", 0);
            this.school = i.getStringExtra("School");
            this.code = i.getStringExtra("Code");
            this.sectionId = i.getIntExtra("SectionId", 0);
            this.section = i.getStringExtra("Section");
        }

        // An empty section name or a section id of 0 cannot name the save file, so the user is
        // told to log in again and the screen closes.
        if (this.section.equalsIgnoreCase("") || (this.sectionId == 0)) {
            Toast.makeText(getBaseContext(), "Invalid Request, Please re-login in the App.", Toast.LENGTH_LONG).show();
            this.finish();
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(this.school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + this.code);

        // Creates the humqadam root that takePhoto requires to exist before it starts the camera.
        String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        this.picturesDir = new File(dirPath);
        this.picturesDir.mkdirs();
    }

    /**
     * The user check and the prompt run on every return to the screen, not only on creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (App.userId.equalsIgnoreCase("")) {
            this.finish();
        }

        if (AppUtil.shouldPrompt(getBaseContext())) {
            AppUtil.showPrompt(getBaseContext(), this);
        }
    }

    /**
     * Only the identity fields and picture data are bundled; schoolType, gender and savedValues
     * are not, so a recreated screen loads them again through onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("SchoolId", this.schoolId);
        outState.putString("School", this.school);
        outState.putString("Code", this.code);
        outState.putInt("SectionId", this.sectionId);
        outState.putString("Section", this.section);
        outState.putString("Picture", this.picturePath);
        outState.putStringArrayList("Pictures", this.pictures);
        outState.putStringArrayList("Titles", this.titles);
    }

    /**
     * The adapter is rebuilt over the current pictures list on every start, which matters after a
     * restore replaced that list.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.pictureGrid = (GridView) findViewById(R.id.gvPictures);
        this.adapter = new PictureAdapter(this, R.layout.survey_pictures_grid_item, R.id.ivPicture, this.pictures);
        this.pictureGrid.setAdapter(this.adapter);
        this.updateGridLayout();

        // Loading runs while savedValues is empty; when no section file exists it stays empty, so
        // each start loads again and the contains check in LoadSectionTask.onPostExecute stops
        // pictures from doubling.
        if (this.savedValues.size() == 0) {
            this.progressDialog = LoadingDialog.show(this);

            new LoadSectionTask().execute();
        }
    }

    /**
     * Opens the file browser in single-selection mode limited to jpg and jpeg; the choice arrives
     * in onActivityResult under fileRequestCode.
     */
    public void pickFile(View view) {
        Intent chooseFile;
        chooseFile = new Intent(this, FileChooser.class);
        chooseFile.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        chooseFile.putExtra("ALLOWED_FILE_EXTENSIONS", "jpg;jpeg");
        startActivityForResult(chooseFile, App.fileRequestCode);
    }

    /**
     * Opens the gallery picker for one image; the result comes back under galleryRequestCode.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    /**
     * The button is disabled at once to stop repeated taps; each failed check re-enables it and
     * returns, while a started save leaves it disabled until SaveSectionTask.onPostExecute.
     */
    public void save(View view) {
        Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setEnabled(false);

        Toast toast;
        View viewMiss = null;

        // The school type picks the input row and the gender picks which of its fields must be
        // non-blank after trimming: Male needs the male field, Female the female field, both
        // Designated values need male and female, and Co-education needs the both field. A type
        // matching no branch, such as the empty value before loading ends, is not checked.
        if (!this.schoolType.equalsIgnoreCase("Primary")) {
            // Example: type Middle (1-8) with gender Designated Female, both attend requires
            // etMiddleG18Male and then etMiddleG18Female, and the first blank one gets focus.
            if (this.schoolType.equalsIgnoreCase("Middle (1-8)")) {
                if ((this.gender.equalsIgnoreCase("Male")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etMiddleG18Male)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Male Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG18Male);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Female")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etMiddleG18Female)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Female Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG18Female);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Co-education"))) {
                    if (((EditText) findViewById(R.id.etMiddleG18Both)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Both Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG18Both);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }
            } else if (this.schoolType.equalsIgnoreCase("Middle (6-8)")) {
                if ((this.gender.equalsIgnoreCase("Male")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etMiddleG68Male)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Male Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG68Male);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Female")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etMiddleG68Female)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Female Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG68Female);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Co-education"))) {
                    if (((EditText) findViewById(R.id.etMiddleG68Both)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Both Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etMiddleG68Both);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }
            } else if (this.schoolType.contains("High")) {
                if ((this.gender.equalsIgnoreCase("Male")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etHighMale)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Male Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etHighMale);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Female")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                    if (((EditText) findViewById(R.id.etHighFemale)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Female Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etHighFemale);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }

                if ((this.gender.equalsIgnoreCase("Co-education"))) {
                    if (((EditText) findViewById(R.id.etHighBoth)).getText().toString().trim().equalsIgnoreCase("")) {
                        toast = Toast.makeText(getBaseContext(), "Please enter No of Both Students", Toast.LENGTH_LONG);
                        toast.show();

                        viewMiss = (EditText) findViewById(R.id.etHighBoth);
                        viewMiss.requestFocus();
                        btnSave.setEnabled(true);
                        return;
                    }
                }
            }
        } else {
            // Primary schools use the same three gender rules on the Primary fields.
            if ((this.gender.equalsIgnoreCase("Male")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                if (((EditText) findViewById(R.id.etPrimaryMale)).getText().toString().trim().equalsIgnoreCase("")) {
                    toast = Toast.makeText(getBaseContext(), "Please enter No of Male Students", Toast.LENGTH_LONG);
                    toast.show();

                    viewMiss = (EditText) findViewById(R.id.etPrimaryMale);
                    viewMiss.requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
            }

            if ((this.gender.equalsIgnoreCase("Female")) || (this.gender.equalsIgnoreCase("Designated Male, both attend")) || (this.gender.equalsIgnoreCase("Designated Female, both attend"))) {
                if (((EditText) findViewById(R.id.etPrimaryFemale)).getText().toString().trim().equalsIgnoreCase("")) {
                    toast = Toast.makeText(getBaseContext(), "Please enter No of Female Students", Toast.LENGTH_LONG);
                    toast.show();

                    viewMiss = (EditText) findViewById(R.id.etPrimaryFemale);
                    viewMiss.requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
            }

            if ((this.gender.equalsIgnoreCase("Co-education"))) {
                if (((EditText) findViewById(R.id.etPrimaryBoth)).getText().toString().trim().equalsIgnoreCase("")) {
                    toast = Toast.makeText(getBaseContext(), "Please enter No of Both Students", Toast.LENGTH_LONG);
                    toast.show();

                    viewMiss = (EditText) findViewById(R.id.etPrimaryBoth);
                    viewMiss.requestFocus();
                    btnSave.setEnabled(true);
                    return;
                }
            }
        }

        // All twelve fields are written whatever the school type, so hidden or disabled ones are
        // stored with their current text, often empty; every count is kept as a string.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("PrimaryMale", ((EditText) findViewById(R.id.etPrimaryMale)).getText().toString());
            jsonObject.put("PrimaryFemale", ((EditText) findViewById(R.id.etPrimaryFemale)).getText().toString());
            jsonObject.put("PrimaryBoth", ((EditText) findViewById(R.id.etPrimaryBoth)).getText().toString());
            jsonObject.put("MiddleG18Male", ((EditText) findViewById(R.id.etMiddleG18Male)).getText().toString());
            jsonObject.put("MiddleG18Female", ((EditText) findViewById(R.id.etMiddleG18Female)).getText().toString());
            jsonObject.put("MiddleG18Both", ((EditText) findViewById(R.id.etMiddleG18Both)).getText().toString());
            jsonObject.put("MiddleG68Male", ((EditText) findViewById(R.id.etMiddleG68Male)).getText().toString());
            jsonObject.put("MiddleG68Female", ((EditText) findViewById(R.id.etMiddleG68Female)).getText().toString());
            jsonObject.put("MiddleG68Both", ((EditText) findViewById(R.id.etMiddleG68Both)).getText().toString());
            jsonObject.put("HighMale", ((EditText) findViewById(R.id.etHighMale)).getText().toString());
            jsonObject.put("HighFemale", ((EditText) findViewById(R.id.etHighFemale)).getText().toString());
            jsonObject.put("HighBoth", ((EditText) findViewById(R.id.etHighBoth)).getText().toString());

            // The dialog is opened here and closed by SaveSectionTask.onPostExecute.
            this.progressDialog = LoadingDialog.show(this);

            new SaveSectionTask().execute(jsonObject.toString());
        } catch (JSONException ex) {
            Toast.makeText(getBaseContext(), "An ERROR occcured, please re-try", Toast.LENGTH_LONG).show();
            btnSave.setEnabled(true);
        }
    }

    /**
     * Creates a unique name from the code, section and current milliseconds, for code 123 and
     * section 4 EMIS123-S4-<millis>.jpg, and keeps only the name so onActivityResult can find the
     * file in picturesDir. The FileProvider URI with read and write grants lets the camera app
     * write that file; nothing happens if picturesDir is missing.
     */
    public void takePhoto(View view) {
        if (this.picturesDir.exists()) {
            this.picturePath = "EMIS" + this.code + "-S" + this.sectionId + "-" + System.currentTimeMillis() + ".jpg";
            Uri photoURI = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(this.picturesDir, this.picturePath));
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            this.startActivityForResult(i, App.cameraRequestCode);
        }
    }

    /**
     * Lays the grid out as one row with one column per picture, each 150 dp wide converted to
     * pixels; 3 pictures at density 2.0 give a width of 900 px. The picture container is hidden
     * when the list is empty.
     */
    public void updateGridLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int items = this.pictures.size();
        int width = (int) (items * 150 * metrics.density);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        this.pictureGrid.setLayoutParams(lp);
        this.pictureGrid.setNumColumns(items);

        LinearLayout llPictures = (LinearLayout) findViewById(R.id.llPictures);
        llPictures.setVisibility(items == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Binds each entry of the outer pictures list to a thumbnail with a remove button; it reads
     * the outer field by index, which is the same list it was built over.
     */
    private class PictureAdapter extends ArrayAdapter<String> {
        private Context context;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> pictures) {
            super(context, resource, textViewResourceId, pictures);
            this.context = context;
        }

        /**
         * Recycles row views through a holder stored in the view's tag, and stores the row
         * position in both image views' content descriptions so the click handler can recover it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            PictureViewHolder holder = null;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.survey_pictures_grid_item, null);
                holder = new PictureViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (PictureViewHolder) view.getTag();
            }

            ImageView imageViewPicture = holder.getPicture();
            // The placeholder is set first so a recycled view never shows the picture of its
            // earlier row while the new one loads.
            imageViewPicture.setImageResource(R.mipmap.no_image);
            imageViewPicture.setContentDescription(String.valueOf(position));

            String path = pictures.get(position);

            if (path.startsWith("/")) {
                path = "file://" + path;
            }

            // The cache key is the path, so two rows with the same path share cached images.
            ImageLoader
                    .with(SurveyStudentEnrolment.this)
                    .load(path)
                    .signature(new CacheKey(path))
                    .thumbnail(0.2f)
                    .placeholder(R.mipmap.no_image)
                    .transition(ImageTransitions.crossFade())
                    .into(imageViewPicture);

            ImageView imageViewRemove = holder.getRemoveButton();
            imageViewRemove.setContentDescription(String.valueOf(position));
            imageViewRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is parsed back from the content description set when this row was
                    // last bound.
                    int position = Integer.valueOf(((ImageView) v).getContentDescription().toString());

                    // remove from file system, if taken here and not saved yet
                    if (pictures.get(position).startsWith(picturesDir.getAbsolutePath() + "/") && !pictures.get(position).startsWith(picturesDir.getAbsolutePath() + "/EMIS" + code + "/")) {
                        File file = new File(pictures.get(position));

                        // Only a camera photo still waiting in picturesDir, outside the EMIS<code>
                        // folder and named EMIS<code>-S<sectionId>-, is deleted from disk; gallery
                        // or chooser files and copies already saved stay.
                        if (file.exists() && file.getName().startsWith("EMIS" + code + "-S" + sectionId + "-")) {
                            file.delete();
                        }
                    }

                    // Both lists lose the same index so they stay aligned, then the grid is
                    // redrawn and resized.
                    pictures.remove(position);
                    titles.remove(position);
                    adapter.notifyDataSetChanged();

                    updateGridLayout();
                }
            });

            return view;
        }

    }

    /**
     * Looks up the thumbnail and remove views once per row view and keeps them for later reuse.
     */
    private class PictureViewHolder {
        private View view;
        private ImageView picture = null;
        private ImageView removeButton = null;

        public PictureViewHolder(View view) {
            this.view = view;
        }

        public ImageView getPicture() {
            if (this.picture == null) {
                this.picture = (ImageView) this.view.findViewById(R.id.ivPicture);
            }

            return this.picture;
        }

        public ImageView getRemoveButton() {
            if (this.removeButton == null) {
                this.removeButton = (ImageView) this.view.findViewById(R.id.ivRemove);
            }

            return this.removeButton;
        }
    }

    /**
     * Reads the saved section and the school type and gender on a background thread, gathering
     * pictures in its own lists so the adapter's list is only changed in onPostExecute on the UI
     * thread. savedValues, schoolType and gender are written directly from the background thread.
     */
    private class LoadSectionTask extends AsyncTask<Void, Void, String> {
        private ArrayList<String> loadedPictures = new ArrayList<String>();
        private ArrayList<String> loadedTitles = new ArrayList<String>();

        @Override
        public String doInBackground(Void... params) {
            try {
                String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + code + File.separator;
                File myDir = new File(dirPath);
                myDir.mkdirs();

                File file;
                StringBuilder stringBuilder;
                BufferedReader reader;
                String readString;
                String enteredValue, key;

                // The section file holds the single JSON object SaveSectionTask wrote; its lines
                // are joined with no separator before parsing.
                File sectionFile = new File(dirPath, "section" + sectionId + ".txt");
                if (sectionFile.exists()) {
                    stringBuilder = new StringBuilder("");
                    reader = new BufferedReader(new FileReader(sectionFile));

                    while ((readString = reader.readLine()) != null) {
                        stringBuilder.append(readString);
                    }

                    reader.close();

                    if (!stringBuilder.toString().equalsIgnoreCase("")) {
                        JSONObject jsonObject = new JSONObject(stringBuilder.toString());

                        // Every key is copied, including metadata such as School, DateTime and
                        // Pictures; getString turns numbers such as Section into strings.
                        Iterator<String> keys = jsonObject.keys();

                        while (keys.hasNext()) {
                            key = keys.next();
                            enteredValue = jsonObject.getString(key);
                            savedValues.put(key, enteredValue);
                        }

                        if (jsonObject.has("Pictures")) {
                            // Pictures was saved as a list string such as "[a.jpg, b.jpg]";
                            // removing the brackets and splitting on ", " gives the names, each
                            // resolved inside the EMIS folder where the save copied it. An empty
                            // list, stored as "[]", adds nothing.
                            if (!jsonObject.getString("Pictures").equalsIgnoreCase("") && !jsonObject.getString("Pictures").equalsIgnoreCase("[]")) {
                                String[] pictures = jsonObject.getString("Pictures").replace("[", "").replace("]", "").split(", ");

                                for (int i = 0; i < pictures.length; i++) {
                                    file = new File(dirPath, pictures[i].trim());
                                    loadedPictures.add(file.getAbsolutePath());
                                    loadedTitles.add(pictures[i].trim());
                                }
                            }
                        }
                    }
                }

                // section1.txt holds another section's answers; its Answers value is a string
                // containing a JSON array of objects with Question and Answer.
                file = new File(dirPath, "section1.txt");
                if (file.exists()) {
                    stringBuilder = new StringBuilder("");
                    reader = new BufferedReader(new FileReader(file));

                    while ((readString = reader.readLine()) != null) {
                        stringBuilder.append(readString);
                    }

                    reader.close();

                    if (!stringBuilder.toString().equalsIgnoreCase("")) {
                        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                        JSONArray jsonArray = new JSONArray(jsonObject.getString("Answers"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Question is read as a string and parsed, so it may be stored either
                            // as text or as a number.
                            int questionId = Integer.valueOf(jsonArray.getJSONObject(i).getString("Question"));
                            String questionAnswer = jsonArray.getJSONObject(i).getString("Answer");

                            // question 75 holds the school type, question 77 the gender
                            if (questionId == 75) {
                                schoolType = questionAnswer;
                            }

                            if (questionId == 77) {
                                gender = questionAnswer;
                            }
                        }
                    }
                }
                // Any failure, such as bad JSON, ends the load quietly with whatever was read so
                // far, and onPostExecute runs the same way in both cases.
                return "";
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        public void onPostExecute(String response) {
            // Restores the twelve count fields from the earlier save; any failure here is ignored
            // so the rest of the setup still runs.
            if (savedValues.size() > 0) {
                try {
                    ((EditText) findViewById(R.id.etPrimaryMale)).setText(savedValues.get("PrimaryMale"));
                    ((EditText) findViewById(R.id.etPrimaryFemale)).setText(savedValues.get("PrimaryFemale"));
                    ((EditText) findViewById(R.id.etPrimaryBoth)).setText(savedValues.get("PrimaryBoth"));
                    ((EditText) findViewById(R.id.etMiddleG18Male)).setText(savedValues.get("MiddleG18Male"));
                    ((EditText) findViewById(R.id.etMiddleG18Female)).setText(savedValues.get("MiddleG18Female"));
                    ((EditText) findViewById(R.id.etMiddleG18Both)).setText(savedValues.get("MiddleG18Both"));
                    ((EditText) findViewById(R.id.etMiddleG68Male)).setText(savedValues.get("MiddleG68Male"));
                    ((EditText) findViewById(R.id.etMiddleG68Female)).setText(savedValues.get("MiddleG68Female"));
                    ((EditText) findViewById(R.id.etMiddleG68Both)).setText(savedValues.get("MiddleG68Both"));
                    ((EditText) findViewById(R.id.etHighMale)).setText(savedValues.get("HighMale"));
                    ((EditText) findViewById(R.id.etHighFemale)).setText(savedValues.get("HighFemale"));
                    ((EditText) findViewById(R.id.etHighBoth)).setText(savedValues.get("HighBoth"));
                } catch (Exception exx) {

                }
            }

            // The dialog is closed inside a try so a dialog whose window has gone does not crash
            // the screen.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ex) {

            }

            // a recreated screen holds the saved pictures already
            for (int i = 0; i < loadedPictures.size(); i++) {
                if (!pictures.contains(loadedPictures.get(i))) {
                    pictures.add(loadedPictures.get(i));
                    titles.add(loadedTitles.get(i));
                }
            }
            adapter.notifyDataSetChanged();

            ((TextView)findViewById(R.id.tvSchoolType)).setText("School Type: " + schoolType);
            ((TextView)findViewById(R.id.tvSchoolGender)).setText("Gender: " + gender);

            // Hides the rows of the other school types; a type matching no branch leaves all four
            // rows visible.
            if (schoolType.equalsIgnoreCase("Primary")) {
                findViewById(R.id.llMiddle18).setVisibility(View.GONE);
                findViewById(R.id.llMiddle68).setVisibility(View.GONE);
                findViewById(R.id.llHigh).setVisibility(View.GONE);
            } else if (schoolType.equalsIgnoreCase("Middle (1-8)")) {
                findViewById(R.id.llPrimary).setVisibility(View.GONE);
                findViewById(R.id.llMiddle68).setVisibility(View.GONE);
                findViewById(R.id.llHigh).setVisibility(View.GONE);
            } else if (schoolType.equalsIgnoreCase("Middle (6-8)")) {
                findViewById(R.id.llPrimary).setVisibility(View.GONE);
                findViewById(R.id.llMiddle18).setVisibility(View.GONE);
                findViewById(R.id.llHigh).setVisibility(View.GONE);
            } else if (schoolType.contains("High")) {
                findViewById(R.id.llPrimary).setVisibility(View.GONE);
                findViewById(R.id.llMiddle18).setVisibility(View.GONE);
                findViewById(R.id.llMiddle68).setVisibility(View.GONE);
            }

            // This runs after the restore above, so fields that do not apply to the gender are
            // both disabled and cleared of any old value. Male keeps only male fields, Female only
            // female fields, Co-education only both fields, and any other value, including the
            // Designated ones and empty, disables only the both fields.
            if (gender.equalsIgnoreCase("Male")) {
                ((EditText) findViewById(R.id.etPrimaryFemale)).setEnabled(false);
                ((EditText) findViewById(R.id.etPrimaryBoth)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Female)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Female)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighFemale)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighBoth)).setEnabled(false);

                ((EditText) findViewById(R.id.etPrimaryFemale)).setText("");
                ((EditText) findViewById(R.id.etPrimaryBoth)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Female)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Both)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Female)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Both)).setText("");
                ((EditText) findViewById(R.id.etHighFemale)).setText("");
                ((EditText) findViewById(R.id.etHighBoth)).setText("");
            } else if (gender.equalsIgnoreCase("Female")) {
                ((EditText) findViewById(R.id.etPrimaryMale)).setEnabled(false);
                ((EditText) findViewById(R.id.etPrimaryBoth)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Male)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Male)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighMale)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighBoth)).setEnabled(false);

                ((EditText) findViewById(R.id.etPrimaryMale)).setText("");
                ((EditText) findViewById(R.id.etPrimaryBoth)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Male)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Both)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Male)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Both)).setText("");
                ((EditText) findViewById(R.id.etHighMale)).setText("");
                ((EditText) findViewById(R.id.etHighBoth)).setText("");
            } else if (gender.equalsIgnoreCase("Co-education")) {
                ((EditText) findViewById(R.id.etPrimaryMale)).setEnabled(false);
                ((EditText) findViewById(R.id.etPrimaryFemale)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Male)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Female)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Male)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Female)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighMale)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighFemale)).setEnabled(false);

                ((EditText) findViewById(R.id.etPrimaryMale)).setText("");
                ((EditText) findViewById(R.id.etPrimaryFemale)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Male)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Female)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Male)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Female)).setText("");
                ((EditText) findViewById(R.id.etHighMale)).setText("");
                ((EditText) findViewById(R.id.etHighFemale)).setText("");
            } else {
                ((EditText) findViewById(R.id.etPrimaryBoth)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG18Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etMiddleG68Both)).setEnabled(false);
                ((EditText) findViewById(R.id.etHighBoth)).setEnabled(false);

                ((EditText) findViewById(R.id.etPrimaryBoth)).setText("");
                ((EditText) findViewById(R.id.etMiddleG18Both)).setText("");
                ((EditText) findViewById(R.id.etMiddleG68Both)).setText("");
                ((EditText) findViewById(R.id.etHighBoth)).setText("");
            }

            // Run after the saved pictures were merged so the grid width matches the final count.
            updateGridLayout();
        }
    }

    /**
     * Takes the field values as a JSON string in params[0], saves pictures and the section file,
     * and returns a single-quoted JSON status that onPostExecute parses with org.json.
     */
    private class SaveSectionTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            String dirPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "EMIS" + code + File.separator;
            File myDir = new File(dirPath);
            myDir.mkdirs();

            try {
                File sourceFile, destinationFile;
                // A picture outside the EMIS folder is copied there under its title; if it also
                // sits under picturesDir, being a camera photo, the original is then deleted,
                // while gallery and chooser files stay. Example: humqadam/EMIS123-S4-1.jpg is
                // copied to humqadam/EMIS123/EMIS123-S4-1.jpg and removed.
                for (int i = 0; i < pictures.size(); i++) {
                    sourceFile = new File(pictures.get(i));
                    if (!sourceFile.getAbsoluteFile().toString().startsWith(myDir.getAbsolutePath().toString() + "/")) {
                        destinationFile = new File(dirPath + File.separator + titles.get(i));
                        AppUtil.copyFile(sourceFile, destinationFile);
                    }

                    if (!sourceFile.getAbsoluteFile().toString().startsWith(picturesDir.getAbsolutePath().toString() + "/")) {
                        continue;
                    }

                    if (!sourceFile.getAbsoluteFile().toString().startsWith(myDir.getAbsolutePath().toString() + "/")) {
                        sourceFile.delete();
                    }
                }

                // The save time is written in device local time with the default locale.
                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
                String dateTime = sdf.format(new Date());

                File file = new File(dirPath, "section" + sectionId + ".txt");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School", String.valueOf(schoolId));
                jsonObject.put("Code", code);
                jsonObject.put("Section", sectionId);
                jsonObject.put("DateTime", dateTime);
                // Stored as the list's string form, which LoadSectionTask splits back into names.
                jsonObject.put("Pictures", titles.toString());
                // GPS values are used when present, otherwise network values; latitude and
                // longitude are chosen separately, and the provider label follows the latitude
                // choice.
                jsonObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                jsonObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                jsonObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");

                // The field values go into the same object as the metadata, giving the flat key
                // set that LoadSectionTask copies into savedValues.
                JSONObject jsonData = new JSONObject(params[0]);
                Iterator<String> list = jsonData.keys();
                while (list.hasNext()) {
                    String key = list.next();
                    String value = jsonData.getString(key);
                    jsonObject.put(key, value);
                }

                // The file is overwritten as a whole on each save.
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(jsonObject.toString());
                writer.close();

                return "{\'Status\':\'OK\',\'Message\':'" + section + " Section has been saved successfully\'}";
            } catch (Exception ex) {
                return "{\'Status\':\'ERROR\',\'Message\':\'An ERROR occurred, please re-try!\'}";
            }
        }

        /**
         * On OK the message is shown and the screen closes; on ERROR it stays open for another
         * try. The button is re-enabled and the dialog closed in every case.
         */
        @Override
        public void onPostExecute(String result) {
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (jsonResult.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), jsonResult.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), jsonResult.getString("Message"), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(SurveyStudentEnrolment.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            findViewById(R.id.btnSave).setEnabled(true);

            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception ex) {

            }
        }
    }
}
