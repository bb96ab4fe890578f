package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.xml.XmlEscapers;

import java.util.Random;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.galrivio.data.LogEntry;
import app.galrivio.data.LogThrottle;
import app.galrivio.data.XiboDatabase;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;

/**
 * Sends the log table to the CMS (SOAP submitLog), the twin of StatsDispatcher for stats: marks a
 * batch of rows with a processing id, sends them and deletes them, or unmarks them on error.
 */
public class LogDispatcher implements Runnable
{
    private final Context context;
    private final int processingId = new Random().nextInt(600) + 20;
    private final boolean retry;
    private TaskDispatcher logger;
    private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public LogDispatcher(Context context)
    {
        this(context, false);
    }

    public LogDispatcher(Context context, boolean retry)
    {
        this.context = context;
        this.retry = retry;
    }

    public void setLogger(TaskDispatcher logger)
    {
        this.logger = logger;
    }

    /**
     * Synchronous call to send one batch of logs: 50 rows, or 300 if we are retrying.
     */
    public void sendLogs() {
        try {
            ContentValues values = new ContentValues();
            values.put("processing", this.processingId);

            String where = "_id IN (SELECT _id FROM log WHERE ifnull(processing, 0) = 0 ORDER BY _id LIMIT ?)";
            String[] params = { (retry) ? "300" : "50" };

            SQLiteDatabase db = XiboDatabase.getInstance(this.context).getWritableDatabase();

            if (db.update("log", values, where, params) <= 0) {
                // Nothing to send
                return;
            }

            final String[] selectArgs = { "" + this.processingId };

            // The message was escaped as element text when it was written; the rest is escaped here
            final StringBuilder logs = new StringBuilder();
            logs.append("<logs>");

            Cursor cursor = db.rawQuery("SELECT dt, cat, method, message FROM log WHERE processing = ? ORDER BY _id", selectArgs);
            while (cursor.moveToNext()) {
                logs.append("<log date=\"" + XmlEscapers.xmlAttributeEscaper().escape(cursor.getString(0)) + "\" "
                        + "category=\"" + XmlEscapers.xmlAttributeEscaper().escape(cursor.getString(1)) + "\">"
                        + "<method>" + XmlEscapers.xmlContentEscaper().escape(cursor.getString(2)) + "</method>"
                        + "<message>" + cursor.getString(3) + "</message>"
                        + "</log>");
            }
            cursor.close();

            logs.append("</logs>");

            // Dispatch and delete the records we marked
            XmdsBase client = XmdsClientFactory.createClient(this.context);
            client.submitLog(logs.toString());
            db.delete("log", "processing = ?", selectArgs);

            // Record the time of this dispatch in the log throttle.
            LogThrottle.setCutoff(LocalDateTime.now());

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_ERROR, "XFA:LogDispatch", "send: Error dispatching " + e.getMessage()));

            try {
                // Unlock on error
                ContentValues values = new ContentValues();
                values.put("processing", 0);

                final String[] selectArgs = { "" + this.processingId };

                SQLiteDatabase db = XiboDatabase.getInstance(this.context).getWritableDatabase();
                db.update("log", values, "processing = ?", selectArgs);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs sendLogs once, or three times 10 s apart when retrying, unless XMDS asked us to back off.
     */
    @Override
    public void run()
    {
        if (XmdsBase.isLogBackingOff()) {
            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, "XFA:LogDispatch", "run: XMDS has told us to back-off until " + XmdsBase.getLogBackOffUntil().toString(this.dateFormatter)));
            return;
        }

        if (this.retry) {
            int tries = 3;
            while (tries > 0) {
                this.sendLogs();

                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    break;
                }

                tries--;
            }
        } else {
            // Only send once
            this.sendLogs();
        }
    }
}
