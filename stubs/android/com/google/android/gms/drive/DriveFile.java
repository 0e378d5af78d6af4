/*
 * Stand-in for com.google.android.gms.drive.DriveFile of the Google Drive Android API: one file of
 * the local Drive folder.
 */
package com.google.android.gms.drive;

import java.io.File;

public class DriveFile {

    public static final int MODE_READ_ONLY = 268435456;

    final File file;

    DriveFile(File file) {
        this.file = file;
    }
}
