/*
 * Runs one download on a worker thread for TaskDispatcher, either fetching a layout/region/media
 * resource through the XMDS client and writing it to fileName, or fetching a path through
 * FileManager. When a CachedFile is attached, run flags it as downloading and, for resources,
 * marks it valid after a successful write. Afterwards it decrements FileManager's pending count,
 * and once that count reaches zero it reports the media inventory and posts a ScheduleUpdateEvent.
 * setQueue must be called before run, since setThread locks on the queue.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import de.greenrobot.event.EventBus;

import app.galrivio.data.LogEntry;
import app.messages.LayoutModifiedEvent;
import app.messages.ScheduleUpdateEvent;
import app.zalsanex.soap.XmdsClientFactory;
import uk.org.galrivio.player.FileManager;

public class ResourceDownloader implements Runnable
{
    private final String tag = "XFA:RetrieveRemoteResource";
    private final Context context;

    // Either provide a path or a layout/region/media ID
    private String path;
    private int layoutId;
    private String regionId;
    private String mediaId;

    private final String fileName;
    private CachedFile requiredFile;
    /**
     * Set only by the id-based constructors; it selects the XMDS resource branch in run.
     */
    private boolean remote = false;

    private TaskDispatcher queue;
    private Thread thread;

    public ResourceDownloader(Context context, String path, String fileName)
    {
        this.context = context;
        this.path = path;
        this.fileName = fileName;
    }
    public ResourceDownloader(Context context, int layoutId, String regionId, String mediaId, String fileName)
    {
        this.context = context;
        this.remote = true;
        this.layoutId = layoutId;
        this.regionId = regionId;
        this.mediaId = mediaId;
        this.fileName = fileName;
    }

    public ResourceDownloader(Context context, CachedFile file, String path, String fileName)
    {
        this(context, path, fileName);
        this.setRequiredFile(file);
    }

    public ResourceDownloader(Context context, CachedFile file, int layoutId, String regionId, String mediaId, String fileName)
    {
        this(context, layoutId, regionId, mediaId, fileName);
        this.setRequiredFile(file);
    }

    public void setQueue(TaskDispatcher queue)
    {
        this.queue = queue;
    }

    public boolean isRemote() { return this.remote; }
    public boolean hasRequiredFile() { return (this.requiredFile != null); }

    public void setThread(Thread t)
    {
        // With no queue set this throws a NullPointerException, which run's outer catch logs
        // before the finishing steps still run.
        synchronized (this.queue) {
            this.thread = t;
        }
    }

    public void setRequiredFile(CachedFile file)
    {
        this.requiredFile = file;
    }

    /**
     * Synchronous run method.
     */
    @Override
    public void run()
    {
        try {
            this.setThread(Thread.currentThread());

            // Flag the required file while the download runs
            if (this.requiredFile != null)
                this.requiredFile.isDownloading = true;

            // Perform the download
            if (this.remote) {
                // The flag is cleared as soon as the response arrives, before the write, so a
                // failed write still counts as finished for the layout event below, while isValid
                // is set only after the write succeeds.
                try {
                    // Get the resource
                    String response = XmdsClientFactory.createClient(this.context).getResource(this.layoutId, this.regionId, this.mediaId);

                    // The resource has been received, so clear the flag
                    if (this.requiredFile != null)
                        this.requiredFile.isDownloading = false;

                    // Save the response to a file and update validity
                    com.google.common.io.Files.write(response.getBytes(), FileManager.getFile(this.context, this.fileName));

                    if (this.requiredFile != null)
                        this.requiredFile.isValid = true;
                } catch (Exception e) {
                    // Resource errors are logged here, so the finishing steps after the outer try
                    // still run.
                    TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, this.tag, "Unable to get: " + this.fileName + ". E = " + e.getMessage()));
                }
            } else if (this.requiredFile != null) {
                // Download using the details of the required file
                FileManager.downloadFile(this.context, this.requiredFile);
            } else {
                // With neither ids nor a CachedFile this is a plain save of path to fileName, and
                // no pending count is touched.
                FileManager.saveRemoteResource(this.context, this.path, this.fileName);
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.context, "RetrieveRemoteResource - Run", e.getMessage()));
        }

        // Pending bookkeeping and events happen only for downloads that carry a CachedFile, and
        // they run whether or not the download succeeded.
        if (this.requiredFile != null) {
            // If the flag has been cleared and the expire modified layouts setting is on,
            // announce the updated layout
            if (!this.requiredFile.isDownloading) {
                // LayoutModifiedEvent is posted only when something cleared isDownloading during
                // the download, the expire-modified-layouts setting is on and the file is a
                // layout; in this class only the remote branch clears the flag. A non-numeric id
                // is ignored.
                try {
                    if (AppSettings.isExpireModifiedLayouts() && this.requiredFile.type.equals("layout"))
                        EventBus.getDefault().post(new LayoutModifiedEvent(Integer.parseInt(this.requiredFile.id)));
                } catch (NumberFormatException ignored) {
                }
            }

            // Clear the flag
            this.requiredFile.isDownloading = false;

            // We have finished a download, so remove 1 from the pending count
            FileManager.decrementPending();

            // Using <= 0 rather than == 0 still fires the inventory report and schedule update if
            // the count has gone below zero.
            if (FileManager.getPendingCount() <= 0) {
                // Update Inventory
                FileManager.reportMediaInventory(this.context);

                EventBus.getDefault().post(new ScheduleUpdateEvent());
            }
        }
    }
}
