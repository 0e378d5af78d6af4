/*
 * Backup screen that does all its work as soon as the Drive clients exist. It shows a progress
 * dialog and builds and uploads the zip in an AsyncTask. Then, on the main thread, it records or
 * reports the outcome, deletes the local zip and closes itself. The screen never waits for user
 * input.
 */
package com.fenbetec.backup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.elrito.util.CBFont;
import com.fenbetec.R;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

/**
 * Backs up the card store to the user's Drive: builds the zip, stores it on Drive under its own
 * name, records the backup's date and size for the backup screen, removes the local zip and
 * finishes.
 */
public class CreateBackupActivity extends GDriveActivity {

    private ProgressDialog mProgressDialog;

    @Override
    protected void onDriveClientReady() {
        mProgressDialog = ProgressDialog.show(this,
                CBFont.getMuseo500Font("Creating Backup"),
                CBFont.getMuseo300Font(R.string.please_wait));
        new backupTask().execute();
    }

    /**
     * Builds and uploads the zip off the main thread. The result is whether the upload succeeded.
     */
    private class backupTask extends AsyncTask<Void, Void, Boolean> {

        private File zipFile;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                zipFile = BackupManager.getInstance().backup();
                DriveResourceClient client = getDriveResourceClient();
                // Tasks.await blocks until the Drive task ends and must not run on the main
                // thread, which is why this code runs in doInBackground.
                DriveFolder rootFolder = Tasks.await(client.getRootFolder());
                DriveContents contents = Tasks.await(client.createContents());
                OutputStream outputStream = contents.getOutputStream();
                FileInputStream inputStream = new FileInputStream(zipFile);
                byte[] buffer = new byte[4096];
                int readBytes;
                // Copies the zip in 4096-byte chunks until read returns -1 at the end of the file.
                while ((readBytes = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readBytes);
                }
                inputStream.close();
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(zipFile.getName()).build();
                // The written contents become a new file in the root folder, titled with the zip's
                // name, once this call completes.
                Tasks.await(client.createFile(rootFolder, changeSet, contents));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            if (uploaded) {
                SharePrefsDataProvider.getInstance().setBackupDate(System.currentTimeMillis());
                // The size is read from the zip before the zip is deleted below; after the delete,
                // length() would give 0.
                SharePrefsDataProvider.getInstance().setBackupSize(Formatter.formatShortFileSize(CreateBackupActivity.this, zipFile.length()));
            } else {
                showMessage(getString(R.string.problem_creating_backup));
            }
            // Covers the case where backup() threw before the zip existed.
            if (zipFile != null) {
                zipFile.delete();
            }
            mProgressDialog.dismiss();
            finish();
        }
    }
}
