/*
 * Models one stat of type layout, media or event spanning fromDate to toDate, with optional
 * engagement entries, and inserts it into the stat table when run. setListener must be called
 * before run, since save records its thread in a block synchronized on the listener, and both
 * dates must be set or nothing is written. appendXml renders the same data as a stat element, and
 * mergeEngagement folds other stats in, clipped to this record's window.
 */
package app.galrivio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.org.galrivio.xmds.StatsDispatcher;
import uk.org.galrivio.xmds.TaskDispatcher;

/// Encapsulates a stat, recording a number of important fields.
public class StatRecord implements Runnable {
    /**
     * Shared by all instances so only one thread at a time checks and resets the StatThrottle
     * cutoff.
     */
    private static final Object LOCK = new Object();

    private TaskDispatcher listener;
    private Thread thread;
    private Context context;

    private String type;
    private LocalDateTime fromDate;
    private LocalDateTime toDate;
    private int scheduleId;

    private int layoutId;
    private String mediaId;
    private String tag;
    /**
     * Running totals from recordEngagement, used only by appendXml when createSendToday is set;
     * save does not store them.
     */
    private int count = 0;
    private int totalDuration = 0;

    private ArrayList<Engagement> engagements;

    public StatRecord(Context context, int scheduleId, int layoutId) {
        // Layout
        this.context = context;
        this.type = "layout";
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        engagements = new ArrayList<>();
    }

    public StatRecord(Context context, int scheduleId, int layoutId, String mediaId) {
        // Media
        this.context = context;
        this.type = "media";
        this.scheduleId = scheduleId;
        this.layoutId = layoutId;
        this.mediaId = mediaId;
        engagements = new ArrayList<>();
    }

    public StatRecord(Context context, String tag) {
        // Event
        this.context = context;
        this.type = "event";
        this.tag = tag;
        engagements = new ArrayList<>();
    }

    /**
     * Shares the same engagements list rather than copying it, so additions through either record
     * show in both; count and totalDuration restart at zero.
     */
    public StatRecord(StatRecord obj) {
        this.context = obj.context;
        this.type = obj.type;
        this.scheduleId = obj.scheduleId;
        this.layoutId = obj.layoutId;
        this.mediaId = obj.mediaId;
        this.tag = obj.tag;
        this.fromDate = obj.fromDate;
        this.toDate = obj.toDate;
        this.engagements = obj.engagements;
    }

    private void save() {
        DateTimeFormatter f = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        setThread(Thread.currentThread());

        // Only write once both dates are known
        if (this.fromDate == null || this.toDate == null)
            return;

        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();

            // Format a date string for the SQL insert
            ContentValues values = new ContentValues();
            values.put("type", this.type);
            values.put("fromdt", this.fromDate.toString(f));
            values.put("todt", this.toDate.toString(f));
            values.put("scheduleid", this.scheduleId);
            values.put("layoutid", this.layoutId);
            values.put("mediaid", this.mediaId);
            values.put("engagements", this.serializeEngagements());
            values.put("tag", this.tag);

            db.insert("stat", null, values);

            // Synchronise on the lock to prevent concurrent requests
            synchronized (LOCK) {
                org.joda.time.LocalDateTime statCutoff = StatThrottle.getCutoff();

                // The count is only checked once the cutoff is over a minute old. A submission is
                // queued at 500 or more ready rows, or at any ready rows once the cutoff is over
                // five minutes old: 120 rows with a cutoff three minutes old wait, the same rows
                // at six minutes are sent.
                if (statCutoff.isBefore(LocalDateTime.now().minusSeconds(60))) {
                    // Check the database size
                    long totalRecorded = StatThrottle.countStats(context);

                    // If we are over the maximum, submit.
                    if (totalRecorded >= 500L || (totalRecorded > 0 && statCutoff.isBefore(LocalDateTime.now().minusMinutes(5)))) {
                        // The flag tells the dispatcher whether the 500-row limit was hit;
                        // resetting the cutoff makes the next check wait another minute.
                        TaskDispatcher.submitStatsDispatcher(new StatsDispatcher(context, totalRecorded >= 500L));

                        // Reset the cutoff to now
                        StatThrottle.setCutoff(LocalDateTime.now());
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Returns the seconds of this stat's interval that fall inside start to end: a stat from
     * 10:00:05 to 10:00:20 in a window 10:00:00 to 10:00:15 is clipped to 10:00:05 to 10:00:15,
     * giving 10. this.fromDate must be set.
     */
    private int computeDuration(LocalDateTime start, LocalDateTime end) {
        LocalDateTime realStartTime = this.fromDate.isBefore(start)
                ? start
                : this.fromDate;

        // A null end, or an own end at or before end, keeps toDate; otherwise the window end is
        // used.
        LocalDateTime realEndTime = end == null || (this.toDate != null && !this.toDate.isAfter(end))
                ? this.toDate
                : end;

        Seconds s = Seconds.secondsBetween(realStartTime, realEndTime);

        return s.getSeconds();
    }

    public void addEngagement(Engagement engagement) {
        this.engagements.add(engagement);
    }

    public void recordEngagement(int duration) {
        count++;
        totalDuration += duration;
    }
    /**
     * With createSendToday, duration and count come from the running totals; otherwise duration is
     * the from-to span and count is 1. Both dates must be set, and values are concatenated
     * unchanged, so a null mediaId or tag appears as the text null.
     */
    public void appendXml(StringBuilder stringBuilder, boolean createSendToday) {
        DateTimeFormatter f = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        StringBuilder engagements = new StringBuilder();
        engagements.append("<engagements>");
        for (Engagement e : this.engagements) {
            engagements.append("<engagement tag=\"" + e.tag + "\" count=\"" + e.count + "\" duration=\"" + e.duration + "\"></engagement>");
        }
        engagements.append("</engagements>");

        String output = "<stat type=\"" + this.type + "\" fromdt=\"" + this.fromDate.toString(f) + "\" todt=\"" + this.toDate.toString(f) + "\" layoutid=\"" + this.layoutId + "\" scheduleid=\"" + this.scheduleId + "\" mediaid=\"" + this.mediaId + "\" tag=\"" + this.tag + "\" duration=\"" + (createSendToday ? this.totalDuration : this.getDuration()) + "\" count=\"" + (createSendToday ? this.count : 1) + "\" >" + (this.engagements.size() > 0 ? engagements.toString() : "") + "</stat>";

        stringBuilder.append(output);
    }

    /**
     * Tags match by prefix, so media "12" also catches tags starting "123"; "12:51.5,-0.1" with
     * suffix "a" becomes "12:51.5,-0.1|a".
     */
    public void appendTagSuffix(String media, String suffix) {
        for (Engagement e : this.engagements) {
            if (e.tag.startsWith(media))
                e.tag = e.tag + "|" + suffix;
        }
    }
    public void setToDate(LocalDateTime toDate) {
        this.toDate = toDate;
    }
    /**
     * Whole seconds between the dates, 0 while either is unset, negative if toDate precedes
     * fromDate.
     */
    public int getDuration() {
        if (this.fromDate == null || this.toDate == null)
            return 0;

        Seconds s = Seconds.secondsBetween(this.fromDate, this.toDate);

        return s.getSeconds();
    }
    public ArrayList<Engagement> getEngagements() {
        return this.engagements;
    }
    /**
     * Returns an empty string when there are no engagements, else a JSON array of tag, duration
     * and count objects.
     */
    public String serializeEngagements() {
        String serialisedEngagements = "";

        if (this.engagements.size() > 0) {
            Gson serializer = new Gson();
            serialisedEngagements = serializer.toJson(this.engagements);
        }

        return serialisedEngagements;
    }
    public String getTag() { return this.tag; }

    public void setListener(TaskDispatcher listener) {
        this.listener = listener;
    }

    public void setThread(Thread t) {
        synchronized (listener) {
            thread = t;
        }
    }
    /**
     * Matches tags exactly, unlike the prefix matches elsewhere in this class. A found entry gains
     * one count plus the other stat's duration clipped to this window; otherwise a new entry
     * starts at count 1. The other stat's fromDate must be set.
     */
    public void mergeEngagement(StatRecord stat) {
        // Find the engagement matching the other stat's tag
        // and add its duration into our current stat.
        for (Engagement e : this.engagements) {
            if (e.tag.equals(stat.tag)) {
                e.count++;
                e.duration += stat.computeDuration(this.fromDate, this.toDate);
                // Stop looking
                return;
            }
        }

        // Add a new one then
        Engagement e = new Engagement();
        e.tag = stat.tag;
        e.count = 1;
        e.duration = stat.computeDuration(this.fromDate, this.toDate);
        this.engagements.add(e);
    }
    public void setEngagementDuration(String media, int duration) {
        for (Engagement e : this.engagements) {
            if (e.tag.startsWith(media))
                e.duration = duration;
        }
    }
    public void setFromDate(LocalDateTime date) { this.fromDate = date; }

    public void run() {
        save();
    }
}
