/*
 * Collects pictures and documents for one inspection and records the inspection's status, using
 * school, stage, block, unit and inspection code values taken from the launching intent or from
 * saved state. The shared pictures list holds absolute file paths: it is filled by
 * onActivityResult from the camera, gallery or file chooser, shown through PictureAdapter, shrunk
 * by each cell's remove button, and emptied once SaveDocumentTask has copied its files into a
 * per-inspection folder. The status form uses three spinners whose listeners show or hide
 * sections; saveInspection validates them, then SaveStatusTask writes status.txt and either opens
 * the measurements screen or finishes. The platform calls onCreate, onStart and onResume in that
 * order, and onStart must build picturesGrid and pictureAdapter before updatePictureLayout or
 * onActivityResult touch them.
 */
package com.melnetro.humqadam;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AdapterView;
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

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseActivity;
import unnamed.BaseDialogFragment;
import unnamed.BoqItem;
import unnamed.CacheKey;
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.LoadingDialog;
import unnamed.AppUtil;
import unnamed.FileChooserOptions;

public class InspectionDocuments extends BaseActivity {

    /**
     * Full reason list parsed from the "Reasons" preference; onCreate keeps it so the spinner can
     * be narrowed to the current stage's reasons.
     */
    private List<BoqItem> reasons = new ArrayList<BoqItem>();
    /**
     * Base folder where camera photos are written. A path that contains this folder's path counts
     * as a file the screen owns, and such a file is deleted from disk when it is removed from the
     * list or after it is saved. onResume rebuilds it from the same path.
     */
    private File saveDirectory = new File(Environment.getExternalStorageDirectory(), "humqadam");
    private int schoolId = 0;
    private int stageId = 0;
    private String inspectionCode = "";
    private String school = "-";
    private String stage = "-";
    private String code = "-";
    /**
     * Static so that the static DatePickerFragment can read and write it. Holds a yyyy-MM-dd
     * string: onCreate sets it to today, each picked date replaces it, and pickDate uses it as the
     * picker's starting date.
     */
    private static String currentDate = "";
    /**
     * Bare file name, without a folder, of the pending camera capture inside saveDirectory. It is
     * kept in saved state so that the result can still be found if the activity is recreated while
     * the camera is open.
     */
    private String picture = "";
    private PictureAdapter pictureAdapter;
    private ArrayAdapter<BoqItem> statusAdapter;
    private ArrayAdapter<BoqItem> completedAdapter;
    private ArrayAdapter<BoqItem> reasonAdapter;
    /**
     * Absolute paths of the chosen files. This is the same list object that onStart hands to
     * PictureAdapter, so each change needs notifyDataSetChanged and updatePictureLayout. Restored
     * state replaces the object in onCreate, before onStart builds the adapter.
     */
    private ArrayList<String> pictures = new ArrayList<String>();
    private LoadingDialog progressDialog;
    private GridView picturesGrid;
    /**
     * When null or empty, the Continue button is hidden and the completion spinner leaves the
     * Finish button alone.
     */
    private String unit = "";
    /**
     * A value of 1 hides the block label.
     */
    private int blockCount;
    private int blockId;
    private String block;

    /**
     * Lays the grid out as a single row with one column per picture. It hides the picture strip
     * and disables a grey Save button when the list is empty. It reads picturesGrid, so it works
     * only once onStart has set that field.
     */
    public void updatePictureLayout() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 150 dp per picture converted to pixels, e.g. 3 pictures at density 2.0 give 3 × 150 ×
        // 2.0 = 900 px.
        int width = (int) (pictures.size() * 150 * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
        picturesGrid.setLayoutParams(params);
        picturesGrid.setNumColumns(pictures.size());
        ((LinearLayout) findViewById(R.id.llPictures)).setVisibility(pictures.size() == 0 ? View.GONE : View.VISIBLE);
        // Save is enabled only while there is something to save; saveDocument checks the list
        // again anyway.
        if (pictures.size() == 0) {
            ((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_gray);
            ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        } else {
            ((Button) findViewById(R.id.btnSave)).setBackgroundResource(R.drawable.btn_blue);
            ((Button) findViewById(R.id.btnSave)).setEnabled(true);
        }
    }

    /**
     * Caches a grid cell's child views and looks each one up on first use only. It is stored as
     * the cell's tag, so a recycled cell skips the findViewById calls.
     */
    private class PictureViewHolder {

        private View itemView;
        private ImageView pictureView = null;
        private ImageView removeView = null;
        private TextView nameView = null;

        public PictureViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) itemView.findViewById(R.id.tvName);
            }
            return nameView;
        }

        public ImageView getPictureView() {
            if (pictureView == null) {
                pictureView = (ImageView) itemView.findViewById(R.id.ivPicture);
            }
            return pictureView;
        }

        public ImageView getRemoveView() {
            if (removeView == null) {
                removeView = (ImageView) itemView.findViewById(R.id.ivRemove);
            }
            return removeView;
        }

    }

    /**
     * Draws each path as a PDF icon, an image thumbnail or a generic document icon, adds the file
     * name, and wires a remove button that edits the shared list.
     */
    private class PictureAdapter extends ArrayAdapter<String> {

        private Context context;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> pictures) {
            super(context, resource, textViewResourceId, pictures);
            this.context = context;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            PictureViewHolder viewHolder = null;
            // A new cell is inflated and tagged with its holder; a recycled cell gets its holder
            // back from the tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.inspection_document_picture, null);
                viewHolder = new PictureViewHolder(rowView);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (PictureViewHolder) rowView.getTag();
            }
            ImageView photoView = viewHolder.getPictureView();
            // Reset to the placeholder first, because a recycled cell may still show the previous
            // file's image.
            photoView.setImageResource(R.mipmap.no_image);
            // The position is stored in the content description; the remove handler reads it back
            // from its own view in the same way.
            photoView.setContentDescription(String.valueOf(position));
            String documentPath = pictures.get(position);
            // Extensions are compared in lower case, so "SCAN.PDF" also gets the PDF icon.
            if (documentPath.toLowerCase().endsWith(".pdf")) {
                photoView.setImageResource(R.mipmap.pdf);
            } else if (documentPath.toLowerCase().endsWith(".jpg") || documentPath.toLowerCase().endsWith(".jpeg") || documentPath.toLowerCase().endsWith(".png")) {
                if (documentPath.startsWith("/")) {
                    documentPath = "file://" + documentPath;
                }
                // Loads asynchronously, with a cache signature built from the path, a 0.2
                // thumbnail factor, the no_image placeholder and a cross-fade.
                ImageLoader.with(InspectionDocuments.this)
                        .load(documentPath)
                        .signature(new CacheKey(documentPath))
                        .thumbnail(0.2f)
                        .placeholder(R.mipmap.no_image)
                        .transition(ImageTransitions.crossFade())
                        .into(photoView);
            } else {
                photoView.setImageResource(R.mipmap.document);
            }
            ImageView removeView = viewHolder.getRemoveView();
            removeView.setContentDescription(String.valueOf(position));
            removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is read at click time from the value stored when the cell was
                    // bound.
                    int position = Integer.valueOf(((ImageView) v).getContentDescription().toString());
                    // Only files under saveDirectory, such as camera captures, are deleted from
                    // disk; gallery and chooser files only leave the list.
                    if (pictures.get(position).contains(saveDirectory.getAbsolutePath())) {
                        File file = new File(pictures.get(position));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // The int argument selects List.remove(int), so this removes by index and not
                    // by value.
                    pictures.remove(position);
                    pictureAdapter.notifyDataSetChanged();
                    updatePictureLayout();
                }
            });
            File photo = new File(documentPath);
            // The label shows only the last path segment.
            viewHolder.getNameView().setText(photo.getName());
            return rowView;
        }

    }

    /**
     * Writes the chosen date into the re-inspection field and into the shared currentDate.
     */
    public static class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based, so month index 8 with day 7 becomes "-09-07"; both
            // parts are zero-padded to two digits.
            String reInspectionDate = year + "-" + String.format("%02d", month + 1) + "-" + String.format("%02d", day);
            ((EditText) getActivity().findViewById(R.id.etReInspection)).setText(reInspectionDate);
            currentDate = reInspectionDate;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Expects a "Date" argument in yyyy-MM-dd form. It splits on "-" and subtracts 1 from
            // the month for the zero-based dialog.
            String[] date = getArguments().getString("Date").split("-");
            return new DatePickerDialog(getActivity(), this, Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inspection_documents);

        // With no logged-in user the activity finishes, but finish only requests closing, so the
        // rest of onCreate still runs.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }

        // Saved state wins over the intent. Only saved state carries the pictures list, so a fresh
        // launch starts with none. A missing BlockId defaults to 0 here but to 1 from the intent.
        if (savedInstanceState != null) {
            schoolId = savedInstanceState.getInt("SchoolId", 0);
            stageId = savedInstanceState.getInt("StageId", 0);
            school = savedInstanceState.getString("School");
            code = savedInstanceState.getString("Code");
            stage = savedInstanceState.getString("Stage");
            picture = savedInstanceState.getString("Picture");
            unit = savedInstanceState.getString("Unit");
            inspectionCode = savedInstanceState.getString("InspectionCode");
            blockCount = savedInstanceState.getInt("Blocks", 1);
            blockId = savedInstanceState.getInt("BlockId", 0);
            block = savedInstanceState.getString("Block");
            pictures = savedInstanceState.getStringArrayList("Pictures");
        } else {
            Intent intent = getIntent();
            schoolId = intent.getIntExtra("SchoolId", 0);
            stageId = intent.getIntExtra("StageId", 0);
            school = intent.getStringExtra("School");
            code = intent.getStringExtra("Code");
            stage = intent.getStringExtra("Stage");
            unit = intent.getStringExtra("Unit");
            inspectionCode = intent.getStringExtra("InspectionCode");
            blockCount = intent.getIntExtra("Blocks", 1);
            blockId = intent.getIntExtra("BlockId", 1);
            block = intent.getStringExtra("Block");
        }

        ((TextView) findViewById(R.id.tvSchool)).setText(school);
        ((TextView) findViewById(R.id.tvCode)).setText("EMIS CODE: " + code);
        ((TextView) findViewById(R.id.tvStage)).setText(stage.startsWith(" - ") ? stage.replace(" - ", "") : stage);
        ((TextView) findViewById(R.id.tvBlock)).setText(block);
        // A single-block school hides the block label.
        if (blockCount == 1) {
            ((TextView) findViewById(R.id.tvBlock)).setVisibility(View.GONE);
        }

        // Without a unit the Continue button, which leads to measurements, is hidden.
        if (unit == null || unit.equalsIgnoreCase("")) {
            ((Button) findViewById(R.id.btnContinue)).setVisibility(View.GONE);
        }

        // Status codes P, F, R, N and C. The first entry has an empty id and acts as the
        // placeholder that saveInspection rejects.
        statusAdapter = new ArrayAdapter<>(this, R.layout.spinner);
        statusAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        statusAdapter.add(new BoqItem("", "Select Inspection Status"));
        statusAdapter.add(new BoqItem("P", "Pass"));
        statusAdapter.add(new BoqItem("F", "Fail"));
        statusAdapter.add(new BoqItem("R", "Re-Inspection"));
        statusAdapter.add(new BoqItem("N", "NCR"));
        statusAdapter.add(new BoqItem("C", "NCR Cleared"));

        completedAdapter = new ArrayAdapter<>(this, R.layout.spinner);
        completedAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        // Y or N, with an empty-id placeholder first.
        completedAdapter.add(new BoqItem("", "Stage Completed (Y/N)?"));
        completedAdapter.add(new BoqItem("Y", "Yes"));
        completedAdapter.add(new BoqItem("N", "No"));

        reasonAdapter = new ArrayAdapter<>(this, R.layout.spinner);
        reasonAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        // The stored reason list is parsed twice: once into the spinner and once into the reasons
        // field, which the stage filter below uses.
        SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String reasonList = userInfo.getString("Reasons", "");
        reasonAdapter.add(new BoqItem("", "Select Failure Reason"));
        reasonAdapter.addAll(BoqItem.parseList(reasonList));
        reasons = BoqItem.parseList(reasonList);

        Spinner spinnerStatus = (Spinner) findViewById(R.id.spnrStatus);
        spinnerStatus.setAdapter(statusAdapter);

        Spinner spinnerCompleted = (Spinner) findViewById(R.id.spnrCompleted);
        spinnerCompleted.setAdapter(completedAdapter);

        Spinner spinnerReason = (Spinner) findViewById(R.id.spnrReason);
        spinnerReason.setAdapter(reasonAdapter);

        Calendar calendar = Calendar.getInstance();
        // Today as yyyy-MM-dd: Calendar months are zero-based, so 1 is added, and month and day
        // are padded to two digits.
        currentDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d", (calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));

        // Reads login.txt from internal storage, joining its lines with no separator, and parses
        // it as JSON. If Status is OK, the stage whose id equals stageId narrows the reason
        // spinner to that stage's "reasons" value. Any exception, such as a missing file or bad
        // JSON, is swallowed, and the spinner keeps the full list.
        try {
            String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
            File local = new File(filePath);
            local.mkdirs();
            File file = new File(getFilesDir(), "login.txt");
            StringBuilder data = new StringBuilder("");
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                data.append(line);
            }
            br.close();
            if (!data.toString().equalsIgnoreCase("")) {
                JSONObject form = new JSONObject(data.toString());
                String status = form.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    JSONArray stages = form.getJSONArray("Stages");
                    for (int i = 0; i < stages.length(); i++) {
                        // Stage ids arrive as strings; the Integer is unboxed when compared with
                        // the int stageId.
                        Integer id = Integer.valueOf(stages.getJSONObject(i).getString("id"));
                        if (id == stageId) {
                            String stageReasons = stages.getJSONObject(i).getString("reasons");
                            reasonAdapter.clear();
                            reasonAdapter.add(new BoqItem("", "Select Failure Reason"));
                            reasonAdapter.addAll(BoqItem.filterByIds(reasons, stageReasons));
                            // A count of 1 means only the placeholder is left, so there is nothing
                            // to choose and the section is hidden.
                            if (reasonAdapter.getCount() == 1) {
                                ((LinearLayout) findViewById(R.id.llFailureReason)).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Each status change sends the completion spinner back to its placeholder. P and C show
        // the completion section; N hides it. F and R show the reason and re-inspection sections
        // and relabel the reason placeholder. The placeholder status hides all three sections.
        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                ((Spinner) findViewById(R.id.spnrCompleted)).setSelection(0);
                if (pos > 0) {
                    String selectedValue = ((BoqItem) parent.getItemAtPosition(pos)).getId();
                    if (selectedValue.equalsIgnoreCase("P") || selectedValue.equalsIgnoreCase("N") || selectedValue.equalsIgnoreCase("C")) {
                        if (selectedValue.equalsIgnoreCase("P") || selectedValue.equalsIgnoreCase("C")) {
                            ((LinearLayout) findViewById(R.id.llStageCompletion)).setVisibility(View.VISIBLE);
                        } else {
                            ((LinearLayout) findViewById(R.id.llStageCompletion)).setVisibility(View.GONE);
                        }
                        ((LinearLayout) findViewById(R.id.llFailureReason)).setVisibility(View.GONE);
                        ((LinearLayout) findViewById(R.id.llReInspection)).setVisibility(View.GONE);
                    } else {
                        if (selectedValue.equalsIgnoreCase("F")) {
                            ((LinearLayout) findViewById(R.id.llStageCompletion)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.llFailureReason)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.llReInspection)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tvFailureReason)).setText("Failure Reason");
                            Spinner spinner = (Spinner) findViewById(R.id.spnrReason);
                            spinner.setPrompt("Select Failure Reason");
                            // The placeholder item's name is overwritten in place, so one adapter
                            // entry serves both the failure and the re-inspection wording.
                            reasonAdapter.getItem(0).name = "Select Failure Reason";
                        } else if (selectedValue.equalsIgnoreCase("R")) {
                            ((LinearLayout) findViewById(R.id.llStageCompletion)).setVisibility(View.GONE);
                            ((LinearLayout) findViewById(R.id.llFailureReason)).setVisibility(View.VISIBLE);
                            ((LinearLayout) findViewById(R.id.llReInspection)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tvFailureReason)).setText("Re-Inspection Reason");
                            Spinner spinner = (Spinner) findViewById(R.id.spnrReason);
                            spinner.setPrompt("Select Re-Inspection Reason");
                            reasonAdapter.getItem(0).name = "Select Re-Inspection Reason";
                        }
                    }
                    // The scroll is delayed 100 ms so that sections just made visible are laid out
                    // before scrolling to the bottom.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((ScrollView) findViewById(R.id.svDocuments)).fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                } else {
                    ((LinearLayout) findViewById(R.id.llStageCompletion)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llFailureReason)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.llReInspection)).setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerCompleted.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only matters when a unit exists. "Y" greys out and disables Finish, which leaves
                // Continue to measurements; "N" or the placeholder make Finish red and enabled.
                if (unit != null && !unit.equalsIgnoreCase("")) {
                    String selectedValue = ((BoqItem) parent.getItemAtPosition(pos)).getId();
                    if (selectedValue.equalsIgnoreCase("Y")) {
                        ((Button) findViewById(R.id.btnFinish)).setBackgroundResource(R.drawable.btn_gray);
                        ((Button) findViewById(R.id.btnFinish)).setEnabled(false);
                    } else {
                        ((Button) findViewById(R.id.btnFinish)).setBackgroundResource(R.drawable.btn_red);
                        ((Button) findViewById(R.id.btnFinish)).setEnabled(true);
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String selectedValue = ((BoqItem) parent.getItemAtPosition(pos)).getId();
                // Only the reason whose id is "5" shows the comments box. Any other choice hides
                // it and clears its text, so stale comments are not saved.
                if (selectedValue.equalsIgnoreCase("5")) {
                    ((LinearLayout) findViewById(R.id.llComments)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout) findViewById(R.id.llComments)).setVisibility(View.GONE);
                    ((EditText) findViewById(R.id.etComments)).setText("");
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The login check is repeated on every resume, not only at creation.
        if (App.userId.equalsIgnoreCase("")) {
            finish();
        }
        String pathname = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;
        // Rebuilds the same base folder as the field initializer and creates it if it is missing;
        // takePhoto does nothing unless it exists.
        saveDirectory = new File(pathname);
        saveDirectory.mkdirs();
        // onStart has already set picturesGrid by now, since the platform calls onStart before
        // onResume.
        updatePictureLayout();
    }

    /**
     * Stores the same keys that onCreate reads back, including the pending camera file name and
     * the pictures list.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("SchoolId", schoolId);
        savedInstanceState.putInt("StageId", stageId);
        savedInstanceState.putString("InspectionCode", inspectionCode);
        savedInstanceState.putString("School", school);
        savedInstanceState.putString("Code", code);
        savedInstanceState.putString("Stage", stage);
        savedInstanceState.putString("Picture", picture);
        savedInstanceState.putString("Unit", unit);
        savedInstanceState.putInt("Blocks", blockCount);
        savedInstanceState.putInt("BlockId", blockId);
        savedInstanceState.putString("Block", block);
        savedInstanceState.putStringArrayList("Pictures", pictures);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is built over the current pictures object on each start, which picks up a
        // list that onCreate restored from saved state.
        picturesGrid = (GridView) findViewById(R.id.gvPictures);
        pictureAdapter = new PictureAdapter(this, R.layout.inspection_document_picture, R.id.ivPicture, pictures);
        picturesGrid.setAdapter(pictureAdapter);
        updatePictureLayout();
    }

    /**
     * Non-OK results are ignored. The camera, multi-select gallery and file-chooser branches fall
     * through to one shared refresh at the end; unknown request codes and the single-pick gallery
     * branch return before it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == App.cameraRequestCode) {
                // With no pending file name, or no file on disk where the camera was told to
                // write, nothing is added.
                if (picture == null || picture.equalsIgnoreCase("")) {
                    return;
                }
                File photo = new File(saveDirectory, picture);
                if (!photo.exists()) {
                    return;
                }
                // The photo is processed in place before its path is added.
                AppUtil.preparePicture(photo);
                AppUtil.compressImage(photo);
                pictures.add(photo.getAbsolutePath());
            } else if (requestCode == App.galleryRequestCode) {
                // A multi-select result arrives as ClipData. Each URI is resolved to a file path
                // through the MediaStore DATA column, and paths already in the list are skipped.
                if (data.getClipData() != null) {
                    ClipData cd = data.getClipData();
                    for (int i = 0; i < cd.getItemCount(); i++) {
                        ClipData.Item item = cd.getItemAt(i);
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        Cursor cursor = null;
                        try {
                            cursor = getContentResolver().query(item.getUri(), filePathColumn, null, null, null);
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            File file = new File(cursor.getString(columnIndex));
                            if (!pictures.contains(file.getAbsolutePath())) {
                                pictures.add(file.getAbsolutePath());
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                } else {
                    // A single pick arrives through getData; this branch refreshes the list itself
                    // and then returns, so the shared refresh at the end is skipped.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(data.getData(), filePathColumn, null, null, null);
                        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        File file = new File(cursor.getString(columnIndex));
                        if (!pictures.contains(file.getAbsolutePath())) {
                            pictures.add(file.getAbsolutePath());
                            pictureAdapter.notifyDataSetChanged();
                            updatePictureLayout();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    return;
                }
            } else if (requestCode == App.fileRequestCode) {
                // The chooser returns its picks as URIs under "SELECTED_ITEMS"; each URI's path is
                // used as a file path, and paths already in the list are skipped.
                List<Uri> files = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                for (int i = 0; i < files.size(); i++) {
                    File file = new File(files.get(i).getPath());
                    if (!pictures.contains(file.getAbsolutePath())) {
                        pictures.add(file.getAbsolutePath());
                    }
                }
            } else {
                return;
            }
            // Shared refresh for the camera, multi-select gallery and chooser branches.
            pictureAdapter.notifyDataSetChanged();
            updatePictureLayout();
        }
    }

    public void pickDate(View view) {
        DatePickerFragment datePicker = new DatePickerFragment();
        Bundle args = new Bundle();
        // The picker opens on the last chosen date, or on today if none was chosen.
        args.putString("Date", currentDate);
        datePicker.setArguments(args);
        datePicker.show(getSupportFragmentManager(), "Date");
    }

    public void takePhoto(View view) {
        if (saveDirectory.exists()) {
            // The name is based on the current time and kept in picture, so that onActivityResult
            // can find the file under saveDirectory.
            picture = System.currentTimeMillis() + ".jpg";
            // The camera app gets a provider URI to the target file, with read and write grants
            // added on the intent.
            Uri photoURI = FileProvider.getUriForFile(this, "com.melnetro.humqadam.provider", new File(saveDirectory, picture));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, App.cameraRequestCode);
        }
    }

    public void pickPhoto(View view) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        // Several images may be picked; the result then comes back as ClipData rather than a
        // single URI.
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(pickIntent, "Select Picture"), App.galleryRequestCode);
    }

    public void pickFile(View view) {
        Intent fileIntent = new Intent(this, FileChooser.class);
        // Multiple selection is passed as the enum's ordinal; the allowed extensions form a
        // semicolon-separated list.
        fileIntent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.MULTIPLE_SELECTION.ordinal());
        fileIntent.putExtra("ALLOWED_FILE_EXTENSIONS", "pdf;zip;docx;doc;xlsx;xls;png;jpg;jpeg;bmp;gif");
        startActivityForResult(fileIntent, App.fileRequestCode);
    }

    public void saveDocument(View view) {
        // Saving with no files only shows a message.
        if (pictures.size() == 0) {
            Toast.makeText(getBaseContext(), "Please select/take a Picture/Document.", Toast.LENGTH_SHORT).show();
            return;
        }
        ((Button) findViewById(R.id.btnSave)).setEnabled(false);
        progressDialog = LoadingDialog.show(this);
        new SaveDocumentTask().execute();
    }

    /**
     * Runs on a background thread. Each listed file is copied into a folder named after the
     * inspection code inside the base folder. Supported images are written through resizeImage
     * with 1000 as its limit; other files are copied unchanged.
     */
    private class SaveDocumentTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + inspectionCode + File.separator;
            File local = new File(filePath);
            local.mkdirs();
            for (int i = 0; i < pictures.size(); i++) {
                File source = new File(pictures.get(i));
                File destination = new File(filePath, source.getName());
                String extension = AppUtil.getExtension(pictures.get(i));
                if (destination.exists()) {
                    // On a name clash the copy gets a prefix, e.g. "a.jpg" becomes "<current
                    // millis> - a.jpg", so an earlier copy is not overwritten.
                    destination = new File(filePath, System.currentTimeMillis() + " - " + source.getName());
                }
                // Images are compressed; other files, or images that fail to compress, are copied as they are
                if ((extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) && AppUtil.resizeImage(source, destination, 1000)) {
                } else {
                    // Also used when resizeImage returns false for an image.
                    AppUtil.copyFile(source, destination);
                }
                // Originals under saveDirectory are removed once copied, so camera captures do not
                // stay behind in the base folder.
                if (source.getAbsoluteFile().toString().contains(saveDirectory.getAbsolutePath())) {
                    source.delete();
                }
            }
            // Always reports success. The single-quoted keys are accepted by the org.json parser
            // in onPostExecute.
            return "{" +
                    "'Status':'OK'," +
                    "'Message':'Document saved successfully!'" +
                    "}";
        }

        /**
         * Re-enables Save and dismisses the dialog, ignoring any error from doing so. On OK it
         * clears the pending name and the list, relayouts, and scrolls back to the top.
         */
        protected void onPostExecute(String result) {
            ((Button) findViewById(R.id.btnSave)).setEnabled(true);
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            try {
                JSONObject formResult = new JSONObject(result);
                if (formResult.getString("Status").equalsIgnoreCase("OK")) {
                    picture = "";
                    pictures.clear();
                    updatePictureLayout();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            ((ScrollView) findViewById(R.id.svDocuments)).fullScroll(View.FOCUS_UP);
                        }
                    }, 100);
                    Toast.makeText(getBaseContext(), "Document Saved Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    String message = formResult.getString("Message");
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Saves with the measurements flag "N", so a successful save ends the screen with a completion
     * message.
     */
    public void saveAndFinish(View view) {
        saveInspection("N");
    }

    /**
     * Saves with the measurements flag "Y", so a successful save opens the measurements screen.
     */
    public void measurements(View view) {
        saveInspection("Y");
    }

    /**
     * Writes the status form as JSON to status.txt in the inspection's folder, replacing any
     * earlier file. The parameter order (status, completed, reason, comments, reInspection,
     * measurements) must match the execute call in saveInspection.
     */
    private class SaveStatusTask extends AsyncTask<String, Void, String> {

        protected String doInBackground(String... params) {
            String filePath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + inspectionCode + File.separator;
            File local = new File(filePath);
            local.mkdirs();
            File file = new File(local, "status.txt");
            BufferedWriter writer = null;
            try {
                JSONObject statusData = new JSONObject();
                statusData.put("School", String.valueOf(schoolId));
                statusData.put("Stage", String.valueOf(stageId));
                statusData.put("InspectionCode", inspectionCode);
                statusData.put("Status", params[0]);
                statusData.put("StageCompleted", params[1]);
                statusData.put("Reason", params[2]);
                statusData.put("Comments", params[3]);
                statusData.put("ReInspection", params[4]);
                statusData.put("Measurements", params[5]);
                // GPS coordinates are used when a GPS latitude is known, otherwise network ones;
                // the provider label is decided by the latitude check alone.
                statusData.put("Latitude", !App.gpsLatitude.equalsIgnoreCase("") ? App.gpsLatitude : App.networkLatitude);
                statusData.put("Longitude", !App.gpsLongitude.equalsIgnoreCase("") ? App.gpsLongitude : App.networkLongitude);
                statusData.put("LocationProvider", !App.gpsLatitude.equalsIgnoreCase("") ? "GPS" : "Network");
                writer = new BufferedWriter(new FileWriter(file));
                writer.write(statusData.toString());
                writer.close();
                // The measurements flag is echoed back in the result so that onPostExecute can
                // choose the next screen.
                return "{" +
                        "'Status':'OK'," +
                        "'Message':'Status saved successfully!'," +
                        "'Measurements':'" + params[5] + "'" +
                        "}";
            } catch (Exception e) {
                // On failure the writer is closed if it was opened, with errors from closing
                // ignored, and an ERROR result is returned.
                try { if (writer != null) writer.close(); } catch (Exception ex) { }
                return "{" +
                        "'Status':'ERROR'," +
                        "'Message':'An ERROR occurred, please re-try!'" +
                        "}";
            }
        }

        /**
         * On OK it either opens measurements with the same identifying extras or shows a
         * completion message, starts a sync when connected, and finishes. Otherwise it shows the
         * message. Both buttons are re-enabled at the end on either path.
         */
        protected void onPostExecute(String result) {
            try {
                progressDialog.hide();
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            try {
                JSONObject formResult = new JSONObject(result);
                if (formResult.getString("Status").equalsIgnoreCase("OK")) {
                    if (formResult.getString("Measurements").equalsIgnoreCase("Y")) {
                        Intent inspectionMeasurements = new Intent(getApplicationContext(), InspectionMeasurements.class);
                        inspectionMeasurements.putExtra("SchoolId", schoolId);
                        inspectionMeasurements.putExtra("School", school);
                        inspectionMeasurements.putExtra("Code", code);
                        inspectionMeasurements.putExtra("StageId", stageId);
                        inspectionMeasurements.putExtra("Stage", stage);
                        inspectionMeasurements.putExtra("Unit", unit);
                        inspectionMeasurements.putExtra("InspectionCode", inspectionCode);
                        inspectionMeasurements.putExtra("Blocks", blockCount);
                        inspectionMeasurements.putExtra("BlockId", blockId);
                        inspectionMeasurements.putExtra("Block", block);
                        startActivity(inspectionMeasurements);
                    } else {
                        Toast.makeText(getBaseContext(), "Your Inspection has been Completed Successfully.", Toast.LENGTH_SHORT).show();
                    }
                    // Sync is attempted only when a connection is reported.
                    if (AppUtil.isConnected(getBaseContext())) {
                        AppUtil.syncData(getBaseContext(), InspectionDocuments.this);
                    }
                    finish();
                } else {
                    String message = formResult.getString("Message");
                    Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }
            ((Button) findViewById(R.id.btnContinue)).setEnabled(true);
            ((Button) findViewById(R.id.btnFinish)).setEnabled(true);
        }
    }

    /**
     * Checks run in order and the first failure stops the save: a status is required; P or C need
     * a completion choice; F or R need a reason, comments when the reason id is "5", and a
     * re-inspection date. For example, status F with the reason placeholder gives "Please select
     * the Failure Reason." Fields that do not apply are then blanked: P clears reason, date and
     * comments, while F and R clear the completion value; N and C send the values as read.
     */
    public void saveInspection(String measurements) {
        Spinner spinnerStatus = (Spinner) findViewById(R.id.spnrStatus);
        // The spinner position indexes straight into its own adapter, so the placeholder at
        // position 0 yields an empty id.
        String status = statusAdapter.getItem(spinnerStatus.getSelectedItemPosition()).getId();
        Spinner spinnerCompleted = (Spinner) findViewById(R.id.spnrCompleted);
        String completed = completedAdapter.getItem(spinnerCompleted.getSelectedItemPosition()).getId();
        Spinner spinnerReason = (Spinner) findViewById(R.id.spnrReason);
        String reason = reasonAdapter.getItem(spinnerReason.getSelectedItemPosition()).getId();
        String reInspection = ((EditText) findViewById(R.id.etReInspection)).getText().toString();
        String comments = ((EditText) findViewById(R.id.etComments)).getText().toString();
        if (status.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Inspection Status.", Toast.LENGTH_SHORT).show();
            spinnerStatus.requestFocus();
            return;
        } else if ((status.equalsIgnoreCase("P") || status.equalsIgnoreCase("C")) && completed.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Stage Completion Status.", Toast.LENGTH_SHORT).show();
            spinnerCompleted.requestFocus();
            return;
        } else if ((status.equalsIgnoreCase("F") || status.equalsIgnoreCase("R")) && reason.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the " + (status.equalsIgnoreCase("F") ? "Failure" : "Re-Inspection") + " Reason.", Toast.LENGTH_SHORT).show();
            spinnerReason.requestFocus();
            return;
        } else if ((status.equalsIgnoreCase("F") || status.equalsIgnoreCase("R")) && reason.equalsIgnoreCase("5") && comments.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please enter the Failure Reason.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etComments)).requestFocus();
            return;
        } else if ((status.equalsIgnoreCase("F") || status.equalsIgnoreCase("R")) && reInspection.equalsIgnoreCase("")) {
            Toast.makeText(getBaseContext(), "Please select the Re-Inspection Date.", Toast.LENGTH_SHORT).show();
            ((EditText) findViewById(R.id.etReInspection)).requestFocus();
            return;
        }
        if (status.equalsIgnoreCase("P")) {
            reason = "";
            reInspection = "";
            comments = "";
        } else if (status.equalsIgnoreCase("F")) {
            completed = "";
        }
        if (status.equalsIgnoreCase("R")) {
            completed = "";
        }
        ((Button) findViewById(R.id.btnContinue)).setEnabled(false);
        ((Button) findViewById(R.id.btnFinish)).setEnabled(false);
        progressDialog = LoadingDialog.show(this);
        new SaveStatusTask().execute(status, completed, reason, comments, reInspection, measurements);
    }

    /**
     * An empty override without a call to super, so the Back key does nothing here; the screen
     * closes only through finish calls.
     */
    public void onBackPressed() {
    }
}
