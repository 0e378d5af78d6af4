package com.google.android.gms.drive;

// Stand-in (skeleton) for the Google Drive Android API.
public class DriveId {
    public DriveFile asDriveFile() {
        return new DriveFile();
    }
}
