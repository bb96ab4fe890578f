package uk.org.galrivio.xmds;

import android.content.Context;

import app.messages.LayoutModifiedEvent;
import app.messages.ScheduleUpdateEvent;
import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

import org.ksoap2.SoapFault;

import uk.org.galrivio.player.FileManager;

/**
 * Downloads one CachedFile chunk by chunk, appending to its local file. It then checks the MD5 and
 * updates the file table and the pending count.
 */
public class FileDownloadTask implements Runnable {
    private final String tag = "XFA:GetFile";
    private Context context;
    private CachedFile task;
    private TaskDispatcher monitor;
    private Thread workerThread;

    public FileDownloadTask(Context context, CachedFile cachedFile) {
        this.context = context;
        task = cachedFile;
    }

    /**
     * Sizes are in bytes. For example, with size 2500 and chunkSize 1000, the offsets are 0,
     * 1000 and 2000, and the last chunk shrinks to 500. At 3000 downloaded bytes, which is not
     * below 2500, isValid ends the loop.
     */
    private void advanceChunk() {
        // layouts are fetched in a single request
        if (task.type.equals("layout")) {
            task.isValid = true;
        } else {
            task.downloadedBytes += task.chunkSize;

            // update efficient download chunk size
            if (task.size > task.downloadedBytes) {
                long remaining = task.size - task.downloadedBytes;
                if (remaining < task.chunkSize) {
                    task.chunkSize = remaining;
                }
            } else {
                task.isValid = true;
            }
        }
    }

    /**
     * Version 3 clients are sent the file name; other versions are sent the id.
     */
    private void downloadChunk() throws Exception {
        final XmdsBase client = XmdsClientFactory.createClient(context);

        String fileId = "";
        if (client.getVersion() == 3) {
            fileId = task.fileName;
        } else {
            fileId += task.id;
        }

        byte[] fileData = client.getFileData(
                fileId,
                task.type,
                task.downloadedBytes,
                task.chunkSize
        );

        // An empty reply throws and ends the loop. Otherwise the offset would advance past bytes
        // that were never written.
        if (fileData.length == 0) {
            throw new Exception("Empty response from web service");
        }

        // Append mode means each chunk lands at the correct offset only if the file already holds
        // exactly downloadedBytes bytes.
        try (FileOutputStream fos = new FileOutputStream(FileManager.getFile(context, task.fileName), true)) {
            fos.write(fileData);
        }
    }

    public void setMonitor(TaskDispatcher monitor) {
        this.monitor = monitor;
    }

    /**
     * setMonitor must be called before run. Synchronizing on a null monitor throws.
     */
    public void setWorkerThread(Thread thread) {
        synchronized (monitor) {
            workerThread = thread;
        }
    }

    @Override
    public void run() {
        setWorkerThread(Thread.currentThread());
        // isDownloading stays true only while this run is active. It is cleared before the MD5 check
        // and again on every exit path.
        task.isDownloading = true;
        try {
            // loops until file download is completed
            while (!task.isValid) {
                downloadChunk();
                advanceChunk();
            }
            // complete
            {
                task.isDownloading = false;
                // check MD5
                final File f = FileManager.getFile(context, task.fileName);
                String calculateMd5 = CachedFile.md5Of(f);
                FileManager fm = FileManager.getInstance(context);
                // The comparison is case-insensitive, since the calculated and server hex digests
                // may differ in case.
                if (calculateMd5.equalsIgnoreCase(task.md5)) {
                    task.isValid = true;
                    fm.putFile(task.fileName, task.md5);
                } else {
                    String msg = "MD5 error for downloaded file: " + task.fileName
                            + ". [Calculated: " + calculateMd5
                            + "] [Xmds: " + task.md5
                            + "]";
                    TaskDispatcher.reportError(new LogEntry(context,
                            LogEntry.TYPE_AUDIT, tag, msg));
                    // On a mismatch the file entry is removed and the task is left invalid.
                    fm.removeFile(task.fileName);
                    task.isValid = false;
                }
                // update file table on disk
                fm.saveFileTable(context);
            }
        } catch (SoapFault ex) {
            // SOAP faults are logged without the audit type; every other failure is logged as
            // audit.
            TaskDispatcher.reportError(new LogEntry(context, tag, ex.getMessage()));
        } catch (Exception ex) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, tag, ex.getMessage()));
        }

        // The layout id is the file id. A non-numeric id posts nothing.
        if (AppSettings.isExpireModifiedLayouts() && task.type.equals("layout")) {
            try {
                EventBus.getDefault().post(new LayoutModifiedEvent(Integer.parseInt(task.id)));
            } catch (NumberFormatException ignore) {

            }
        }

        // The pending count drops on every outcome, including failures. The task that brings it to
        // zero or below reports the media inventory.
        task.isDownloading = false;
        FileManager.decrementPending();
        if (FileManager.getPendingCount() <= 0) {
            FileManager.reportMediaInventory(context);
            EventBus.getDefault().post(new ScheduleUpdateEvent());
        }
    }
}
