/*
 * Restores a backup file that the user picks from Google Drive. Once the drive client is ready,
 * the user picks a file, its title is checked for the backup extension, and its contents are
 * copied into a freshly emptied restore directory. A background task deletes the existing .jpg
 * images and unzips the copy, sending JSON summaries to the restore directory and other entries to
 * the SD files directory. If unzipping succeeds, it then rebuilds folders, cards and scan items in
 * the data store. The restore directory is shared by the download, unzip and import steps and is
 * deleted once the import finishes or fails.
 */
package com.fenbetec.backup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elrito.util.CBFont;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RestoreBackupActivity extends GDriveActivity{

    /**
     * Null whenever no dialog is up; showProgress relies on that to avoid stacking a second dialog
     * and to know there is one to dismiss.
     */
    private ProgressDialog mProgressDialog;
    @Override
    protected void onDriveClientReady() {
        showProgress(true);
        pickBackupFile()
                .addOnSuccessListener(this,
                        new OnSuccessListener<DriveId>() {
                            @Override
                            public void onSuccess(DriveId driveId) {
                                retrieveMetadata(driveId.asDriveFile());
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showProgress(false);
                        finish();
                    }
                });
    }

    /**
     * Reads the title of the picked file, which is both the validity check and the name the
     * downloaded copy is saved under.
     */
    private void retrieveMetadata(final DriveFile driveFile){
        getDriveResourceClient()
                .getMetadata(driveFile)
                .addOnSuccessListener(this,
                        new OnSuccessListener<Metadata>() {
                            @Override
                            public void onSuccess(Metadata metadata) {
                                // check if valid backup file by extension
                                if (!metadata.getTitle().contains(".sbcbackup")) {
                                    showProgress(false);
                                    showMessage(getString(R.string.invalid_backup));
                                    finish();
                                } else {
                                    // backup file is valid, restore it
                                    restoreBackup(driveFile, metadata.getTitle());
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showProgress(false);
                        showMessage(getString(R.string.problem_reading_backup));
                        finish();
                    }
                });
    }

    /**
     * Opens the file read-only, copies its bytes into the restore directory under fileName, starts
     * restoreTask on that copy and finally discards the drive contents.
     */
    private void restoreBackup(DriveFile driveFile, final String fileName){
        getDriveResourceClient().openFile(driveFile, DriveFile.MODE_READ_ONLY)
                .continueWithTask(new Continuation<DriveContents, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<DriveContents> task) throws Exception {
                        DriveContents contents = task.getResult();
                        InputStream inputStream = null;
                        OutputStream outputStream = null;
                        try {
                            // Wiping first matters because processBackupSummary imports every
                            // .json file it finds here, so leftovers from an earlier restore would
                            // otherwise be imported again.
                            File restorePath = ScanBizCardApplication.getRestoreDirectory();

                            // clear restore directory if previous backup is present
                            if (restorePath.exists()) {
                                BackupManager.getInstance().deleteRecursive(restorePath);
                                restorePath.mkdirs();
                            }else {
                                restorePath.mkdirs();
                            }

                            File backupZipFile = new File(restorePath, fileName);

                            outputStream = new FileOutputStream(backupZipFile);
                            inputStream = contents.getInputStream();
                            byte[] buffer = new byte[4096];
                            int readBytes;


                            // read returns -1 only at end of stream; each pass writes exactly the
                            // readBytes just filled, so a short last chunk is not padded.
                            while ((readBytes = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, readBytes);
                            }
                            outputStream.flush();
                            inputStream.close();
                            outputStream.close();

                            // Started only after the copy is flushed and closed, so the task
                            // always unzips a complete file.
                            new restoreTask().execute(backupZipFile.getPath());

                        } catch (Exception e) {
                            // On a copy failure the activity finishes here, but the method still
                            // falls through to discardContents below.
                            e.printStackTrace();
                            showProgress(false);
                            showMessage(getString(R.string.problem_reading_backup));
                            finish();
                        } finally {
                            if (inputStream != null)
                                inputStream.close();
                            if (outputStream != null)
                                outputStream.close();
                        }
                        // Returning the discard task ties it into the chain, so a failed discard
                        // also reaches the failure listener below.
                        return getDriveResourceClient().discardContents(contents);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        showProgress(false);
                        showMessage(getString(R.string.problem_reading_backup));
                        finish();
                    }
                });
    }

    /**
     * Deletes the current card images and unpacks the downloaded zip off the main thread. It then
     * imports the summaries and finishes the activity. If unzipping fails, nothing is imported and
     * the problem is shown.
     */
    private class restoreTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Boolean doInBackground(String... filePath) {

            try {
                // Images are removed before unzipping so that restored .jpg files are not deleted
                // afterwards; if the unzip then fails, the old images are already gone.
                deleteCardImages();
                unzipBackup(filePath[0]);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean unzipped) {
            super.onPostExecute(unzipped);
            if (unzipped) {
                processBackupSummary();
            } else {
                showMessage(getString(R.string.problem_reading_backup));
            }
            // clear the restore directory

            File restorePath = ScanBizCardApplication.getRestoreDirectory();

            if (restorePath.exists()) {
                BackupManager.getInstance().deleteRecursive(restorePath);
            }
            showProgress(false);
            finish();
        }
    }


    /**
     * Extracts every entry of the zip at filename. JSON files go to the restore directory and all
     * others to the SD files directory. The zip is deleted in every case once reading stops, and a
     * failure is thrown on.
     */
    public void unzipBackup(String filename) throws IOException {
        try {

            File restorePath = ScanBizCardApplication.getRestoreDirectory();
            String restoreFolderPath = restorePath.getPath();

            File sdFilesPath = ScanBizCardApplication.getSDFilesDirectory();
            String imagesSDPath = sdFilesPath.getPath();

            FileInputStream fileInput = new FileInputStream(filename);
            ZipInputStream zipInputStream = new ZipInputStream(fileInput);
            ZipEntry zipEntry = null;

            try {
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    int size;
                    byte[] buffer = new byte[1024];

                    String filePath;

                    // Routing is by substring, e.g. "42.json" goes to the restore directory and
                    // "42_front.jpg" to the SD files directory.
                    if (zipEntry.getName().contains(".json")) {
                        filePath = restoreFolderPath;
                    } else {
                        filePath = imagesSDPath;
                    }

                    // skip entries that would be written outside the target directory
                    File targetFile = new File(filePath + File.separator + zipEntry.getName());
                    // Example: an entry named "../x.jpg" resolves to the parent of the target,
                    // fails the prefix test and is skipped; appending the separator keeps a
                    // sibling folder such as "files2" from matching "files".
                    if (!targetFile.getCanonicalPath().startsWith(new File(filePath).getCanonicalPath() + File.separator)) {
                        zipInputStream.closeEntry();
                        continue;
                    }

                    FileOutputStream fileOutputStream = new FileOutputStream(filePath + File.separator + zipEntry.getName());
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    // For a ZipInputStream, -1 marks the end of the current entry, not of the
                    // whole archive.
                    while ((size = zipInputStream.read(buffer)) != -1)
                        bufferedOutputStream.write(buffer, 0, size);
                    zipInputStream.closeEntry();
                    bufferedOutputStream.close();
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                showProgress(false);
                throw e;
            } finally {
                // The streams are closed and the downloaded zip is deleted whether extraction
                // finished or threw.
                zipInputStream.close();
                fileInput.close();
                // delete the downloaded backup zip file
                File f = new File(filename);
                if (f.exists()) {
                    f.delete();
                }
            }
        }
        catch (Exception e) {
           e.printStackTrace();
            showProgress(false);
            throw e;
        }

    }

    /**
     * show(true) creates a dialog only if none exists and the activity is not finishing;
     * show(false) dismisses only a visible dialog, so repeated calls either way are harmless.
     */
    private void showProgress(boolean show) {
        if (show && !isFinishing() && mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(RestoreBackupActivity.this,
                    CBFont.getMuseo500Font("Restoring Backup"),
                    CBFont.getMuseo300Font(R.string.please_wait));
        } else if (mProgressDialog != null && mProgressDialog.isShowing() && !isFinishing()
        ) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Clears all existing cards, then treats backup.json as the folder list and every other .json
     * file as one card summary; listFiles gives no guaranteed order, so folders may be created
     * before or after the cards are read.
     */
    private void processBackupSummary(){

        File path = ScanBizCardApplication.getRestoreDirectory();

        if (path.exists()) {
           clearExistingCardsData();
            BizCardDataStore dataStore =  ScanBizCardApplication.getInstance().getDataStore();

            File[] files = path.listFiles();
            for (File file : files){
                // An exact name match; because the next branch is an else-if, backup.json is never
                // parsed as a card.
                if (file.getName().equals("backup.json")) {
                    String jsonString = readSummary(file);

                    Gson gson = new Gson();
                    BackupSummaryBean backupSummaryBean = gson.fromJson(jsonString,BackupSummaryBean.class);

                    for (BackupSummaryBean.Folders folder : backupSummaryBean.folders) {
                        // send folder name, id and sync status to create new folder
                        dataStore.createNewFolder((int) folder.id, folder.name, true);
                    }
                } else if (file.getName().contains(".json")) {
                    String jsonString = readSummary(file);

                    Gson gson = new Gson();
                    CardSummaryBean cardSummary = gson.fromJson(jsonString,CardSummaryBean.class);

                    // Gson returns null for empty input, which happens when readSummary could read
                    // nothing, so such a file is skipped.
                    if(cardSummary != null){
                        // Folder links are recorded before createBizCardFromBackup is called for
                        // the same card id.
                        for (long folderId : cardSummary.folderIds){
                            dataStore.moveCardToFolder(cardSummary.id,folderId);
                        }

                        dataStore.createBizCardFromBackup(cardSummary.id,
                                cardSummary.createdTimestamp,
                                cardSummary.isFirstSide,
                                cardSummary.modifiedTimestamp,
                                cardSummary.otherSideId,
                                cardSummary.transcriptionStatus,
                                cardSummary.notes
                        );

                        for (CardSummaryBean.Items items : cardSummary.items){

                            // The stored rectangles go through deSerializeRectangles and only its
                            // string result is kept on the scan item.
                            String rectsText = BackupManager.getInstance().deSerializeRectangles(items.rectangles);

                            // Confidence is narrowed to float and the last argument is always 0
                            // for restored items.
                            ScanItem scanItem = new ScanItem(
                                    items.text,
                                    items.customLabel,
                                    items.type,
                                    rectsText,
                                    items.userSaved,
                                    (float) items.confidence,
                                    items.block,
                                    items.line,
                                    items.column,
                                    items.position,
                                    0
                                   );

                            dataStore.addCardScanItem(cardSummary.id,scanItem);
                        }
                        // A webSyncId of 0 or below means no web mapping is inserted for the card.
                        if (cardSummary.webSyncId>0){
                            dataStore.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, cardSummary.webSyncId, cardSummary.id);
                        }
                    }
                }
            }
        }
    }

    private void clearExistingCardsData(){
        BizCardDataStore dataStore =  ScanBizCardApplication.getInstance().getDataStore();
        dataStore.clearPreviousUserCards();
    }

    /**
     * Lines are joined without separators, which JSON parsing tolerates since a line break is only
     * whitespace between tokens; on an IOException the text read so far, possibly empty, is
     * returned.
     */
    private String readSummary(File filePath){

        StringBuilder sb = new StringBuilder();

        String jsonString;

        try {
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }

            jsonString = sb.toString();

            fis.close();
        } catch (IOException e) {
            jsonString = sb.toString();
            e.printStackTrace();
        }

        return jsonString;
    }

    /**
     * Only top-level files whose names contain ".jpg" are deleted; other files and subdirectories
     * are left in place.
     */
    private void deleteCardImages(){
        File sdPath = ScanBizCardApplication.getSDFilesDirectory();


        if (sdPath.exists()) {
            File[] files = sdPath.listFiles();
            for (File file : files){
                if (file.getName().contains(".jpg")){
                    file.delete();
                }
            }
        }
    }
}
