/*
 * Holds one schedule entry (layout, default, overlay or splash) together with the per-run state
 * the scheduler writes back into it: whether it was included, seconds played toward a
 * share-of-voice quota, and a cached geofence result. Identity is the string from getKey, which
 * both equals and hashCode use, so list membership and set lookups compare those fields rather
 * than object references. The two factories build a default entry valid from one second ago to one
 * week ahead, marked included and timed with a duration of 10.
 */
package uk.org.galrivio.player;

import android.content.Context;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.FeatureCollection;
import com.cocoahero.android.geojson.GeoJSON;
import com.cocoahero.android.geojson.GeoJSONObject;
import com.cocoahero.android.geojson.Point;
import com.cocoahero.android.geojson.Polygon;

import app.geometry.PointInPolygon;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.json.JSONException;

public class ScheduleItem {

    public int fileId;
    public int scheduleId;
    public int priority;
    /**
     * Built on the first getKey call and never recomputed, so every field that feeds the key must
     * be set before the item is compared, hashed or put in a set.
     */
    private String cachedKey = null;

    public String type = null;
    public String fileName = null;
    public ArrayList<String> dependents = null;
    public int sequence = 0;
    /**
     * Quota in the same units as duration; zero means no share of voice, and the quota then counts
     * as met at once.
     */
    public int shareOfVoice = 0;
    /**
     * Zero or less makes getDuration ask FileManager for the layout file's own duration instead.
     */
    public int duration = 0;
    /**
     * The string "0" marks no checksum; preloaded items carry a record uuid here, which keeps
     * their keys distinct.
     */
    public String checksum = "0";
    public String syncEvent = "";

    public boolean isDefault;
    public boolean interrupt;
    public boolean overlay;
    public boolean timed;
    public LocalDateTime fromDate;
    public LocalDateTime toDate;
    String geoLocation = "";
    boolean geoAware;
    /**
     * Result of the last geofence test; it starts true and is only recomputed when the schedule
     * location moves.
     */
    private boolean geoMatch = true;
    private boolean included = false;
    /**
     * Location at which geoMatch was last computed; null forces the first test.
     */
    private Point lastPoint;
    /**
     * Running total fed by addPlayed; items created by parsing start at zero.
     */
    private int playedCount = 0;

    public static ScheduleItem createLayout(int layoutId){
        ScheduleItem result = new ScheduleItem();
        result.type = "layout";
        result.fileId = layoutId;
        result.scheduleId = 0;
        result.fileName = layoutId + ".xlf";
        result.interrupt = false;
        result.overlay = false;
        result.priority = 0;
        result.isDefault = true;
        result.timed = true;
        result.duration = 10;
        // One second back, so a strict after-fromDate test already passes.
        result.fromDate = LocalDateTime.now().minusSeconds(1);
        result.toDate = LocalDateTime.now().plusWeeks(1);
        result.included = true;
        return result;
    }

    public static ScheduleItem createSplash(){
        ScheduleItem result = new ScheduleItem();
        result.type = "splash";
        // fileId 0 is what the scheduler looks for to spot a splash among the current layouts.
        result.fileId = 0;
        result.scheduleId = 0;
        result.fileName = "0.xlf";
        result.interrupt = false;
        result.overlay = false;
        result.priority = 0;
        result.isDefault = true;
        result.timed = true;
        result.duration = 10;
        result.fromDate = LocalDateTime.now().minusSeconds(1);
        result.toDate = LocalDateTime.now().plusWeeks(1);
        result.included = true;
        return result;
    }

    public  void addPlayed(int duration){
        playedCount = playedCount + duration;
    }

    /**
     * Example: shareOfVoice 30 and two plays of 15 give 30 >= 30, so the quota is met.
     */
    public boolean isPlayQuotaMet(){
        return playedCount >= shareOfVoice;
    }

    public int getDuration(Context c){
        if(duration <= 0){
            return FileManager.getInstance(c)
                    .getLayoutDuration(fileId,60);
        } else {
            return duration;
        }
    }

    public boolean hasChecksum(){
        return !this.checksum.equals("0");
    }

    @Override
    public boolean equals(Object o){
        if (this == o) return true;

        // 'instanceof' also checks the null reference
        if (!(o instanceof ScheduleItem)) return false;
        ScheduleItem s = (ScheduleItem)o; // cast to correct type

        return s.getKey().equals(this.getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    /**
     * Returns true for items without geofencing and false while GeoManager has no fix. The GeoJSON
     * is parsed and tested only when the location differs from lastPoint; otherwise the cached
     * geoMatch is returned.
     */
    boolean checkGeoFence() throws JSONException {
        if (!geoAware) return true;
        if (!GeoManager.hasFix()) return false;

        Point scheduleLocation = new Point(GeoManager.getScheduleLocation().getLatitude(), GeoManager.getScheduleLocation().getLongitude(), GeoManager.getScheduleLocation().getAltitude());
        if (lastPoint == null || !lastPoint.equals(scheduleLocation)) {
            GeoJSONObject geofence = GeoJSON.parse(geoLocation);
            // A Feature is tested against its own geometry, a FeatureCollection matches if any
            // feature's polygon holds the point, and anything else is cast straight to Polygon; a
            // geometry that is not a Polygon fails the cast with ClassCastException.
            if (geofence.getType().equalsIgnoreCase("Feature")) {
                Polygon polygon = (Polygon) ((Feature) geofence).getGeometry();
                geoMatch = PointInPolygon.isPointInPolygon(scheduleLocation, polygon);
            } else if (geofence.getType().equalsIgnoreCase("FeatureCollection")) {
                FeatureCollection features = (FeatureCollection) geofence;
                // Stops at the first matching feature; an empty collection leaves geoMatch at its
                // earlier value.
                for (Feature f : features.getFeatures()) {
                    geoMatch = PointInPolygon.isPointInPolygon(scheduleLocation, (Polygon) f.getGeometry());
                    if (geoMatch) {
                        break;
                    }
                }
            } else {
                geoMatch = PointInPolygon.isPointInPolygon(scheduleLocation, (Polygon) geofence);
            }
            lastPoint = scheduleLocation;
        }

        return geoMatch;
    }

    public boolean hasShareOfVoice() {
        return shareOfVoice > 0;
    }

    public boolean isIncluded() {
        return included;
    }

    public void setIncluded(boolean included) {
        this.included = included;
    }

    public String getKey(){
        if (cachedKey == null) {
            // Example: scheduleId 5, type layout, fileId 12 and not default give a key starting
            // "5layout12false", followed by the two dates, shareOfVoice and checksum.
            cachedKey = String.valueOf(scheduleId) + type + fileId + isDefault + fromDate + toDate + shareOfVoice + checksum;
        }
        return cachedKey;
    }
}
