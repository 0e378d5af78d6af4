/*
 * Application subclass that publishes itself through a static instance when the process starts.
 * Other classes use it to reach the card store, the shared preferences and the storage folders
 * without a Context.
 */
package com.fenbetec;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;

/**
 * The application: holds the card store and the app's preferences, and names the folders that
 * card images, backups and restores use.
 */
public class ScanBizCardApplication extends Application {

    private static ScanBizCardApplication instance;
    private BizCardDataStore dataStore;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static accessor here reads this field, so they can only be used once onCreate has
        // run.
        instance = this;
    }

    public static ScanBizCardApplication getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPreferences() {
        // The packageName_preferences file in private mode is the same file that Android's default
        // shared preferences use.
        return getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
    }

    public synchronized BizCardDataStore getDataStore() {
        if (dataStore == null) {
            // The store is made on first use, and the method is synchronized so callers on
            // different threads get the same store.
            dataStore = new BizCardDataStore(this);
        }
        return dataStore;
    }

    public static File getExternalStorageDirectory() {
        return instance.getExternalFilesDir(null);
    }

    /**
     * Card images, named <cardId>.jpg and <cardId>_thumbnail.jpg.
     */
    public static File getSDFilesDirectory() {
        return new File(getExternalStorageDirectory(), "files");
    }

    public static File getBackupDirectory() {
        return new File(instance.getCacheDir(), "backup");
    }

    public static File getRestoreDirectory() {
        return new File(instance.getCacheDir(), "restore");
    }
}
