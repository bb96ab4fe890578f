/*
 * Listens to Android's network and GPS location providers and keeps the best fix seen in static
 * fields shared by every instance. Each incoming fix is judged by isBetterLocation on age,
 * accuracy and provider, and an accepted one becomes bestLocation. An accepted fix also becomes
 * the schedule location when none exists yet, when it is more than two minutes newer, or when it
 * has moved more than 100 m. In that case it is sent as a latitude/longitude status update and a
 * ScheduleUpdateEvent is posted. start must run before any updates arrive or
 * fetchLastKnownLocation can return a fix, and stop unregisters the listener.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import app.messages.ScheduleUpdateEvent;
import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;

import org.json.JSONObject;

import uk.org.galrivio.xmds.StatusUpdateDispatch;
import uk.org.galrivio.xmds.TaskDispatcher;

public class GeoManager implements LocationListener {
    /**
     * Threshold in ms for a fix to count as significantly newer or older, and also the window in
     * which the schedule location is kept.
     */
    private static final long TWO_MINUTES = 120000L;

    /**
     * Static, so every GeoManager reads and writes the same best fix; start does not reset it.
     */
    private static Location bestLocation;
    /**
     * Last fix passed on for scheduling; it changes less often than bestLocation.
     */
    private static Location scheduleLocation;
    /**
     * Cleared by start and set by the first accepted fix.
     */
    private static boolean hasFix;

    private final Context context;
    private LocationManager locationManager;

    /**
     * Track provider state from start and from the enable and disable callbacks;
     * fetchLastKnownLocation uses them to pick a provider.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;

    public GeoManager(Context context) {
        this.context = context;
    }

    public static Location getBestLocation() {
        return bestLocation;
    }

    public static Location getScheduleLocation() {
        return scheduleLocation;
    }

    /**
     * Decides whether newLocation should replace existingBest, first by age and then by accuracy
     * radius, where a smaller radius is better; a null existingBest accepts anything.
     */
    private boolean isBetterLocation(Location newLocation, Location existingBest) {
        Logger.forTag("XFA:GeoManager").debug("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                newLocation.getTime(),
                newLocation.getLatitude(),
                newLocation.getLongitude(),
                newLocation.getProvider(),
                newLocation.getAltitude(),
                newLocation.getAccuracy(),
                newLocation.getBearing(),
                newLocation.getSpeed());

        if (existingBest == null) {
            // A new location is always better than no location
            return true;
        } else {
            Logger.forTag("XFA:GeoManager").debug("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                    existingBest.getTime(),
                    existingBest.getLatitude(),
                    existingBest.getLongitude(),
                    existingBest.getProvider(),
                    existingBest.getAltitude(),
                    existingBest.getAccuracy(),
                    existingBest.getBearing(),
                    existingBest.getSpeed());
        }

        // Check whether the new location fix is newer or older
        final long timeDelta = newLocation.getTime() - existingBest.getTime();
        // timeDelta is in ms; e.g. a fix 150,000 ms newer exceeds 120,000 and wins outright, one
        // 150,000 ms older loses, and anything in between goes on to the accuracy test.
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;

        Logger.forTag("XFA:GeoManager").trace("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s", timeDelta, isSignificantlyNewer, isSignificantlyOlder, isNewer);

        // If it's been more than fifteen minutes since the current location, accept the new
        // location even if it is a lower quality/indirect.
        long maxTimeVariance = 900000L;
        if (timeDelta > maxTimeVariance) {
            Logger.forTag("XFA:GeoManager").debug("isBetterLocation: timeDelta exceeds max variance, accept update.");
            return true;
        }

        // A significantly newer location is better, a significantly older one is worse
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (newLocation.getAccuracy() - existingBest.getAccuracy());
        // The difference is truncated to whole meters, so 20.7 against 20.2 gives 0 and counts as
        // neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = newLocation.getProvider().equals(existingBest.getProvider());

        Logger.forTag("XFA:GeoManager").trace("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s", accuracyDelta, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider);

        // Determine location quality using a combination of timeDelta and accuracyDelta
        if (isMoreAccurate) {
            // Within the two-minute window, a more accurate fix wins even if it is older.
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            // A newer but less accurate fix from the same provider is still taken if it is at most
            // 200 m worse; e.g. 50 m against 20 m gives 30 and is accepted, while 250 m against 20
            // m gives 230 and is rejected.
            return true;
        }
        return false;
    }

    public static boolean hasFix() {
        return hasFix;
    }

    /**
     * Returns the provider's cached fix without waiting for a new one, preferring GPS whenever it
     * is enabled. Returns null when start has not run, no provider is enabled, the provider has no
     * fix, or the call throws.
     */
    public Location fetchLastKnownLocation() {

        if (locationManager == null) {
            Logger.forTag("XFA:GeoManager").error("getLastKnownLocation: location manager not running.");
            return null;
        }

        if (!gpsEnabled && !networkEnabled) {
            Logger.forTag("XFA:GeoManager").debug("getLastKnownLocation: no providers enabled.");
            return null;
        }

        String provider;
        if (gpsEnabled) {
            provider = LocationManager.GPS_PROVIDER;
        } else {
            provider = LocationManager.NETWORK_PROVIDER;
        }

        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException ignored) {
            Logger.forTag("XFA:GeoManager").error("Security exception with %s provider", provider);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Sends latitude and longitude as a status update; a null location is only logged, and JSON or
     * dispatch failures become an audit log entry.
     */
    public void notifyLocation(Location location) {

        if (location == null) {
            Logger.forTag("XFA:GeoManager").debug("notifyLocationToCms: location is null");
            return;
        }

        try {
            JSONObject obj = new JSONObject();

            obj.put("latitude", location.getLatitude());
            obj.put("longitude", location.getLongitude());

            TaskDispatcher.submitStatusUpdate(new StatusUpdateDispatch(context, obj));
        } catch (Exception ex) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:GeoManager", ex.getMessage()));
        }
    }

    /**
     * Clears hasFix, then registers this listener with each enabled provider, limited to one
     * update per 2000 ms and 45 m of movement, and finally sends the last known fix once. The
     * enabled flags are set even when registration throws a SecurityException.
     */
    public void start() {
        hasFix = false;

        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            // log only
            Logger.forTag("XFA:GeoManager").debug("Location Feature not enabled on this device - we will try but may not succeed.");
        }

        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // register for network locations
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            networkEnabled = true;

            try {
                double minDistance = 45.0;
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, (float) minDistance, this);
            } catch (SecurityException ex) {
                Logger.forTag("XFA:GeoManager").error("Security exception with network provider");
            }

        } else {
            networkEnabled = false;
            // log only
            Logger.forTag("XFA:GeoManager").debug("Network provider not enabled on this device.");
        }

        // register for gps locations
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            gpsEnabled = true;

            try {
                double minDistance = 45.0;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, (float) minDistance, this);
            } catch (SecurityException ex) {
                Logger.forTag("XFA:GeoManager").error("Security exception with gps provider");
            }

        } else {
            gpsEnabled = false;
            // log only
            Logger.forTag("XFA:GeoManager").debug("GPS provider not enabled on this device.");
        }

        // The initial report goes straight to notifyLocation, so it updates neither bestLocation
        // nor the schedule location.
        try {
            Location location = fetchLastKnownLocation();
            notifyLocation(location);
        } catch (Exception ex) {
            Logger.forTag("XFA:GeoManager").error("start: exception getting initial location. e = %s", ex.getMessage());
        }
    }

    /**
     * Does nothing before start, since locationManager is still null.
     */
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A rejected or null fix leaves all static state unchanged.
        if (location == null || !isBetterLocation(location, GeoManager.bestLocation)) {
            Logger.forTag("XFA:GeoManager").debug("onLocationChanged: discarding worse location");
        } else {
            Logger.forTag("XFA:GeoManager").debug("onLocationChanged: accepting better location");
            // The fix is in place before the schedule check posted below reads it
            GeoManager.bestLocation = location;
            GeoManager.hasFix = true;

            // The schedule location is kept only when the new fix is at most two minutes newer and
            // within 100 m of it; e.g. 90 s later and 60 m away keeps it, while 150 m away or 3
            // minutes later replaces it and resends.
            if (GeoManager.scheduleLocation != null
                    && location.getTime() - GeoManager.scheduleLocation.getTime() <= TWO_MINUTES
                    && !(location.distanceTo(GeoManager.scheduleLocation) > 100.0f)) {

                // No action required
                Logger.forTag("XFA:GeoManager").debug("onLocationChanged: keeping original schedule location");
            } else {
                Logger.forTag("XFA:GeoManager").debug("onLocationChanged: taking location update for schedule");

                GeoManager.scheduleLocation = location;

                notifyLocation(location);

                // Posted on the default EventBus after scheduleLocation is set, so subscribers
                // that call getScheduleLocation see the new fix.
                EventBus.getDefault().post(new ScheduleUpdateEvent());
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.forTag("XFA:GeoManager").debug("onStatusChanged: %s, status: %s", provider, status);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.forTag("XFA:GeoManager").debug("onProviderEnabled: %s", provider);

        // Any other provider name changes no flag but is still registered below.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = true;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = true;
        }

        // Registers for the newly enabled provider with the same 2000 ms and 45 m limits that
        // start uses.
        try {
            double minDistance = 45.0;
            locationManager.requestLocationUpdates(provider, 2000, (float) minDistance, this);
        } catch (SecurityException ex) {
            Logger.forTag("XFA:GeoManager").error("Security exception with %s provider", provider);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.forTag("XFA:GeoManager").debug("onProviderDisabled: %s", provider);

        // Only the flags change; this listener's registration with the provider stays in place.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = false;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = false;
        }
    }
}
