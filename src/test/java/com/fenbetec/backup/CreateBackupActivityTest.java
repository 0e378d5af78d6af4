/*
 * Checks the backup flow end to end. makeCards seeds the data store and image folder with a
 * two-sided card, and the backup screen's button starts CreateBackupActivity. The test then opens
 * the single zip it finds in the Drive folder and compares each entry with the seeded data, and
 * finally checks that the screen shows the new backup date and size. Each test points the Drive
 * folder at a fresh TemporaryFolder through a system property. makeCards, run and readZip are
 * static so that RestoreBackupActivityTest can reuse them.
 */
package com.fenbetec.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.Formatter;
import android.widget.TextView;

import com.elrito.SigCapTestSupport;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.R;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.google.android.gms.drive.Drive;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CreateBackupActivityTest {

    /**
     * A new, empty folder for each test; setUp makes it the Drive root, so listFiles sees only
     * what this test's backup wrote.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @Before
    public void setUp() {
        SigCapTestSupport.resetStatics();
        // Drive.folder reads this property on every getDriveClient and getDriveResourceClient call
        // and falls back to "drive" under the files directory when it is absent, so setting it
        // routes every Drive read and write into the temporary folder.
        System.setProperty(Drive.FOLDER_PROPERTY, drive.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // System properties last for the whole JVM, so leaving it set would point later Drive
        // calls at a folder the rule has already deleted.
        System.clearProperty(Drive.FOLDER_PROPERTY);
    }

    /**
     * A front side with two items, in folder 7 and folder 997, with a web id, a Sugar export and
     * both images, and its back side (id front + 1). Returns the front's id.
     */
    static long makeCards() throws IOException {
        BizCardDataStore store = ScanBizCardApplication.getInstance().getDataStore();
        long front = store.createNewBizcard();
        store.setTranscriptionStatus(front, BizCardDataStore.TRANSCRIPTION_STATUS_PENDING);
        // The back side gets the explicit id front + 1, created 1000, modified 2000, not a first
        // side, linked to front, and a note; the zip test later expects exactly these values in
        // (front + 1).json.
        store.createBizCardFromBackup(front + 1, 1000, false, 2000, front, BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED, "met at fair");
        // Rectangles are two lines of four floats each; the test expects deSerializeRectangles on
        // the backed-up value to return this string exactly, trailing newline included.
        store.addCardScanItem(front, new ScanItem("Ann Lee", "Boss", 1, "10.0 20.0 30.0 40.0\n1.5 2.5 3.5 4.5\n", true, 0.75f, 1, 2, 3, 4, 0));
        store.addCardScanItem(front, new ScanItem("ann@example.com", ScanItem.Type.OCRElementTypeEmailWork));
        store.createNewFolder(7, "Clients", true);
        store.moveCardToFolder(front, 7);
        // The card ends up in both folders, and its JSON is expected to list folderIds [7, 997].
        // Only folder 7 is created with createNewFolder, so backup.json is expected to list that
        // folder alone.
        store.moveCardToFolder(front, 997);
        store.insertLocalId(BizCardDataStore.WebIdObjectType.CARD, 5001, front);
        store.setSugarExported(front, "sug-1", "Contacts");
        // Only the front gets images, so the zip should hold exactly two image entries and none
        // for the back side.
        File images = ScanBizCardApplication.getSDFilesDirectory();
        images.mkdirs();
        Files.write(new File(images, front + ".jpg").toPath(), "front image".getBytes());
        Files.write(new File(images, front + "_thumbnail.jpg").toPath(), "front thumbnail".getBytes());
        return front;
    }

    /**
     * Runs a GDriveActivity started with this intent until it finishes.
     */
    static void run(Class<? extends GDriveActivity> type, Intent intent) {
        // setup() takes the activity through create, start and resume; its work goes on in
        // background tasks, so await polls isFinishing instead of returning right away.
        GDriveActivity activity = Robolectric.buildActivity(type, intent).setup().get();
        SigCapTestSupport.await(activity::isFinishing);
    }

    static Map<String, String> readZip(File file) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        // Each entry is read whole into memory and decoded as UTF-8; the TreeMap keys are entry
        // names in sorted order.
        try (ZipFile zip = new ZipFile(file)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                entries.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void backupLeavesOneZipOnDriveAndTheScreenShowsIt() throws IOException {
        long front = makeCards();
        ActivityController<BackupRestoreActivity> screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup();
        long start = System.currentTimeMillis();

        screen.get().findViewById(R.id.settingsBackup).performClick();
        // Robolectric records started activities without launching them, so the captured intent is
        // checked and then replayed through run.
        Intent intent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(CreateBackupActivity.class.getName(), intent.getComponent().getClassName());
        run(CreateBackupActivity.class, intent);

        File[] onDrive = drive.getRoot().listFiles();
        // Built with the same date pattern when the assertion runs, so it matches only if the
        // backup ran on the same calendar day.
        String name = "sbc_backup_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".sbcbackup";
        assertEquals(1, onDrive.length);
        assertEquals(name, onDrive[0].getName());
        // The second test shows BackupManager writes the zip under this name in the files
        // directory; after the upload no copy may remain there.
        assertFalse(new File(ScanBizCardApplication.getInstance().getFilesDir(), name).exists());
        Map<String, String> zip = readZip(onDrive[0]);
        // An exact key set: the summary, one JSON per card side and the two front images; any
        // extra or missing entry fails.
        assertEquals(new HashSet<>(Arrays.asList("backup.json", front + ".json", (front + 1) + ".json", front + ".jpg", front + "_thumbnail.jpg")), zip.keySet());
        assertEquals("front image", zip.get(front + ".jpg"));
        assertEquals("front thumbnail", zip.get(front + "_thumbnail.jpg"));

        BackupSummaryBean summary = new Gson().fromJson(zip.get("backup.json"), BackupSummaryBean.class);
        assertEquals(1, summary.folders.size());
        assertEquals(7, summary.folders.get(0).id);
        assertEquals("Clients", summary.folders.get(0).name);
        CardSummaryBean card = new Gson().fromJson(zip.get(front + ".json"), CardSummaryBean.class);
        assertEquals(Arrays.asList(7L, 997L), card.folderIds);
        assertEquals(5001, card.webSyncId);
        assertEquals(BizCardDataStore.TRANSCRIPTION_STATUS_PENDING, card.transcriptionStatus);
        assertEquals("sug-1 Contacts sugar", card.exports.get(0).id + " " + card.exports.get(0).value + " " + card.exports.get(0).exportType);
        assertEquals(2, card.items.size());
        CardSummaryBean.Items item = card.items.get(0);
        assertEquals("Ann Lee Boss 1 0.75 true 1 2 3 4", item.text + " " + item.customLabel + " " + item.type + " " + item.confidence + " " + item.userSaved
                + " " + item.block + " " + item.line + " " + item.column + " " + item.position);
        assertEquals("10.0 20.0 30.0 40.0\n1.5 2.5 3.5 4.5\n", BackupManager.getInstance().deSerializeRectangles(item.rectangles));
        CardSummaryBean back = new Gson().fromJson(zip.get((front + 1) + ".json"), CardSummaryBean.class);
        assertEquals("1000 2000 false " + front + " 5 met at fair", back.createdTimestamp + " " + back.modifiedTimestamp + " " + back.isFirstSide + " "
                + back.otherSideId + " " + back.transcriptionStatus + " " + back.notes);

        // The screen is expected to refresh its labels on resume, so a pause and resume makes it
        // show the backup just made.
        screen.pause().resume();
        long date = SharePrefsDataProvider.getInstance().getBackupDate();
        // The date must fall between the moment before the click and now, which shows this backup
        // wrote it.
        assertTrue(date >= start && date <= System.currentTimeMillis());
        assertEquals("Last backup: " + new SimpleDateFormat("MMM dd, yyyy hh:mm a", Locale.US).format(date),
                ((TextView) screen.get().findViewById(R.id.backupDate)).getText().toString());
        TextView size = screen.get().findViewById(R.id.backupSize);
        // The expected text uses the Drive file's length, formatted by the platform's short file
        // size formatter for the screen's context.
        assertEquals("Backup size: " + Formatter.formatShortFileSize(screen.get(), onDrive[0].length()), size.getText().toString());
        assertTrue(size.isShown());
    }

    @Test
    public void backupFailsWhenItsZipCannotBeWritten() {
        String name = "sbc_backup_" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".sbcbackup";
        // A non-empty directory now sits at the zip's path, so the zip cannot be created as a
        // regular file there; backup() is called directly and must throw IOException.
        new File(ScanBizCardApplication.getInstance().getFilesDir(), name + "/in the way").mkdirs();

        assertThrows(IOException.class, BackupManager.getInstance()::backup);
    }
}
