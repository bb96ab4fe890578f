/*
 * Holds one engagement entry, a tag with an accumulated duration and count; create suffixes the
 * tag with the location's coordinates.
 */
package app.galrivio.data;

import android.location.Location;

public class Engagement {
    public String tag;
    public int duration;
    public int count;

    public static Engagement create(Location location, String tag, int duration, int count) {
        Engagement e = new Engagement();
        // The tag becomes tag:latitude,longitude, for example "door:51.5,-0.12".
        e.tag = tag + ":" + formatLocation(location);
        e.duration = duration;
        e.count = count;
        return e;
    }
    public static String formatLocation(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }
}
