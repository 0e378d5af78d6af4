/*
 * Stand-in for com.google.android.gms.drive.Metadata of the Google Drive Android API: a Drive
 * file's title is its name in the local Drive folder.
 */
package com.google.android.gms.drive;

public class Metadata {

    private final String title;

    Metadata(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
