/*
 * Holds the process-wide cutoff time that log writers compare against to space out log
 * submissions, plus a count of log rows. The cutoff is unset until first read, which puts it a
 * week in the past so the first check finds it stale.
 */
package app.galrivio.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.TaskDispatcher;

public class LogThrottle {
    private static LocalDateTime cutoff;

    public static LocalDateTime getCutoff() {
        if (cutoff == null)
            cutoff = LocalDateTime.now().minusWeeks(1);

        return cutoff;
    }

    public static long countLogs(Context context) {
        long totalRecorded = 0;

        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getReadableDatabase();
            totalRecorded = DatabaseUtils.queryNumEntries(db, "log");
        } catch (Exception e) {
            // A failed count is reported as a new error entry and treated as zero.
            TaskDispatcher.reportError(new LogEntry(context, "Log - getTotalRecorded", "Exception getting total recorded logs. E = " + e.getMessage()));
        }

        return totalRecorded;
    }

    public static void setCutoff(LocalDateTime date) {
        cutoff = date;
    }
}
