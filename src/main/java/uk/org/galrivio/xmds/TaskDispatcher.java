/*
 * Routes background work onto three thread pools held by one shared instance: XMDS network tasks,
 * database work (log entries, stat records, cleaners, commands) and file work. Each static submit
 * method first attaches the instance to the task as its listener, logger, queue or monitor, then
 * queues the task. Network submissions are silently dropped when Xibo.isEnabled() is false. File
 * tasks and downloads that need a required file throw InvalidLayoutException instead, so the
 * caller learns the content cannot be fetched. The pending counts add running and queued tasks.
 */
package uk.org.galrivio.xmds;

import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.error.InvalidLayoutException;
import app.galrivio.data.LogCleaner;
import app.galrivio.data.LogEntry;
import app.galrivio.data.StatCleaner;
import app.galrivio.data.StatRecord;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.player.Xibo;

public class TaskDispatcher
{

    /**
     * Created eagerly when the class loads; the private constructor makes every caller share these
     * pools.
     */
    private static TaskDispatcher instance = new TaskDispatcher();
    private final ThreadPoolExecutor xmdsExecutor;
    private final ThreadPoolExecutor dbExecutor;
    private final ThreadPoolExecutor fileExecutor;

    private TaskDispatcher()
    {
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Runnable> fileQueue = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Runnable> dbQueue = new LinkedBlockingQueue<>();
        // With an unbounded LinkedBlockingQueue the pool only adds threads beyond the core size
        // when the queue is full, which never happens. So each pool runs at most 2 threads, and
        // the maximum of 4 and the keep-alive apply only to threads above core.
        this.xmdsExecutor  = new ThreadPoolExecutor(
                2,
                4,
                1, TimeUnit.MINUTES,
                queue,
                new ThreadFactoryBuilder()
                        .setNameFormat("xmds-mgr-%d")
                        .build());

        // Same shape as the XMDS pool but with a two-minute keep-alive.
        this.dbExecutor  = new ThreadPoolExecutor(
                2,
                4,
                2, TimeUnit.MINUTES,
                dbQueue,
                new ThreadFactoryBuilder()
                        .setNameFormat("db-mgr-%d")
                        .build());
        this.fileExecutor = new ThreadPoolExecutor(
                2,
                4,
                1, TimeUnit.MINUTES,
                fileQueue,
                new ThreadFactoryBuilder()
                        .setNameFormat("file-mgr-%d")
                        .build());
    }

    public static int getXmdsPendingCount()
    {
        // For example, 2 running plus 3 waiting gives 5; the two reads are separate, so the sum is
        // only a snapshot.
        return instance.xmdsExecutor.getActiveCount() + instance.xmdsExecutor.getQueue().size();
    }

    public static int getFilePendingCount()
    {
        return instance.fileExecutor.getActiveCount() + instance.fileExecutor.getQueue().size();
    }

    public static void submitLogCleaner(LogCleaner logCleaner)
    {
        logCleaner.setListener(instance);
        instance.dbExecutor.execute(logCleaner);
    }

    public static void submitStatCleaner(StatCleaner statCleaner)
    {
        statCleaner.setListener(instance);
        instance.dbExecutor.execute(statCleaner);
    }

    public static void submitCommand(RunnableCommand runnableCommand)
    {
        runnableCommand.setLogger(instance);
        instance.dbExecutor.execute(runnableCommand);
    }

    public static void reportError(LogEntry entry)
    {
        // Delegates with Android logging turned on.
        reportErrorLogged(entry, true);
    }

    public static void reportErrorLogged(LogEntry entry, boolean log)
    {
        // Entries with a null or empty message are dropped, neither logged nor stored.
        if (Strings.isNullOrEmpty(entry.getMessage()))
            return;

        // Only entries that report isError go to logcat, tagged with the entry's method.
        if (log && entry.isError())
        {
            Log.e(entry.getMethod(), entry.getMessage());
        }
        entry.setListener(instance);
        // The entry is itself the Runnable, stored from the database pool.
        instance.dbExecutor.execute(entry);
    }

    public static void submitLogDispatcher(LogDispatcher logDispatcher)
    {
        // Dropped without notice while XMDS is unavailable; the same rule guards status,
        // screenshot and stats submissions.
        if (!Xibo.isEnabled())
            return;
        logDispatcher.setLogger(instance);
        instance.xmdsExecutor.execute(logDispatcher);
    }

    public static void submitStatusUpdate(StatusUpdateDispatch statusDispatcher)
    {
        if (!Xibo.isEnabled())
            return;
        statusDispatcher.setDispatcher(instance);
        instance.xmdsExecutor.execute(statusDispatcher);
    }

    public static void submitScreenShotTask(ScreenShotTask task)
    {
        if (!Xibo.isEnabled())
            return;
        task.setQueue(instance);
        instance.xmdsExecutor.execute(task);
    }

    public static void submitStatRecord(StatRecord task)
    {
        // Stat records are discarded while statistics are disabled.
        if (!AppSettings.isStatsEnabled())
            return;
        task.setListener(instance);
        instance.dbExecutor.execute(task);
    }

    public static void submitStatsDispatcher(StatsDispatcher statsDispatcher)
    {
        if (!Xibo.isEnabled())
            return;
        statsDispatcher.setQueue(instance);
        instance.xmdsExecutor.execute(statsDispatcher);
    }

    public static void submitFileTask(FileDownloadTask task) throws InvalidLayoutException
    {
        // Unlike the other XMDS submissions this throws, so the caller can treat the content as
        // unobtainable.
        if(!Xibo.isEnabled())
            throw new InvalidLayoutException("XMDS unavailable");
        task.setMonitor(instance);
        instance.fileExecutor.execute(task);
    }

    public static void submitRequest(ResourceDownloader downloader) throws InvalidLayoutException
    {
        // Only downloads that need a required file fail when XMDS is unavailable; the others are
        // still queued.
        if (downloader.hasRequiredFile() && !Xibo.isEnabled())
            throw new InvalidLayoutException("XMDS unavailable");

        downloader.setQueue(instance);
        // Remote downloads use the XMDS pool and the rest use the file pool.
        if (downloader.isRemote())
            instance.xmdsExecutor.execute(downloader);
        else
            instance.fileExecutor.execute(downloader);
    }
}
