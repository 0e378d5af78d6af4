/*
 * Checks restore from the Drive folder. A backup made with CreateBackupActivityTest's helpers is
 * restored through RestoreBackupActivity, and the store and image folder are compared with their
 * earlier state through dump. Other tests cover a restore started from the settings screen after
 * the data changed, a newest Drive file that is no backup, and a truncated zip. The Drive picker
 * takes the most recently modified file in the folder, so each test chooses what restore reads by
 * what it puts there and when.
 */
package com.fenbetec.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.elrito.SigCapTestSupport;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.google.android.gms.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RestoreBackupActivityTest {

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so these fields are read again for every
     * test.
     */
    private final ScanBizCardApplication app = ScanBizCardApplication.getInstance();
    private final BizCardDataStore store = app.getDataStore();
    private final File images = ScanBizCardApplication.getSDFilesDirectory();

    @Before
    public void setUp() {
        SigCapTestSupport.resetStatics();
        System.setProperty(Drive.FOLDER_PROPERTY, drive.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(Drive.FOLDER_PROPERTY);
    }

    /**
     * Everything the store reads back, card by card, and the card images by name.
     */
    private String dump() throws IOException {
        // Two dumps are equal only if the cursors return rows in the same order; images are listed
        // sorted by name through the TreeMap.
        StringBuilder out = new StringBuilder(rows(store.getFolders()));
        Cursor cards = store.getAllItems();
        while (cards.moveToNext()) {
            long id = cards.getLong(0);
            // Each card line starts with its folder rows and web id, so changes in folder
            // membership or web id show up even when the card row itself is unchanged.
            out.append("\ncard ").append(rows(store.getFoldersByCard(id))).append(store.getWebId(id));
            for (int i = 0; i < cards.getColumnCount(); i++) {
                out.append(' ').append(cards.getString(i));
            }
            for (ScanItem item : store.getCardScanItems(id)) {
                out.append("\n ").append(item.getData()).append(item.getCustomLabel()).append(item.getIntType()).append(item.getRectsText())
                        .append(item.isUserValidated()).append(item.getConfidence()).append(item.getBlock()).append(item.getLine())
                        .append(item.getColumn()).append(item.getPosition());
            }
        }
        cards.close();
        Map<String, String> files = new TreeMap<>();
        // The image directory must exist here; makeCards creates it, and listFiles would otherwise
        // return null.
        for (File file : images.listFiles()) {
            files.put(file.getName(), new String(Files.readAllBytes(file.toPath())));
        }
        return out.append(files).toString();
    }

    /**
     * Flattens all rows into one string, each column followed by a space; folder 7 named "Clients"
     * with flag 1 gives "7 Clients 1 ". The cursor is closed afterwards.
     */
    private static String rows(Cursor cursor) {
        StringBuilder out = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                out.append(cursor.getString(i)).append(' ');
            }
        }
        cursor.close();
        return out.toString();
    }

    @Test
    public void backupSurvivesItsRoundTrip() throws IOException {
        CreateBackupActivityTest.makeCards();
        String before = dump();
        CreateBackupActivityTest.run(CreateBackupActivity.class, new Intent(app, CreateBackupActivity.class));

        // With the cards cleared and the images deleted, everything the second dump sees must have
        // come from the zip.
        store.clearPreviousUserCards();
        for (File file : images.listFiles()) {
            file.delete();
        }
        CreateBackupActivityTest.run(RestoreBackupActivity.class, new Intent(app, RestoreBackupActivity.class));

        assertEquals(before, dump());
    }

    @Test
    public void restoreFromTheScreenReplacesTheCurrentCards() throws IOException {
        long front = CreateBackupActivityTest.makeCards();
        CreateBackupActivityTest.run(CreateBackupActivity.class, new Intent(app, CreateBackupActivity.class));
        // Each change after the backup is missing from the zip: a new card with web id 6001,
        // folder 8 holding the front, and a new or changed image.
        long extra = store.createNewBizcard();
        store.createNewFolder(8, "Later", false);
        store.moveCardToFolder(front, 8);
        store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 6001, extra);
        Files.write(new File(images, extra + ".jpg").toPath(), "extra image".getBytes());
        Files.write(new File(images, front + ".jpg").toPath(), "changed image".getBytes());

        BackupRestoreActivity screen = Robolectric.setupActivity(BackupRestoreActivity.class);
        screen.findViewById(R.id.settingsRestore).performClick();
        // Confirms the restore dialog; idling the main looper runs the work the click posted,
        // which starts the restore activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreateBackupActivityTest.run(RestoreBackupActivity.class, shadowOf(screen).getNextStartedActivity());

        // Only the two backed-up sides remain. The extra card has no web id, folder 8 is gone, the
        // front is back in folders 7 and 997 only, the extra image is deleted and the front image
        // has its original content again.
        assertEquals(2, store.getNumberOfCards());
        assertEquals(0, store.getWebId(extra));
        assertEquals("7 Clients 1 ", rows(store.getFolders()));
        assertEquals("7 997 ", rows(store.getFoldersByCard(front)));
        assertFalse(new File(images, extra + ".jpg").exists());
        assertEquals("front image", new String(Files.readAllBytes(new File(images, front + ".jpg").toPath())));
    }

    @Test
    public void restoreChangesNothingWhenTheNewestFileIsNoBackup() throws IOException {
        CreateBackupActivityTest.makeCards();
        String before = dump();
        // The Drive folder is still empty, so pickFile fails with FileNotFoundException, and the
        // test expects no toast at all.
        CreateBackupActivityTest.run(RestoreBackupActivity.class, new Intent(app, RestoreBackupActivity.class));
        assertNull(ShadowToast.getLatestToast());

        File notes = drive.newFile("notes.txt");
        // A plain text file is now the only and newest file, and the test expects the
        // invalid-backup message.
        CreateBackupActivityTest.run(RestoreBackupActivity.class, new Intent(app, RestoreBackupActivity.class));
        assertEquals(app.getString(R.string.invalid_backup), ShadowToast.getTextOfLatestToast());

        // A directory named like a backup, made one second newer than notes.txt so that pickFile
        // chooses it; openFile's FileInputStream fails on a directory, and the reading-problem
        // message is expected.
        drive.newFolder("broken.sbcbackup").setLastModified(notes.lastModified() + 1000);
        CreateBackupActivityTest.run(RestoreBackupActivity.class, new Intent(app, RestoreBackupActivity.class));
        assertEquals(app.getString(R.string.problem_reading_backup), ShadowToast.getTextOfLatestToast());
        // None of the three runs changed the store or the images.
        assertEquals(before, dump());
    }

    @Test
    public void restoreKeepsTheCardsWhenTheBackupIsCutShort() throws IOException {
        CreateBackupActivityTest.makeCards();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("1.json"));
            // One entry of 4096 zero bytes; keeping only the first 40 bytes of the zip cuts it off
            // inside that entry's data.
            zip.write(new byte[4096]);
        }
        Files.write(drive.newFile("sbc_backup_1.sbcbackup").toPath(), Arrays.copyOf(bytes.toByteArray(), 40));

        CreateBackupActivityTest.run(RestoreBackupActivity.class, new Intent(app, RestoreBackupActivity.class));

        assertEquals(app.getString(R.string.problem_reading_backup), ShadowToast.getTextOfLatestToast());
        // Both sides from makeCards are expected to survive the failed read.
        assertEquals(2, store.getNumberOfCards());
    }
}
