/*
 * Holds the backup-wide summary that Gson writes to backup.json: card count, platform and version
 * strings, creation time in milliseconds, and the folder list, with field names as the JSON keys.
 */
package com.fenbetec.backup;

import com.elrito.util.CBUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class BackupSummaryBean implements Serializable {
    public long count;
    public String os = "Android";
    public String osVersion = CBUtil.getOSVersion();
    public String appVersion = CBUtil.getVersion();
    public String backupVersion = "1.0";
    long createdOn;

    public ArrayList<Folders> folders = new ArrayList<>();

    public static class Folders {
        public String name;
        public long id;
    }
}
