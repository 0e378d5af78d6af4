package com.fenbetec.backup;

// Skeleton: issue "Backup and restore" gives it its behaviour.
public class CreateBackupActivity extends GDriveActivity {

    @Override
    protected void onDriveClientReady() {
    }
}
