package app.diagnostics;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/// Keeps the player's current faults: the error lines logged since the faults were last reported
/// to the CMS, one per distinct code and reason, as the JSON list that reportFaults sends.
public class FaultManager {
    private static final Map<String, JSONObject> faults = new LinkedHashMap<>();
    private static boolean tracking = false;

    /// Starts fault tracking with an empty list.
    public static void init(Context context) {
        synchronized (faults) {
            faults.clear();
            tracking = true;
        }
    }

    /// Records a fault; a repeat of the same code and reason only updates its date.
    public static void record(String code, String reason) {
        synchronized (faults) {
            if (!tracking)
                return;
            try {
                JSONObject fault = new JSONObject();
                fault.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                fault.put("code", code);
                fault.put("reason", reason);
                faults.remove(code + "|" + reason);
                faults.put(code + "|" + reason, fault);
            } catch (Exception ignored) {
            }
        }
    }

    /// The current faults as a JSON list, "[]" when there are none.
    public static String getFaultsJson() {
        synchronized (faults) {
            return new JSONArray(faults.values()).toString();
        }
    }

    /// Forgets the current faults once they have been reported.
    public static void clearFaults() {
        synchronized (faults) {
            faults.clear();
        }
    }
}
