package uk.org.galrivio.xmds;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import app.galrivio.data.Engagement;
import app.galrivio.data.LogEntry;
import app.galrivio.data.StatRecord;
import app.galrivio.data.StatThrottle;
import app.galrivio.data.XiboDatabase;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;

public class StatsDispatcher implements Runnable
{
    private final Context context;
    private final int processingId = new Random().nextInt(600) + 20;
    private final boolean retry;
    private TaskDispatcher queue;
    private final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public StatsDispatcher(Context context)
    {
        this.context = context;
        this.retry = false;
    }

    public StatsDispatcher(Context context, boolean retry)
    {
        this.context = context;
        this.retry = retry;
    }

    private void appendAggregatedStats(StringBuilder stats, Cursor cursor, boolean daily) {
        HashMap<String, StatRecord> aggregated = new HashMap<>();

        while (!cursor.isAfterLast()) {
            // Store details from this record
            // Start with the fromDt
            String fromDate = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDate = cursor.getString(cursor.getColumnIndex("todt"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            int scheduleId = cursor.getInt(cursor.getColumnIndex("scheduleid"));
            int layoutId = cursor.getInt(cursor.getColumnIndex("layoutid"));
            String mediaId = cursor.getString(cursor.getColumnIndex("mediaid"));
            String tag = cursor.getString(cursor.getColumnIndex("tag"));
            String engagementsJson = cursor.getString(cursor.getColumnIndex("engagements"));

            // Parse the from and to date
            LocalDateTime parsedFromDt = LocalDateTime.parse(fromDate, this.dateFormatter);
            LocalDateTime parsedToDt = LocalDateTime.parse(toDate, this.dateFormatter);

            int diff = Seconds.secondsBetween(parsedFromDt, parsedToDt).getSeconds();

            // Construct new from/to date
            LocalDateTime newFromDt;
            LocalDateTime newToDt;

            if (daily) {
                newFromDt = parsedFromDt.withTime(0, 0, 0, 0);
                newToDt = parsedFromDt.plusDays(1).withTime( 0, 0, 0, 0);
            } else {
                newFromDt = parsedFromDt.withMinuteOfHour(0).withSecondOfMinute(0);
                newToDt = parsedFromDt.plusHours(1).withMinuteOfHour(0).withSecondOfMinute(0);
            }

            // Use the rounded period unless the original todt is after its end.
            if (!parsedToDt.isAfter(newToDt)) {
                parsedFromDt = newFromDt;
                parsedToDt = newToDt;
            }

            // Key for this period
            String key = layoutId + type + scheduleId + tag + mediaId + parsedFromDt.toString(this.dateFormatter) + parsedToDt.toString(this.dateFormatter);
            StatRecord record = null;

            if (aggregated.containsKey(key)) {
                record = aggregated.get(key);
            }

            if (record == null) {
                if (type.equals("layout")) {
                    // Layout Stat
                    record = new StatRecord(context, scheduleId, layoutId);
                } else if (type.equals("media")) {
                    // Media Stat
                    record = new StatRecord(context, scheduleId, layoutId, mediaId);
                } else {
                    // Any other stat, identified by its tag
                    record = new StatRecord(context, tag);
                }

                record.setFromDate(parsedFromDt);
                record.setToDate(parsedToDt);
                aggregated.put(key, record);
            }

            // Record this engagement
            record.recordEngagement(diff);

            // Does this aggregated record have any engagements that we need to collate?
            if (!Strings.isNullOrEmpty(engagementsJson)) {
                try {
                    Gson gson = new Gson();

                    java.lang.reflect.Type arrayListType = new TypeToken<ArrayList<Engagement>>(){}.getType();
                    ArrayList<Engagement> incomingEngagements = gson.fromJson(engagementsJson, arrayListType);

                    // Process all engagements.
                    for (Engagement incomingEngagement : incomingEngagements) {
                        // Have we seen this tag before?
                        boolean tagFound = false;
                        for (Engagement existingEngagement : record.getEngagements()) {
                            if (existingEngagement.tag.equals(incomingEngagement.tag)) {
                                // Increment count and duration by the amounts incoming
                                existingEngagement.duration = existingEngagement.duration + incomingEngagement.duration;
                                existingEngagement.count = existingEngagement.count + incomingEngagement.count;
                                tagFound = true;
                            }
                        }

                        if (!tagFound) {
                            // Add this Engagement to our list.
                            record.addEngagement(incomingEngagement);
                        }
                    }

                } catch (Exception e) {
                    // Engagement Error
                    TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()));
                }
            }

            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();

        // Use the hash map to output Stats XML
        for (Map.Entry<String, StatRecord> item : aggregated.entrySet()) {
            item.getValue().appendXml(stats, true);
        }

        aggregated.clear();
    }

    private void appendIndividualStats(StringBuilder stats, Cursor cursor) {
        while (!cursor.isAfterLast()) {
            StringBuilder engagementXml = new StringBuilder();
            boolean hasEngagement = false;

            try {
                String engagementsJson = cursor.getString(cursor.getColumnIndex("engagements"));

                if (!Strings.isNullOrEmpty(engagementsJson)) {
                    engagementXml.append("<engagements>");

                    Gson gson = new Gson();

                    java.lang.reflect.Type arrayListType = new TypeToken<ArrayList<Engagement>>(){}.getType();
                    ArrayList<Engagement> engagements = gson.fromJson(engagementsJson, arrayListType);

                    // Process all engagements.
                    for (Engagement engagement : engagements) {
                        engagementXml.append("<engagement tag=\"" + engagement.tag
                                + "\" count=\"" + engagement.count
                                + "\" duration=\"" + engagement.duration + "\"></engagement>");
                    }

                    engagementXml.append("</engagements>");
                    hasEngagement = true;
                }

            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_ERROR, "XFA:StatsDispatch", "Error processing engagements: " + e.getMessage()));
            }

            // Add record to the request
            // Start with the fromDt
            String fromDate = cursor.getString(cursor.getColumnIndex("fromdt"));
            String toDate = cursor.getString(cursor.getColumnIndex("todt"));

            // Parse the from and to date
            LocalDateTime parsedFromDt = LocalDateTime.parse(fromDate, this.dateFormatter);
            LocalDateTime parsedToDt = LocalDateTime.parse(toDate, this.dateFormatter);

            int diff = Seconds.secondsBetween(parsedFromDt, parsedToDt).getSeconds();

            // Construct the XML element
            stats.append("<stat "
                    + "type=\"" + cursor.getString(cursor.getColumnIndex("type")) + "\" "
                    + "fromdt=\"" + fromDate + "\" "
                    + "todt=\"" + toDate + "\" "
                    + "layoutid=\"" + cursor.getInt(cursor.getColumnIndex("layoutid")) + "\" "
                    + "scheduleid=\"" + cursor.getInt(cursor.getColumnIndex("scheduleid")) + "\" "
                    + "mediaid=\"" + cursor.getString(cursor.getColumnIndex("mediaid")) + "\" "
                    + "tag=\"" + cursor.getString(cursor.getColumnIndex("tag")) + "\" "
                    + "duration=\"" + diff + "\" "
                    + "count=\"1\">"
                    + ((hasEngagement) ? engagementXml.toString() : "")
                    + "</stat>");

            cursor.moveToNext();
        }

        // Close the cursor
        cursor.close();
    }

    public void setQueue(TaskDispatcher queue)
    {
        this.queue = queue;
    }

    /**
     * Synchronous call to send an XMDS stat packet.
     */
    public void sendStats() {
        if (!AppState.checkLicensed(this.context))
            return;

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        try {
            // First we mark the oldest X records that are not being processed
            // with our processing id
            ContentValues values = new ContentValues();
            values.put("processing", this.processingId);

            // We only want to send X stats at a time based on the aggregation level
            String aggregationLevel = AppSettings.getAggregationLevel();
            String limit = "50";
            String where = "_id IN (SELECT _id FROM stat WHERE ifnull(processing, 0) = 0 ";
            ArrayList<String> params = new ArrayList<>();

            if (aggregationLevel.equalsIgnoreCase("individual")) {
                // Send 50, or 300 if we are retrying
                limit = (retry) ? "300" : "50";
            } else if (aggregationLevel.equalsIgnoreCase("daily")) {
                // Only send records which are before the start of today
                limit = "86400";
                where += " AND todt < ? ";

                params.add(DateTime.now()
                        .withTimeAtStartOfDay()
                        .toString(formatter));

            } else {
                // Hourly or non-sensical value
                // Only records which are before the beginning of this hour.
                limit = (retry) ? "86400" : "3600";
                where += " AND todt < ? ";

                params.add(DateTime.now()
                        .withMinuteOfHour(0)
                        .withSecondOfMinute(0)
                        .toString(formatter));
            }

            where += " ORDER BY _id LIMIT ?)";
            params.add(limit);

            SQLiteDatabase db = XiboDatabase.getInstance(this.context).getReadableDatabase();

            int updateCount = db.update("stat", values, where, params.toArray(new String[0]));

            if (updateCount <= 0) {
                // We didn't get any records back.
                return;
            }

            String query = "SELECT type, fromdt, todt, layoutid, scheduleid, mediaid, engagements, tag";
            query += " FROM stat";

            // Read back the rows we updated
            final String[] selectArgs = new String[1];
            selectArgs[0] = "" + this.processingId;

            query += " WHERE processing = ?";

            // Order by FromDt ASC
            query += " ORDER BY fromdt ASC";

            final StringBuilder stats = new StringBuilder();
            stats.append("<log>");

            Cursor cursor = db.rawQuery(query, selectArgs);
            cursor.moveToFirst();

            if (aggregationLevel.equalsIgnoreCase("individual")) {
                // Construct the stat XML uploading 1 element per stat
                this.appendIndividualStats(stats, cursor);

            } else {
                this.appendAggregatedStats(stats, cursor, aggregationLevel.equalsIgnoreCase("daily"));
            }

            stats.append("</log>");

            // Dispatch and delete the records we marked
            XmdsBase client = XmdsClientFactory.createClient(this.context);
            client.submitStats(stats.toString());
            db.delete("stat", "processing = ?", selectArgs);

            // Record the time of this dispatch in the stat throttle.
            StatThrottle.setCutoff(LocalDateTime.now());

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_ERROR, "XFA:StatsDispatch", "send: Error dispatching " + e.getMessage()));

            try {
                // Unlock on error
                ContentValues values = new ContentValues();
                values.put("processing", 0);

                final String[] selectArgs = new String[1];
                selectArgs[0] = "" + this.processingId;

                SQLiteDatabase db = XiboDatabase.getInstance(this.context).getReadableDatabase();
                db.update("stat", values, "processing = ?", selectArgs);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs the synchronous sendStats method to
     * send X-number of stats to the server for backoff-retry logic.
     */
    @Override
    public void run()
    {
        if (XmdsBase.isStatsBackingOff()) {
            TaskDispatcher.reportError(new LogEntry(this.context, LogEntry.TYPE_AUDIT, "XFA:StatsDispatch", "run: XMDS has told us to back-off until " + XmdsBase.getStatsBackOffUntil().toString(this.dateFormatter)));
            return;
        }

        // Loop for X number of times sending stats whilst sleeping after each one
        if (this.retry) {
            int tries = 3;
            while (tries > 0) {
                this.sendStats();

                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    break;
                }

                tries--;
            }
        } else {
            // Only send once
            this.sendStats();
        }
    }
}
