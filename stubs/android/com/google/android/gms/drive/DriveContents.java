/*
 * Stand-in for com.google.android.gms.drive.DriveContents of the Google Drive Android API: the
 * bytes of an opened Drive file, or of a new one, which are kept in memory until createFile.
 */
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {

    private final InputStream inputStream;
    final ByteArrayOutputStream outputStream;

    DriveContents(InputStream inputStream, ByteArrayOutputStream outputStream) {
        this.inputStream = inputStream;
        this.outputStream = outputStream;
    }

    /**
     * Null for new contents.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Null for contents opened read-only.
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
