package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;

// Stand-in (skeleton) for the Google Drive Android API.
public class DriveResourceClient {
    public Task<Metadata> getMetadata(DriveFile file) {
        return null;
    }

    public Task<DriveContents> openFile(DriveFile file, int mode) {
        return null;
    }

    public Task<Void> discardContents(DriveContents contents) {
        return null;
    }
}
