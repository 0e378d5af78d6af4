/*
 * Stand-in for com.google.android.gms.drive.DriveFolder of the Google Drive Android API: a folder
 * of the local Drive.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFolder {

    final File folder;

    DriveFolder(File folder) {
        this.folder = folder;
    }
}
