/*
 * Holds the shared cutoff time that stat writers check before queueing a submission, and counts
 * stat rows ready to send. Which rows count depends on the aggregation level setting: individual
 * counts all rows, daily counts rows whose todt is before today's midnight, and any other value
 * counts rows ending before the current hour began.
 */
package app.galrivio.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

public class StatThrottle {
    private static LocalDateTime cutoff;
    private static DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public static LocalDateTime getCutoff() {
        if (cutoff == null)
            cutoff = LocalDateTime.now().minusWeeks(1);

        return cutoff;
    }

    public static long countStats(Context context) {
        String aggregationLevel = AppSettings.getAggregationLevel();

        if (aggregationLevel.equalsIgnoreCase("individual"))
            return countAllStats(context);

        DateTime date = DateTime.now();

        if (aggregationLevel.equalsIgnoreCase("daily")) {
            date = date.withTimeAtStartOfDay();
        } else {
            // At 14:37:22 the bound is 14:00:00 once formatted, since the pattern drops
            // milliseconds.
            date = date.withMinuteOfHour(0).withSecondOfMinute(0);
        }

        String[] selectionArgs = { date.toString(format) };

        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getReadableDatabase();
            // todt is compared as text, which orders correctly because rows are written with the
            // same fixed-width pattern.
            return DatabaseUtils.queryNumEntries(db, "stat", "todt < ?", selectionArgs);
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "Stat - getTotalRecorded", "Exception getting total recorded stats. E = " + e.getMessage()));
        }

        // A failed query is reported and yields 0, so no submission is triggered.
        return 0;
    }

    public static long countAllStats(Context context) {
        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getReadableDatabase();
            return DatabaseUtils.queryNumEntries(db, "stat");
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "Stat - getTotalRecorded", "Exception getting total recorded stats. E = " + e.getMessage()));
        }

        return 0;
    }

    public static void setCutoff(LocalDateTime date) {
        cutoff = date;
    }
}
