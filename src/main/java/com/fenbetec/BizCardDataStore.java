/*
 * Stores business-card data in an SQLite file of its own through a private SQLiteOpenHelper, which
 * creates six tables on first open: cards, their scan items, folders, card-folder links, web id
 * mappings and Sugar export records. Tables point at each other only through plain integer id
 * columns, so rows can be written in any order. Every public method gets the writable database
 * from the helper and runs one statement, or a transaction where several rows change together. The
 * statuses in manual_status drive the transcription queries, and the web id table is kept
 * one-to-one per object type by insertLocalId.
 */
package com.fenbetec;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's card store: cards, their scan items, folders and the links between cards and folders,
 * the ids the WebSync portal gives cards, and SugarCRM exports. It has a database of its own,
 * separate from the captured contacts in CBSigCapData.
 *
 * Cursors returned by this class are open; the caller closes them.
 */
public class BizCardDataStore {

    /**
     * The kind of local object a web id belongs to. Stored by name, so a constant may not be
     * renamed.
     */
    public enum WebIdObjectType {
        CARD
    }

    /**
     * Values of the cards' manual_status column: not sent for manual transcription, sent and not
     * back yet, transcribed.
     */
    public static final int TRANSCRIPTION_STATUS_NONE = 0;
    public static final int TRANSCRIPTION_STATUS_PENDING = 1;
    public static final int TRANSCRIPTION_STATUS_TRANSCRIBED = 5;

    /**
     * Handed to the helper. An existing file with a lower stored version goes through onUpgrade
     * before use, and one with a higher version fails to open with SQLiteOpenHelper's default
     * downgrade handling.
     */
    private static final int DB_VERSION = 1;
    /**
     * Created in the app's databases directory the first time any method opens the database.
     */
    private static final String DATABASE_NAME = "bizcards.db";

    /**
     * BackupManager reads the cards' columns by these literal names.
     */
    private static final String CARDS_TABLE = "cards";
    /**
     * "_id" is the column name Android's CursorAdapter requires, so the cursors returned here can
     * back list views directly.
     */
    private static final String CARDS_ID = "_id";
    private static final String CARDS_CREATED = "timestamp";
    private static final String CARDS_MODIFIED = "modtimestamp";
    /**
     * 0 means the card has no other side. createNewBizcard writes it, and it is also the column
     * default.
     */
    private static final String CARDS_OTHER_SIDE_ID = "id_of_other_side";
    /**
     * 1 for a front side, 0 for a back side.
     */
    private static final String CARDS_IS_FIRST_SIDE = "is_first_side";
    private static final String CARDS_TRANSCRIPTION_STATUS = "manual_status";
    private static final String CARDS_NOTES = "notes";

    /**
     * "column" is an SQL keyword, hence column_number.
     */
    private static final String ITEMS_TABLE = "scan_items";
    private static final String ITEMS_ID = "_id";
    private static final String ITEMS_CARD_ID = "card_id";
    private static final String ITEMS_TYPE = "type";
    private static final String ITEMS_DATA = "data";
    private static final String ITEMS_RECTS = "rects";
    private static final String ITEMS_CONFIDENCE = "confidence";
    private static final String ITEMS_BLOCK = "block";
    private static final String ITEMS_LINE = "line";
    private static final String ITEMS_COLUMN = "column_number";
    private static final String ITEMS_POSITION = "position";
    private static final String ITEMS_CUSTOM_LABEL = "custom_label";
    private static final String ITEMS_USER_VALIDATED = "user_validated";
    private static final String ITEMS_ADDRESS_INDEX = "address_index";

    private static final String FOLDERS_TABLE = "folders";
    private static final String FOLDERS_ID = "_id";
    private static final String FOLDERS_NAME = "name";
    private static final String FOLDERS_SYNCED = "synced";

    /**
     * No foreign keys: restore links a card to its folders before the card row, and possibly the
     * folder row, exists.
     */
    private static final String CARD_FOLDERS_TABLE = "card_folders";
    private static final String CARD_FOLDERS_ID = "_id";
    private static final String CARD_FOLDERS_CARD_ID = "cardId";
    private static final String CARD_FOLDERS_FOLDER_ID = "folderId";

    private static final String WEB_IDS_TABLE = "web_ids";
    private static final String WEB_IDS_ID = "_id";
    /**
     * Holds WebIdObjectType.name(), so renaming a constant would orphan rows that are already
     * stored.
     */
    private static final String WEB_IDS_OBJECT_TYPE = "object_type";
    private static final String WEB_IDS_WEB_ID = "web_id";
    private static final String WEB_IDS_LOCAL_ID = "local_id";

    private static final String SUGAR_TABLE = "sugar_exports";
    private static final String SUGAR_CARD_ID = "card_id";
    private static final String SUGAR_ID = "sugar_id";
    private static final String SUGAR_TYPE = "sugar_type";

    /**
     * The columns of every card cursor: getAllItems() and the transcription lists.
     */
    private static final String[] CARD_COLUMNS = { CARDS_ID, CARDS_CREATED, CARDS_MODIFIED, CARDS_OTHER_SIDE_ID, CARDS_IS_FIRST_SIDE, CARDS_TRANSCRIPTION_STATUS, CARDS_NOTES };

    /**
     * AUTOINCREMENT keeps the ids of removed cards from being handed out again, since card images
     * are files named by card id.
     */
    private static final String CREATE_TABLE_CARDS = "create table " + CARDS_TABLE + " (" + CARDS_ID + " integer primary key autoincrement, " + CARDS_CREATED + " integer, "
            + CARDS_MODIFIED + " integer, " + CARDS_OTHER_SIDE_ID + " integer default 0, " + CARDS_IS_FIRST_SIDE + " integer default 1, " + CARDS_TRANSCRIPTION_STATUS + " integer default "
            + TRANSCRIPTION_STATUS_NONE + ", " + CARDS_NOTES + " text);";

    /**
     * card_id is a plain integer, not a reference, so items can exist for ids with no card row, as
     * addCardScanItem allows.
     */
    private static final String CREATE_TABLE_ITEMS = "create table " + ITEMS_TABLE + " (" + ITEMS_ID + " integer primary key autoincrement, " + ITEMS_CARD_ID + " integer, " + ITEMS_TYPE
            + " integer, " + ITEMS_DATA + " text, " + ITEMS_RECTS + " text, " + ITEMS_CONFIDENCE + " real, " + ITEMS_BLOCK + " integer, " + ITEMS_LINE + " integer, " + ITEMS_COLUMN
            + " integer, " + ITEMS_POSITION + " integer, " + ITEMS_CUSTOM_LABEL + " text, " + ITEMS_USER_VALIDATED + " integer, " + ITEMS_ADDRESS_INDEX + " integer);";

    /**
     * A plain integer primary key without autoincrement, because folder ids are chosen by the
     * caller of createNewFolder.
     */
    private static final String CREATE_TABLE_FOLDERS = "create table " + FOLDERS_TABLE + " (" + FOLDERS_ID + " integer primary key, " + FOLDERS_NAME + " text, " + FOLDERS_SYNCED
            + " integer);";

    /**
     * The unique pair lets moveCardToFolder ignore a link that is already there.
     */
    private static final String CREATE_TABLE_CARD_FOLDERS = "create table " + CARD_FOLDERS_TABLE + " (" + CARD_FOLDERS_ID + " integer primary key autoincrement, " + CARD_FOLDERS_CARD_ID
            + " integer, " + CARD_FOLDERS_FOLDER_ID + " integer, unique(" + CARD_FOLDERS_CARD_ID + ", " + CARD_FOLDERS_FOLDER_ID + "));";

    /**
     * No uniqueness constraint here. insertLocalId keeps each id paired with at most one partner
     * by deleting before it inserts.
     */
    private static final String CREATE_TABLE_WEB_IDS = "create table " + WEB_IDS_TABLE + " (" + WEB_IDS_ID + " integer primary key autoincrement, " + WEB_IDS_OBJECT_TYPE + " text, "
            + WEB_IDS_WEB_ID + " integer, " + WEB_IDS_LOCAL_ID + " integer);";

    /**
     * card_id is the primary key, so a card holds at most one export record, and
     * setSugarExported's replace overwrites it.
     */
    private static final String CREATE_TABLE_SUGAR = "create table " + SUGAR_TABLE + " (" + SUGAR_CARD_ID + " integer primary key, " + SUGAR_ID + " text, " + SUGAR_TYPE + " text);";

    /**
     * Opening is lazy: the first getWritableDatabase call creates the file and runs onCreate, or
     * onUpgrade.
     */
    private final BizCardSQLiteOpenHelper dbHelper;

    private static class BizCardSQLiteOpenHelper extends SQLiteOpenHelper {

        private BizCardSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate inside one transaction, so a failed statement leaves
            // no half-built schema. The order of the tables does not matter because no table
            // references another.
            db.execSQL(CREATE_TABLE_CARDS);
            db.execSQL(CREATE_TABLE_ITEMS);
            db.execSQL(CREATE_TABLE_FOLDERS);
            db.execSQL(CREATE_TABLE_CARD_FOLDERS);
            db.execSQL(CREATE_TABLE_WEB_IDS);
            db.execSQL(CREATE_TABLE_SUGAR);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the first; a newer DB_VERSION needs its upgrade step here.
        }
    }

    /**
     * Nothing touches the disk here. The first method call does the opening and any creating.
     */
    public BizCardDataStore(Context context) {
        dbHelper = new BizCardSQLiteOpenHelper(context, DATABASE_NAME, null, DB_VERSION);
    }

    // CARDS:

    /**
     * A new, empty front side: created and modified now, no other side, not sent for
     * transcription, no notes.
     *
     * @return the new card's id, or -1 if the insert failed
     */
    public long createNewBizcard() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One clock reading goes into both timestamps, so a new card starts with equal created and
        // modified times.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(CARDS_CREATED, now);
        values.put(CARDS_MODIFIED, now);
        values.put(CARDS_IS_FIRST_SIDE, 1);
        values.put(CARDS_OTHER_SIDE_ID, 0L);
        values.put(CARDS_TRANSCRIPTION_STATUS, TRANSCRIPTION_STATUS_NONE);
        return db.insert(CARDS_TABLE, null, values);
    }

    /**
     * Writes a card row with the id it had in the backup, so that its image files, scan items and
     * folder links still match it. A row with that id is replaced.
     */
    public void createBizCardFromBackup(long id, long createdTimestamp, boolean isFirstSide, long modifiedTimestamp, long otherSideId, int transcriptionStatus, String notes) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Inserting an explicit id also raises the AUTOINCREMENT counter to at least this id, so
        // cards created after a restore get higher ids than any restored card.
        values.put(CARDS_ID, id);
        values.put(CARDS_CREATED, createdTimestamp);
        values.put(CARDS_MODIFIED, modifiedTimestamp);
        values.put(CARDS_IS_FIRST_SIDE, isFirstSide ? 1 : 0);
        values.put(CARDS_OTHER_SIDE_ID, otherSideId);
        values.put(CARDS_TRANSCRIPTION_STATUS, transcriptionStatus);
        values.put(CARDS_NOTES, notes);
        // REPLACE deletes the clashing row and inserts the new one, so every column comes from the
        // arguments and none survive from the old row.
        db.insertWithOnConflict(CARDS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every card row, front and back sides, in id order, with the columns _id, timestamp,
     * modtimestamp, id_of_other_side, is_first_side, manual_status and notes.
     */
    public Cursor getAllItems() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Ordered by _id, which is creation order for new cards. Restored cards keep their backup
        // ids.
        return db.query(CARDS_TABLE, CARD_COLUMNS, null, null, null, null, CARDS_ID);
    }

    /**
     * Counts card rows, so a two-sided card counts twice.
     */
    public int getNumberOfCards() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // queryNumEntries returns a long, which is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, CARDS_TABLE);
    }

    /**
     * Removes everything a restore brings back: all cards, their scan items, card-folder links
     * (including those to folder 997), the folders table, web ids and Sugar export rows. Card
     * images are not touched. All or nothing.
     */
    public void clearPreviousUserCards() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If any delete throws, setTransactionSuccessful is never reached and endTransaction rolls
        // back every delete, so no table is left partly cleared.
        db.beginTransaction();
        try {
            db.delete(ITEMS_TABLE, null, null);
            db.delete(CARD_FOLDERS_TABLE, null, null);
            db.delete(FOLDERS_TABLE, null, null);
            db.delete(WEB_IDS_TABLE, null, null);
            db.delete(SUGAR_TABLE, null, null);
            // Deleting rows does not reset the AUTOINCREMENT counter, so cards created after a
            // clear continue past the old ids.
            db.delete(CARDS_TABLE, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // SCAN ITEMS:

    /**
     * Appends one item to the card. The card row need not exist yet.
     */
    public void addCardScanItem(long cardId, ScanItem item) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Runs outside a transaction. Each call gets a higher _id, which is what getCardScanItems
        // orders by.
        db.insert(ITEMS_TABLE, null, scanItemValues(cardId, item));
    }

    /**
     * Shared by addCardScanItem and replaceCardScanItems, so both write exactly the same columns.
     */
    private ContentValues scanItemValues(long cardId, ScanItem item) {
        ContentValues values = new ContentValues();
        values.put(ITEMS_CARD_ID, cardId);
        values.put(ITEMS_TYPE, item.getIntType());
        values.put(ITEMS_DATA, item.getData());
        values.put(ITEMS_RECTS, item.getRectsText());
        values.put(ITEMS_CONFIDENCE, item.getConfidence());
        values.put(ITEMS_BLOCK, item.getBlock());
        values.put(ITEMS_LINE, item.getLine());
        values.put(ITEMS_COLUMN, item.getColumn());
        values.put(ITEMS_POSITION, item.getPosition());
        values.put(ITEMS_CUSTOM_LABEL, item.getCustomLabel());
        values.put(ITEMS_USER_VALIDATED, item.isUserValidated() ? 1 : 0);
        values.put(ITEMS_ADDRESS_INDEX, item.getAddressIndex());
        return values;
    }

    /**
     * The card's items in the order they were added. Empty, never null, for a card without items.
     */
    public List<ScanItem> getCardScanItems(long cardId) {
        List<ScanItem> items = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // A null column list returns every column. Ordering by _id gives insertion order.
            cursor = db.query(ITEMS_TABLE, null, ITEMS_CARD_ID + " = ?", new String[] { String.valueOf(cardId) }, null, null, ITEMS_ID);
            while (cursor.moveToNext()) {
                // Columns are found by name, so their order in the table does not matter. The
                // constructor's argument order (data, label, type, rects, validated, confidence,
                // block, line, column, position, address index) must match ScanItem's. A NULL
                // integer column reads as 0.
                items.add(new ScanItem(
                        cursor.getString(cursor.getColumnIndex(ITEMS_DATA)),
                        cursor.getString(cursor.getColumnIndex(ITEMS_CUSTOM_LABEL)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_TYPE)),
                        cursor.getString(cursor.getColumnIndex(ITEMS_RECTS)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_USER_VALIDATED)) == 1,
                        cursor.getFloat(cursor.getColumnIndex(ITEMS_CONFIDENCE)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_BLOCK)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_LINE)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_COLUMN)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_POSITION)),
                        cursor.getInt(cursor.getColumnIndex(ITEMS_ADDRESS_INDEX))));
            }
        } finally {
            // Runs in finally, so the cursor is closed even when building a ScanItem throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Deletes the card's items and stores the given ones in list order, all or nothing. A null list
     * leaves the card without items.
     */
    public void replaceCardScanItems(long cardId, List<ScanItem> items) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Makes the delete and the inserts one unit. A failure part way through restores the
        // card's old items.
        db.beginTransaction();
        try {
            // The old items are removed first so that old and new items never mix.
            db.delete(ITEMS_TABLE, ITEMS_CARD_ID + " = ?", new String[] { String.valueOf(cardId) });
            if (items != null) {
                for (ScanItem item : items) {
                    db.insert(ITEMS_TABLE, null, scanItemValues(cardId, item));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // FOLDERS:

    /**
     * Stores the folder under the given id, replacing any folder that already has it.
     */
    public void createNewFolder(int id, String name, boolean synced) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(FOLDERS_ID, id);
        values.put(FOLDERS_NAME, name);
        values.put(FOLDERS_SYNCED, synced ? 1 : 0);
        db.insertWithOnConflict(FOLDERS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The user's folders in id order, with columns _id, name and synced. Folder 997 is not among
     * them.
     */
    public Cursor getFolders() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.query(FOLDERS_TABLE, new String[] { FOLDERS_ID, FOLDERS_NAME, FOLDERS_SYNCED }, null, null, null, null, FOLDERS_ID);
    }

    /**
     * Adds the card to the folder, keeping it in any other folders. Neither the card nor the
     * folder has to exist, and adding a link that is already there changes nothing.
     */
    public void moveCardToFolder(long cardId, long folderId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARD_FOLDERS_CARD_ID, cardId);
        values.put(CARD_FOLDERS_FOLDER_ID, folderId);
        // CONFLICT_IGNORE leans on the unique (cardId, folderId) pair. Calling with (5, 2) twice
        // leaves one row, and the second insert returns -1 without throwing.
        db.insertWithOnConflict(CARD_FOLDERS_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * The folders the card is in, in the order it was added to them, as column folderId.
     */
    public Cursor getFoldersByCard(long cardId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Ordered by link _id, which is the order the links were added.
        return db.query(CARD_FOLDERS_TABLE, new String[] { CARD_FOLDERS_FOLDER_ID }, CARD_FOLDERS_CARD_ID + " = ?", new String[] { String.valueOf(cardId) }, null, null,
                CARD_FOLDERS_ID);
    }

    // WEB IDS:

    /**
     * Maps a WebSync id to a local id for this kind of object. Any earlier mapping of either id
     * for the same kind is dropped, so each web id and each local id has at most one partner.
     */
    public void insertLocalId(WebIdObjectType type, long webId, long localId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Clears both old partners. With (CARD, web 10, local 3) and (CARD, web 11, local 4)
            // stored, insertLocalId(CARD, 10, 4) deletes both rows, then inserts (10, 4).
            db.delete(WEB_IDS_TABLE, WEB_IDS_OBJECT_TYPE + " = ? AND (" + WEB_IDS_WEB_ID + " = ? OR " + WEB_IDS_LOCAL_ID + " = ?)",
                    new String[] { type.name(), String.valueOf(webId), String.valueOf(localId) });
            ContentValues values = new ContentValues();
            values.put(WEB_IDS_OBJECT_TYPE, type.name());
            values.put(WEB_IDS_WEB_ID, webId);
            values.put(WEB_IDS_LOCAL_ID, localId);
            db.insert(WEB_IDS_TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The local id mapped to this web id, or 0 when there is none.
     */
    public long getLocalId(WebIdObjectType type, long webId) {
        // Gives 0 both when nothing matches and when the stored local id is 0.
        return querySingleLong(WEB_IDS_TABLE, WEB_IDS_LOCAL_ID, WEB_IDS_OBJECT_TYPE + " = ? AND " + WEB_IDS_WEB_ID + " = ?",
                new String[] { type.name(), String.valueOf(webId) });
    }

    /**
     * The card's WebSync id, or 0 when it has none.
     */
    public long getWebId(long cardId) {
        return querySingleLong(WEB_IDS_TABLE, WEB_IDS_WEB_ID, WEB_IDS_OBJECT_TYPE + " = ? AND " + WEB_IDS_LOCAL_ID + " = ?",
                new String[] { WebIdObjectType.CARD.name(), String.valueOf(cardId) });
    }

    /**
     * The column's value in the newest matching row, or 0 when no row matches.
     */
    private long querySingleLong(String table, String column, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // Newest first, limit 1. insertLocalId leaves at most one match, so the ordering only
            // matters for rows written some other way.
            cursor = db.query(table, new String[] { column }, selection, selectionArgs, null, null, "_id DESC", "1");
            if (cursor.moveToFirst()) {
                // getLong on a NULL column gives 0, the same as no match.
                return cursor.getLong(0);
            }
            return 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // SUGAR EXPORTS:

    /**
     * Records that the card was exported to SugarCRM as the given record, replacing an earlier
     * export of the same card.
     */
    public void setSugarExported(long cardId, String sugarId, String sugarType) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SUGAR_CARD_ID, cardId);
        values.put(SUGAR_ID, sugarId);
        values.put(SUGAR_TYPE, sugarType);
        db.insertWithOnConflict(SUGAR_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isSugarExported(long cardId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A card with a stored record counts as exported even when its Sugar id or type is null.
        return DatabaseUtils.queryNumEntries(db, SUGAR_TABLE, SUGAR_CARD_ID + " = ?", new String[] { String.valueOf(cardId) }) > 0;
    }

    /**
     * The SugarCRM record id, or null when the card was not exported.
     */
    public String getSugarId(long cardId) {
        return querySugarColumn(cardId, SUGAR_ID);
    }

    /**
     * The SugarCRM record type (for example Contacts or Leads), or null when the card was not
     * exported.
     */
    public String getSugarType(long cardId) {
        return querySugarColumn(cardId, SUGAR_TYPE);
    }

    private String querySugarColumn(long cardId, String column) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // card_id is the primary key, so at most one row comes back.
            cursor = db.query(SUGAR_TABLE, new String[] { column }, SUGAR_CARD_ID + " = ?", new String[] { String.valueOf(cardId) }, null, null, null);
            if (cursor.moveToFirst()) {
                // Null both when the card has no record and when the stored column is NULL.
                return cursor.getString(0);
            }
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    // TRANSCRIPTION:

    /**
     * Cards sent for manual transcription and not back yet (status TRANSCRIPTION_STATUS_PENDING),
     * with the same columns as getAllItems().
     */
    public Cursor getTranscriptionPendingCards() {
        return queryCardsByStatus(TRANSCRIPTION_STATUS_PENDING);
    }

    /**
     * Cards whose transcription came back (status TRANSCRIPTION_STATUS_TRANSCRIBED), with the same
     * columns as getAllItems().
     */
    public Cursor getTranscribedCards() {
        return queryCardsByStatus(TRANSCRIPTION_STATUS_TRANSCRIBED);
    }

    private Cursor queryCardsByStatus(int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The status is bound as text. Because the column has integer affinity, SQLite converts
        // '1' to 1 before comparing, so the match still works.
        return db.query(CARDS_TABLE, CARD_COLUMNS, CARDS_TRANSCRIPTION_STATUS + " = ?", new String[] { String.valueOf(status) }, null, null, CARDS_ID);
    }

    /**
     * The number of cards with this transcription status (one of the TRANSCRIPTION_STATUS_
     * constants).
     */
    public int getNumberOfTranscriptionCards(int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Cards with any other status value, including ones outside the constants, are not
        // counted.
        return (int) DatabaseUtils.queryNumEntries(db, CARDS_TABLE, CARDS_TRANSCRIPTION_STATUS + " = ?", new String[] { String.valueOf(status) });
    }

    /**
     * Whether any card is out for transcription.
     */
    public boolean isCardInTranscriptionStatus() {
        return getNumberOfTranscriptionCards(TRANSCRIPTION_STATUS_PENDING) > 0;
    }

    /**
     * Sets the card's manual_status. The modified timestamp is left as it is.
     */
    public void setTranscriptionStatus(long cardId, int status) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(CARDS_TRANSCRIPTION_STATUS, status);
        // A card id with no row updates nothing and raises no error.
        db.update(CARDS_TABLE, values, CARDS_ID + " = ?", new String[] { String.valueOf(cardId) });
    }
}
