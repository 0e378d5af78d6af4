/*
 * Builds both Drive clients in onCreate and at once hands control to the subclass's
 * onDriveClientReady. Subclasses therefore start their Drive work at creation and reach the
 * clients through the protected getters. It also offers the Drive file picker and a long toast for
 * messages.
 */
package com.fenbetec.backup;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;

/**
 * Base of the screens that work on the user's Google Drive. It builds the Drive clients when the
 * screen is created and then calls onDriveClientReady().
 */
public abstract class GDriveActivity extends AppCompatActivity {

    private DriveClient mDriveClient;
    private DriveResourceClient mDriveResourceClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDriveClient = Drive.getDriveClient(this);
        mDriveResourceClient = Drive.getDriveResourceClient(this);
        // Called after both clients are assigned, so getDriveResourceClient and pickBackupFile can
        // be used inside the callback.
        onDriveClientReady();
    }

    /**
     * Called once the Drive clients can be used.
     */
    protected abstract void onDriveClientReady();

    protected DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * The file the user picks in Drive's file picker. The task fails when nothing is picked.
     */
    protected Task<DriveId> pickBackupFile() {
        return mDriveClient.pickFile();
    }

    protected void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
