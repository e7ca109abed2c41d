/*
 * Activity form that records section D for one school: a yes/no answer on agreed floor height, two
 * comment fields and a set of attached pictures or files. It saves everything as JSON in
 * section4.txt under humqadam/SOR<code>/ on external storage. The school's identity comes from the
 * launching intent, or from saved instance state when the activity is recreated. onStart reads an
 * existing section file in the background to fill the form and the picture list. Camera, gallery
 * and file-chooser results append entries to pictures and pictureTitles, which stay index-aligned
 * and are shown by the grid adapter. Saving copies each attachment into the section folder under
 * its title before writing the JSON.
 */
package com.melnetro.humqadam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import unnamed.ImageLoader;
import unnamed.ImageTransitions;
import unnamed.CacheKey;
import unnamed.LoadingDialog;
import unnamed.FileChooserOptions;

public class SorSectionD extends BaseActivity {

    //local variables
    public Map<String,String> sectionData = new HashMap<String,String>();
    public int schoolId = 0;
    public String schoolName = "-";
    /**
     * Embedded in the section folder name and in every generated file name; for example, code 123
     * gives humqadam/SOR123/section4.txt.
     */
    public String emisCode = "-";
    public int province = 0;
    /**
     * hssInfo and dangerous are only carried through the intent and instance state in this code.
     */
    public String hssInfo = "";
    public String dangerous = "";

    /**
     * Between takePhoto and the camera result this holds only the bare file name. Keeping it in
     * instance state lets the name survive if the activity is recreated while the camera app is
     * open.
     */
    public String picturePath = "";
    /**
     * Absolute paths in display order. The entry at the same index in pictureTitles is the file
     * name used inside the section folder, so every add or remove must touch both lists.
     */
    public ArrayList<String> pictures = new ArrayList<String>();
    public ArrayList<String> pictureTitles = new ArrayList<String>();
    /**
     * The humqadam root folder, set in onResume. takePhoto, the save step and the remove handler
     * all resolve paths against it.
     */
    public File picturesDir;

    public LoadingDialog loadingDialog;
    public GridView gridView;
    public PictureAdapter adapter;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sor_section_d);

        // finish does not stop this method, so the views below are still bound when the user id is
        // empty.
        if(App.userId.equalsIgnoreCase("")){
            finish();
        }

        pictures.clear();
        pictureTitles.clear();

        // The keys here must match those written in onSaveInstanceState. Restored values replace
        // the intent values.
        if(savedInstanceState != null){
            schoolId = savedInstanceState.getInt("SchoolId",0);
            schoolName = savedInstanceState.getString("School");
            emisCode = savedInstanceState.getString("Code");
            province = savedInstanceState.getInt("Province",0);
            hssInfo = savedInstanceState.getString("Hss");
            dangerous = savedInstanceState.getString("Dangerous");
            picturePath = savedInstanceState.getString("Picture");
            // The restored list objects replace the field lists; the adapter is created later in
            // onStart, so it binds to these restored objects.
            pictures = savedInstanceState.getStringArrayList("Pictures");
            pictureTitles = savedInstanceState.getStringArrayList("Titles");
            // The cast holds because onSaveInstanceState stores the map as a HashMap.
            sectionData = (HashMap<String,String>) savedInstanceState.getSerializable("SectionData");
        }
        else{
            Intent intent = getIntent();

            // A missing int extra gives 0, and a missing string extra gives null.
            schoolId = intent.getIntExtra("SchoolId",0);
            schoolName = intent.getStringExtra("School");
            emisCode = intent.getStringExtra("Code");
            province = intent.getIntExtra("Province",0);
            hssInfo = intent.getStringExtra("Hss");
            dangerous = intent.getStringExtra("Dangerous");
        }

        TextView tvSchool = (TextView) findViewById(R.id.tvSchool);
        tvSchool.setText(schoolName);

        TextView tvCode = (TextView) findViewById(R.id.tvCode);
        tvCode.setText("EMIS CODE: "+emisCode);

        // Looks up a framework drawable by name and applies it to both radio buttons; the id is 0
        // if the lookup finds nothing.
        int resId = Resources.getSystem().getIdentifier("btn_radio_holo_light", "drawable", "android");

        RadioButton rb = (RadioButton) findViewById(R.id.rbHeightY);
        rb.setButtonDrawable(resId);

        rb = (RadioButton) findViewById(R.id.rbHeightN);
        rb.setButtonDrawable(resId);


    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("SchoolId",schoolId);
        savedInstanceState.putString("School", schoolName);
        savedInstanceState.putString("Code", emisCode);
        savedInstanceState.putInt("Province",province);
        savedInstanceState.putString("Hss",hssInfo);
        savedInstanceState.putString("Dangerous",dangerous);
        savedInstanceState.putString("Picture",picturePath);
        savedInstanceState.putStringArrayList("Pictures",pictures);
        savedInstanceState.putStringArrayList("Titles",pictureTitles);
        savedInstanceState.putSerializable("SectionData",(HashMap<String,String>) sectionData);
    }


    @Override
    public void onStart() {

        super.onStart();

        // The adapter is rebuilt on every onStart and bound to whichever pictures list object is
        // current.
        gridView = (GridView) findViewById(R.id.gvPictures);
        adapter = new PictureAdapter(this, R.layout.sor_pictures_grid_item, R.id.ivPicture, pictures);
        gridView.setAdapter(adapter);

        resizeGrid();

        // Once a saved section has filled sectionData, later onStart calls (for example after
        // returning from the camera) do not read the file again or append its pictures a second
        // time.
        if(sectionData.size() == 0) {

            loadingDialog = LoadingDialog.show(SorSectionD.this);

            new LoadSectionTask().execute();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        Context context = this.getBaseContext();

        if(App.userId.equalsIgnoreCase("")){
            finish();
        }

        if(AppUtil.shouldPrompt(context) ){
            AppUtil.showPrompt(context,this);
        }

        // mkdirs returns false when the folder already exists, and that result is ignored.
        String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator;

        // Create folder if not exists
        picturesDir = new File(folderPath);
        picturesDir.mkdirs();
    }

    /**
     * Gives the grid one column per picture at 150dp each, so the pictures lie in a single row.
     * For example, 3 pictures at density 2.0 give a width of 150*3*2 = 900 px. With zero pictures
     * the width is 0 and llPictures is hidden.
     */
    public void resizeGrid(){

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int gridWidth = (int) (150 * pictures.size() * metrics.density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setNumColumns(pictures.size());

        LinearLayout ll = (LinearLayout) findViewById(R.id.llPictures);
        ll.setVisibility( (pictures.size() == 0)?View.GONE:View.VISIBLE );
    }

    /**
     * Does nothing if picturesDir does not exist. The photo goes into the root folder, not the
     * section folder; saving later copies it into SOR<code> and deletes the root file.
     */
    public void takePhoto(View view){

        String currentTime = "";

        if(picturesDir.exists()){

            currentTime = String.valueOf(System.currentTimeMillis());

            // For example SOR123-SectionD-1700000000000.jpg. Only the name is kept;
            // onActivityResult rebuilds the File from picturesDir and this name.
            picturePath = "SOR"+emisCode+"-SectionD-"+currentTime+".jpg";

            File file = new File(picturesDir,picturePath);

            // The camera app writes through this content URI, which is why both read and write
            // grants are added.
            Uri photoUri = FileProvider.getUriForFile(this,"com.melnetro.humqadam.provider",file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, App.cameraRequestCode);
        }
    }

    public void pickPhoto(View view){

        // Asks the media store for one image; the result is handled in the galleryRequestCode
        // branch.
        Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/jpg");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), App.galleryRequestCode);
    }

    public void pickFile(View view){

        Intent intent = new Intent(this,FileChooser.class);
        // The selection mode is passed as the enum's ordinal, and the extension list is separated
        // by semicolons.
        intent.putExtra("SELECTION_MODE", FileChooserOptions.SelectionMode.SINGLE_SELECTION.ordinal());
        intent.putExtra("ALLOWED_FILE_EXTENSIONS","pdf;png;jpg;jpeg");
        startActivityForResult(intent,App.fileRequestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Uri uri;
        Cursor cursor;
        File file;

        // Only successful results are handled. Each recognised request appends exactly one path
        // and one title and then refreshes the grid. Unknown codes and missing data return before
        // the refresh.
        if(resultCode == RESULT_OK) {

            String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR"+emisCode+File.separator;

            // Create folder if not exists
            File theDir = new File(folderPath);
            theDir.mkdirs();

            if (requestCode == App.cameraRequestCode) {

                // Returns without changes if the pending camera file name was lost.
                if(picturePath != null && !picturePath.equalsIgnoreCase("")) {

                    file = new File(picturesDir, picturePath);

                    AppUtil.preparePicture(file);

                    AppUtil.compressImage(file);

                    picturePath = file.getAbsolutePath();

                    pictures.add(picturePath);
                    // The title is the file's own name, so it equals picturesDir/title, which the
                    // save step checks to decide whether to delete the root copy.
                    pictureTitles.add(file.getName());
                }
                else {
                    return;
                }
            }
            else if (requestCode == App.galleryRequestCode) {

                // Resolves the picked content URI to a filesystem path through the DATA column of
                // the first row.
                String[] projection = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(data.getData(), projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picturePath = cursor.getString(column_index);

                file = new File(picturePath);
                picturePath = file.getAbsolutePath();

                picturePath = file.getAbsolutePath();

                pictures.add(picturePath);
                // Gallery items get a freshly generated title. Their original file is copied under
                // that name and is never deleted, because it does not sit at picturesDir/title.
                pictureTitles.add("SOR"+emisCode+"-SectionD-"+System.currentTimeMillis()+".jpg");
            }
            else if (requestCode == App.fileRequestCode) {

                if(data != null) {

                    uri = data.getData();
                    // The chooser's URI path is used directly as a file path.
                    file = new File(uri.getPath());

                    picturePath = file.getAbsolutePath();

                    pictures.add(picturePath);
                    // The source extension is kept, e.g. SOR123-SectionD-1700000000000.pdf; the
                    // adapter recognises PDFs by the path in pictures.
                    pictureTitles.add("SOR"+emisCode+"-SectionD-"+System.currentTimeMillis()+"."+AppUtil.getExtension(picturePath));
                }
                else {
                    return;
                }
            }
            else {
                return;
            }

            adapter.notifyDataSetChanged();
            resizeGrid();
        }
    }

    /**
     * Validates the height answer, then passes height, heightComments and comments to the task in
     * that order, which matches param[0] to param[2].
     */
    public void save(View view) {

        String height = "";
        String heightComments = "";
        String comments = "";

        RadioGroup rg = (RadioGroup) findViewById(R.id.rgHeight);
        // -1 means no button is checked; the toast shows the question and nothing is saved.
        if (rg.getCheckedRadioButtonId() == -1) {
            Toast.makeText(getBaseContext(), "Agreed Floor Height of New Buildings", Toast.LENGTH_LONG).show();
            return;
        }
        if (((RadioButton) findViewById(R.id.rbHeightY)).isChecked()) {
            height = "Y";
        } else if (((RadioButton) findViewById(R.id.rbHeightN)).isChecked()) {
            height = "N";
        }
        EditText et = (EditText) findViewById(R.id.etHeightComments);
        heightComments = et.getText().toString();
        et = (EditText) findViewById(R.id.etComments);
        comments = et.getText().toString();

        Button btnSave = (Button) findViewById(R.id.btnSave);
        // Disabled so the form cannot be submitted twice. It is re-enabled only on the failure
        // paths, because on success the activity finishes.
        btnSave.setEnabled(false);

        loadingDialog = LoadingDialog.show(SorSectionD.this);

        new SaveSectionTask().execute(height,heightComments,comments);

    }

    /**
     * Runs on a background thread and reads pictures, pictureTitles, emisCode and picturesDir
     * directly from the activity's fields.
     */
    public class SaveSectionTask extends AsyncTask<String,Void,String> {

        @Override
        public String doInBackground(String... param) {

            String returnValue = "";

            String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR"+emisCode+File.separator;

            // Create folder if not exists
            File destDir = new File(folderPath);
            destDir.mkdirs();

            try {
                for (int i = 0; i < pictures.size(); i++) {
                    // Copies only attachments not already inside the section folder. The trailing
                    // "/" stops a sibling folder such as SOR1234 from matching SOR123.
                    if (!new File(pictures.get(i)).getAbsoluteFile().toString().startsWith(destDir.getAbsolutePath().toString() + "/")) {
                        File currentFile = new File(pictures.get(i));
                        File destFile = new File(folderPath + File.separator + pictureTitles.get(i));
                        AppUtil.copyFile(currentFile, destFile);
                    }

                    // Matches only when the path is exactly picturesDir/title, which is true for
                    // camera photos after the copy above; gallery and chooser entries have new
                    // titles and never match. The list entry still points to the removed file, but
                    // the activity finishes on success.
                    if (new File(pictures.get(i)).getAbsoluteFile().equals(new File(picturesDir, pictureTitles.get(i)).getAbsoluteFile())) {
                        File currentFile = new File(pictures.get(i));
                        currentFile.delete();
                    }
                }

                // Local time, formatted with the device's default locale.
                String currentDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                File sectionFile = new File(folderPath, "section4.txt");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("School", String.valueOf(schoolId));
                jsonObject.put("Code", emisCode);
                jsonObject.put("DateTime", currentDateTime);
                jsonObject.put("Section", "4");
                jsonObject.put("Height", param[0]);
                jsonObject.put("HeightComments", param[1]);
                jsonObject.put("Comments", param[2]);
                // List.toString gives the form "[a, b]", and LoadSectionTask parses exactly that
                // by stripping brackets and splitting on ", ". The round trip holds only for
                // titles without ", " or brackets, as the generated ones are.
                jsonObject.put("Pictures", pictureTitles.toString());
                // Falls back to network coordinates when the GPS latitude is empty; the provider
                // label is decided by the GPS latitude alone.
                jsonObject.put("Latitude", (!App.gpsLatitude.equalsIgnoreCase("")) ? App.gpsLatitude : App.networkLatitude);
                jsonObject.put("Longitude", (!App.gpsLongitude.equalsIgnoreCase("")) ? App.gpsLongitude : App.networkLongitude);
                jsonObject.put("LocationProvider", (!App.gpsLatitude.equalsIgnoreCase("")) ? "GPS" : "Network");


                // Rewrites section4.txt in full on every save.
                BufferedWriter writer = new BufferedWriter(new FileWriter(sectionFile));
                writer.write(jsonObject.toString());
                writer.close();

                // Single-quoted JSON is accepted by the org.json parser in onPostExecute.
                returnValue = "{'Status':'OK','Message':'SOR Section D saved successfully!'}";

            } catch (Exception e) {
                // Any failure, whether in copying, building the JSON or writing, produces the same
                // error status.
                returnValue = "{'Status':'ERROR','Message':'An ERROR occurred, please re-try!'}";

            }

            return returnValue;
        }

        /**
         * Runs on the UI thread. On success it shows the message and finishes; otherwise it
         * re-enables save. The dialog is dismissed in both cases, and exceptions from dismissing
         * it are ignored.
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
                    Button btnSave = (Button) findViewById(R.id.btnSave);
                    btnSave.setEnabled(true);
                }

            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                Button btnSave = (Button) findViewById(R.id.btnSave);
                btnSave.setEnabled(true);
            }

            try{

                loadingDialog.hide();
                loadingDialog.dismiss();
            }
            catch(Exception e){}
        }
    }

    /**
     * Collects loaded pictures in its own lists in the background and merges them into the
     * adapter's list only in onPostExecute, on the UI thread. sectionData, however, is filled
     * directly in the background.
     */
    public class LoadSectionTask extends AsyncTask<Void,Void,String> {

        public ArrayList<String> loadedPictures = new ArrayList<String>();
        public ArrayList<String> loadedTitles = new ArrayList<String>();

        @Override
        public String doInBackground(Void... param) {

            String returnValue = "";

            try{

                String key,value;

                String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "humqadam" + File.separator + "SOR" + emisCode + File.separator;

                // Create folder if not exists
                File folder = new File(folderPath);
                folder.mkdirs();

                // If the file is missing, FileReader throws, the catch below swallows it, and a
                // first visit ends with empty sectionData and no pictures.
                File sectionFile = new File(folderPath,"section4.txt");

                StringBuilder strbTotal = new StringBuilder("");

                BufferedReader reader = new BufferedReader(new FileReader(sectionFile));
                String line;
                // Lines are joined without separators; the saved JSON is written as a single line.
                while( (line = reader.readLine() ) != null ){
                    strbTotal.append(line);
                }
                reader.close();

                if(!strbTotal.toString().equalsIgnoreCase("")) {

                    JSONObject jsonObject = new JSONObject(strbTotal.toString());

                    Iterator<String> it =  jsonObject.keys();

                    while(it.hasNext()){
                        key = it.next();
                        // Every value is read as a string; for example, "Section" becomes "4".
                        value = jsonObject.getString(key);
                        sectionData.put(key,value);
                    }

                    String[] savedTitles = new String[]{};

                    // Skips a missing Pictures key, an empty string and an empty list "[]".
                    if( (jsonObject.has("Pictures")) && (!jsonObject.getString("Pictures").equalsIgnoreCase("")) && (!jsonObject.getString("Pictures").equalsIgnoreCase("[]"))){
                        // For example, "[SOR123-SectionD-1.jpg, SOR123-SectionD-2.pdf]" yields two
                        // titles. Their paths are rebuilt inside the section folder because saving
                        // copied them there.
                        savedTitles = jsonObject.getString("Pictures").replace("[","").replace("]","").split(", ");

                        for(int i=0;i<savedTitles.length;i++){
                            loadedPictures.add((new File(folderPath,savedTitles[i].trim())).getAbsolutePath());
                            loadedTitles.add(savedTitles[i].trim());
                        }
                    }
                }
            }
            catch(Exception e){

            }

            // Always empty; onPostExecute relies on sectionData and the loaded lists instead.
            return returnValue;
        }

        @Override
        public void onPostExecute(String result) {

            String height = "";
            String heightComments = "";
            String comments = "";

            // If Height is missing, get returns null, equalsIgnoreCase throws, and the empty catch
            // leaves both comment fields unfilled.
            if(sectionData.size() > 0){

                try{
                    height = sectionData.get("Height");
                    heightComments = sectionData.get("HeightComments");
                    comments = sectionData.get("Comments");

                    if(height.equalsIgnoreCase("Y")){
                        RadioButton rb = (RadioButton) findViewById(R.id.rbHeightY);
                        rb.setChecked(true);
                    }
                    else if(height.equalsIgnoreCase("N")){
                        RadioButton rb = (RadioButton) findViewById(R.id.rbHeightN);
                        rb.setChecked(true);
                    }

                    EditText et;
                    et = (EditText) findViewById(R.id.etHeightComments);
                    et.setText(heightComments);

                    et = (EditText) findViewById(R.id.etComments);
                    et.setText(comments);
                }
                catch(Exception e){}
            }

            try{
                loadingDialog.hide();
                loadingDialog.dismiss();
            }
            catch(Exception e){}

            // Appends the loaded entries to the same list objects the adapter wraps, then
            // refreshes the grid and its width.
            pictures.addAll(loadedPictures);
            pictureTitles.addAll(loadedTitles);
            adapter.notifyDataSetChanged();
            resizeGrid();
        }
    }

    /**
     * Caches a grid item's child views, each looked up on first use; it is stored in the row's tag
     * so recycled rows reuse it.
     */
    public class PictureHolder{

        public View itemView = null;

        public ImageView picture = null;
        public ImageView removeButton = null;

        public PictureHolder(View view){
            itemView = view;
        }

        public ImageView getPicture(){
            if(picture==null){
                picture = (ImageView)(itemView.findViewById(R.id.ivPicture));
            }
            return(picture);
        }

        public ImageView getRemoveButton(){

            if(removeButton==null){
                removeButton = (ImageView) itemView.findViewById(R.id.ivRemove);
            }
            return(removeButton);
        }
    }

    /**
     * Wraps the pictures list itself. getView is overridden, so ArrayAdapter's default binding to
     * the view id passed in the constructor is not used.
     */
    public class PictureAdapter extends ArrayAdapter<String> {

        public Context context = null;

        public PictureAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects)
        {
            super(context, resource, textViewResourceId, objects);

            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = convertView;
            PictureHolder holder = null;

            if(row == null){

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.sor_pictures_grid_item,null);

                holder = new PictureHolder(row);
                row.setTag(holder);
            }
            else{

                holder = (PictureHolder) row.getTag();
            }

            ImageView iv = holder.getPicture();
            // Resets to the placeholder first, so a recycled row never shows the previous item's
            // image.
            iv.setImageResource(R.mipmap.no_image);
            // The position is stored in the content description on every bind, so recycled rows
            // carry their current index for the remove handler.
            iv.setContentDescription(String.valueOf(position));

            String path = pictures.get(position);
            if(path.endsWith(".pdf")){
                iv.setImageResource(R.mipmap.pdf);
            }
            else{
                String uri = (path.startsWith("/"))?"file://"+path:path;

                ImageLoader.with(SorSectionD.this).
                        load(uri).
                        signature(new CacheKey(uri)).
                        thumbnail(0.2f).
                        placeholder(R.mipmap.no_image).
                        transition(ImageTransitions.crossFade()).
                        into(iv);
            }

            iv = holder.getRemoveButton();
            iv.setContentDescription(String.valueOf(position));
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The position is read back from the clicked view rather than captured, so it
                    // reflects the most recent bind.
                    int position = Integer.valueOf(((ImageView) view).getContentDescription().toString());

                    // Deletes only files under the humqadam root, outside the SOR<code> section
                    // folder, whose names start with SOR<code>-SectionD-, i.e. camera photos not
                    // yet saved. For example, humqadam/SOR123-SectionD-1700.jpg is deleted, but
                    // humqadam/SOR123/SOR123-SectionD-1700.jpg only leaves the list and stays
                    // listed in section4.txt until the next save.
                    if (pictures.get(position).startsWith(picturesDir.getAbsolutePath()) && !pictures.get(position).startsWith(new File(picturesDir, "SOR" + emisCode).getAbsolutePath() + "/")) {
                        File picture = new File(pictures.get(position));
                        if (picture.exists()) {
                            if (picture.getName().startsWith("SOR" + emisCode + "-SectionD-")) {
                                picture.delete();
                            }
                        }
                    }
                    // Both lists lose the same index, keeping paths and titles aligned.
                    pictures.remove(position);
                    pictureTitles.remove(position);

                    adapter.notifyDataSetChanged();

                    resizeGrid();
                }
            });

            return(row);
        }
    }
}
