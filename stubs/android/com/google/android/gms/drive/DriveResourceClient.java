/*
 * Stand-in for com.google.android.gms.drive.DriveResourceClient of the Google Drive Android API:
 * reads and writes the files of the local Drive folder. Each call does its work on a background
 * thread and completes the returned task there.
 */
package com.google.android.gms.drive;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

public class DriveResourceClient {

    private final File folder;

    DriveResourceClient(File folder) {
        this.folder = folder;
    }

    public Task<DriveFolder> getRootFolder() {
        return Tasks.forResult(new DriveFolder(folder));
    }

    /**
     * Fails with FileNotFoundException when the file is gone.
     */
    public Task<Metadata> getMetadata(final DriveFile file) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Metadata>() {
            @Override
            public Metadata call() throws Exception {
                if (!file.file.exists()) {
                    throw new FileNotFoundException(file.file.getName());
                }
                return new Metadata(file.file.getName());
            }
        });
    }

    /**
     * Only reading is stood in for. Fails when the file cannot be opened.
     */
    public Task<DriveContents> openFile(final DriveFile file, int mode) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<DriveContents>() {
            @Override
            public DriveContents call() throws Exception {
                return new DriveContents(new FileInputStream(file.file), null);
            }
        });
    }

    /**
     * Empty contents for a new file, to be written through getOutputStream().
     */
    public Task<DriveContents> createContents() {
        return Tasks.forResult(new DriveContents(null, new ByteArrayOutputStream()));
    }

    /**
     * Writes the contents as the file titled in changeSet in parent, replacing a file of that
     * name.
     */
    public Task<DriveFile> createFile(final DriveFolder parent, final MetadataChangeSet changeSet, final DriveContents contents) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<DriveFile>() {
            @Override
            public DriveFile call() throws Exception {
                File file = new File(parent.folder, changeSet.title);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    contents.outputStream.writeTo(out);
                } finally {
                    out.close();
                }
                return new DriveFile(file);
            }
        });
    }

    /**
     * Closes the contents' input stream.
     */
    public Task<Void> discardContents(final DriveContents contents) {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (contents.getInputStream() != null) {
                    contents.getInputStream().close();
                }
                return null;
            }
        });
    }
}
