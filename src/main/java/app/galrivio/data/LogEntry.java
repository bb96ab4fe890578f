package app.galrivio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.google.common.xml.XmlEscapers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.LogDispatcher;
import uk.org.galrivio.xmds.TaskDispatcher;

/// Encapsulates a log, recording a number of important fields.
public class LogEntry implements Runnable {
    public static int TYPE_ERROR = 1;
    public static int TYPE_AUDIT = 2;
    /**
     * Shared by all LogEntry instances, so only one thread at a time checks and resets the shared
     * cutoff.
     */
    private static final Object LOCK = new Object();

    private TaskDispatcher listener;
    private Thread thread;
    private Context context;
    private Date date;
    private String category;
    private String method;
    private String message;

    /**
     * Entries made without a type are stored as errors.
     */
    public LogEntry(Context context, String method, String message) {
        this.context = context;
        this.date = new Date();
        this.category = "error";
        this.method = method;
        this.message = message;
    }

    /**
     * Any type other than TYPE_ERROR is stored as "audit".
     */
    public LogEntry(Context context, int type, String method, String message) {
        this.context = context;
        this.date = new Date();
        this.category = type == TYPE_ERROR ? "error" : "audit";
        this.method = method;
        this.message = message;
    }

    private void write() {
        setThread(Thread.currentThread());

        // Audit entries are dropped unless audit logging is on; error entries pass this check.
        if (!AppSettings.isAuditLogging() && this.category.equals("audit"))
            return;

        // Don't try and write if our message is null
        if (Strings.isNullOrEmpty(message) || Strings.isNullOrEmpty(category))
            return;

        // Escape the message to clear up anything against XML standards
        message = XmlEscapers.xmlContentEscaper().escape(message);

        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();

            // Format a date string for the SQL insert
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ContentValues values = new ContentValues();
            values.put("dt", dateFormat.format(this.date));
            values.put("cat", this.category);
            values.put("method", this.method);
            values.put("message", this.message);

            // Inserted before the throttle check, so the count below includes this entry.
            db.insert("log", null, values);

            // Synchronise on the lock to prevent concurrent requests
            // As soon as we reach 500 logs, roll up the log submission (but only do this once a minute).
            synchronized (LOCK) {
                org.joda.time.LocalDateTime logCutoff = LogThrottle.getCutoff();

                if (logCutoff.isBefore(LocalDateTime.now().minusSeconds(60))) {
                    // Check the database size
                    long totalRecorded = LogThrottle.countLogs(context);

                    // If we are over the maximum, submit.
                    if (totalRecorded >= 500L || (totalRecorded > 0 && logCutoff.isBefore(LocalDateTime.now().minusMinutes(5)))) {
                        // true is passed only when the log table has reached 500 rows.
                        TaskDispatcher.submitLogDispatcher(new LogDispatcher(context, totalRecorded >= 500L));

                        // Reset the cutoff to now
                        LogThrottle.setCutoff(LocalDateTime.now());
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Returns the XML-escaped text once write has run.
     */
    public String getMessage() {
        return message;
    }
    public String getMethod() { return method; }

    public void setListener(TaskDispatcher listener) {
        this.listener = listener;
    }
    public boolean isError() { return category.equals("error"); }
    /**
     * setListener must be called before run, since this locks on the listener.
     */
    public void setThread(Thread t) {
        synchronized (listener) {
            thread = t;
        }
    }

    public void run() {
        write();
    }
}
