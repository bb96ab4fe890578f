package uk.org.galrivio.player;

import android.content.Context;

import app.galrivio.data.Engagement;
import app.galrivio.data.StatRecord;
import app.messages.LayoutEvent;
import app.messages.StatEvent;
import app.diagnostics.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Objects;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Statistics manager
 */
public class StatManager {

    /**
     * The lock is static, so every instance shares it.
     */
    private static final Object LOCK = new Object();
    private final Context context;

    /**
     * Keyed by event name. A second start with the same name replaces the open record without
     * closing it.
     */
    private final HashMap<String, StatRecord> openRecords = new HashMap<String, StatRecord>();
    private final ArrayList<StatRecord> childRecords = new ArrayList<StatRecord>();

    StatManager(Context context)
    {
        this.context = context;
    }

    /**
     * Handles the playback state change event
     */
    void handlePlaybackStateChange(LayoutEvent layoutEvent) {

        // Relies on events arriving in order. An end event with no matching start only logs a
        // warning. Any exception is logged and swallowed so the caller carries on.
        try {
            // For this to work properly we rely on the message order being maintained
            // We also ensure only a single thread controls updating the records to avoid clobbering.
            synchronized (LOCK) {
                // In all cases we key
                String key = layoutEvent.getName();

                Logger.tag("XFA:StatManager").debug("playbackStateChangedEvent: %s. key: %s", layoutEvent.getEventType(), key);

                if (layoutEvent.getEventType().equals(LayoutEvent.layoutEndType) || layoutEvent.getEventType().equals(LayoutEvent.widgetEndType)) {

                    if (!openRecords.containsKey(key)) {
                        Logger.tag("XFA:StatManager").warn("Closing stat record without an associated opening record, %s event is: layoutId=%s, widgetId=%s", layoutEvent.getEventType(), layoutEvent.getLayoutId(), layoutEvent.getRegionId());
                    } else {
                        // Find the record
                        StatRecord record = Objects.requireNonNull(openRecords.get(key));

                        // The end time comes from the event's creation time, not the current
                        // clock.
                        record.setToDate(layoutEvent.getCreatedAt());

                        // Remove the open record from active records.
                        openRecords.remove(key);

                        // Append any child records
                        for (StatRecord childRecord : childRecords) {
                            // Every child record is merged into each parent that closes. The list
                            // is not emptied here, so the same children merge into later parents
                            // until clear or reset runs.
                            record.mergeEngagement(childRecord);
                        }

                        // Close any GEO engagements on this parent record.
                        if (AppSettings.isRecordGeoLocation() && GeoManager.hasFix()) {
                            record.appendTagSuffix("LOCATION", Engagement.formatLocation(GeoManager.getBestLocation()));
                            // The location engagement lasts as long as the whole record.
                            record.setEngagementDuration("LOCATION", record.getDuration());
                        }

                        // If it's tracked then queue a copy of the record
                        if (layoutEvent.getTracked()) {
                            // Only tracked events are queued, and they are queued as a copy.
                            // Untracked records are closed and dropped.
                            TaskDispatcher.submitStatRecord(new StatRecord(record));
                        }
                    }
                } else if (layoutEvent.getEventType().equals(LayoutEvent.layoutStartType)) {
                    StatRecord record = new StatRecord(context, layoutEvent.getScheduleId(), layoutEvent.getLayoutId());
                    record.setFromDate(layoutEvent.getCreatedAt());

                    // Start any GEO engagements on this parent record.
                    if (AppSettings.isRecordGeoLocation() && GeoManager.hasFix())
                        record.addEngagement(Engagement.create(GeoManager.getBestLocation(), "LOCATION", 0, 1 ));

                    openRecords.put(key, record);
                } else if (layoutEvent.getEventType().equals(LayoutEvent.widgetStartType)) {
                    StatRecord record = new StatRecord(context, layoutEvent.getScheduleId(), layoutEvent.getLayoutId(), layoutEvent.getRegionId());
                    record.setFromDate(layoutEvent.getCreatedAt());

                    // Start any GEO engagements on this parent record.
                    if (AppSettings.isRecordGeoLocation() && GeoManager.hasFix())
                        record.addEngagement(Engagement.create(GeoManager.getBestLocation(), "LOCATION", 0, 1 ));

                    openRecords.put(key, record);
                } else {
                    Logger.tag("XFA:StatManager").warn("Unknown record type: %s", layoutEvent.getEventType());
                }
            }
        }
        catch (Exception e) {
            Logger.tag("XFA:StatManager").error("Error processing playback state change: e = %s", e.getMessage());
        }
    }

    /**
     * Call clear each time we load a new layout
     */
    public void clear() {
        // Clear both lists, under the lock that playback and stat events take.
        synchronized (LOCK) {
            openRecords.clear();
            childRecords.clear();
        }
    }

    /**
     * Callback from a stat event
     */
    void onStatEvent(StatEvent event) {
        synchronized (LOCK) {
            // Child records are keyed by tag and merged as engagements into each parent that closes.
            StatRecord record = null;
            ListIterator<StatRecord> iterator = childRecords.listIterator();
            while (iterator.hasNext()) {
                StatRecord child = iterator.next();
                if (child.getTag().equals(event.getTag())) {
                    record = child;
                    break;
                }
            }

            if (event.isStart()) {
                // A start adds the child, or reopens it when the tag is already known.
                if (record == null) {
                    record = new StatRecord(context, event.getTag());
                    childRecords.add(record);
                }
                record.setFromDate(event.getCreatedAt());
                record.setToDate(null);
            } else if (record != null) {
                record.setToDate(event.getCreatedAt());
            } else {
                Logger.tag("XFA:StatManager").warn("Closing stat event without an associated opening event, tag: %s", event.getTag());
            }
        }
    }

    /**
     * Reset Stat Manager
     */
    public void reset() {
        // Clear open and child records, as clear does.
        clear();
    }
}
