/*
 * Runs one screen of a QA inspection. The user gathers photos and documents from the camera, the
 * gallery or a file browser, moves them into a per-inspection folder, then records an approval
 * status and recommendations. Identity fields come from the launching intent, or from the saved
 * bundle after recreation, and onSaveInstanceState writes the same keys back. The pictures list is
 * the shared state: onActivityResult and each cell's remove button change it, PictureAdapter draws
 * it, and updatePictureViews sizes the grid and toggles Save from its length. SaveDocumentTask
 * moves the listed files off the UI thread and clears the list on success, while SaveStatusTask
 * writes status.txt, may sync and closes the screen.
 */
package com.melnetro.humqadam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aditya.filebrowser.FileChooser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtil;
import unnamed.BaseActivity;
import unnamed.BoqItem;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;
import unnamed.BaseDialogFragment;
import unnamed.CacheKey;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;

public class QaDocuments extends BaseActivity {

    /**
     * Numeric ids that SaveStatusTask writes into status.txt as strings; both fall back to 0 when
     * the extra or saved key is absent.
     */
    public int schoolId = 0;
    public int stageId = 0;
    /**
     * Forms the QA<code> folder name under the app directory, so the document task and the status
     * task for one inspection write into the same folder.
     */
    public String inspectionCode = "";
    /**
     * These are display labels only; onCreate overwrites the dash defaults with whatever the
     * intent or bundle holds, and that value can be null.
     */
    public String schoolName = "-", stageName = "-", emisCode = "-";
    /**
     * Holds the name of the file the camera was asked to write; it is saved and restored so
     * onActivityResult can still find the capture after the activity is rebuilt.
     */
    public String pictureFileName = "";
    /**
     * This value is only restored and saved again here; no view shows it.
     */
    public String unitName = "";
    /**
     * The field is static so the static DatePickerFragment can store the chosen date without an
     * activity reference; pickDate hands it back as the dialog's starting value.
     */
    public static String reInspectionDate = "";
    /**
     * onCreate uses blockCount only to decide whether the block label is shown; a count of 1 hides
     * it.
     */
    public int blockCount, blockId;
    public String blockName;

    /**
     * Holds the absolute paths of every picked or captured file, in display order. PictureAdapter
     * wraps this same list, so each change must be followed by notifyDataSetChanged and
     * updatePictureViews.
     */
    public ArrayList<String> pictures = new ArrayList<>();
    /**
     * Root app folder on external storage. Camera captures are written here, and a listed file
     * whose path contains this folder's path counts as app-owned, so removing or saving it deletes
     * the local file.
     */
    public File appDir;
    public GridView picturesGrid;
    public PictureAdapter pictureAdapter;
    public ArrayAdapter<BoqItem> statusAdapter;

    public LoadingDialog progressDialog;

    /**
     * Returns its argument so a caller can store the date and use it in one expression.
     */
    public static String setReInspectionDate(String date) {
        reInspectionDate = date;
        return date;
    }

    /**
     * These static accessors let the nested task and adapter classes reach the activity's fields
     * through an explicit instance.
     */
    public static String getInspectionCode(QaDocuments documents) {
        return documents.inspectionCode;
    }

    public static int getSchoolId(QaDocuments documents) {
        return documents.schoolId;
    }

    public static int getStageId(QaDocuments documents) {
        return documents.stageId;
    }

    public static ArrayList<String> getPictures(QaDocuments documents) {
        return documents.pictures;
    }

    public static File getAppDir(QaDocuments documents) {
        return documents.appDir;
    }

    public static String setPictureFileName(QaDocuments documents, String fileName) {
        documents.pictureFileName = fileName;
        return fileName;
    }

    public static PictureAdapter getPictureAdapter(QaDocuments documents) {
        return documents.pictureAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_documents);

        // With no logged-in user the screen closes; finish() only schedules that, so the rest of
        // onCreate still runs.
        if(App.userId.equalsIgnoreCase(""))
            finish();

        // A non-null bundle means the activity is being recreated, so state comes from
        // onSaveInstanceState rather than the intent, including the pictures list and the pending
        // camera file name.
        if(savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            stageId = savedInstanceState.getInt("StageId", 0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            stageName = savedInstanceState.getString("Stage");
            pictureFileName = savedInstanceState.getString("Picture");
            appDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
            unitName = savedInstanceState.getString("Unit");
            inspectionCode = savedInstanceState.getString("InspectionCode");
            blockCount = savedInstanceState.getInt("Blocks", 1);
            blockId = savedInstanceState.getInt("BlockId", 0);
            blockName = savedInstanceState.getString("Block");
            // This replaces the empty list before onStart builds the adapter, so restored paths
            // appear in the grid.
            pictures = savedInstanceState.getStringArrayList("Pictures");
        } else {
            // On first launch, identity comes from the launcher's extras; pictures and
            // pictureFileName keep their empty initial values.
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            stageId = intent.getIntExtra("StageId", 0);
            schoolName = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            stageName = intent.getStringExtra("Stage");
            unitName = intent.getStringExtra("Unit");
            inspectionCode = intent.getStringExtra("InspectionCode");
            blockCount = intent.getIntExtra("Blocks", 1);
            blockId = intent.getIntExtra("BlockId", 1);
            blockName = intent.getStringExtra("Block");
        }

        ((TextView)findViewById(R.id.tvSchool)).setText(schoolName);
        ((TextView)findViewById(R.id.tvCode)).setText("EMIS CODE: " + emisCode);
        ((TextView)findViewById(R.id.tvStage)).setText(stageName.startsWith(" - ") ? stageName.replace(" - ", "") : stageName);
        ((TextView)findViewById(R.id.tvBlock)).setText(blockName);
        // A school with a single block needs no block label, so the label is removed from the
        // layout.
        if(blockCount == 1) {
            ((TextView) findViewById(R.id.tvBlock)).setVisibility(View.GONE);
        }

        // Status choices for the spinner. The first entry has an empty id and serves as the prompt
        // that saveAndFinish rejects, while A and N are the stored status codes.
        statusAdapter = new ArrayAdapter<>(this, R.layout.spinner);
        statusAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        statusAdapter.add(new BoqItem("", "Select Inspection Status"));
        statusAdapter.add(new BoqItem("A", "Approved"));
        statusAdapter.add(new BoqItem("N", "Not Approved"));
        ((Spinner)findViewById(R.id.spnrStatus)).setAdapter(statusAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(App.userId.equalsIgnoreCase(""))
            finish();

        // The folder is rebuilt and created on every resume because takePhoto launches the camera
        // only when it exists; mkdirs simply returns false when the folder is already there.
        appDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator);
        appDir.mkdirs();

        // onStart has already created picturesGrid by this point, so it is non-null here.
        updatePictureViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads. Picture keeps the pending camera file
        // name so a capture that outlives the activity can still be added.
        outState.putInt("SchoolId", schoolId);
        outState.putInt("StageId", stageId);
        outState.putString("InspectionCode", inspectionCode);
        outState.putString("School", schoolName);
        outState.putString("Code", emisCode);
        outState.putString("Stage", stageName);
        outState.putString("Picture", pictureFileName);
        outState.putString("Unit", unitName);
        outState.putInt("Blocks", blockCount);
        outState.putInt("BlockId", blockId);
        outState.putString("Block", blockName);
        outState.putStringArrayList("Pictures", pictures);
    }

    @Override
    public void onStart() {
        super.onStart();

        picturesGrid = (GridView) findViewById(R.id.gvPictures);
        // A fresh adapter is built on every start over the current pictures list, so it always
        // wraps the list that onCreate restored.
        pictureAdapter = new PictureAdapter(this, R.layout.qa_document_picture, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        // Sizes the grid and sets the Save button state before the screen is shown; onResume
        // repeats this step.
        updatePictureViews();
    }

    /**
     * Date dialog that opens at the stored re-inspection date, or today if none is set. It writes
     * the chosen date both into the etReInspection field and into the static reInspectionDate.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // pickDate supplies this argument under the key Date, and it may be empty.
            String dateString = getArguments().getString("Date");
            if (dateString == null || dateString.equalsIgnoreCase("")) {
                // no date chosen yet, start at today
                Calendar today = Calendar.getInstance();
                return new DatePickerDialog(getActivity(), this, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
            }
            // Expects year-month-day text as onDateSet produces it; the month part 03 becomes
            // index 2 because DatePickerDialog counts months from 0.
            String[] parts = dateString.split("-");
            int year = Integer.valueOf(parts[0]);
            int month = Integer.valueOf(parts[1]) - 1;
            int day = Integer.valueOf(parts[2]);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Adds 1 back to the zero-based month and pads month and day to two digits, so month
            // index 0 and day 5 become 01 and 05, the same form the parser above reads.
            String dateString = year + "-" + String.format("%02d", (month+1)) + "-" + String.format("%02d", day);
            ((EditText)getActivity().findViewById(R.id.etReInspection)).setText(dateString);
            // Stores the date statically so the next pickDate reopens the dialog at it.
            QaDocuments.setReInspectionDate(dateString);
        }
    }

    /**
     * Moves every listed file into QA<code>/documents under the app folder and returns a small
     * JSON status string that onPostExecute parses.
     */
    public class SaveDocumentTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {

            String dirName = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "QA" + getInspectionCode(QaDocuments.this) + File.separator + "documents" + File.separator;
            File dir = new File(dirName);
            dir.mkdirs();
            // Stops at the first failed move and returns an error; files before it are already
            // moved, while the list still holds every path.
            for(int i = 0; i < getPictures(QaDocuments.this).size(); i++) {
                File picture = new File(getPictures(QaDocuments.this).get(i));
                String ext = AppUtil.getExtension(getPictures(QaDocuments.this).get(i));
                // Only png, jpg and jpeg files are resized; any other type is moved unchanged.
                if(ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")) {
                    // The resized copy goes to a TMP- file in the app folder first; when
                    // AppUtil.resizeImage reports false, the original file is moved instead.
                    File image = new File(getAppDir(QaDocuments.this), "TMP-" + picture.getName());
                    boolean compressed = AppUtil.resizeImage(picture, image, 1000);
                    if(!compressed) {
                        image = picture;
                    }
                    // The target keeps the source's file name; renameTo returns false when the
                    // move fails, and that ends the task with the error result.
                    if(!image.renameTo(new File(dir + File.separator + picture.getName())))
                        return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                    if(compressed)
                        image.delete();
                    // The source is removed only when its path lies under the app folder, as
                    // camera captures do; gallery and chooser originals elsewhere stay in place.
                    if(picture.getAbsoluteFile().toString().contains(getAppDir(QaDocuments.this).getAbsolutePath()))
                        picture.delete();
                }
                else {
                    if(!picture.renameTo(new File(dir + File.separator + picture.getName())))
                        return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
                }
            }

            return "{'Status':'OK','Message':'Document saved successfully!'}";
        }

        /**
         * Runs on the UI thread once the move finishes, so it can re-enable Save and touch views.
         */
        @Override
        public void onPostExecute(String result) {

            ((Button)findViewById(R.id.btnSave)).setEnabled(true);

            // Any exception from closing the loading dialog is swallowed so the result is still
            // reported.
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            catch (Exception e) {
                // ignore
            }

            try {
                // org.json's parser accepts the single-quoted keys and values used in the result
                // strings.
                JSONObject json = new JSONObject(result);
                Toast toast = null;
                // On success the list is cleared, so updatePictureViews hides the picture row and
                // disables Save again.
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    setPictureFileName(QaDocuments.this, "");
                    getPictures(QaDocuments.this).clear();
                    updatePictureViews();
                    // The scroll back to the top is posted 100 ms later on the UI thread rather
                    // than run at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ScrollView scrollView = (ScrollView) findViewById(R.id.svDocuments);
                            scrollView.fullScroll(ScrollView.FOCUS_UP);
                        }
                    }, 100L);
                    toast = Toast.makeText(getBaseContext(), "Document Saved Successfully", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG);
                }
                toast.show();
            }
            catch(JSONException e) {
                // A result that cannot be parsed is shown as a generic error.
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the inspection outcome as JSON to status.txt in the QA<code> folder, next to the
     * documents subfolder that SaveDocumentTask fills.
     */
    public class SaveStatusTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {

            String dirName = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "QA" + getInspectionCode(QaDocuments.this) + File.separator;
            File dir = new File(dirName);
            dir.mkdirs();
            // Each run replaces status.txt, because a FileWriter opened without append truncates
            // the file.
            File file = new File(dir, "status.txt");
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("School", String.valueOf(getSchoolId(QaDocuments.this)));
                jsonObject.put("Stage", String.valueOf(getStageId(QaDocuments.this)));
                jsonObject.put("InspectionCode", getInspectionCode(QaDocuments.this));
                // params[0] is the status id and params[1] the recommendations, in the order
                // saveAndFinish passes them.
                jsonObject.put("Status", params[0]);
                jsonObject.put("Recommendations", params[1]);
                // The GPS fix wins whenever its value is non-empty, and otherwise the network
                // value is used; LocationProvider records the source according to whether
                // gpsLatitude is empty.
                jsonObject.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                jsonObject.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                jsonObject.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                writer.write(jsonObject.toString());
                writer.close();
                return "{'Status':'OK','Message':'QA Inspection Completed successfully!'}";
            }
            catch (Exception e) {
                // Any failure while building the JSON or writing the file becomes the same error
                // result.
                return "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";
            }
        }

        /**
         * Runs on the UI thread; after either outcome it ends by re-enabling the Finish button.
         */
        @Override
        public void onPostExecute(String result) {

            try {
                progressDialog.hide();
                progressDialog.dismiss();
            }
            catch (Exception e) {
                // ignore
            }

            try {
                JSONObject json = new JSONObject(result);
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_SHORT).show();
                    // A sync is attempted only while connected; either way status.txt stays in the
                    // QA folder and the screen closes.
                    if (AppUtil.isConnected(getBaseContext()))
                        AppUtil.syncData(QaDocuments.this.getBaseContext(), QaDocuments.this);
                    finish();
                } else {
                    Toast.makeText(QaDocuments.this.getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch(JSONException e) {
                Toast.makeText(QaDocuments.this.getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            ((Button)findViewById(R.id.btnFinish)).setEnabled(true);
        }
    }

    /**
     * Back is left empty so the key does nothing here; the code closes the screen through finish()
     * after the status is saved or when no user is set.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Opens the date dialog with the last chosen date; an empty value makes it start at today.
     */
    public void pickDate(View view) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("Date", reInspectionDate);
        datePickerFragment.setArguments(args);
        datePickerFragment.show(QaDocuments.this.getSupportFragmentManager(), "Date");
    }

    /**
     * Gallery pick that allows several images at once; onActivityResult handles the result under
     * galleryRequestCode.
     */
    public void pickPhoto(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    /**
     * The camera writes straight to a timestamped .jpg in appDir through a FileProvider content
     * URI, with read and write grants for the camera app. The file name is kept in pictureFileName
     * for onActivityResult, and nothing happens when appDir is missing.
     */
    public void takePhoto(View view) {
        if (appDir.exists()) {
            pictureFileName = System.currentTimeMillis() + ".jpg";
            File file = new File(appDir, pictureFileName);
            Uri uri = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", file);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(takePictureIntent, App.cameraRequestCode);
        }
    }

    /**
     * Launches the file browser in multi-select mode, limited to the listed extensions; the chosen
     * files come back as a SELECTED_ITEMS list of URIs.
     */
    public void pickFile(View view) {
        Intent intent = new Intent(this, FileChooser.class);
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(intent, App.fileRequestCode);
    }

    /**
     * Lays the pictures out in one horizontal row: one column per item, each 150 dp wide, so three
     * items on a density-2 screen give a 900 px grid. An empty list hides the row and greys out
     * and disables Save.
     */
    public void updatePictureViews() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int newWidth = (int)((pictures.size() * 150) * displayMetrics.density);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(layoutParams);
        picturesGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
        if(pictures.size() == 0) {
            ((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_gray);
            ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        }
        else {
            ((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
            ((Button) findViewById(R.id.btnSave)).setEnabled(true);
        }
    }

    /**
     * Save stays disabled until SaveDocumentTask's onPostExecute enables it again, so a second tap
     * cannot start another move of the same list.
     */
    public void saveDocument(View view) {
        if(pictures.size() == 0) {
            Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
            return;
        }
        ((Button)findViewById(R.id.btnSave)).setEnabled(false);
        progressDialog = LoadingDialog.show(this);
        new QaDocuments.SaveDocumentTask().execute();
    }

    /**
     * Checks the status first and then the recommendations, focusing the first missing field and
     * returning before any task starts.
     */
    public void saveAndFinish(View view) {
        Spinner status = (Spinner)findViewById(R.id.spnrStatus);
        // Spinner position 0 is the prompt entry, whose id is empty.
        String statusId = statusAdapter.getItem(status.getSelectedItemPosition()).getId();
        String recommendations = ((EditText)findViewById(R.id.etRecommendations)).getText().toString();
        if(statusId.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Inspection Status.", Toast.LENGTH_SHORT).show();
            status.requestFocus();
            return;
        }
        if(recommendations.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter your Recommendations / Comments.", Toast.LENGTH_SHORT).show();
            ((EditText)findViewById(R.id.etRecommendations)).requestFocus();
            return;
        }
        ((Button)findViewById(R.id.btnFinish)).setEnabled(false);
        progressDialog = LoadingDialog.show(this);
        // The status id and the text become params[0] and params[1] in SaveStatusTask.
        new QaDocuments.SaveStatusTask().execute(statusId, recommendations);
    }

    /**
     * Caches the child views of one recycled grid cell, looking each up only on its first use.
     */
    public class PictureViewHolder {
        public View root;
        public ImageView picture = null;
        public ImageView remove = null;
        public TextView name = null;

        public PictureViewHolder(View root) {
            this.root = root;
        }

        public ImageView getPictureView() {
            if (picture == null) {
                picture = (ImageView) root.findViewById(R.id.ivPicture);
            }
            return picture;
        }

        public ImageView getRemoveView() {
            if (remove == null) {
                remove = (ImageView) root.findViewById(R.id.ivRemove);
            }
            return remove;
        }

        public TextView getNameView() {
            if (name == null) {
                name = (TextView) root.findViewById(R.id.tvName);
            }
            return name;
        }
    }

    /**
     * Draws each path as an image thumbnail, a pdf icon or a generic document icon, together with
     * the file name and a remove button.
     */
    public class PictureAdapter extends ArrayAdapter<String> {

        public Context context;

        public PictureAdapter(Context context, int resourceId, int textViewResourceId, ArrayList<String> pictures) {
            super(context, resourceId, textViewResourceId, pictures);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QaDocuments.PictureViewHolder holder;
            // A new cell is inflated only when none is recycled; the holder travels in the view's
            // tag so later calls skip the lookups.
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.qa_document_picture, null);
                holder = new PictureViewHolder(convertView);
                convertView.setTag(holder);
            }
            else {
                holder = (PictureViewHolder) convertView.getTag();
            }
            ImageView picture = holder.getPictureView();
            // The placeholder is set first because a recycled cell may still show the previous
            // item's image.
            picture.setImageResource(R.mipmap.no_image);
            picture.setContentDescription(String.valueOf(position));
            String pictureFile = QaDocuments.getPictures(QaDocuments.this).get(position);
            // The file type is picked from the lower-cased extension, so .PDF and .JPG match as
            // well.
            if(pictureFile.toLowerCase().endsWith(".pdf")) {
                picture.setImageResource(R.mipmap.pdf);
            }
            else if(pictureFile.toLowerCase().endsWith(".jpg") || pictureFile.toLowerCase().endsWith(".jpeg") || pictureFile.toLowerCase().endsWith(".png")) {
                if(pictureFile.startsWith("/")) {
                    pictureFile = "file://" + pictureFile;
                }
                ImageLoader.with(QaDocuments.this).load(pictureFile).signature(new CacheKey(pictureFile)).thumbnail(0.2f).placeholder(R.mipmap.no_image).transition(ImageTransitions.crossFade()).into(picture);
            }
            else {
                picture.setImageResource(R.mipmap.document);
            }
            ImageView remove = holder.getRemoveView();
            // The row position is stored in the content description so the shared click code can
            // read back which entry to remove.
            remove.setContentDescription(String.valueOf(position));
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = Integer.valueOf(((ImageView)v).getContentDescription().toString());
                    // A file under appDir is an app-made capture and is deleted from disk; files
                    // from elsewhere are only dropped from the list.
                    if(QaDocuments.getPictures(QaDocuments.this).get(position).contains(QaDocuments.getAppDir(QaDocuments.this).getAbsolutePath())) {
                        File file = new File(QaDocuments.getPictures(QaDocuments.this).get(position));
                        if (file.exists())
                            file.delete();
                    }
                    // Removal is by index, then the adapter and the grid size are refreshed to
                    // match.
                    QaDocuments.getPictures(QaDocuments.this).remove(position);
                    QaDocuments.getPictureAdapter(QaDocuments.this).notifyDataSetChanged();
                    QaDocuments.this.updatePictureViews();
                }
            });
            holder.getNameView().setText(new File(pictureFile).getName());
            return convertView;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results leave the list unchanged.
        if(resultCode == RESULT_OK) {
            if(requestCode == App.cameraRequestCode) {
                // The name comes from takePhoto or from the restored bundle; if the camera wrote
                // no file, nothing is added.
                if (pictureFileName != null && !pictureFileName.equalsIgnoreCase("")) {
                    File pictureFile = new File(appDir, pictureFileName);
                    if (!pictureFile.exists())
                        return;
                    // The capture passes through AppUtil.preparePicture and compressImage before
                    // its path is listed.
                    AppUtil.preparePicture(pictureFile);
                    AppUtil.compressImage(pictureFile);
                    pictures.add(pictureFile.getAbsolutePath());
                }
                else {
                    return;
                }
            }
            else if(requestCode == App.galleryRequestCode) {
                // A single selection arrives through getData with no ClipData, while several
                // selections arrive as ClipData items.
                ClipData clipData = data.getClipData();
                if(clipData == null) {
                    Cursor cursor = null;
                    try {
                        // MediaStore's DATA column gives the file path; a missing cursor, column,
                        // row or value means the item is skipped.
                        String[] projection = {MediaStore.Images.Media.DATA};
                        cursor = getContentResolver().query(data.getData(), projection, null, null, null);
                        int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null)
                            return;
                        final File file = new File(cursor.getString(column_index));
                        // Paths already in the list are not added twice.
                        if (!pictures.contains(file.getAbsolutePath())) {
                            pictures.add(file.getAbsolutePath());
                            pictureAdapter.notifyDataSetChanged();
                            updatePictureViews();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // This branch refreshes the grid itself and returns early, skipping the shared
                    // refresh at the end.
                    return;
                }
                else {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        Cursor cursor = null;
                        try {
                            ClipData.Item item = clipData.getItemAt(i);
                            String[] projection = {MediaStore.Images.Media.DATA};
                            cursor = getContentResolver().query(item.getUri(), projection, null, null, null);
                            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                            if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null)
                                continue;
                            final File file = new File(cursor.getString(column_index));
                            if (!pictures.contains(file.getAbsolutePath())) {
                                pictures.add(file.getAbsolutePath());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            else if(requestCode == App.fileRequestCode) {
                // The browser returns file URIs; getPath turns each into a local path, and
                // duplicates are skipped.
                ArrayList<Uri> documents = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                for(int i = 0; i < documents.size(); i++) {
                    final File file = new File(documents.get(i).getPath());
                    if(!pictures.contains(file.getAbsolutePath())) {
                        pictures.add(file.getAbsolutePath());
                    }
                }
            }
            else {
                // Unknown request codes leave the list and the views untouched.
                return;
            }
            // Every branch that falls through here has changed the list, so the adapter and the
            // grid size are refreshed once.
            pictureAdapter.notifyDataSetChanged();
            updatePictureViews();
        }
    }
}
