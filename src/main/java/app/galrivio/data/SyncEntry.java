/*
 * Represents one network endpoint for a given key, with its address, service name, a time value
 * and when it was last accessed, stored in the sync table and exchanged as JSON. loadEntries trims
 * rows not accessed for 48 hours, then returns the rest for one key ordered by time; touch
 * refreshes lastaccessed for an address so it survives that trim. The JSON names differ from the
 * column names (service_name against service, last_accessed against lastaccessed), and
 * toJsonPayload wraps a list in an object of type ENTRIES.
 */
package app.galrivio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.xmds.TaskDispatcher;

/// Encapsulates a SyncEntry recording a number of important fields.
public class SyncEntry {
    private final String TAG = "XFA:SyncEntry";
    public String ipAddress;
    public String serviceName;
    public String key;
    public long time;
    public long lastAccessed;

    public SyncEntry(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    public SyncEntry(String ipAddress, String serviceName, String key, long time, long lastAccessed) {
        this.ipAddress = ipAddress;
        this.serviceName = serviceName;
        this.key = key;
        this.time = time;
        this.lastAccessed = lastAccessed;
    }
    /**
     * Expects the field names written by toJsonObject; time and last_accessed are read as strings
     * and parsed, so numeric JSON values work, while a missing field throws JSONException and
     * non-numeric text throws NumberFormatException.
     */
    public SyncEntry(JSONObject json) throws JSONException {
        this.ipAddress = json.getString("ipAddress");
        this.serviceName = json.getString("service_name");
        this.key = json.getString("key");
        this.time = Long.parseLong(json.getString("time"));
        this.lastAccessed = Long.parseLong(json.getString("last_accessed"));
    }

    public static ArrayList<SyncEntry> loadEntries(Context context, String key) {
        ArrayList<SyncEntry> entries = new ArrayList<>();

        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getReadableDatabase();

            // Trimming first keeps entries idle for over 48 hours out of the result.
            trimInactive(context);

            String[] fields = {"ipaddress", "service", "key", "time", "lastaccessed"};
            String selection = "key = ?";
            String[] selectionArgs = { key };

            Cursor cursor = db.query("sync", fields, selection, selectionArgs, null, null, "time ASC");

            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
            // adds nothing.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                SyncEntry entry = new SyncEntry(cursor.getString(cursor.getColumnIndex("ipaddress")));
                entry.key = cursor.getString(cursor.getColumnIndex("key"));
                entry.serviceName = cursor.getString(cursor.getColumnIndex("service"));
                entry.time = cursor.getLong(cursor.getColumnIndex("time"));
                entry.lastAccessed = cursor.getLong(cursor.getColumnIndex("lastaccessed"));

                entries.add(entry);
            }

            cursor.close();
        } catch (Exception e) {
            // Errors are reported, and whatever entries were read before the failure are still
            // returned, possibly none.
            TaskDispatcher.reportError(new LogEntry(context, "XFA:SyncEntry", "loadSyncEntries: exception: " + e.getMessage()));
        }

        return entries;
    }
    /**
     * Sets lastaccessed to the current time on every row with this address; an unknown address
     * updates nothing.
     */
    public static void touch(Context context, String ipAddress) {
        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("lastaccessed", System.currentTimeMillis());

            String whereClause = "ipaddress = ?";
            String[] whereArgs = { ipAddress };

            db.update("sync", values, whereClause, whereArgs);
        } catch(Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "XFA:SyncEntry", "update: Cannot update " + ipAddress + ": " + e.getMessage()));
        }
    }
    /**
     * Keeps list order; any entry failing to convert aborts the whole array with JSONException.
     */
    public static JSONArray toJsonArray(ArrayList<SyncEntry> syncEntries) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (SyncEntry r : syncEntries) {
            jsonArray.put(r.toJsonObject());
        }

        return jsonArray;
    }
    public static JSONObject toJsonPayload(ArrayList<SyncEntry> syncEntries) throws JSONException {
        JSONObject jsonPayload = new JSONObject();
        jsonPayload.put("type", "ENTRIES");
        jsonPayload.put("entries", toJsonArray(syncEntries));

        return jsonPayload;
    }
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ipAddress", this.ipAddress);
        // A null or empty service name is sent as Unknown.
        jsonObject.put("service_name", Strings.isNullOrEmpty(this.serviceName) ? "Unknown" : this.serviceName);
        jsonObject.put("key", this.key);
        jsonObject.put("time", this.time);
        jsonObject.put("last_accessed", this.lastAccessed);

        return jsonObject;
    }
    public void save(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put("ipaddress", this.ipAddress);
            values.put("service", this.serviceName);
            values.put("key", this.key);
            values.put("time", this.time);
            values.put("lastaccessed", this.lastAccessed);

            SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();
            // service is UNIQUE, so saving an entry whose service name already exists replaces
            // that row instead of adding one.
            db.insertWithOnConflict("sync", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "XFA:SyncEntry", "commit: Cannot save " + this.serviceName + ": " + e.getMessage()));
        }
    }
    @Override
    public String toString() {
        try {
            return this.toJsonObject().toString();
        } catch (JSONException e) {
            // Falls back to the bare address if building the JSON fails.
            return this.ipAddress;
        }
    }
    private static void trimInactive(Context context) {
        // Wipe everything not touched in the last 48 hours
        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getReadableDatabase();
            // 48 hours is 172,800,000 ms, which still fits in an int before being subtracted from
            // the long clock.
            long inactive = System.currentTimeMillis() - (1000 * 3600 * 48);
            db.delete("sync", "lastaccessed < ?", new String[] { inactive + "" });
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "XFA:SyncEntry", "trimInactive: Cannot trim: " + e.getMessage()));
        }
    }
}
