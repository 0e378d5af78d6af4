package com.google.android.gms.drive;

import java.io.InputStream;

// Stand-in (skeleton) for the Google Drive Android API.
public class DriveContents {
    public InputStream getInputStream() {
        return null;
    }
}
