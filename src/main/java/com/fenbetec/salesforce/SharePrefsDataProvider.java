/*
 * Wraps typed reads and writes of a few keys in the preferences file that
 * ScanBizCardApplication.getSharedPreferences returns. ManualTranscriptionManager uses the same
 * file, so key names must stay distinct across these classes. Each call fetches the preferences
 * again and writes with apply.
 */
package com.fenbetec.salesforce;

import android.content.SharedPreferences;

import com.fenbetec.ScanBizCardApplication;

/**
 * App settings kept in the app's SharedPreferences: the last backup, and the Salesforce licence
 * and export flags.
 */
public class SharePrefsDataProvider {

    private static final String KEY_BACKUP_DATE = "backup_date";
    private static final String KEY_BACKUP_SIZE = "backup_size";
    private static final String KEY_SF_ENTERPRISE_LICENSE = "sf_enterprise_license_status";
    private static final String KEY_ESC_AUTO_EXPORT_SF = "esc_auto_export_sf";

    private static SharePrefsDataProvider instance;

    public static SharePrefsDataProvider getInstance() {
        if (instance == null) {
            instance = new SharePrefsDataProvider();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return ScanBizCardApplication.getInstance().getSharedPreferences();
    }

    /**
     * Epoch milliseconds of the last backup; 0 when none was made.
     */
    public long getBackupDate() {
        return prefs().getLong(KEY_BACKUP_DATE, 0);
    }

    public void setBackupDate(long date) {
        prefs().edit().putLong(KEY_BACKUP_DATE, date).apply();
    }

    public String getBackupSize() {
        // The size is stored as text that is already formatted, such as the short file size
        // CreateBackupActivity writes. It is empty when no backup has been recorded.
        return prefs().getString(KEY_BACKUP_SIZE, "");
    }

    public void setBackupSize(String size) {
        prefs().edit().putString(KEY_BACKUP_SIZE, size).apply();
    }

    /**
     * Both flags read false while their key has never been written.
     */
    public boolean getSFEnterpriseLicenseStatus() {
        return prefs().getBoolean(KEY_SF_ENTERPRISE_LICENSE, false);
    }

    public boolean getESCAutoExportSF() {
        return prefs().getBoolean(KEY_ESC_AUTO_EXPORT_SF, false);
    }
}
