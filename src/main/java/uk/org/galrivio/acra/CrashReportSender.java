/*
 * Reports each crash as an error-type log entry: the crash data is turned into JSON text and
 * passed to the task dispatcher.
 */
package uk.org.galrivio.acra;

import android.content.Context;
import android.util.Log;

import app.galrivio.data.LogEntry;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Send crash reports to our server.
 */
public class CrashReportSender implements ReportSender {
    @Override
    public void send(Context context, CrashReportData crashReportData) {
        try {
            // Build up a log entry
            LogEntry logEntry = new LogEntry(context, LogEntry.TYPE_ERROR, "XFA:CmsSender", crashReportData.toJSON().toString());
            TaskDispatcher.reportErrorLogged(logEntry, false);

        } catch (Exception e) {
            // Any exception while building or dispatching the entry is caught and only logged
            // locally, so the sender itself never throws.
            Log.e("XFA:CmsSender", "Unable to report crash data.");
        }
    }
}
