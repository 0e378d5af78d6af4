/*
 * Stand-in for com.google.android.gms.drive.DriveId of the Google Drive Android API: names one
 * file of the local Drive folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {

    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }
}
