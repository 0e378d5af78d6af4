/*
 * Holds one card's data as Gson writes it to that card's JSON file: timestamps, other-side link,
 * folder ids, export records and scan items with their rectangles. Gson reads the fields directly,
 * package-private ones included, so each field name is a JSON key and renaming one changes the
 * backup format.
 */
package com.fenbetec.backup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CardSummaryBean implements Serializable {
    public long id;
    long modifiedTimestamp;
    long createdTimestamp;
    long otherSideId;
    boolean isFirstSide;
    long webSyncId;
    String notes;
    int transcriptionStatus;
    List<Long> folderIds = new ArrayList<>();
    ArrayList<Exports> exports = new ArrayList<>();
    public ArrayList<Items> items = new ArrayList<>();

    public static class Exports {
        public String id;
        public String value;
        public String exportType;
    }

    public static class Items {
        public String text;
        ArrayList<Rectangles> rectangles = new ArrayList<>();
        public int type;
        public int column;
        public int line;
        public int position;
        public int block;
        double confidence;
        String customLabel;
        boolean userSaved;
    }

    public static class Rectangles {
        public double x;
        public double y;
        public double width;
        public double height;
    }
}
