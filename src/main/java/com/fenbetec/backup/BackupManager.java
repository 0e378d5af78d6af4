/*
 * Builds a backup archive of every stored card: a summary JSON with the card count and folder
 * list, one JSON file per card with its fields, folder links, export record and scan items, and
 * copies of each card's image and thumbnail. backup() writes all of these into the application's
 * backup directory. zipBackup() then packs that directory into a dated file under the app's files
 * directory, and the directory is deleted. The zipFile field is how zipBackup() hands its result
 * back to backup(), so zipping must finish before backup() returns. deSerializeRectangles() turns
 * rectangle beans back into text lines.
 */
package com.fenbetec.backup;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenbetec.BizCardDataStore;
import com.fenbetec.Rect;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackupManager {

    /**
     * Created lazily by getInstance(); every later call returns this same object.
     */
    public static BackupManager instance;
    /**
     * Set by zipBackup() to the archive it writes, and returned from backup(); null until a zip
     * has been attempted.
     */
    private File zipFile = null;

    public static BackupManager getInstance(){
        if(instance == null){
            instance = new BackupManager();
        }
        return instance;
    }

    /**
     * Top-level files become entries named by file name alone. A subdirectory's entries are
     * flattened to "dirName/child", one level deep. Any IOException is printed, ends the walk and
     * is thrown on.
     */
    private static void addDir(File dirObj, ZipOutputStream out) throws IOException {
        try {
            File[] files = dirObj.listFiles();
            // One buffer is reused for every file, and each read copies at most 1024 bytes into
            // the current entry.
            byte[] tmpBuf = new byte[1024];
            for (File file : files) {
                FileInputStream in = null;
                ZipEntry zipEntry = null;
                if (!file.isDirectory()) {
                    in = new FileInputStream(file);
                    zipEntry = new ZipEntry(file.getName());
                    out.putNextEntry(zipEntry);
                    int len;
                    while ((len = in.read(tmpBuf)) > 0) {
                        out.write(tmpBuf, 0, len);
                    }

                    in.close();
                    continue;
                }

                String DirName = file.getName();
                // The slash is added if missing, so a directory "images" holding "a.jpg" gives the
                // entry "images/a.jpg".
                if (!DirName.endsWith("/")) {
                    DirName = DirName + "/";
                }
                for (String fileName : file.list()) {
                    FileInputStream stream = new FileInputStream(file.getPath() + File.separator + fileName);
                    out.putNextEntry(new ZipEntry(DirName + fileName));
                    int length;

                    while ((length = stream.read(tmpBuf)) > 0) {
                        out.write(tmpBuf, 0, length);
                    }
                    stream.close();
                }
            }
            out.closeEntry();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies src to dst in a single channel transfer of src's whole size, but only when dst does
     * not yet exist; an existing dst is left untouched and nothing is copied. Both channels are
     * closed even if the transfer fails.
     */
    void copyFile(File src, File dst) throws IOException
    {
        if(!dst.exists()) {
            dst.createNewFile();

            FileChannel inChannel = null;
            FileChannel outChannel = null;

            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }

    /**
     * Clears the backup directory first, so files from an earlier run never reach the new zip. The
     * directory is removed again after zipping, leaving only the returned zip. An I/O error while
     * writing, copying or zipping is thrown, and no zip is returned.
     */
    public File backup() throws IOException {
        File backupDir = ScanBizCardApplication.getBackupDirectory();

        if (backupDir.exists()){
            deleteRecursive(backupDir);
            backupDir.mkdirs();
        } else {
            backupDir.mkdirs();
        }

        BizCardDataStore dataStore = ScanBizCardApplication.getInstance().getDataStore();

        //read all the metadata
        BackupSummaryBean backupSummary = new BackupSummaryBean();
        // Epoch milliseconds at the start of the backup.
        backupSummary.createdOn = System.currentTimeMillis();
        backupSummary.count = dataStore.getNumberOfCards();
        Cursor folders = dataStore.getFolders();
        // A null cursor is treated as no folders; each row gives one folder entry with its id and
        // name.
        while(folders != null && folders.moveToNext()){
            BackupSummaryBean.Folders folder = new BackupSummaryBean.Folders();
            folder.id = folders.getLong(folders.getColumnIndex("_id"));
            folder.name = folders.getString(folders.getColumnIndex("name"));
            backupSummary.folders.add(folder);
        }
        if(folders != null)
            folders.close();

        // Pretty-printed, with characters such as < and & written as they are rather than as
        // unicode escapes.
        Gson backupGson =  new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        // The summary goes to backup.json in the backup directory, beside the per-card files.
        String backupJson = backupGson.toJson(backupSummary);
        //write backup summary to storage
        writeBackupToLocalStorage(backupDir.getPath(),"backup.json",backupJson);

        // serializeSpecialFloatingPointValues lets NaN or infinite doubles, such as a confidence
        // or rectangle value, be written instead of making Gson throw.
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeSpecialFloatingPointValues()
                .create();
        // a loop over all database cards, each card needs to be added to a file
        Cursor cards = dataStore.getAllItems();
        // Each card row yields one JSON file named by its id: card 42 gives 42.json, plus copies
        // of 42.jpg and 42_thumbnail.jpg when those images exist.
        while(cards != null && cards.moveToNext()){
            CardSummaryBean cardSummary = new CardSummaryBean();
            long cardid = cards.getLong(cards.getColumnIndex("_id"));
            cardSummary.id = cardid;
            cardSummary.modifiedTimestamp = cards.getLong(cards.getColumnIndex("modtimestamp"));
            cardSummary.createdTimestamp = cards.getLong(cards.getColumnIndex("timestamp"));
            cardSummary.otherSideId = cards.getLong(cards.getColumnIndex("id_of_other_side"));
            // Only a stored value of exactly 1 counts as the first side; 0 or any other value
            // gives false.
            cardSummary.isFirstSide = cards.getInt(cards.getColumnIndex("is_first_side")) == 1;
            cardSummary.webSyncId = dataStore.getWebId(cardid);
            cardSummary.transcriptionStatus = cards.getInt(cards.getColumnIndex("manual_status"));
            cardSummary.notes = cards.getString(cards.getColumnIndex("notes"));
            // The card's folder ids come from a separate query; a null cursor leaves the list
            // empty.
            Cursor folderReference = dataStore.getFoldersByCard(cardid);
            List<Long> folderIds = new ArrayList<>();
            while(folderReference != null && folderReference.moveToNext()){
                folderIds.add(folderReference.getLong(folderReference.getColumnIndex("folderId")));
            }
            if(folderReference != null)
                folderReference.close();
            cardSummary.folderIds = folderIds;

            // export tags...
            boolean isExported = dataStore.isSugarExported(cardid);
            // Only cards marked as exported get an export entry, tagged "sugar" with the stored id
            // and type; other cards keep an empty exports list.
            if(isExported){
                CardSummaryBean.Exports exports = new CardSummaryBean.Exports();
                exports.exportType = "sugar";
                exports.id = dataStore.getSugarId(cardid);
                exports.value = dataStore.getSugarType(cardid);
                cardSummary.exports.add(exports);
            }

            // all scan items
            List<ScanItem> scanItems = dataStore.getCardScanItems(cardid);
            // each scan item represents an item in the card
            for (ScanItem scanItem : scanItems) {
                CardSummaryBean.Items item = new CardSummaryBean.Items();
                item.text = scanItem.getData();
                // Rectangles are copied into beans so they serialize as an array of objects with
                // x, y, width and height.
                item.rectangles = serializeRectangles(scanItem.getRects());
                item.confidence = scanItem.getConfidence();
                item.type = scanItem.getIntType();
                item.column = scanItem.getColumn();
                item.line = scanItem.getLine();
                item.position = scanItem.getPosition();
                item.block = scanItem.getBlock();
                item.customLabel = scanItem.getCustomLabel();
                item.userSaved = scanItem.isUserValidated();
                cardSummary.items.add(item);
            }
            String output = gson.toJson(cardSummary);
            writeBackupToLocalStorage(backupDir.getPath(),String.valueOf(cardid)+".json",output);

            // copy the image and its thumbnail to backup location...
            try {
                String imagePrimary = cardid+".jpg";
                String imageSecondary = cardid+"_thumbnail.jpg";
                // Images are read from the files folder under external storage; a missing image or
                // thumbnail is skipped without error.
                File originalImage = new File(ScanBizCardApplication.getExternalStorageDirectory(), "/files/"+imagePrimary);
                File originalThumbnail = new File(ScanBizCardApplication.getExternalStorageDirectory(), "/files/"+imageSecondary);
                File primaryDestination = new File(ScanBizCardApplication.getBackupDirectory(), imagePrimary);
                File secondaryDestination = new File(ScanBizCardApplication.getBackupDirectory(),imageSecondary);
                if (originalImage.exists()) {
                    copyFile(originalImage, primaryDestination);
                }
                if (originalThumbnail.exists()) {
                    copyFile(originalThumbnail, secondaryDestination);
                }
            }catch (IOException e){
                // A copy failure is printed and rethrown, which ends the backup before any zip is
                // made.
                e.printStackTrace();
                throw e;
            }
        }
        if(cards != null)
            cards.close();

        //ZIP everything....
        zipBackup();

        //clean up...
        if(backupDir.exists()) {
            // Reached only after zipBackup() succeeds; if zipping throws, the exception passes up
            // and the backup directory is left in place.
            deleteRecursive(backupDir);
        }
        // The zip written by zipBackup() in the app's files directory.
        return zipFile;
    }

    /**
     * getBytes() uses the platform default charset. A write error is printed and thrown.
     */
    private void writeBackupToLocalStorage(String backupDirPath, String fileName, String content) throws IOException {
        FileOutputStream fOut = null;
        try {
            File backupFile = new File(backupDirPath,fileName);
            fOut = new FileOutputStream(backupFile);
            // An existing file with the same name is overwritten, since FileOutputStream truncates
            // it on open.
            fOut.write(content.getBytes());
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (fOut != null)
                fOut.close();
        }
    }

    private void zipBackup() throws IOException {
        try {
            Calendar cal = Calendar.getInstance();
            // The archive is named by the current day only: sbc_backup_ plus eight digits for
            // year, month and day, plus .sbcbackup. A second backup on the same day therefore
            // deletes and replaces the first.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String backUpDateTime = sdf.format(cal.getTime());

            File backupDir = ScanBizCardApplication.getBackupDirectory();
            zipFile = new File(ScanBizCardApplication.getInstance().getFilesDir(), "sbc_backup_"+backUpDateTime+".sbcbackup");
            if (zipFile.exists()) {
                zipFile.delete();
            }
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(fos);
            // addDir() writes each file of the backup directory as an entry; closing the stream
            // then writes the zip's central directory.
            addDir(backupDir, out);
            // Complete the ZIP file
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial zip is not kept.
            zipFile.delete();
            throw e;
        }

    }

    //delete the directory and all the files inside it.
    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete() fails on a directory that is not empty.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Copies each Rect's position and size into a bean, keeping the list order; an empty list
     * gives an empty result.
     */
    private ArrayList<CardSummaryBean.Rectangles> serializeRectangles(List<Rect> rectangles){
        ArrayList<CardSummaryBean.Rectangles> rectList = new ArrayList<>();

        for(Rect r: rectangles){
            CardSummaryBean.Rectangles rect = new CardSummaryBean.Rectangles();
            rect.x = r.getX();
            rect.y = r.getY();
            rect.width = r.getWidth();
            rect.height = r.getHeight();
            rectList.add(rect);
        }

        return rectList;
    }

    /**
     * Writes one line per rectangle as x, y, width and height separated by spaces. A rectangle at
     * 1.0, 2.0 sized 3.0 by 4.0 becomes "1.0 2.0 3.0 4.0" followed by a newline. An empty list
     * gives an empty string.
     */
    String deSerializeRectangles(ArrayList<CardSummaryBean.Rectangles> rectList){
        StringBuilder rectString = new StringBuilder();
        for (CardSummaryBean.Rectangles rect : rectList) {
            rectString.append(rect.x);
            rectString.append(" ");
            rectString.append(rect.y);
            rectString.append(" ");
            rectString.append(rect.width);
            rectString.append(" ");
            rectString.append(rect.height);
            rectString.append("\n");
        }
        return rectString.toString();
    }
}
