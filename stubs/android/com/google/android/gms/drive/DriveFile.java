package com.google.android.gms.drive;

// Stand-in (skeleton) for the Google Drive Android API.
public class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;
}
