/*
 * Tracks which files the player holds on disk, and fetches, checks and prunes them. A single
 * instance, created and loaded on the first getInstance call, keeps a filename-to-MD5 table that
 * is serialized to the private file FILEMANAGER. A second table holds temporary entries that mark
 * files invalid until they are cleared. Downloads write into the directory chosen by getFile,
 * compare the MD5, then record the hash and save the table; a failure drops the table entry.
 * Static state also holds the latest required-file list and a pending count guarded by lock, and
 * reportMediaInventory sends that list to the server as XML.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.common.io.ByteSink;
import com.google.common.io.ByteSource;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.google.common.io.Resources;

import okio.BufferedSink;
import okio.Okio;

import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.CachedFile;
import uk.org.galrivio.xmds.TaskDispatcher;
import uk.org.galrivio.xmds.UuidGenerator;

public class FileManager {

    /**
     * Guards pendingCount and the swap of requiredFiles in setRequiredFiles, getPendingCount and
     * decrementPending; the static synchronized methods lock the class instead.
     */
    private static final Object lock = new Object();

    /**
     * Set by setRequiredFiles to the list object it is given, then read by reportMediaInventory
     * and getRequiredCount.
     */
    private static ArrayList<CachedFile> requiredFiles = new ArrayList<>();
    /**
     * Count of required files that were still invalid when the list was set, lowered by one on
     * each decrementPending call.
     */
    private static int pendingCount = 0;
    private static FileManager instance = null;
    private static final ArrayList<String> protectedFiles = new ArrayList<>();

    //a file to keep map of the files we have on disk, also if they are valid (md5 match)
    private Hashtable<String, String> fileTable = new Hashtable<>();

    // Temporary entries exclude files from validity checking until they are removed.
    private final Hashtable<String, String> tempTable = new Hashtable<>();

    /**
     * Layout id to duration, filled by putLayoutDuration and read by getLayoutDuration; unlike
     * fileTable it is kept only in memory.
     */
    private final Hashtable<Integer, Integer> layoutDurations = new Hashtable<>();
    /**
     * Keyed by code and valued by layout id, the reverse of putLayoutCode's argument order.
     */
    private final Hashtable<String, Integer> layoutCodes = new Hashtable<>();

    /**
     * Builds the inventory XML from requiredFiles and submits it through a client from
     * XmdsClientFactory; any failure, including client creation, becomes an error log entry
     * instead of being thrown.
     */
    public static void reportMediaInventory(Context context) {
        try {
            String fileInfo;
            XmdsBase xmds = XmdsClientFactory.createClient(context);
            String strHeader = "<files";

            // Only protocol version 3 gets the client type, version, code and MAC address
            // attributes; other versions get a bare files element.
            if (xmds.getVersion() != 3) {
                strHeader += ">";
            } else {
                strHeader += " clientType=\"android\"";
                strHeader += " clientVersion=\"" + AppState.getVersionName(context) + "\"";
                strHeader += " clientCode=\"" + AppState.getVersionCode(context) + "\"";
                strHeader += " macAddress=\"" + UuidGenerator.getDeviceMacAddress(context) + "\">";
            }

            fileInfo = strHeader;

            DateTimeFormatter timeFormatter =
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            for (CachedFile file : requiredFiles) {

                // lastChecked is a millisecond epoch value, printed in the device's default time
                // zone as yyyy-MM-dd HH:mm:ss; complete is 1 for valid files and 0 otherwise.
                DateTime fileCheckTime =
                    new DateTime(file.lastChecked);

                fileInfo += "<file type=\""    + file.type         + "\"" +
                    " id=\""      + file.id                         + "\"" +
                    " complete=\"" + (file.isValid ? "1" : "0")             + "\"" +
                    " lastChecked=\"" + timeFormatter.print(fileCheckTime) + "\"" +
                    " md5=\""     + file.md5      + "\" />";
            }

            fileInfo += "</files>";

            xmds.submitMediaInventory(fileInfo);
        } catch (Exception ex) {
            TaskDispatcher.reportError(new LogEntry(context, "XFA:FileManager",
                "Unable to report media inventory: " + ex.getMessage()));
        }
    }

    /**
     * Same as downloadResource with cleanup on, so a failure is recorded as a temp entry rather
     * than reported.
     */
    public static void saveRemoteResource(Context context, String filepath, String destpath) {
        downloadResource(context, filepath, destpath, true);
    }

    /**
     * Copies a URL's bytes to destpath in getFile's directory and records the file's MD5 without
     * comparing it to any expected value. On failure, isCleanupRequired chooses between an audit
     * log report and a temp entry keyed by the source URL, which makes isFileValid return false
     * for that key; either way destpath leaves the file table.
     */
    public static void downloadResource(Context context, String filepath, String destpath, boolean isCleanupRequired) {

        FileManager fileManager = FileManager.getInstance(context);

        try {

            File destinationFile = FileManager.getFile(context, destpath);

            ByteSource source = Resources.asByteSource(new URL(filepath));
            ByteSink sink = Files.asByteSink(destinationFile);

            ByteStreams.copy(source.openStream(), sink.openStream());

            // The hash comes from the written file, so the table reflects what is on disk.
            fileManager.putFile(destpath, CachedFile.md5Of(destinationFile));
        } catch (Exception ex) {
            if (isCleanupRequired) {
                fileManager.putTempEntry(filepath, "Exception: " + ex.getMessage());
            } else {
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "FileManager - Save Remote Resource",
                    "Unable to download: " + ex.getMessage()));
            }
            fileManager.removeFile(destpath);
        }
    }

    /**
     * Fetches one required file over HTTP into its storage path, resuming when downloadedBytes is
     * positive, and accepts it only if its MD5 matches resource.md5, ignoring case. A match sets
     * isValid, records the hash and saves the table. A mismatch or any exception removes the table
     * entry and logs an audit error, so the method never throws.
     */
    public static void downloadFile(Context context, CachedFile resource) {
        final FileManager fileManager = FileManager.getInstance(context);

        try {
            File file = getFile(context, resource.fileName);

            OkHttpClient client = AppState.createHttpClientBuilder()
                .retryOnConnectionFailure(true)
                .build();

            BufferedSink in;

            Request request;
            // Resume path: the appending sink keeps the existing bytes and the Range header asks
            // for the rest; e.g. downloadedBytes 4096 sends bytes=4096- and the new data lands
            // after byte 4095.
            if (resource.downloadedBytes > 0) {
                // Try and resume the download from where we were.
                in = Okio.buffer(Okio.appendingSink(file));
                // Identity encoding keeps the body uncompressed, so the received bytes line up
                // with the offset named in the Range header.
                request = new Request.Builder()
                    .url(resource.downloadUrl)
                    .header("Range", "bytes=" + resource.downloadedBytes + "-")
                    .header("Accept-Encoding", "identity") // Force no compression.
                    .header("Connection", "close")
                    .build();

            } else {
                // Download the file in it's entirety.
                in = Okio.buffer(Okio.sink(file));
                request = new Request.Builder()
                    .url(resource.downloadUrl)
                    .header("Connection", "close")
                    .build();
            }

            Response response = null;
            try {
                try {
                    // Transport failures and illegal-state errors are rewrapped as plain
                    // Exceptions so the outer catch logs them and drops the table entry.
                    response = client.newCall(request).execute();
                } catch (IOException ex2) {
                    TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "FileManager - Save Remote Resource",
                        "IOException downloading file, trace is: " + Log.getStackTraceString(ex2)));

                    throw new Exception("IOException, Cannot get response. " + ex2.getMessage());
                } catch (IllegalStateException ex) {
                    throw new Exception("IllegalStateException, Cannot get response. " + ex.getMessage());
                }

                // A resumed request must get 206 Partial Content; a 200 would resend the whole
                // file, and appending that would corrupt the data, so the partial file is deleted
                // and this attempt fails.
                if (resource.downloadedBytes > 0 && response.code() != 206) {
                    boolean isDeleted = file.delete();

                    throw new Exception("CMS Web Server does not support resuming partial downloads. Requested: "
                        + resource.downloadedBytes + ". Deleted = " + isDeleted);
                }

                // Any other non-2xx status, such as 404 or 500, fails the download, with the code
                // in the message.
                if (!response.isSuccessful()) {
                    throw new Exception("File not found. " + response.code());
                } else {
                    // Stream the download.
                    in.writeAll(response.body().source());
                    in.close();
                    response.body().close();
                }
            } catch (IOException ex) {
                // An IO error while streaming is logged with its stack trace, then rethrown with
                // the body's declared length, which is -1 when the length is unknown.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "FileManager - Save Remote Resource",
                    "IOException for [" + resource.fileName + "] trace: " + Log.getStackTraceString(ex)));

                throw new Exception("IO Exception copying byte stream. Response size = "
                    + (response != null ? response.body().contentLength() : "empty") + ". E = " + ex.getMessage());
            } finally {
                // Closes the body on every path, including the ones that throw.
                if (response != null) {
                    response.body().close();
                }
            }

            resource.isDownloading = false;

            // Successful download
            String actualMd5 = CachedFile.md5Of(file);
            // The hash is taken over the file on disk, so for a resumed download it covers the
            // earlier bytes and the new ones together.
            if (actualMd5.equalsIgnoreCase(resource.md5)) {
                resource.isValid = true;
                fileManager.putFile(resource.fileName, CachedFile.md5Of(file));
                fileManager.saveFileTable(context);
            } else {
                // A bad hash drops the table entry while the file stays on disk; isFileValid then
                // reports it invalid because no hash is recorded.
                fileManager.removeFile(resource.fileName);
                resource.isValid = false;

                throw new Exception("MD5 error for downloaded file"
                    + (resource.downloadedBytes > 0 ? " during range request" : "")
                    + ": "
                    + resource.fileName
                    + ". [Calculated: " + actualMd5 + "] [Xmds: " + resource.md5 + "]");
            }
        } catch (Exception ex) {
            fileManager.removeFile(resource.fileName);
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "FileManager - Save Remote Resource",
                "[" + resource.fileName + "] Unable to download: " + ex.getMessage()));
        }
    }

    /**
     * Replaces the required list and recounts pendingCount as the number of entries with isValid
     * false; e.g. five files with two already valid give 3, and an empty list gives 0.
     */
    public static void setRequiredFiles(ArrayList<CachedFile> dl) {
        synchronized (lock) {

            requiredFiles = dl;

            pendingCount = 0;

            //calc how many files need to be downloaded
            for (CachedFile cf : requiredFiles) {
                if (!cf.isValid) {
                    pendingCount++;
                }
            }
        }
    }

    /**
     * Extracts every entry of a zip into destination, creating directories as needed and
     * overwriting existing files. Each entry's path is resolved canonically and must equal
     * destination or lie under it, so a name such as ../../x aborts the whole extraction with an
     * IOException; entries written before that stay on disk.
     */
    public static void unzip(File file, File destination) throws IOException {
        // Open the file.
        ZipInputStream zipInputStream = new ZipInputStream(
            new BufferedInputStream(new FileInputStream(file)));
        try {
            // Create a buffer for reading the files.
            byte[] buf = new byte[8192];

            // The canonical form resolves .. segments and symbolic links, so the prefix test below
            // compares real locations.
            String destinationPath = destination.getCanonicalPath();

            // Loop over all of the files in the zip.
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Resolve the output path.
                File outputFile = new File(destination, zipEntry.getName());

                String outputPath = outputFile.getCanonicalPath();
                // Adding the separator stops a sibling such as /data/lib2 from passing as inside
                // /data/lib.
                if (!outputPath.equals(destinationPath)
                    && !outputPath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " +
                        zipEntry.getName());
                }

                // A directory entry needs itself created and a file entry needs its parent, since
                // a zip may list files without separate directory entries.
                File tempFile = (zipEntry.isDirectory()) ? outputFile : outputFile.getParentFile();

                if (!tempFile.isDirectory()) {
                    if (!tempFile.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " +
                            tempFile.getAbsolutePath());
                    }
                }

                if (zipEntry.isDirectory()) continue;

                FileOutputStream outputStream =
                    new FileOutputStream(outputFile);
                try {
                    // Loop and copy the data.
                    int len;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so this loop copies exactly one entry's data through the shared 8 KB buffer.
                    while ((len = zipInputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Restores the table from the serialized FILEMANAGER file, or starts empty if that file is
     * missing or unreadable. When storage is writable, each entry goes through isFileValid, which
     * drops entries whose file no longer exists. The table is saved again only if that removed
     * something.
     */
    private void loadFileTable(Context context) {
        try {
            FileInputStream fileIn =
                context.openFileInput("FILEMANAGER");

            ObjectInputStream in = new ObjectInputStream(fileIn);
            fileTable = (Hashtable) in.readObject();
            in.close();
            fileIn.close();
        } catch (Exception ex) {
            // Clear the table.
            fileTable.clear();
        }

        // With unwritable external storage, the loaded table is kept unchecked and unsaved.
        if (!isStorageWritable(context)) {
            return;
        }

        // Validate each file.
        int checkCount = fileTable.size();
        // Keys are copied first because isFileValid may remove from fileTable, and changing a
        // Hashtable while iterating its keySet makes the iterator throw
        // ConcurrentModificationException.
        ArrayList<String> checkKeys = new ArrayList<>();
        for (String key : fileTable.keySet()) {
            checkKeys.add(key);
        }

        for (String key : checkKeys) {
            isFileValid(context, key);
        }
        checkKeys.clear();

        // Write out new list of files.
        if (checkCount != fileTable.size()) {
            // Only removals can change the size here, so an unchanged size means there is nothing
            // new to save.
            saveFileTable(context);
        }
    }

    /**
     * Deletes children before their directory, since only an empty directory can be deleted, and
     * stops with FileNotFoundException at the first file that will not delete.
     */
    public static void deleteRecursive(File fileOrDirectory) throws FileNotFoundException {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        if (!fileOrDirectory.delete()) {
            throw new FileNotFoundException("Failed to delete file: " + fileOrDirectory);
        }
    }

    /**
     * Protected files always resolve under the app's internal files directory, even after storage
     * moves to the library path, which is why openFile and isFileValid still allow them when
     * external storage is unwritable.
     */
    public static File getFile(Context context, String filename) {
        // If storage is changed and it is not one of the protected files, use library path.
        if (AppSettings.isStorageLocationChanged() && !isProtectedFile(filename)) {
            return new File(AppSettings.getLibraryPath(), filename);
        } else {
            return new java.io.File(context.getFilesDir().getPath() + File.separator + filename);
        }
    }

    /**
     * Same choice as getFile, without the exception for protected files.
     */
    public static String getStorageDir(Context context) {
        return AppSettings.isStorageLocationChanged() ? AppSettings.getLibraryPath() : context.getFilesDir().getPath();
    }

    /**
     * Synchronized so concurrent first callers cannot create two instances; the table is loaded
     * once, using the context of whichever call comes first.
     */
    public static synchronized FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager();
            instance.loadFileTable(context);
        }
        return instance;
    }

    public static int getPendingCount() {
        synchronized (lock) {
            return pendingCount;
        }
    }

    public static String getStorageName() {
        return AppSettings.isStorageLocationChanged() ? "External Storage" : "Internal Storage";
    }

    public static String getStoragePath(Context context) {
        return AppSettings.isStorageLocationChanged() ? AppSettings.getLibraryPath() : context.getFilesDir().getPath();
    }

    public synchronized static int getRequiredCount() {
        return requiredFiles.size();
    }

    /**
     * Fills the fixed list on first use, and the class-level lock keeps two threads from filling
     * it at once; the match is exact and case-sensitive on the bare file name.
     */
    synchronized static boolean isProtectedFile(String fileName) {
        if (protectedFiles.size() == 0) {
            protectedFiles.add("0.xlf");
            protectedFiles.add("logo.png");
            protectedFiles.add("splash.png");
            protectedFiles.add("rf.xml");
            protectedFiles.add("schedule.xml");
            protectedFiles.add("version.json");
        }

        return protectedFiles.contains(fileName);
    }

    /**
     * Internal storage always counts as writable; after a move, the result depends on canWrite for
     * the library directory.
     */
    public synchronized static boolean isStorageWritable(Context context) {
        return (!AppSettings.isStorageLocationChanged() || new File(AppSettings.getLibraryPath()).canWrite());
    }

    /**
     * Deletes library files the caller did not list once they are over seven days old, or at once
     * when free disk is 10% or less, and removes them from the table. It first adds the player's
     * own files to the caller's list in place, so that list grows. Nothing happens when storage is
     * unwritable.
     */
    public static void tidyLibrary(Context context, ArrayList<String> libraryFiles) {
        FileManager fileManager = getInstance(context);
        File storagePath;

        if (!isStorageWritable(context)) {
            return;
        }

        // Add any files we know we need that are not in the files table.
        libraryFiles.add("XIBO");
        libraryFiles.add("FILEMANAGER");
        libraryFiles.add("schedule.xml");
        libraryFiles.add("rf.xml");
        libraryFiles.add("0.xlf");
        libraryFiles.add("logo.png");
        libraryFiles.add("splash.png");

        // JS included in layouts and managed by application - ignore.
        libraryFiles.add("legacy_jquery-cycle.min.js");
        libraryFiles.add("legacy_jquery.fittext.js");
        libraryFiles.add("legacy_jquery.marquee.js");
        libraryFiles.add("legacy_jquery.min.js");
        libraryFiles.add("legacy_xibo-text-render.js");

        // A replacement splash screen named in settings is also kept; an empty setting adds
        // nothing.
        if (!AppSettings.getSplashScreenReplacement().isEmpty()) {
            libraryFiles.add(AppSettings.getSplashScreenReplacement());
        }

        MemoryReport generalStats = MemoryReport.getFullReport(context);

        if (AppSettings.isStorageLocationChanged()) {
            storagePath = new File(AppSettings.getLibraryPath());
        } else {
            storagePath = context.getFilesDir();
        }

        File[] listFiles = storagePath.listFiles();
        for (File thisFile : listFiles) {
            if (!libraryFiles.contains(thisFile.getName())) {
                // 7*24*60*60*1000 is 604,800,000 ms; e.g. a file last modified eight days ago is
                // deleted, while a three-day-old one survives unless free space is at or below
                // 10%.
                if (thisFile.lastModified() + (7 * 24 * 60 * 60 * 1000) < System.currentTimeMillis() ||
                    generalStats.diskFreePercent <= 10.0) {
                    thisFile.delete();
                    fileManager.removeFile(thisFile.getName());

                    // if using HTZ then we also need to get rid of the extracted folder associated with the file
                    if (thisFile.getName().endsWith(".htz")) {
                        // The folder removed along with a .htz file is package_ plus the name
                        // without the extension; e.g. 12.htz goes with package_12.
                        File objFile = new File(storagePath.getPath() + File.separator + "package_" +
                            thisFile.getName().replace(".htz", ""));

                        if (objFile.exists() && objFile.isDirectory()) {
                            try {
                                deleteRecursive(objFile);
                            } catch (IOException ioe) {
                                // A folder that will not delete is logged, and the loop moves on
                                // to the next file.
                                TaskDispatcher.reportError(new LogEntry(context, "XFA:FileManager",
                                    "libraryTidy: Unable to delete packaged html folder " +
                                        thisFile.getName() + ", e: " + ioe.getMessage()));
                            }
                        }
                    }
                }
            }
        }
    }

    public static void decrementPending() {
        synchronized (lock) {
            pendingCount--;
        }
    }

    public void removeFile(String filename) {
        fileTable.remove(filename);
    }

    /**
     * Serializes the whole table to FILEMANAGER in app-private storage (mode 0 is private),
     * replacing the previous copy. An IOException is swallowed, so callers get no signal that the
     * write failed.
     */
    public void saveFileTable(Context context) {

        try {
            FileOutputStream fileOut =
                context.openFileOutput("FILEMANAGER", 0);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(fileTable);
            out.flush();
            out.close();
            fileOut.close();
        } catch (IOException ex) {

        }
    }

    /**
     * Changes stay in memory until saveFileTable is called.
     */
    public void putFile(String filename, String md5sum) {
        fileTable.put(filename, md5sum);
    }

    /**
     * The value only serves as a marker, e.g. an exception message; hasTempEntry checks for
     * presence, not content.
     */
    public void putTempEntry(String filename, String md5sum) {
        tempTable.put(filename, md5sum);
    }

    /**
     * Once cleared, isFileValid judges those files by the file table again.
     */
    public void clearTempEntries() {
        tempTable.clear();
    }

    /**
     * Copies a bundled asset into the internal files directory, whatever the storage setting, and
     * records its MD5; any failure drops the table entry.
     */
    public void copyAsset(Context context, String filename) {

        try {
            AssetManager am = context.getAssets();
            File fileout = context.getFileStreamPath(filename);

            InputStream in = am.open(filename);
            OutputStream out = Files.asByteSink(fileout).openStream();

            ByteStreams.copy(in, out);

            in.close();
            out.close();

            putFile(filename, CachedFile.md5Of(fileout));
        } catch (Exception ex) {
            removeFile(filename);
        }
    }

    /**
     * Returns the layout id stored for a code, or 0 when there is none; a null key makes Hashtable
     * throw NullPointerException, which also yields 0.
     */
    public int getLayoutIdForCode(String key) {
        try {
            if (layoutCodes.containsKey(key)) {
                return layoutCodes.get(key);
            }
        } catch (NullPointerException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Returns the stored duration for a layout id, or defaultDuration when none was put.
     */
    public int getLayoutDuration(int key, int defaultDuration) {

        try {
            if (layoutDurations.containsKey(key)) {
                return layoutDurations.get(key);
            }
        } catch (NullPointerException e) {
            return defaultDuration;
        }
        return defaultDuration;
    }

    /**
     * An empty string means no hash is recorded, and isFileValid treats that as a missing file.
     */
    public String getFileValue(String key) {

        String filevalue = fileTable.get(key);

        if (filevalue != null) {
            return filevalue;
        } else {
            return "";
        }
    }

    public Hashtable<String, String> getTempTable() {
        return tempTable;
    }

    /**
     * Any stored value counts, since a Hashtable cannot hold null values.
     */
    public boolean hasTempEntry(String key) {
        return tempTable.get(key) != null;
    }

    /**
     * Checks, in order, storage access, the temp marker, the recorded hash, and whether the file
     * exists. Only existence is tested, not content. A missing file also drops its table entry,
     * though the table is not saved here.
     */
    public synchronized boolean isFileValid(Context context, String filename) {
        if (!isStorageWritable(context) && !isProtectedFile(filename)) {
            return false;
        }

        // These remain invalid until removed.
        if (hasTempEntry(filename)) {
            return false;
        }

        String oldsum = getFileValue(filename);

        if (oldsum.equals("")) {
            return false;
        }

        File file = getFile(context, filename);

        if (file.exists()) {
            return true;
        } else {
            removeFile(filename);
            return false;
        }
    }

    /**
     * Opens the file at getFile's location; when external storage is unwritable, only protected
     * files may be opened, and any other file is reported and throws.
     */
    public FileInputStream openFile(Context context, String filename) throws FileNotFoundException {
        if (!isStorageWritable(context) && !isProtectedFile(filename)) {
            TaskDispatcher.reportError(new LogEntry(context.getApplicationContext(), "XFA:FileManager", "External Storage not present"));
            throw new FileNotFoundException("External Storage not present");
        }

        File file = getFile(context, filename);

        return new FileInputStream(file);
    }

    /**
     * Stored by code so getLayoutIdForCode can look up the id; a repeated code keeps the newest
     * id.
     */
    public void putLayoutCode(int layoutId, String code) {
        layoutCodes.put(code, layoutId);
    }

    public void putLayoutDuration(int layoutId, int duration) {
        layoutDurations.put(layoutId, duration);
    }
}
