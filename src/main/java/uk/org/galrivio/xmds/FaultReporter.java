package uk.org.galrivio.xmds;

import android.content.Context;

import app.diagnostics.FaultManager;
import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsClientFactory;

/**
 * Sends the player's current faults to the CMS (SOAP reportFaults, XMDS 6 and later).
 */
public class FaultReporter {
    private final String tag = "XFA:FaultReporter";
    private final Context context;

    public FaultReporter(Context context) {
        this.context = context;
    }

    /**
     * Synchronous. Faults that the CMS accepted are cleared; older CMS versions refuse the call.
     */
    public void reportFaults() {
        try {
            String faults = FaultManager.getFaultsJson();
            if (XmdsClientFactory.createClient(context).reportFaults(faults)) {
                FaultManager.clearFaults();
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, tag, "reportFaults: " + e.getMessage()));
        }
    }
}
