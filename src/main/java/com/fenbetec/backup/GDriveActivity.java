package com.fenbetec.backup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.tasks.Task;

// Skeleton: issue "Backup and restore" gives it its behaviour.
public abstract class GDriveActivity extends AppCompatActivity {

    protected abstract void onDriveClientReady();

    protected DriveResourceClient getDriveResourceClient() {
        return null;
    }

    protected Task<DriveId> pickBackupFile() {
        return null;
    }

    protected void showMessage(String message) {
    }
}
