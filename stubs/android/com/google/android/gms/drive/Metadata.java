package com.google.android.gms.drive;

// Stand-in (skeleton) for the Google Drive Android API.
public class Metadata {
    public String getTitle() {
        return null;
    }
}
