/*
 * Writes cards, scan items, folder links, folders, web-id mappings and export marks through the
 * application's BizCardDataStore, then reads them back by cursor or list. The helpers folderIds
 * and count consume and close each cursor they are given. Counts such as getCount() == 1 assume
 * each test starts with an empty store.
 */
package com.fenbetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BizCardDataStoreTest {

    /**
     * Taken from the application singleton, the same store the app's screens read.
     */
    private final BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();

    /**
     * Reads the folderId column of every row, in the cursor's order, and closes the cursor after
     * the last row.
     */
    private static List<Long> folderIds(Cursor cursor) {
        List<Long> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(cursor.getColumnIndex("folderId")));
        }
        cursor.close();
        return ids;
    }

    /**
     * Closes the cursor once it has been counted, so callers can pass a query result inline.
     */
    private static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void cardSavedFromSignatureCaptureReadsBack() {
        // Taken before the card is created, so the stored creation time can be bounded from below.
        long before = System.currentTimeMillis();
        long cardId = store.createNewBizcard();
        store.addCardScanItem(cardId, new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName));
        // The third argument is the address index, read back as 1 below.
        store.addCardScanItem(cardId, new ScanItem("Springfield", ScanItem.Type.OCRElementTypeCity, 1));
        // Restore passes the code that getIntType() gave at backup.
        int urlCode = new ScanItem("", ScanItem.Type.OCRElementTypeURL).getIntType();
        store.addCardScanItem(cardId, new ScanItem("acme.com", "Site", urlCode, "1.5 2.0 30.0 8.0\n4.0 5.0 6.0 7.0\n", true, 0.75f, 1, 2, 3, 4, 0));
        // A card may be linked to a folder id that has no folder row.
        store.moveCardToFolder(cardId, 997L);

        try (Cursor cards = store.getAllItems()) {
            assertEquals(1, cards.getCount());
            cards.moveToFirst();
            assertEquals(cardId, cards.getLong(cards.getColumnIndex("_id")));
            assertTrue(cards.getLong(cards.getColumnIndex("timestamp")) >= before);
            // A new card gets the same value for creation and modification time.
            assertEquals(cards.getLong(cards.getColumnIndex("timestamp")), cards.getLong(cards.getColumnIndex("modtimestamp")));
            // The defaults for a new card are first side, no other side (0) and manual status 0.
            assertEquals(1, cards.getInt(cards.getColumnIndex("is_first_side")));
            assertEquals(0, cards.getLong(cards.getColumnIndex("id_of_other_side")));
            assertEquals(0, cards.getInt(cards.getColumnIndex("manual_status")));
        }
        List<ScanItem> items = store.getCardScanItems(cardId);
        // Items come back in the order they were added.
        assertEquals(3, items.size());
        assertEquals(ScanItem.Type.OCRElementTypeFirstNameLastName, items.get(0).getType());
        assertEquals("Ann Lee", items.get(0).getData());
        assertTrue(items.get(0).getRects().isEmpty());
        assertEquals(ScanItem.Type.OCRElementTypeCity, items.get(1).getType());
        assertEquals(1, items.get(1).getAddressIndex());
        ScanItem url = items.get(2);
        assertEquals(ScanItem.Type.OCRElementTypeURL, url.getType());
        assertEquals("acme.com Site true 0.75 1 2 3 4", url.getData() + " " + url.getCustomLabel() + " " + url.isUserValidated() + " "
                + url.getConfidence() + " " + url.getBlock() + " " + url.getLine() + " " + url.getColumn() + " " + url.getPosition());
        assertEquals(2, url.getRects().size());
        Rect rect = url.getRects().get(0);
        assertEquals("1.5 2.0 30.0 8.0", rect.getX() + " " + rect.getY() + " " + rect.getWidth() + " " + rect.getHeight());
        assertEquals(7.0, url.getRects().get(1).getHeight(), 0);
        assertEquals(List.of(997L), folderIds(store.getFoldersByCard(cardId)));
    }

    @Test
    public void restoreWritesTheGivenIdsAndLinksCardsToSeveralFolders() {
        // Folder links are written before the card or the folders exist, and both links still read
        // back in the order they were written.
        store.moveCardToFolder(42, 3);
        store.moveCardToFolder(42, 4);
        // Folder id 3 is created twice. getFolders then returns a single row, named "Clients".
        store.createNewFolder(3, "Old", false);
        store.createNewFolder(3, "Clients", true);
        // Trace against the assertion below: id 42, timestamp 1000, false for is_first_side (read
        // as 0), modtimestamp 2000, other side 41. The status TRANSCRIPTION_STATUS_TRANSCRIBED is
        // read back as manual_status 5, and the notes text follows.
        store.createBizCardFromBackup(42, 1000L, false, 2000L, 41, BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED, "met at expo");
        // Maps web id 900 to local card 42; the lookups below use it in both directions.
        store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 900, 42);

        assertEquals(List.of(3L, 4L), folderIds(store.getFoldersByCard(42)));
        try (Cursor folders = store.getFolders()) {
            assertEquals(1, folders.getCount());
            folders.moveToFirst();
            assertEquals("Clients", folders.getString(folders.getColumnIndex("name")));
        }
        try (Cursor cards = store.getAllItems()) {
            cards.moveToFirst();
            assertEquals("42 1000 2000 41 0 5 met at expo", cards.getLong(cards.getColumnIndex("_id")) + " " + cards.getLong(cards.getColumnIndex("timestamp"))
                    + " " + cards.getLong(cards.getColumnIndex("modtimestamp")) + " " + cards.getLong(cards.getColumnIndex("id_of_other_side"))
                    + " " + cards.getInt(cards.getColumnIndex("is_first_side")) + " " + cards.getInt(cards.getColumnIndex("manual_status"))
                    + " " + cards.getString(cards.getColumnIndex("notes")));
        }
        assertEquals(900, store.getWebId(42));
        assertEquals(42, store.getLocalId(BizCardDataStore.WebIdObjectType.CARD, 900));
        // A card with no mapping gives web id 0.
        assertEquals(0, store.getWebId(41));
    }

    @Test
    public void transcriptionCountsFollowTheCardsStatuses() {
        // By the counts below, status 1 is pending, 5 is transcribed, and 0 counts as neither.
        int[] statuses = {0, 1, 5, 5};
        for (int i = 0; i < statuses.length; i++) {
            store.createBizCardFromBackup(i + 1, 0, true, 0, 0, statuses[i], null);
        }

        assertEquals(4, store.getNumberOfCards());
        assertEquals(2, store.getNumberOfTranscriptionCards(5));
        assertEquals(1, count(store.getTranscriptionPendingCards()));
        assertEquals(2, count(store.getTranscribedCards()));
        // True while at least one card is pending, here card 2 with status 1.
        assertTrue(store.isCardInTranscriptionStatus());

        // Restoring an existing id replaces that card rather than adding one: the total stays 4,
        // card 2 becomes transcribed, and no pending card is left.
        store.createBizCardFromBackup(2, 0, true, 0, 0, 5, null);
        assertEquals(4, store.getNumberOfCards());
        assertEquals(3, store.getNumberOfTranscriptionCards(5));
        assertFalse(store.isCardInTranscriptionStatus());
    }

    @Test
    public void clearPreviousUserCardsLeavesNothingBehind() {
        long cardId = store.createNewBizcard();
        store.addCardScanItem(cardId, new ScanItem("Ann Lee", ScanItem.Type.OCRElementTypeFirstNameLastName));
        store.moveCardToFolder(cardId, 997L);
        store.moveCardToFolder(cardId, 3);
        store.createNewFolder(3, "Clients", true);
        store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 900, cardId);
        store.setSugarExported(cardId, "s-1", "Contacts");
        assertTrue(store.isSugarExported(cardId));
        assertEquals("s-1 Contacts", store.getSugarId(cardId) + " " + store.getSugarType(cardId));

        // One call removes cards, scan items, folder links, folders, web-id mappings and export
        // marks; every check below reads one of those back as empty.
        store.clearPreviousUserCards();

        assertEquals(0, store.getNumberOfCards());
        assertEquals(0, count(store.getAllItems()));
        assertTrue(store.getCardScanItems(cardId).isEmpty());
        assertTrue(folderIds(store.getFoldersByCard(cardId)).isEmpty());
        assertEquals(0, count(store.getFolders()));
        assertEquals(0, store.getWebId(cardId));
        assertFalse(store.isSugarExported(cardId));
    }
}
