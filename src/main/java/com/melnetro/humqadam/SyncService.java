/*
 * Scans a folder on external storage for pending data-entry folders and posts their files to a
 * server, deleting each file once the server answers OK. onHandleIntent starts syncTask on its own
 * thread. syncTask picks uploader tasks by each folder's name prefix and submits them to a
 * single-thread executor, adding a hash key per file to App.queuedUploads so nothing is queued
 * twice while pending. A last task on that executor runs after the pass's uploads and either stops
 * the service when no entry folders remain or waits a minute and starts another pass. Each
 * uploader rechecks the network and App.userId before sending.
 */
package com.melnetro.humqadam;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import unnamed.BroadcastManager;
import unnamed.WebClient;
import unnamed.AppUtil;

/**
 * IntentService whose worker thread only launches the sync; scanning and uploading happen on a
 * plain thread and a single-thread executor that outlive onHandleIntent. The uploader tasks are
 * inner classes so they can reach getBaseContext, showSyncNotification and uploadPicture of the
 * instance that created them.
 */
public class SyncService extends IntentService {
    /**
     * Root scanned by each pass: a child of the external storage directory, fixed when the
     * instance is built. The scan builds every folder path it hands to uploaders by appending a
     * separator and a folder name to it.
     */
    public final String baseDir = Environment.getExternalStorageDirectory().toString()+ File.separator+"humqadam";
    /**
     * Null until onHandleIntent starts a sync, which must happen before syncTask runs because
     * syncTask calls submit on it directly. Being single-threaded, it runs tasks one at a time in
     * submit order, and the scan relies on that: an entry's EntryCleaner runs after that entry's
     * uploaders, and the end-of-pass check runs after every upload of the pass.
     */
    public ExecutorService executor = null;
    /**
     * Taken in the constructor and used only in log lines, where it tells one service instance's
     * start, restart and stop messages apart.
     */
    public long startTime = 0L;

    public SyncService() {
        // The class name becomes the name of the IntentService worker thread.
        super(SyncService.class.getName());
        startTime = System.currentTimeMillis();
        // With redelivery on, if the process is killed before onHandleIntent returns, the system
        // restarts the service and hands it the most recent intent again; onHandleIntent returns
        // as soon as it has launched the sync thread, so this covers only that short window.
        setIntentRedelivery(true);
    }

    /**
     * Appends one file to an open archive under a name relative to path, copying it through a 1 KB
     * buffer. The name is the canonical path of srcFile with the canonical path of path and one
     * separator cut off the front: path /root/INS7 and srcFile /root/INS7/pics/a.jpg give the
     * entry pics/a.jpg. srcFile therefore has to lie inside path, otherwise the substring bounds
     * are wrong and the call fails.
     */
    static public void addFileToZip(File path, File srcFile, ZipOutputStream zip) throws IOException
    {
        try {
            // Canonical forms are used for both paths so that symbolic links or dot segments in
            // either one don't shift the cut point.
            String filePath =  srcFile.getCanonicalPath().substring(path.getCanonicalPath().length()+1,srcFile.getCanonicalPath().length());
            FileInputStream in = new FileInputStream(srcFile);
            ZipEntry zipEntry = new ZipEntry(filePath);
            // putNextEntry must come before any write and closeEntry after the last one, for the
            // copied bytes to belong to this entry.
            zip.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; each write uses exactly the
            // count just read, so the last, partly filled buffer adds no stray bytes.
            while ((length = in.read(buffer)) >= 0) {
                zip.write(buffer, 0, length);
            }
            zip.closeEntry();
            in.close();
        }catch(Exception ex){
            // The wrapper is a plain IOException, not a FileNotFoundException, so zipFolder
            // handles every per-file failure in its second catch, the one that deletes the
            // archive.
            Log.e("Humqadam","Zip Error :: " + ex.toString());
            throw new IOException(ex); // an entry left out must not be uploaded as the whole folder
        }
    }

    /**
     * Empties a directory tree depth-first but leaves the directory itself in place; the emptied
     * folder is removed afterwards by EntryCleaner. file must be an existing, listable directory,
     * since listFiles returns null for anything else and the loop would then throw.
     */
    static public void deleteRecursively(File file) {
        File[] contents = file.listFiles();
        for (File f : contents)
        {
            // Children are emptied before their own delete, because File.delete on a directory
            // succeeds only when it has no entries.
            if (f.isDirectory()) {
                deleteRecursively(f);
            }
            f.delete();
        }
    }

    /**
     * Adds every file and directory under folder to result in pre-order, each directory just
     * before its contents. Directories stay in the list; zipFolder is what skips them. As with
     * deleteRecursively, folder and each subfolder must be listable.
     */
    public static void collectFiles(File folder, List<File> result) {
        for (File item : folder.listFiles()) {
            result.add(item);
            if (item.isDirectory()) {
                collectFiles(item, result);
            }
        }
    }

    /**
     * Writes an archive named after the folder into the folder itself, holding the regular files
     * of list under names relative to path. For folder INS7 the archive is INS7/INS7.zip, the same
     * name InspectionZipUploader rebuilds from the path. The caller collects list before this
     * call, so the archive being written is not among the files it packs.
     */
    static public void zipFolder(File path, List<File> list)
    {
        File zipFile = new File(path, path.getName()+".zip");
        try {
            // If the archive itself can't be created, the first catch below only logs and no file
            // is left behind, so the folder is zipped again on a later pass.
            FileOutputStream fos =  new FileOutputStream(zipFile);
            ZipOutputStream zos =  new ZipOutputStream(fos);
            // Directories are skipped because their files already appear in list on their own, and
            // addFileToZip gives each one its nested relative name.
            for(File file: list){
                if(!file.isDirectory()){
                    // A failure on any single file aborts the whole archive rather than leaving
                    // that file out.
                    addFileToZip(path,file, zos);
                }
            }
            // Closing the zip stream writes the archive's central directory, without which the
            // file on disk can't be read as a zip, and closes the underlying file stream as well.
            zos.close();
            fos.close();
        }catch(FileNotFoundException ex){
            Log.e("Humqadam","Zip Error :: " + ex.toString());
        }catch(IOException ex){
            Log.e("Humqadam","Zip Error ::: " + ex.toString());
            // Removing the partial archive means the next pass finds no zip for this folder and
            // builds it again instead of uploading a broken one.
            zipFile.delete();
        }
    }

    /**
     * One pass over the root folder. It only queues tasks on the executor and returns, so the scan
     * never waits on uploads. Keys in App.queuedUploads are built here and rebuilt inside each
     * uploader from the same inputs, such as the hash of folder plus file name; the two must stay
     * identical, or an uploader frees a key the scan never added while the real key stays in the
     * queue until the queue is cleared.
     */
    public final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            // Without a connection or with an empty App.userId, the pass ends at the last else
            // below: keys are cleared, the running flag drops and the service stops, so a later
            // start begins with an empty queue.
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                File path = new File(getBaseDir(SyncService.this));
                // The root must also be writable, because uploads delete files and folders inside
                // it.
                if(path.exists()&&path.canRead()&&path.canWrite()&&path.isDirectory()) {
                    // File.list gives no ordering guarantee, so folders within a pass are handled
                    // in whatever order the file system returns them.
                    String[] entries = path.list();
                    for(int i=0;i<entries.length;i++){
                        // Folders named schools or members, in any letter case, are never queued
                        // by this loop; the end-of-pass check ignores them too, so they don't keep
                        // the service running.
                        if(entries[i]!=null&&!entries[i].equalsIgnoreCase("")&&!entries[i].equalsIgnoreCase("schools") && !entries[i].equalsIgnoreCase("members")){
                            String folder = getBaseDir(SyncService.this) + File.separator + entries[i];
                            File dir = new File(folder);
                            // Plain files lying directly in the root are skipped; only directories
                            // count as entries.
                            if(dir.exists()&&dir.canRead()&&dir.isDirectory()){
                                Log.e("Humqadam", "Folder: " + entries[i]);
                                // School Roster
                                if (entries[i].equalsIgnoreCase("school-members")) {
                                    // Roster folder: each file in it is one member record posted
                                    // by SchoolMemberUploader. The key is the hash of the folder
                                    // path and file name joined with no separator, the same string
                                    // the uploader hashes.
                                    String[] files = dir.list();
                                    for(int j=0;j<files.length;j++){
                                        String entry = AppUtil.hash(folder+files[j]);
                                        if(!App.queuedUploads.contains(entry)){
                                            App.queuedUploads.add(entry);
                                            executor.submit(new SchoolMemberUploader(folder,files[j]));
                                        }
                                    }
                                    // Once every record has been posted and deleted, the empty
                                    // roster folder is removed, which opens the gate just below
                                    // for all other entry types.
                                    if(files.length==0){
                                        dir.delete();
                                    }
                                }

                                // Gate: no other entry type is queued while a school-members
                                // folder exists under the root, so roster uploads finish before
                                // any other entry is queued. In the pass that deleted an empty
                                // roster folder, the roster entry itself passes this gate, falls
                                // to the other-entries branch and is skipped there for lack of
                                // status.txt.
                                if(new File(getBaseDir(SyncService.this) + File.separator + "school-members").exists()==false){
                                    // SOR Entries
                                    if(entries[i].startsWith("SOR")) {
                                        // SOR entry, matched by a case-sensitive prefix, is
                                        // handled only once completed.txt exists. Its files then
                                        // go up in four stages, each starting only after the
                                        // previous stage's files are deleted: sor.txt, then
                                        // pictures, then section files, then completed.txt. A
                                        // folder holding sor.txt, a.jpg, section1.txt and
                                        // completed.txt therefore needs four passes, each
                                        // beginning about a minute after the previous pass's
                                        // uploads end.
                                        File completed = new File(folder,"completed.txt");
                                        if(completed.exists()&&completed.canRead()){
                                            File sorStarted = new File(folder,"sor.txt");
                                            if(sorStarted.exists()&&sorStarted.canRead()){
                                                // sor.txt uses the bare folder hash as its key; the
                                                // completed stage below prefixes completed- to the
                                                // folder, so the two stages of one entry don't share
                                                // a key.
                                                String entry = AppUtil.hash(folder);
                                                if(!App.queuedUploads.contains(entry)){
                                                    App.queuedUploads.add(entry);
                                                    executor.submit(new SorStartedUploader(folder));
                                                }
                                            }else {
                                                // Any name not ending in .txt, in any letter case,
                                                // is treated as a picture of this entry.
                                                String[] files = dir.list(new FilenameFilter() {
                                                    @Override
                                                    public boolean accept(File file, String s) {
                                                        if(!s.toLowerCase().endsWith(".txt")){
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                });
                                                for (int j=0;j<files.length;j++) {
                                                    String entry = AppUtil.hash(folder+files[j]);
                                                    if(!App.queuedUploads.contains(entry)){
                                                        App.queuedUploads.add(entry);
                                                        executor.submit(new SorPictureUploader(folder,files[j]));
                                                    }
                                                }
                                                // Sections are looked at only once no picture is
                                                // left; pending records whether any section file
                                                // still exists on disk, whether queued now or by an
                                                // earlier pass.
                                                if(files.length==0) {
                                                    boolean pending = false;
                                                    // Checks section1.txt to section4.txt in order;
                                                    // section 3 may also be split into numbered block
                                                    // files, scanned right after section3.txt itself.
                                                    for (int s = 1; s <= 4; s++) {
                                                        String name = "section"+String.valueOf(s) + ".txt";
                                                        File sec = new File(folder, name);
                                                        if (sec.exists() && sec.canRead()) {
                                                            String code = AppUtil.hash(folder+name);
                                                            if(!App.queuedUploads.contains(code)){
                                                                App.queuedUploads.add(code);
                                                                executor.submit(new SorSectionUploader(folder,name));
                                                            }
                                                            // Set even when the file is already queued, so
                                                            // completed.txt waits until every section file is
                                                            // gone from disk, not merely queued.
                                                            pending = true;
                                                        }
                                                        if(s==3){
                                                            int j=1;
                                                            // Blocks are numbered from 1 and the scan stops at
                                                            // the first missing number: with block1 and block3
                                                            // present and block2 absent, only block1 is queued
                                                            // and block3 is not seen.
                                                            while(true){
                                                                String blockName = "section3-block"+String.valueOf(j) + ".txt";
                                                                File block = new File(folder, blockName);
                                                                if(block.exists()){
                                                                    String code = AppUtil.hash(folder+blockName);
                                                                    if(!App.queuedUploads.contains(code)){
                                                                        App.queuedUploads.add(code);
                                                                        executor.submit(new SorSectionUploader(folder,blockName));
                                                                    }
                                                                    pending = true;
                                                                    j++;
                                                                }else{
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // completed.txt goes last, once no section or block
                                                    // file is left in the folder.
                                                    if (pending==false) {
                                                        String code = AppUtil.hash("completed-"+folder);
                                                        if(!App.queuedUploads.contains(code)){
                                                            App.queuedUploads.add(code);
                                                            executor.submit(new SorCompletedUploader(folder));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // School Documents
                                    else if(entries[i].startsWith("DOC")) {
                                        // DOC entry: only its document.txt is posted; whatever
                                        // else the folder holds stays, and EntryCleaner removes
                                        // the folder only when nothing is left.
                                        File docFile = new File(folder,"document.txt");
                                        if(docFile.exists()&&docFile.canRead()){
                                            String entry = AppUtil.hash(folder);
                                            if(!App.queuedUploads.contains(entry)){
                                                App.queuedUploads.add(entry);
                                                executor.submit(new DocumentUploader(folder));
                                            }
                                        }
                                    }

                                    // Survey Entry
                                    else if(entries[i].startsWith("EMIS")) {
                                        // Survey entry follows the same staged order as SOR:
                                        // survey.txt, then pictures, then sections, then
                                        // completed.txt, each stage waiting for the previous one's
                                        // files to be deleted. Unlike SOR, only names ending in
                                        // .jpg count as pictures, and the number of sections comes
                                        // from App.surveySectionCount instead of a fixed four with
                                        // blocks.
                                        File completed = new File(folder,"completed.txt");
                                        if(completed.exists()&&completed.canRead()){
                                            File started = new File(folder,"survey.txt");
                                            if(started.exists()&&started.canRead()){
                                                String entry = AppUtil.hash(folder);
                                                if(!App.queuedUploads.contains(entry)){
                                                    App.queuedUploads.add(entry);
                                                    executor.submit(new SurveyStartedUploader(folder));
                                                }
                                            }else {
                                                String[] files = dir.list(new FilenameFilter() {
                                                    @Override
                                                    public boolean accept(File file, String s) {
                                                        if(s.toLowerCase().endsWith(".jpg")){
                                                            return true;
                                                        }
                                                        return false;
                                                    }
                                                });
                                                for (int j=0;j<files.length;j++) {
                                                    String entry = AppUtil.hash(folder+files[j]);
                                                    if(!App.queuedUploads.contains(entry)){
                                                        App.queuedUploads.add(entry);
                                                        executor.submit(new SurveyPictureUploader(folder,files[j]));
                                                    }
                                                }
                                                if(files.length==0) {
                                                    boolean pending = false;
                                                    // With App.surveySectionCount at zero this loop runs
                                                    // no iteration, pending stays false and
                                                    // completed.txt is queued as soon as the pictures
                                                    // are gone.
                                                    for (int s = 1; s <= App.surveySectionCount; s++) {
                                                        String name = "section"+String.valueOf(s) + ".txt";
                                                        File sec = new File(folder, name);
                                                        if (sec.exists() && sec.canRead()) {
                                                            String code = AppUtil.hash(folder+name);
                                                            if(!App.queuedUploads.contains(code)){
                                                                App.queuedUploads.add(code);
                                                                executor.submit(new SurveySectionUploader(folder,name));
                                                            }
                                                            pending = true;
                                                        }
                                                    }
                                                    if (pending==false) {
                                                        String code = AppUtil.hash("completed-"+folder);
                                                        if(!App.queuedUploads.contains(code)){
                                                            App.queuedUploads.add(code);
                                                            executor.submit(new SurveyCompletedUploader(folder));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Quality Assurance Inspections
                                    else if(entries[i].startsWith("QA")) {
                                        // QA entry: inspection.txt is queued whenever present,
                                        // while the status and document uploaders check for it
                                        // themselves and wait until it has been deleted. Its key
                                        // is the hash of inspection- plus the folder, the same
                                        // form Special, Community and zipped entries use; a folder
                                        // goes down only one of these branches, so keys don't
                                        // clash.
                                        File inspection = new File(folder,"inspection.txt");
                                        if(inspection.exists()&&inspection.canRead()){
                                            String entry = AppUtil.hash("inspection-"+folder);
                                            if(!App.queuedUploads.contains(entry)){
                                                App.queuedUploads.add(entry);
                                                executor.submit(new QaInspectionUploader(folder));
                                            }
                                        }

                                        //Special Folder for QA Inspection Entry
                                        try {
                                            // While an observations subfolder exists and is
                                            // readable, observation files and status.txt in the
                                            // entry folder aren't queued; once that subfolder is
                                            // empty it is deleted, and the next pass queues them.
                                            // The try blocks swallow failures such as a null
                                            // listing, so one odd folder doesn't end the pass.
                                            final String photoDir = getBaseDir(SyncService.this) + File.separator + entries[i] + File.separator + "observations" + File.separator;
                                            File photoPath = new File(photoDir);
                                            if (photoPath.exists() && photoPath.isDirectory() && photoPath.canRead()) {
                                                if (photoPath.list().length == 0)
                                                    photoPath.delete();
                                            } else {
                                                try {
                                                    String[] files = dir.list(new FilenameFilter() {
                                                        @Override
                                                        public boolean accept(File file, String s) {
                                                            // Matches names such as observation-3.txt, in any
                                                            // letter case, lying directly in the entry folder.
                                                            if (s.toLowerCase().startsWith("observation-") && s.toLowerCase().endsWith(".txt")) {
                                                                return true;
                                                            }
                                                            return false;
                                                        }
                                                    });

                                                    if (files.length > 0) {
                                                        for (int j = 0; j < files.length; j++) {
                                                            // This key joins folder and file with a hyphen,
                                                            // unlike the other per-file keys;
                                                            // QaObservationUploader builds it the same way.
                                                            String entry = AppUtil.hash(folder + "-" + files[j]);
                                                            if (!App.queuedUploads.contains(entry)) {
                                                                App.queuedUploads.add(entry);
                                                                executor.submit(new QaObservationUploader(folder, files[j]));
                                                            }
                                                        }
                                                    }
                                                }catch(Exception ex){

                                                }

                                                // status.txt is queued in the same pass as the
                                                // observations, but being submitted after them it
                                                // runs after them on the single executor thread.
                                                File pending = new File(folder, "status.txt");
                                                if (pending.exists() && pending.canRead()) {
                                                    String entry = AppUtil.hash("status-" + folder);
                                                    if (!App.queuedUploads.contains(entry)) {
                                                        App.queuedUploads.add(entry);
                                                        executor.submit(new QaStatusUploader(folder));
                                                    }
                                                }
                                            }
                                        }catch(Exception ex){

                                        }

                                        // QA Additional Documents Upload
                                        try{
                                            // Extra documents live in a documents subfolder. The
                                            // folder name minus its first two characters serves as
                                            // the inspection code, so QA57 gives 57. The key joins
                                            // that code, the documents path (which ends in a
                                            // separator) and the file name, matching the string
                                            // QaDocumentUploader hashes.
                                            final String docDir = getBaseDir(SyncService.this) + File.separator + entries[i] + File.separator +"documents"+File.separator;
                                            File pathDir = new File(docDir);
                                            if(pathDir.exists()&&pathDir.isDirectory()&&pathDir.canRead()){
                                                String[] files = pathDir.list();
                                                for (int j = 0; j < files.length; j++) {
                                                    String entry = AppUtil.hash(entries[i].substring(2) + docDir + files[j]);
                                                    if (!App.queuedUploads.contains(entry)) {
                                                        App.queuedUploads.add(entry);
                                                        executor.submit(new QaDocumentUploader(entries[i].substring(2),docDir,files[j]));
                                                    }
                                                }
                                            }
                                        }catch(Exception ex){

                                        }
                                    }

                                    else if(entries[i].startsWith("Special")) {
                                        // Special entry: a single inspection.txt posted by
                                        // SpecialInspectionUploader, keyed like the QA inspection.
                                        File inspection = new File(folder,"inspection.txt");
                                        if(inspection.exists()&&inspection.canRead()){
                                            String entry = AppUtil.hash("inspection-"+folder);
                                            if(!App.queuedUploads.contains(entry)){
                                                App.queuedUploads.add(entry);
                                                executor.submit(new SpecialInspectionUploader(folder));
                                            }
                                        }
                                    }
                                    else if(entries[i].startsWith("Community")) {
                                        // Community entry: a single inspection.txt posted by
                                        // CommunityInspectionUploader, keyed like the QA
                                        // inspection.
                                        File inspection = new File(folder,"inspection.txt");
                                        if(inspection.exists()&&inspection.canRead()){
                                            String entry = AppUtil.hash("inspection-"+folder);
                                            if(!App.queuedUploads.contains(entry)){
                                                App.queuedUploads.add(entry);
                                                executor.submit(new CommunityInspectionUploader(folder));
                                            }
                                        }
                                    }

                                    else{
                                        // Other Entries
                                        File zipFile = new File(folder, dir.getName()+".zip");
                                        // Any other folder is sent as one zip, built on one pass
                                        // and uploaded on a later one, since the upload branch
                                        // runs only when the archive already exists. Files added
                                        // to the folder after the zip is built are not in it.
                                        if(!zipFile.exists()){
                                            File statusFile = new File(folder,"status.txt");
                                            boolean measured = true;
                                            try{
                                                // Measurements chosen: wait for measurements.txt before zipping
                                                BufferedReader reader = new BufferedReader(new FileReader(statusFile));
                                                // Only the first line of status.txt is read and
                                                // parsed as JSON. If Measurements is Y in any case,
                                                // zipping waits for measurements.txt; a missing key
                                                // reads as an empty string and doesn't wait. If
                                                // reading or parsing throws, measured stays true and
                                                // the existence test below decides alone.
                                                String status = reader.readLine();
                                                reader.close();
                                                measured = !new JSONObject(status).optString("Measurements").equalsIgnoreCase("Y") || new File(folder,"measurements.txt").exists();
                                            }catch(Exception e){}
                                            if(statusFile.exists() && measured){
                                                List<File> allFiles = new ArrayList<File>();
                                                collectFiles(dir,allFiles);
                                                zipFolder(dir,allFiles);
                                            }else{
                                                // continue also skips the EntryCleaner submission
                                                // for this folder in this pass.
                                                continue;
                                            }
                                        }else{
                                            // On success InspectionZipUploader empties the folder,
                                            // and the EntryCleaner submitted right after it then
                                            // removes the folder in the same pass.
                                            if(zipFile.canRead()){
                                                String entry = AppUtil.hash("inspection-"+folder);
                                                if(!App.queuedUploads.contains(entry)){
                                                    App.queuedUploads.add(entry);
                                                    executor.submit(new InspectionZipUploader(folder));
                                                }
                                            }
                                        }
                                    }
                                    // Submitted after this entry's uploaders, so on the single
                                    // executor thread it runs once they have finished and can
                                    // remove a folder they left empty.
                                    executor.submit(new EntryCleaner(folder));
                                }
                            }
                        }
                    }

                    // Check for Empty Folders And Stop Service on No Data
                    executor.submit(new Runnable() {
                        // Submitted after every task of the pass, so it runs once they have all
                        // finished. It counts the directories left in the root, school-members
                        // included but schools and members left out. With none left it clears the
                        // keys, drops the running flag and stops the service; otherwise it sleeps
                        // a minute on the executor thread and starts a new pass on a fresh thread.
                        @Override
                        public void run() {
                            if (AppUtil.isConnected(getBaseContext()) && !App.userId.equalsIgnoreCase("")) {
                                try {
                                    int cnt = 0;
                                    File rootDir = new File(getBaseDir(SyncService.this));
                                    if (rootDir.exists() && rootDir.isDirectory() && rootDir.canRead() && rootDir.list().length > 0) {
                                        String[] entries = rootDir.list();
                                        for (int i = 0; i < entries.length; i++) {
                                            if (!entries[i].equalsIgnoreCase("schools") && !entries[i].equalsIgnoreCase("members")) {
                                                File file = new File(getBaseDir(SyncService.this), entries[i]);
                                                if (file.isDirectory()) {
                                                    cnt++;
                                                }
                                            }
                                        }
                                    }
                                    // If the root has vanished, cnt is zero but the exists test
                                    // fails, so the restart path runs and the new pass's own root
                                    // check then stops the service.
                                    if (rootDir.exists() && rootDir.isDirectory() && cnt == 0) {
                                        App.queuedUploads.clear();
                                        App.isSyncRunning = false;
                                        Log.e("Humqadam", "- Sync Service Stopped -- " + startTime);
                                        stopSelf();
                                    } else {
                                        // The sleep holds the only executor thread for that
                                        // minute, and the next pass is started only after it ends.
                                        Thread.sleep(60000);
                                        new Thread(SyncService.this.syncTask).start();
                                        Log.e("Humqadam", "- Sync Service Re-Started -- " + startTime);
                                    }
                                } catch (Exception ex) {
                                }
                            } else {
                                // Connection or user id lost between passes: the service stops
                                // without starting another pass.
                                App.queuedUploads.clear();
                                App.isSyncRunning = false;
                                Log.e("Humqadam", "Sync Service Stopped - " + startTime);
                                stopSelf();
                            }
                        }
                    });
                }else{
                    // Root missing, unreadable, unwritable or not a directory: there is nothing to
                    // scan, so the service stops.
                    App.queuedUploads.clear();
                    App.isSyncRunning = false;
                    stopSelf();
                }
            }else{
                App.queuedUploads.clear();
                App.isSyncRunning = false;
                stopSelf();
            }
        }
    };

    /**
     * Shows a high-priority notification for one synced entry, briefly wakes the screen and
     * broadcasts DATA_ENTRY_SYNC. The notification id is fixed at 1, so each call replaces the
     * previous sync notification instead of adding another. Called from uploader tasks on the
     * executor thread.
     */
    public void showSyncNotification(String uid, String title, String message){
        // Channels exist only from Android 8.0 on; creating a channel whose id already exists
        // doesn't change its importance or vibration, so repeating this on every call has no
        // further effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel("Humqadam", "HumqadamChannel", importance);
            mChannel.setDescription(getResources().getString(R.string.lblAppName));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
        }
        // On versions before 8.0 the channel id given to the builder is ignored.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this,"Humqadam");
        mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        mBuilder.setChannelId("Humqadam");
        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.mipmap.icon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon));
        mBuilder.setContentTitle(title);
        mBuilder.setTicker(title);
        mBuilder.setContentText(message);
        mBuilder.setSubText("");
        mBuilder.setColor(Color.WHITE);

        NotificationCompat.BigTextStyle bStyle = new NotificationCompat.BigTextStyle();
        bStyle.bigText(message);
        mBuilder.setStyle(bStyle);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The wake lock is taken with a 15-second timeout, so it releases itself;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on as the notification arrives.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, getApplicationContext().getPackageName()+":"+"Humqadam");
        wl.acquire(15*1000L);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(1, mBuilder.build());

        // The broadcast carries no extras; it only signals that some entry finished syncing.
        Intent in = new Intent("DATA_ENTRY_SYNC");
        BroadcastManager.getInstance(this).sendBroadcast(in);
    }

    // Picture of an SOR or survey entry: posted to its endpoint, deleted on OK, its key freed whatever the answer
    public void uploadPicture(String endpoint, String schoolCode, String path, String fileName, String code){
        // Callers pass a school code cut from the entry folder name: SOR12345 minus three
        // characters, or EMIS12345 minus four, gives 12345. A reply that isn't JSON or lacks
        // Status throws into the catch, which logs and keeps the picture on disk, so it is tried
        // again on a later pass once its key is freed below.
        try{
            File entry = new File(path,fileName);
            ContentValues params = new ContentValues();
            params.put("Code",schoolCode);
            params.put("FileName",fileName);
            // The whole picture travels in the form as one Base64 string read from its absolute
            // path.
            params.put("FileData",AppUtil.encodeBase64(entry.getAbsolutePath()));

            JSONObject respObj = new JSONObject(WebClient.post(endpoint,params));
            if(respObj.getString("Status").equalsIgnoreCase("OK")){
                Log.e("Humqadam", "Picture Uploaded: " + fileName);
                entry.delete();
            }else{
                Log.e("Humqadam", "Picture: "+path+" : "+fileName+" :: " + respObj.getString("Message"));
            }
        }catch(Exception ex){
            Log.e("Humqadam", "Picture ERROR: "+fileName+" :: " + ex.toString());
        }
        App.queuedUploads.remove(code);
    }

    // Member School Uploader
    public class SchoolMemberUploader implements Runnable{
        /**
         * Posts one roster file: its JSON object becomes form fields and the file is deleted on an
         * OK reply. It runs on the executor, possibly well after the scan queued it, which is why
         * run checks the connection and user id again first.
         */
        public String path = "";
        public String fileName = "";
        public SchoolMemberUploader(String folderPath, String fName){
            path = folderPath;
            fileName = fName;
        }
        @Override
        public void run() {
            // Rebuilt from the same inputs as in the scan so that the matching key is freed.
            String code = AppUtil.hash(path+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,fileName);
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    // readLine drops line breaks, so a JSON object spread over several lines is
                    // joined into one string before parsing.
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    // An empty file is not posted and stays on disk.
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        // Each top-level key becomes one form field; getString turns numbers,
                        // booleans and nested values into their string form.
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-school-member.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Member Added: " + fileName);
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Member: "+path+" : "+fileName+" :: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "Member ERROR: "+fileName+" :: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    // SOR Uploader
    public class SorStartedUploader implements Runnable{
        /**
         * Posts sor.txt, the first stage of an SOR entry, keyed by the bare folder hash as in the
         * scan. Deleting sor.txt is what lets the next pass move on to the entry's pictures.
         */
        public String path = "";
        public SorStartedUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"sor.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-sor.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "SOR Started: " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "SOR Started: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "SOR Started ERROR: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Uploads one SOR picture through uploadPicture with the folder name minus its SOR prefix as
     * the school code; uploadPicture frees the key itself, so only the offline path frees it here.
     */
    public class SorPictureUploader implements Runnable{
        public String path = "";
        public String fileName = "";
        public SorPictureUploader(String entryPath,String name){
            path = entryPath;
            fileName = name;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                uploadPicture("sor-picture.php",new File(path).getName().substring(3),path,fileName,code);
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts one section file, section1.txt to section4.txt or a section3-blockN.txt; once none
     * remain, the scan queues completed.txt.
     */
    public class SorSectionUploader implements Runnable{
        public String path = "";
        public String fileName = "";
        public SorSectionUploader(String entryPath,String name){
            path = entryPath;
            fileName = name;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,fileName);
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("sor-section.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "SOR Section: " + fileName);
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "SOR Section: "+path+" : "+fileName+" :: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "SOR Section ERROR: "+fileName+" :: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Final SOR stage, queued only when no sor.txt, picture or section file is left. On OK it
     * deletes completed.txt, notifies the user with the school code taken from the folder name,
     * and stores the folder name with value Y in the UserInfo preferences.
     */
    public class SorCompletedUploader implements Runnable{
        public String path = "";
        public SorCompletedUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("completed-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"completed.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("sor-completed.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "SOR Completed: " + entry.getName());
                            entry.delete();

                            // Folder SOR12345 gives 12345, the code shown in the notification.
                            String surveyName = new File(path).getName().substring(3);

                            showSyncNotification(surveyName,"SOR Entry Synced (EMIS: "+surveyName+")","SOR Entry for School with EMIS Code "+surveyName+" has been Synced with server successfully");

                            App.queuedUploads.remove(code);

                            // Update Preferences
                            SharedPreferences appPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            // The key is the full folder name, so SOR12345 maps to Y; commit
                            // writes to disk before returning, and this runs on the executor
                            // thread, not the main thread.
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString(new File(path).getName(),"Y");
                            editor.commit();
                        }else{
                            Log.e("Humqadam", "SOR Completed: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "SOR Completed ERROR: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    // Survey Uploader
    public class SurveyStartedUploader implements Runnable{
        /**
         * Posts survey.txt, the first stage of an EMIS entry; once it is deleted the next pass
         * turns to the entry's .jpg pictures.
         */
        public String path = "";
        public SurveyStartedUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"survey.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-survey.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Survey Started: " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Survey Started: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "Survey Started ERROR: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    // QA Additional Documents Uploader
    public class QaDocumentUploader implements Runnable{
        /**
         * Posts one extra QA document as Base64 with its inspection code and file name. It waits
         * for the inspection itself: while inspection.txt is still in the entry folder it only
         * frees its key, so the document is picked up again on a later pass.
         */
        public String inspectionCode = "";
        public String folderPath = "";
        public String fileName = "";

        public QaDocumentUploader(String code, String docDir, String docName){
            inspectionCode = code;
            folderPath =docDir;
            fileName = docName;

        }
        @Override
        public void run() {
            // Same three parts, in the same order, as the key built by the scan.
            String code = AppUtil.hash(inspectionCode + folderPath+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")) {
                // The entry folder is the documents path with its documents segment removed, so
                // .../QA57/documents/ becomes .../QA57/.
                File inspection = new File(folderPath.replace("documents"+File.separator, ""), "inspection.txt");
                if (inspection.exists() && inspection.canRead()) {
                    App.queuedUploads.remove(code);
                }else {
                    File docFile = new File(folderPath, fileName);
                    ContentValues params = new ContentValues();
                    params.put("InspectionCode", inspectionCode);
                    params.put("DocumentData", AppUtil.encodeBase64(docFile.getAbsolutePath()));
                    params.put("DocumentName", docFile.getName());
                    String response = WebClient.post("save-qa-document.php", params);
                    try {
                        JSONObject respObj = new JSONObject(response);
                        if (respObj.getString("Status").equalsIgnoreCase("OK")) {
                            docFile.delete();

                            // Empty Folder
                            File pathDir = new File(folderPath);
                            // Once the last document is gone, the documents folder itself is
                            // removed so it no longer keeps the entry folder from being emptied.
                            if (pathDir.exists() && pathDir.isDirectory() && pathDir.canRead() && pathDir.list().length == 0) {
                                pathDir.delete();
                            }

                            Log.e("Humqadam", "QA Additional Document Uploaded: " + folderPath+fileName);
                            App.queuedUploads.remove(code);
                        } else {
                            Log.e("Humqadam", "QA Additional Document ERROR: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    } catch (JSONException ex) {
                        Log.e("Humqadam", "QA Additional Document ERROR: " + ex.toString());
                        App.queuedUploads.remove(code);
                    }
                }
            }else{
                App.queuedUploads.remove(code);
            }

        }
    }

    /**
     * Final EMIS stage; like SorCompletedUploader, but the school code starts after four
     * characters, EMIS12345 giving 12345, the post goes to the survey endpoint, and the folder
     * name is stored as Y in UserInfo.
     */
    public class SurveyCompletedUploader implements Runnable{
        public String path = "";
        public SurveyCompletedUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("completed-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"completed.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("survey-completed.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Survey Completed: " + entry.getName());
                            entry.delete();

                            String surveyName = new File(path).getName().substring(4);

                            showSyncNotification(surveyName,"Survey Entry Synced (EMIS: "+surveyName+")","Baseline Survey Entry for School with EMIS Code "+surveyName+" has been Synced with server successfully");

                            App.queuedUploads.remove(code);

                            // Update Preferences
                            SharedPreferences appPreferences = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            SharedPreferences.Editor editor = appPreferences.edit();
                            editor.putString(new File(path).getName(),"Y");
                            editor.commit();

                        }else{
                            Log.e("Humqadam", "Survey Completed: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "Survey Completed ERROR: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts one sectionN.txt of a survey entry; completed.txt is queued only after every such file
     * has been deleted.
     */
    public class SurveySectionUploader implements Runnable{
        public String path = "";
        public String fileName = "";
        public SurveySectionUploader(String entryPath,String name){
            path = entryPath;
            fileName = name;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,fileName);
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("survey-section.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Survey Section: " + fileName);
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Survey Section: "+path+" : "+fileName+" :: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "Survey Section ERROR: "+fileName+" :: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Uploads one .jpg of a survey entry through uploadPicture, the school code being the folder
     * name after its four-character EMIS prefix.
     */
    public class SurveyPictureUploader implements Runnable{
        public String path = "";
        public String fileName = "";
        public SurveyPictureUploader(String entryPath,String name){
            path = entryPath;
            fileName = name;

        }
        @Override
        public void run() {
            String code = AppUtil.hash(path+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                uploadPicture("survey-picture.php",new File(path).getName().substring(4),path,fileName,code);
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    // QA Inspection Uploaders
    public class QaInspectionUploader implements Runnable{
        /**
         * Posts inspection.txt of a QA entry. Its deletion is what QaStatusUploader and
         * QaDocumentUploader wait for before sending anything.
         */
        public String path = "";
        public QaInspectionUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("inspection-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"inspection.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-qa-inspection.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "QA Inspection Uploaded: " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "QA Inspection Upload: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    Log.e("Humqadam", "QA Inspection ERROR: " + ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts status.txt of a QA entry under the key status- plus the folder, the same form the scan
     * builds.
     */
    public class QaStatusUploader implements Runnable{
        public String path = "";
        public QaStatusUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("status-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                File inspection = new File(path,"inspection.txt");
                if(inspection.exists()&&inspection.canRead()){
                    // The status is sent only after the inspection itself has been uploaded
                    App.queuedUploads.remove(code);
                }else {
                    try {
                        File entry = new File(path, "status.txt");
                        StringBuilder text = new StringBuilder("");
                        BufferedReader reader = new BufferedReader(new FileReader(entry));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            text.append(line);
                        }
                        reader.close();
                        if (!text.toString().equalsIgnoreCase("")) {
                            JSONObject entryData = new JSONObject(text.toString());
                            String sync = "";

                            ContentValues params = new ContentValues();
                            Iterator<String> keys = entryData.keys();
                            while (keys.hasNext()) {
                                String val = keys.next();
                                params.put(val, entryData.getString(val));
                            }

                            JSONObject respObj = new JSONObject(WebClient.post("save-qa-status.php", params));
                            sync = respObj.getString("Status");
                            if (sync.equalsIgnoreCase("OK")) {
                                Log.e("Humqadam", "QA Inspection Status Saved: " + entry.getName());
                                entry.delete();
                                App.queuedUploads.remove(code);
                            } else {
                                App.queuedUploads.remove(code);
                                Log.e("Humqadam", "QA Status Error: " + respObj.getString("Message"));
                            }
                        }
                    } catch (Exception ex) {
                        App.queuedUploads.remove(code);
                        Log.e("Humqadam", "QA Status ERROR: " + ex.toString());
                    }
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts one observation file. Unlike the other JSON uploaders, an empty file skips the post
     * and is deleted at once, while a non-OK reply returns early and keeps the file for another
     * pass.
     */
    public class QaObservationUploader implements Runnable{
        public String path = "";
        public String fileName = "";
        public QaObservationUploader(String entryPath,String name){
            path = entryPath;
            fileName = name;

        }
        @Override
        public void run() {
            String code = AppUtil.hash(path+"-"+fileName);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,fileName);
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-qa-observation.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "QA Observation Uploaded: " + fileName);
                        }else{
                            Log.e("Humqadam", "QA Observation Sync Error: " + fileName+" -- "+respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                            return;
                        }
                    }
                    entry.delete();
                    App.queuedUploads.remove(code);
                }catch(Exception ex){
                    Log.e("Humqadam", "QA Observation Sync Error: "+ex.toString());
                    App.queuedUploads.remove(code);
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    // Inspection Entry Uploader
    public class InspectionZipUploader implements Runnable{
        /**
         * Uploads the zip of an other-type entry and, on OK, builds a notification from
         * inspection.txt in the same folder, then deletes the zip and everything else inside the
         * folder. The emptied folder is removed by the EntryCleaner queued right after this task.
         */
        public String path = "";
        public InspectionZipUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("inspection-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    final File entry = new File(path);
                    // Same name zipFolder gives the archive: folder INS7 holds INS7.zip.
                    File zipFile = new File(path, entry.getName()+".zip");
                    ContentValues params = new ContentValues();
                    params.put("FileName",zipFile.getName());
                    params.put("FileData",AppUtil.encodeBase64(zipFile.getAbsolutePath()));

                    JSONObject respObj = new JSONObject(WebClient.post("save-inspection-zip.php",params));
                    String sync = respObj.getString("Status");
                    if(sync.equalsIgnoreCase("OK")){
                        // Notify User
                        File start = new File(path,"inspection.txt");
                        StringBuilder entryText = new StringBuilder("");
                        BufferedReader reader = new BufferedReader(new FileReader(start));

                        // Fallback text, used when inspection.txt is empty; the fuller text takes
                        // the inspection number from the server reply and five fields of
                        // inspection.txt, and a missing field makes getString throw into the
                        // catch.
                        String text = "Inspection Entry # "+entry.getName()+" data has been synced with Server successfully";
                        String line;
                        while ((line = reader.readLine()) != null) {
                            entryText.append(line);
                        }
                        reader.close();
                        if (!entryText.toString().equalsIgnoreCase("")) {
                            JSONObject entryData = new JSONObject(entryText.toString());
                            text = "Your Field Inspection # "+respObj.getString("Inspection") + " has been synced with the Server successfully.\n\n";
                            text += "School: " + entryData.getString("SchoolName") + "\n";
                            text += "EMIS Code: " + entryData.getString("EmisCode") + "\n";
                            text += "Block: " + entryData.getString("BlockName") + "\n";
                            text += "Stage: " + entryData.getString("StageName") + "\n";
                            text += "Inspection: " + entryData.getString("Title") + "\n";
                        }

                        // Deletion happens only after the notification text is ready.
                        zipFile.delete();
                        deleteRecursively(entry);
                        showSyncNotification(entry.getName(),"Inspection Entry # "+respObj.getString("Inspection") + " Synced",text);
                        Log.e("Humqadam", "Inspection Uploaded: " + zipFile.getName());
                        App.queuedUploads.remove(code);
                    }else{
                        Log.e("Humqadam", "Inspection Zip Upload: " + respObj.getString("Message"));
                        App.queuedUploads.remove(code);
                    }
                }catch(Exception ex){
                    App.queuedUploads.remove(code);
                    Log.e("Humqadam", "Inspection Zip Upload ERROR: " + ex.toString());
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts document.txt of a DOC entry, keyed by the bare folder hash as in the scan.
     */
    public class DocumentUploader implements Runnable{
        public String path = "";
        public DocumentUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash(path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"document.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-document-entry.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Document Uploaded: " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Document Upload: " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    App.queuedUploads.remove(code);
                    Log.e("Humqadam", "Document ERROR: " + ex.toString());
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts inspection.txt of a Special entry; same steps as QaInspectionUploader with a different
     * endpoint.
     */
    public class SpecialInspectionUploader implements Runnable{
        public String path = "";
        public SpecialInspectionUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("inspection-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"inspection.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-special-inspection.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Special Inspection Saved : " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Special Inspection Error : " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    App.queuedUploads.remove(code);
                    Log.e("Humqadam", "Special Inspection ERROR: " + ex.toString());
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Posts inspection.txt of a Community entry; same steps as QaInspectionUploader with a
     * different endpoint.
     */
    public class CommunityInspectionUploader implements Runnable{
        public String path = "";
        public CommunityInspectionUploader(String entryPath){
            path = entryPath;
        }
        @Override
        public void run() {
            String code = AppUtil.hash("inspection-"+path);
            if(AppUtil.isConnected(getBaseContext())&&!App.userId.equalsIgnoreCase("")){
                try{
                    File entry = new File(path,"inspection.txt");
                    StringBuilder text = new StringBuilder("");
                    BufferedReader reader = new BufferedReader(new FileReader(entry));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line);
                    }
                    reader.close();
                    if(!text.toString().equalsIgnoreCase("")){
                        JSONObject entryData = new JSONObject(text.toString());
                        String sync = "";

                        ContentValues params = new ContentValues();
                        Iterator<String> keys = entryData.keys();
                        while(keys.hasNext()){
                            String val = keys.next();
                            params.put(val,entryData.getString(val));
                        }

                        JSONObject respObj = new JSONObject(WebClient.post("save-community-inspection-revised.php",params));
                        sync = respObj.getString("Status");
                        if(sync.equalsIgnoreCase("OK")){
                            Log.e("Humqadam", "Community Inspection Saved : " + entry.getName());
                            entry.delete();
                            App.queuedUploads.remove(code);
                        }else{
                            Log.e("Humqadam", "Community Inspection Error : " + respObj.getString("Message"));
                            App.queuedUploads.remove(code);
                        }
                    }
                }catch(Exception ex){
                    App.queuedUploads.remove(code);
                    Log.e("Humqadam", "Community Inspection ERROR: " + ex.toString());
                }
            }else{
                App.queuedUploads.remove(code);
            }
        }
    }

    /**
     * Removes an entry folder only when it is empty; a folder with anything left stays and is
     * counted by the end-of-pass check, which keeps the service cycling.
     */
    public class EntryCleaner implements Runnable{
        public String path = "";
        public EntryCleaner(String entry){
            path = entry;
        }
        @Override
        public void run() {
            // Empty Folder
            File pathDir = new File(path);
            // The empty test runs when the task executes, after this entry's uploaders have
            // finished, not when the scan queued it.
            if (pathDir.exists() && pathDir.isDirectory() && pathDir.canRead() && pathDir.list().length == 0) {
                Log.e("Humqadam", "Entry Synced: " + pathDir.getName());
                pathDir.delete();
            }
        }
    }

    /**
     * Static accessors over the instance fields; syncTask reads the root through getBaseDir.
     */
    public static String getBaseDir(SyncService instance){
        return instance.baseDir;
    }

    public static ExecutorService getExecutor(SyncService instance){
        return instance.executor;
    }

    public static long getStartTime(SyncService instance){
        return instance.startTime;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker and returns as soon as the sync thread is launched;
        // IntentService then stops itself when no further intents wait, while the sync thread and
        // executor carry on.
        if(!AppUtil.isConnected(getBaseContext())||App.userId.equalsIgnoreCase("")){
            // Without a connection or user id no run starts, and any leftover keys are cleared.
            App.isSyncRunning = false;
            App.queuedUploads.clear();
            stopSelf();
        }else{
            // App.isSyncRunning keeps a later intent from starting a second, parallel run. A new
            // executor is made for each run, and it has to exist before the thread running
            // syncTask starts.
            if(App.isSyncRunning==false){
                App.isSyncRunning = true;
                executor = Executors.newSingleThreadExecutor();
                new Thread(syncTask).start();
                Log.e("Humqadam", "Sync Service Started - "+startTime);
            }
        }
    }
}
