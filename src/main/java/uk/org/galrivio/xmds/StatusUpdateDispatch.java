/*
 * Builds a JSON status payload and sends it to the server over XMDS when run. The payload comes
 * from a layout id, a single name/value pair, a memory report or a ready JSON object.
 * TaskDispatcher.submitStatusUpdate sets the dispatcher before queuing the task on its XMDS pool.
 * run then records its own thread under the dispatcher's lock, so setDispatcher must be called
 * before run. If a constructor fails, payload stays null and run returns without sending anything.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import org.json.JSONObject;

import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsClientFactory;
import uk.org.galrivio.player.MemoryReport;

public class StatusUpdateDispatch implements Runnable
{
    private final String logTag = "XFA:StatusUpdateDispatch";
    private Context context;
    private String payload;
    private TaskDispatcher dispatcher;
    private Thread thread;

    /**
     * Delegates to the name/value constructor with key currentLayoutId and the id as text, so 42
     * becomes "42".
     */
    public StatusUpdateDispatch(Context c, int currentLayoutId)
    {
        this(c, "currentLayoutId", "" + currentLayoutId);
    }

    public void setDispatcher(TaskDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    public void setThread(Thread thread)
    {
        synchronized (this.dispatcher)
        {
            this.thread = thread;
        }
    }

    /**
     * Sends the status payload over XMDS in the background.
     */
    @Override
    public void run()
    {
        if (Strings.isNullOrEmpty(payload))
            return;
        try
        {
            this.setThread(Thread.currentThread());
            // Returns without sending while AppSettings reports a changed server configuration.
            if( AppSettings.isServerConfigChanged() ) return;
            XmdsClientFactory.createClient( this.context).notifyStatus(payload);
        }
        catch(Exception e)
        {
            // Failures from building the client or sending are reported as log entries instead of
            // being thrown, so the executor thread carries on.
            TaskDispatcher.reportError(new LogEntry(this.context, logTag + " - Run", e.getMessage()));
        }
    }

    public StatusUpdateDispatch(Context c, MemoryReport report)
    {
        this.context = c;
        try
        {
            // If toJson throws, payload stays null and run sends nothing.
            payload = report.toJson().toString();
        }
        catch(Exception e)
        {
            TaskDispatcher.reportError(new LogEntry(c, LogEntry.TYPE_AUDIT, logTag, e.getMessage()));
        }
    }

    public StatusUpdateDispatch(Context c, String name, String value)
    {
        this.context = c;
        try
        {
            JSONObject body = new JSONObject();
            // The caller's pair goes in first, so a name of packageName or applicationName is
            // replaced by the later puts.
            body.put(name , value);
            body.put("packageName", AppState.getPackageName(c));
            body.put("applicationName", AppState.getAppLabel(c));
            payload = body.toString();
        }
        catch(Exception e)
        {
            TaskDispatcher.reportError(new LogEntry(c, LogEntry.TYPE_AUDIT, logTag, e.getMessage()));
        }
    }

    public StatusUpdateDispatch(Context c, JSONObject report)
    {
        this.context = c;
        payload = report.toString();
    }
}
