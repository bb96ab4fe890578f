package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import uk.org.galrivio.player.FileManager;

/**
 * One entry of the required files list and the state of its local copy: whether it is valid and,
 * if not, from where its download goes on.
 */
public class CachedFile {
    /**
     * Bytes asked for in one getFile request (layouts are fetched whole).
     */
    private static final long CHUNK_SIZE = 1048576;

    private final Context context;

    public String type;
    /**
     * The id of the file in the required files list.
     */
    public String id;
    public String fileName;
    public String md5;
    /**
     * For download="http" files, the URL to fetch.
     */
    public String downloadUrl;
    public String regionId;
    public String mediaId;
    public int layoutId;
    public int updatedSeconds;
    public long size;
    public long downloadedBytes;
    public long chunkSize;
    public boolean isValid;
    /**
     * True while a download task for this file runs.
     */
    public boolean isDownloading;
    public boolean isHttpDownload;
    /**
     * Time of the last checkCache, in epoch milliseconds.
     */
    public long lastChecked;

    public CachedFile(Context context) {
        this.context = context;
    }

    /**
     * Works out whether the local copy is valid. If it is not, sets where the download starts:
     * after a partial file, or from 0 (any other copy is deleted), and the size of the next chunk.
     */
    public void checkCache() {
        lastChecked = System.currentTimeMillis();

        if (type.equals("resource")) {
            // Named as WebMedia names the cached widget HTML; valid if written after its update
            fileName = layoutId + "_" + regionId + "_" + mediaId + ".html";
            File file = FileManager.getFile(context, fileName);
            isValid = file.exists() && file.lastModified() >= updatedSeconds * 1000L;
            return;
        }

        FileManager fileManager = FileManager.getInstance(context);
        isValid = fileManager.isFileValid(context, fileName) && fileManager.getFileValue(fileName).equalsIgnoreCase(md5);
        if (isValid)
            return;

        // A file shorter than its size that never completed (not in the file table) is resumed
        File file = FileManager.getFile(context, fileName);
        if (file.exists() && file.length() < size && fileManager.getFileValue(fileName).isEmpty()) {
            downloadedBytes = file.length();
        } else {
            file.delete();
            downloadedBytes = 0;
        }

        chunkSize = type.equals("layout") ? size : Math.min(CHUNK_SIZE, size - downloadedBytes);
    }

    /**
     * Lower-case hex MD5 of a file's content.
     */
    public static String md5Of(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }

    /**
     * Digest of a required files or schedule answer, compared with the checksums the CMS sends at
     * registration: the lower-case hex MD5 of the UTF-8 text, as the CMS computes them.
     */
    public static String md5Of(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
