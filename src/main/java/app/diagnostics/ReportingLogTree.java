package app.diagnostics;

import android.content.Context;
import android.util.Log;

import app.galrivio.data.LogEntry;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/// The planted log sink that reports: error lines go to the log table (and are recorded as current
/// faults); other lines, except trace, go there as audit lines while audit logging is on.
public class ReportingLogTree extends Logger.Tree {
    /// Set while this thread reports a line, so a line logged on the way is not reported again.
    private static final ThreadLocal<Boolean> reporting = new ThreadLocal<>();

    private final Context context;

    public ReportingLogTree(Context context) {
        this.context = context;
    }

    @Override
    public void log(int priority, String tag, String message) {
        boolean error = priority >= Log.ERROR;
        if (Boolean.TRUE.equals(reporting.get()) || (!error && (priority < Log.DEBUG || !AppSettings.isAuditLogging())))
            return;

        reporting.set(true);
        try {
            if (error)
                FaultManager.record(tag, message);
            // Logger has already written the line to logcat
            TaskDispatcher.reportErrorLogged(new LogEntry(context, error ? LogEntry.TYPE_ERROR : LogEntry.TYPE_AUDIT, tag, message), false);
        } finally {
            reporting.set(false);
        }
    }
}
