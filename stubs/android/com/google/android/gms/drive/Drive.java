/*
 * Stand-in for com.google.android.gms.drive.Drive of the Google Drive Android API, which is not
 * served. The signed-in user's Drive is a local folder: the system property drive.dir, or else
 * "drive" in the app's files directory. The user counts as signed in from the start.
 */
package com.google.android.gms.drive;

import android.content.Context;

import java.io.File;

public final class Drive {

    public static final String FOLDER_PROPERTY = "drive.dir";

    private Drive() {
    }

    public static DriveClient getDriveClient(Context context) {
        return new DriveClient(folder(context));
    }

    public static DriveResourceClient getDriveResourceClient(Context context) {
        return new DriveResourceClient(folder(context));
    }

    private static File folder(Context context) {
        String path = System.getProperty(FOLDER_PROPERTY);
        File folder = path != null ? new File(path) : new File(context.getFilesDir(), "drive");
        folder.mkdirs();
        return folder;
    }
}
