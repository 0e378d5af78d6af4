/*
 * Stand-in for com.google.android.gms.drive.DriveClient of the Google Drive Android API: the file
 * picker that the real client opens as an activity.
 */
package com.google.android.gms.drive;

import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;

public class DriveClient {

    private final File folder;

    DriveClient(File folder) {
        this.folder = folder;
    }

    /**
     * The file the user picks in the Drive folder: the most recently modified one. Fails with
     * FileNotFoundException when the folder is empty.
     */
    public Task<DriveId> pickFile() {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR, new Callable<DriveId>() {
            @Override
            public DriveId call() throws Exception {
                File picked = null;
                for (File file : folder.listFiles()) {
                    if (picked == null || file.lastModified() > picked.lastModified()) {
                        picked = file;
                    }
                }
                if (picked == null) {
                    throw new FileNotFoundException("No file on Drive");
                }
                return new DriveId(picked);
            }
        });
    }
}
