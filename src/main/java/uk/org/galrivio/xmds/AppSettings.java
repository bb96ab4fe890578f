/*
 * Keeps the player's configuration in static fields, filled from the default SharedPreferences and
 * read elsewhere through static getters. applyPreferences reads every key on the first call, or
 * again when forced. It snapshots the old connection, interval and screenshot values first, so it
 * can post EventBus events only for values that actually changed. Some getters derive values: the
 * server URL, the cached hardware hash, the library folder, and the open or closed state of the
 * update and download windows. The window checks also store a status text as a side effect.
 * setHardwareKey and clearScreenShotRequest are the only methods here that write back to
 * preferences.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebSettings;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import app.messages.ScreenShotRequestEvent;
import app.messages.ScreenShotIntervalChangedEvent;
import app.messages.ScreenShotEvent;
import app.messages.XmrReconfigureEvent;
import app.galrivio.core.events.ServerConfigChangedEvent;
import app.messages.XmdsAlarmEvent;
import app.messages.KeyValuePair;
import app.messages.TempClearEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.player.StringIds;

public final class AppSettings {
    public static int defaultMode = 1;
    public static int maxThreads = 2;
    public static int retryCount;
    /**
     * Joda formatters are immutable, so this single shared instance can be used from any thread.
     */
    public static final org.joda.time.format.DateTimeFormatter dateTimeFormat = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Holds the raw stored value. getActionBarDisplayDuration never returns less than 5, so a
     * stored 0 or 3 still gives 5.
     */
    private static int actionBarDisplayDuration = 30;
    private static int actionBarMode = 1;
    private static String actionBarIntent = "";
    private static boolean autoRestart = true;
    /**
     * Held in milliseconds. The starting 60000 differs from the 300 s (300000 ms) default read in
     * applyPreferences, so the first load with nothing stored changes it and posts XmdsAlarmEvent.
     */
    private static int collectIntervalMs = 60000;
    /**
     * Stays null until the first applyPreferences call replaces it with the parsed list.
     */
    private static ArrayList<Command> commands = null;
    /**
     * The window bounds are kept as "HH:mm" text and turned into today's LocalDateTime only when a
     * window is checked. Both default to "00:00", and equal bounds make the window always open.
     */
    private static String downloadEndTime = "00:00";
    private static String downloadStartTime = "00:00";
    private static String downloadWindowStatus = "";
    private static String emailAddress = null;
    private static boolean expireModifiedLayouts = false;
    private static boolean forceHttps = false;
    private static int hardwareAccelerateMode = 2;
    /**
     * Cache for getHardwareHash. A null or empty value makes the next call recompute it.
     */
    private static String hardwareHash = null;
    private static String hardwareKey = "";
    private static boolean installWithAdb = false;
    private static boolean installWithLoadedLinkLibraries = true;
    private static boolean licenceProvidedByCms = false;
    /**
     * Set on the first applyPreferences call so that later non-forced loads return without reading
     * anything.
     */
    private static boolean loaded = false;
    private static String logLevel = "";
    private static String aggregationLevel = "Individual";
    private static int maxLogAge = 10;
    private static int maxRegionCount = 0;
    /**
     * Floor for the collect interval: stored intervals shorter than 30 seconds are raised to this.
     */
    private static int minCollectIntervalMs = 30000;
    private static String newCmsAddress = null;
    private static String newCmsKey = null;
    private static int orientation = 0;
    private static boolean checkDateTimeOnStart = false;

    private static boolean blacklistVideo = true;
    private static String deviceNote = "";
    private static String libraryPath = null;
    private static boolean recordGeoLocation = true;
    private static boolean embeddedServerAllowWan = false;
    private static int serverPort = 9696;
    private static int syncPublisherPort = 9590;

    private static String pendingStatus = "";
    private static String screenDimensions = "";
    private static int screenShotRequestInterval = 0;
    private static int screenShotSize = 0;
    private static String screenShotIntent = null;
    private static String serverAddress = "";
    /**
     * Set true by applyPreferences on a connection change and cleared only through
     * setServerConfigChanged. setHardwareKey posts the change event without touching this flag.
     */
    private static boolean serverConfigChanged = false;
    private static String serverKey = "";
    private static String serverUrl = "";
    private static String settingsPassword = "";
    private static boolean sendLayoutStatus = false;
    private static String splashScreenReplacement = "";
    private static boolean startOnBoot = true;
    private static int startOnBootDelay = 60;
    private static String updateEndTime = "00:00";
    private static String updateStartTime = "00:00";
    private static String updateWindowStatus = "";
    private static boolean useSurfaceVideoView = true;
    private static boolean webCacheEnabled = false;
    private static boolean restartWifiOnConnectionFailure = false;
    /**
     * Computed in applyLibraryPath by comparing the library folder with the app's internal files
     * directory.
     */
    private static boolean storageLocationChanged = false;
    private static boolean reservedOption = false;
    /**
     * Takes effect only together with useSurfaceVideoView, as isMultipleDecodersEnabled shows.
     */
    private static boolean multipleVideoDecoders = false;
    private static boolean statsEnabled = true;
    private static String displayName = null;
    private static String xmrNetworkAddress = null;
    private static boolean timeSyncFromCms = false;
    private static String displayTimeZone = null;
    private static boolean touchEnabled = false;
    private static String xmdsVersion = "3";
    private static boolean screenShotRequested = false;

    private static String videoEngine = "exoplayer";
    /**
     * Free text that getWebViewPluginState maps case-insensitively onto a WebSettings.PluginState.
     */
    private static String webViewPluginState = "";

    public static String getScreenShotIntent() {
        return AppSettings.screenShotIntent;
    }

    /**
     * The key is written with commit(), which is synchronous, so a later reload from preferences
     * reads the same key. A key that differs clears the cached hardwareHash and posts the change
     * here, since a later reload sees no change.
     */
    public static void setHardwareKey(final Context context, final String hardwareKey) {
        // The comparison has to run before the assignment below, because once the field holds the
        // new key there is nothing left to compare against.
        if (!AppSettings.hardwareKey.equals(hardwareKey)) {
            AppSettings.hardwareHash = null;
            // Only the event is posted here. serverConfigChanged keeps its value, unlike the
            // change path in applyPreferences.
            EventBus.getDefault().post(new ServerConfigChangedEvent());
        }
        AppSettings.hardwareKey = hardwareKey;
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("hardwareKey", hardwareKey);
        edit.commit();
    }

    public static int getScreenShotRequestInterval() {
        return AppSettings.screenShotRequestInterval;
    }

    public static void setOrientation(final int orientation) {
        AppSettings.orientation = orientation;
    }

    public static int getScreenShotSize() {
        return AppSettings.screenShotSize;
    }

    public static void setSettingsPassword(final String settingsPassword) {
        AppSettings.settingsPassword = settingsPassword;
    }

    public static boolean isSendLayoutStatus() {
        return AppSettings.sendLayoutStatus;
    }

    public static void setSplashScreenReplacement(final String splashScreenReplacement) {
        AppSettings.splashScreenReplacement = splashScreenReplacement;
    }

    private static void applyLibraryPath(Context context, String path) {
        // The previous path is captured before any branch replaces it, so a move can be reported
        // afterwards. It is null before the first load, and that suppresses the report.
        final String libraryPath = AppSettings.libraryPath;
        final String packageName = AppState.getPackageName(context);
        // There are three cases. No external location keeps the library in the app's internal
        // files directory. A path that already contains the package name is used as is. Any other
        // path is treated as a storage root, e.g. "/mnt/ext" with package "p" becomes
        // "/mnt/ext/Android/data/p/files/".
        if (Strings.isNullOrEmpty(path)) {
            AppSettings.libraryPath = context.getFilesDir().getAbsolutePath();
        } else if (path.contains(packageName)) {
            AppSettings.libraryPath = path;
        } else {
            AppSettings.libraryPath = path + "/Android/data/" + packageName + "/files/";
            File libraryFolder = new File(AppSettings.libraryPath);
            File clientFolder;
            // Under another package, an existing uk.org.galrivio.client folder is moved across, but
            // only while the target does not exist yet. This means content already in the target
            // is never overwritten. If the rename does not happen, mkdirs still creates the
            // target.
            if (!packageName.equals("uk.org.galrivio.client")) {
                clientFolder = new File(path + "/Android/data/uk.org.galrivio.client/files/");
                if (clientFolder.exists() && !libraryFolder.exists()) {
                    clientFolder.renameTo(libraryFolder);
                }
            }
            // mkdirs also runs after a successful rename. There it finds the folder already
            // present and creates nothing.
            libraryFolder.mkdirs();
        }
        if (!Strings.isNullOrEmpty(libraryPath) && !libraryPath.equals(AppSettings.libraryPath)) {
            // The event carries the old path as key and the new path as value. It is posted only
            // when both exist and differ.
            EventBus.getDefault().post(new KeyValuePair(libraryPath, AppSettings.libraryPath));
        }
        // This is true whenever the library is anywhere other than the internal files directory,
        // even if it was already there on the previous load. So it flags a non-default location
        // rather than a change made by this call.
        AppSettings.storageLocationChanged = !context.getFilesDir().getAbsolutePath().equals(
                getLibraryPath());
    }

    public static String getServerKey() {
        return AppSettings.serverKey;
    }

    public static void setDeviceNote(final String deviceNote) {
        AppSettings.deviceNote = deviceNote;
    }

    public static String getSettingsPassword() {
        return AppSettings.settingsPassword;
    }

    public static void setPendingStatus(final String pendingStatus) {
        AppSettings.pendingStatus = pendingStatus;
    }

    public static String getSplashScreenReplacement() {
        return AppSettings.splashScreenReplacement;
    }

    public static int getSyncPublisherPort() {
        return AppSettings.syncPublisherPort;
    }

    public static void setServerConfigChanged(final boolean serverConfigChanged) {
        AppSettings.serverConfigChanged = serverConfigChanged;
    }

    public static LocalDateTime getUpdateEndTime() {
        // Splits the "HH:mm" text and sets that time on today's date, e.g. "22:30" gives today at
        // 22:30:00.000. A missing colon, a non-numeric part or an hour such as 25 throws, and the
        // catch returns today's midnight instead.
        try {
            final String[] split = AppSettings.updateEndTime.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    private static int readIntPref(SharedPreferences sharedPreferences, String key, int defaultValue) {
        try {
            // Numbers are stored as strings, so the default is turned into text for getString and
            // the result is parsed. A value saved as a real int makes getString throw
            // ClassCastException, and text such as "abc" fails parsing; both cases give the
            // default.
            return Integer.parseInt(sharedPreferences.getString(key, defaultValue + ""));
        } catch (ClassCastException ex) {
            return defaultValue;
        } catch (NumberFormatException ex2) {
            return defaultValue;
        }
    }

    public static LocalDateTime getUpdateStartTime() {
        try {
            // Uses the same parsing and midnight fallback as getUpdateEndTime, applied to the
            // update start bound.
            final String[] split = AppSettings.updateStartTime.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    private static String readStringPref(SharedPreferences sharedPreferences, String key, String defaultValue) {
        try {
            // An empty stored string counts as unset. Only a non-empty result replaces the
            // default, so "" stored under "logLevel" still yields "error".
            if (!Strings.isNullOrEmpty(sharedPreferences.getString(key, defaultValue))) {
                defaultValue = sharedPreferences.getString(key, defaultValue);
            }
        } catch (ClassCastException ignored) {}
        return defaultValue;
    }

    public static String getDeviceNote() {
        return AppSettings.deviceNote;
    }

    private static boolean readBooleanPref(SharedPreferences sharedPreferences, String key, boolean defaultValue) {
        // getBoolean throws ClassCastException when the key holds another type, such as the string
        // written by clearScreenShotRequest, so such entries read as the default.
        try { return sharedPreferences.getBoolean(key, defaultValue); }
        catch (ClassCastException ex) { return defaultValue; }
    }

    public static String getUpdateWindowStatus() {
        return AppSettings.updateWindowStatus;
    }

    public static String getPendingStatus() {
        return AppSettings.pendingStatus;
    }

    public static String getServerAddress() {
        return AppSettings.serverAddress;
    }

    public static WebSettings.PluginState getWebViewPluginState() {
        // Matching is case-insensitive. Empty text, "DEMAND" and any unrecognised text all give
        // ON_DEMAND, so only "on" or "off" in some case change the state.
        if (Strings.isNullOrEmpty(AppSettings.webViewPluginState) || AppSettings.webViewPluginState.equalsIgnoreCase("DEMAND")) {
            return WebSettings.PluginState.ON_DEMAND;
        }
        if (AppSettings.webViewPluginState.equalsIgnoreCase("ON")) {
            return WebSettings.PluginState.ON;
        }
        if (AppSettings.webViewPluginState.equalsIgnoreCase("OFF")) {
            return WebSettings.PluginState.OFF;
        }
        return WebSettings.PluginState.ON_DEMAND;
    }

    public static String getServerUrl() {
        return AppSettings.serverUrl;
    }

    public static String getXmrNetworkAddress() {
        return AppSettings.xmrNetworkAddress;
    }

    public static int getStartOnBootDelay() {
        return AppSettings.startOnBootDelay;
    }

    public static int getActionBarDisplayDuration() {
        // Clamps short durations: a stored 2 returns 5, while 30 returns 30.
        if (AppSettings.actionBarDisplayDuration < 5) {
            return 5;
        }
        return AppSettings.actionBarDisplayDuration;
    }

    public static int getActionBarMode() {
        return AppSettings.actionBarMode;
    }

    public static boolean isBlacklistVideo() {
        return AppSettings.blacklistVideo;
    }

    public static int getMaxLogAge() {
        return AppSettings.maxLogAge;
    }

    public static String getScreenDimensions() {
        return AppSettings.screenDimensions;
    }

    public static boolean hasActionBarIntent() {
        // Only emptiness is checked. buildActionIntent, called on an empty setting, would build an
        // intent whose action is "".
        return !Strings.isNullOrEmpty(AppSettings.actionBarIntent);
    }

    public static boolean isAuditLogging() {
        // The match is case-sensitive: only the exact text "audit" enables audit logging, and
        // "Audit" does not.
        return AppSettings.logLevel.equals("audit");
    }

    public static boolean isAutoRestart() {
        return AppSettings.autoRestart;
    }

    private static ArrayList<Command> parseCommands(final String str) {
        try {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // Command objects rather than maps. Any parse exception gives an empty list.
            return new Gson().fromJson(str, new TypeToken<ArrayList<Command>>() {}.getType());
        } catch (Exception ex) {
            return new ArrayList<Command>();
        }
    }

    public static boolean isCheckDateTimeOnStart() {
        return AppSettings.checkDateTimeOnStart;
    }

    private static String buildDisplayName() {
        // Build.SERIAL can be empty. In that case the model plus a fixed suffix is used, e.g.
        // model "X1" gives "X1 Android Player"; otherwise the result is "X1-" followed by the
        // serial.
        String str = Build.SERIAL;
        if (Strings.isNullOrEmpty(str)) {
            return Build.MODEL + " Android Player";
        }
        return Build.MODEL + "-" + str;
    }

    public static boolean isStorageLocationChanged() {
        return AppSettings.storageLocationChanged;
    }

    public static Intent buildActionIntent() {
        final Intent intent = new Intent();
        // The setting has the form "action|key,value", and the pipe is escaped because split takes
        // a regex. For "a.b.SHOW|mode,full" the action is "a.b.SHOW" with the extra mode="full".
        // Without a pipe, the whole string becomes the action.
        String[] split = AppSettings.actionBarIntent.split("\\|");
        intent.setAction(split[0]);
        if (split.length > 1) {
            final String[] keyValue = split[1].split(",");
            // Only the first pair after the first pipe is used. In "a|k,v,w" the trailing "w" is
            // dropped, and a pair with no comma adds no extra.
            if (keyValue.length > 1) {
                intent.putExtra(keyValue[0], keyValue[1]);
            }
        }
        return intent;
    }

    public static boolean isForceHttps() {
        return forceHttps;
    }

    public static String getAggregationLevel() {
        return aggregationLevel;
    }

    public static boolean checkDownloadWindow(final Context context) {
        // now is taken once, so the comparisons and the status text below describe the same
        // instant.
        final LocalDateTime now = LocalDateTime.now();
        final LocalDateTime startTime = getDownloadStartTime();
        final LocalDateTime endTime = getDownloadEndTime();
        boolean downloadWindow;
        // equal bounds mean always open; a start after the end wraps past midnight
        if (!startTime.isEqual(endTime)) {
            // In a same-day window both bounds are exclusive, e.g. 09:00–17:00 is open at 12:00
            // and closed at 08:00.
            if (startTime.isBefore(endTime)) {
                downloadWindow = (startTime.isBefore(now) && now.isBefore(endTime));
            } else {
                // In an overnight window such as 22:00–06:00, at 23:00 now is not before the
                // start, and at 05:00 the end is not before now, so both are open. At 12:00 both
                // tests fail. In this branch the bounds themselves count as inside.
                downloadWindow = (!endTime.isBefore(now) || !now.isBefore(startTime));
            }
        } else {
            downloadWindow = true;
        }
        if (downloadWindow) {
            // The text is stored for getDownloadWindowStatus, so it reflects only the latest
            // check. The inside text comes from a string resource, which is why a Context is
            // needed.
            AppSettings.downloadWindowStatus = context.getString(StringIds.insideDownloadWindow);
        } else {
            final org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
            AppSettings.downloadWindowStatus = new StringBuilder().append("Now: ").append(now.toString(formatter)).append(" not between ").append(startTime.toString(formatter)).append(" and ").append(endTime.toString(formatter)).toString();
        }
        return downloadWindow;
    }

    /**
     * The hash is computed lazily from serverUrl + serverKey + hardwareKey using the platform
     * default charset, then cached. It is recomputed only after applyPreferences or
     * setHardwareKey nulls it on a change to one of those three values.
     */
    public static String getHardwareHash() {
        if (Strings.isNullOrEmpty(AppSettings.hardwareHash)) {
            AppSettings.hardwareHash = Hashing.md5().hashString(AppSettings.serverUrl + AppSettings.serverKey + AppSettings.hardwareKey, Charset.defaultCharset())
                    .toString();
        }
        return AppSettings.hardwareHash;
    }

    public static boolean checkUpdateWindow() {
        final LocalDateTime now = LocalDateTime.now();
        final LocalDateTime updateStartTime = getUpdateStartTime();
        final LocalDateTime updateEndTime = getUpdateEndTime();
        boolean checkUpdateWindow;
        // equal bounds mean always open; a start after the end wraps past midnight
        if (!updateStartTime.isEqual(updateEndTime)) {
            if (updateStartTime.isBefore(updateEndTime)) {
                checkUpdateWindow = (updateStartTime.isBefore(now) && now.isBefore(updateEndTime));
            } else {
                checkUpdateWindow = (!updateEndTime.isBefore(now) || !now.isBefore(updateStartTime));
            }
        } else {
            checkUpdateWindow = true;
        }
        if (checkUpdateWindow) {
            AppSettings.updateWindowStatus = "Inside Upgrade Window";
        } else {
            final org.joda.time.format.DateTimeFormatter formatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
            AppSettings.updateWindowStatus = new StringBuilder().append("Now: ").append(now.toString(formatter)).append(" not between ").append(updateStartTime.toString(formatter)).append(" and ").append(updateEndTime.toString(formatter)).toString();
        }
        return checkUpdateWindow;
    }

    public static int getCollectInterval() {
        return AppSettings.collectIntervalMs;
    }

    public static boolean isServerConfigured() {
        // All three stored values must be non-empty. The derived serverUrl is not tested, since
        // after a load it always ends in "/xmds.php".
        return !Strings.isNullOrEmpty(AppSettings.serverAddress) && !Strings.isNullOrEmpty(AppSettings.serverKey) && !Strings.isNullOrEmpty(AppSettings.hardwareKey);
    }

    public static Command findCommand(final String s) {
        // A linear scan compares each command's code with equals, and the first match wins if
        // codes repeat. An unknown code throws NoSuchElementException instead of returning null,
        // so callers must handle it.
        for (final Command command : AppSettings.commands) {
            if (command.code.equals(s)) {
                return command;
            }
        }
        throw new NoSuchElementException("Command not found");
    }

    public static boolean isInstallWithLoadedLinkLibraries() {
        return AppSettings.installWithLoadedLinkLibraries;
    }

    public static String getDisplayName() {
        return AppSettings.displayName;
    }

    public static boolean isRecordGeoLocation() {
        return AppSettings.recordGeoLocation;
    }

    public static String getDisplayTimeZone() {
        return AppSettings.displayTimeZone;
    }

    public static boolean hasRegionLimit() {
        // Zero, which is the default, or any negative value means no limit.
        return AppSettings.maxRegionCount > 0;
    }

    public static LocalDateTime getDownloadEndTime() {
        try {
            final String[] split = AppSettings.downloadEndTime.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static boolean isRestartWifiOnConnectionFailure() {
        return AppSettings.restartWifiOnConnectionFailure;
    }

    public static LocalDateTime getDownloadStartTime() {
        try {
            final String[] split = AppSettings.downloadStartTime.split(":");
            return LocalDateTime.now().withTime(Integer.parseInt(split[0]), Integer.parseInt(split[1]), 0, 0);
        } catch (Exception ex) {
            return LocalDateTime.now().withTime(0, 0, 0, 0);
        }
    }

    public static boolean isStartOnBoot() {
        return AppSettings.startOnBoot;
    }

    public static String getDownloadWindowStatus() {
        return AppSettings.downloadWindowStatus;
    }

    public static boolean isStatsEnabled() {
        return AppSettings.statsEnabled;
    }

    public static String getEmailAddress() {
        return AppSettings.emailAddress;
    }

    public static boolean isReservedOption() {
        return AppSettings.reservedOption;
    }

    public static boolean isExpireModifiedLayouts() {
        return AppSettings.expireModifiedLayouts;
    }

    public static String getLibraryPath() {
        return AppSettings.libraryPath;
    }

    public static boolean isTimeSyncFromCms() {
        return AppSettings.timeSyncFromCms;
    }

    public static boolean isTouchEnabled() {
        return AppSettings.touchEnabled;
    }

    public static int getHardwareAccelerateMode() {
        return AppSettings.hardwareAccelerateMode;
    }

    public static boolean isExoPlayerEngine() {
        // The match is exact and case-sensitive, so "ExoPlayer" or any other name returns false.
        return AppSettings.videoEngine.equals("exoplayer");
    }

    public static String getHardwareKey() {
        return AppSettings.hardwareKey;
    }

    public static boolean isMultipleDecodersEnabled() {
        // Multiple decoders count only together with the surface video view. With the surface view
        // off this returns false whatever the stored option says.
        return AppSettings.multipleVideoDecoders && AppSettings.useSurfaceVideoView;
    }

    public static boolean isInstallWithAdb() {
        return AppSettings.installWithAdb;
    }

    public static boolean isUseSurfaceVideoView() {
        return AppSettings.useSurfaceVideoView;
    }

    public static boolean isLicenceProvidedByCms() {
        return AppSettings.licenceProvidedByCms;
    }

    public static boolean isWebCacheEnabled() {
        return AppSettings.webCacheEnabled;
    }

    public static String getLocalServerUrl() {
        return "http://localhost:" + getServerPort() + "/";
    }

    public static boolean isServerConfigChanged() {
        return AppSettings.serverConfigChanged;
    }

    public static String getServerHost() {
        // When WAN access is allowed, null is returned instead of a host name; otherwise the
        // result is "localhost".
        if (AppSettings.embeddedServerAllowWan) {
            return null;
        }
        return "localhost";
    }

    public static boolean isXmrEnabled() {
        // An empty address, or the text "DISABLED" in any case, both mean off.
        return !Strings.isNullOrEmpty(getXmrNetworkAddress()) && !getXmrNetworkAddress().equalsIgnoreCase("DISABLED");
    }

    public static int getServerPort() {
        return AppSettings.serverPort;
    }

    public static void clearScreenShotRequest(Context context) {
        // The in-memory flag is cleared at once. The preference is written asynchronously through
        // apply() and as a string, which readBooleanPref reads back as its default false because
        // getBoolean rejects the type.
        AppSettings.screenShotRequested = false;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("screenShotRequested", "false");
        edit.apply();
    }

    public static int getMaxRegionCount() {
        return AppSettings.maxRegionCount;
    }

    public static String serializeCommands(final ArrayList<Command> list) {
        // Produces the JSON array text that parseCommands turns back into a list.
        return new Gson().toJson(list);
    }

    public static String getNewCmsAddress() {
        return AppSettings.newCmsAddress;
    }

    public static void setAuditLogging(final boolean b) {
        // Only the in-memory level changes and nothing is saved, so the next forced reload
        // replaces it with the stored logLevel.
        AppSettings.logLevel = (b ? "audit" : "error");
    }

    public static String getNewCmsKey() {
        return AppSettings.newCmsKey;
    }

    public static void loadPreferences(final SharedPreferences sharedPreferences, final Context context) {
        // Because forceReload is false, only the first call reads preferences. Later calls return
        // at once unless applyPreferences is called with forceReload true.
        applyPreferences(sharedPreferences, context, false);
    }

    public static int getOrientation() {
        return AppSettings.orientation;
    }

    public static synchronized void applyPreferences(SharedPreferences sharedPreferences, Context context, boolean forceReload) {
        // Class-level synchronization keeps two concurrent reloads from interleaving their
        // snapshots, reads and change events.
        if (!AppSettings.loaded || forceReload) {
            AppSettings.loaded = true;
            // The connection values are snapshotted before they are overwritten, so the change
            // checks further down compare old with new.
            final String serverUrl = AppSettings.serverUrl;
            final String serverKey = AppSettings.serverKey;
            final String hardwareKey = AppSettings.hardwareKey;
            final String xmrNetworkAddress = AppSettings.xmrNetworkAddress;
            AppSettings.serverAddress = readStringPref(sharedPreferences, "serverAddress", "");
            AppSettings.serverUrl = AppSettings.serverAddress + "/xmds.php";
            AppSettings.serverKey = readStringPref(sharedPreferences, "serverKey", "");
            AppSettings.hardwareKey = readStringPref(sharedPreferences, "hardwareKey", "");
            AppSettings.xmdsVersion = "3";
            AppSettings.newCmsAddress = readStringPref(sharedPreferences, "newCmsAddress", "");
            AppSettings.newCmsKey = readStringPref(sharedPreferences, "newCmsKey", "");
            AppSettings.forceHttps = readBooleanPref(sharedPreferences, "forceHttps", false);
            AppSettings.displayName = readStringPref(sharedPreferences, "displayName", "");
            // An unset or empty display name falls back to one built from the device model and
            // serial.
            if (Strings.isNullOrEmpty(AppSettings.displayName)) {
                AppSettings.displayName = buildDisplayName();
            }
            AppSettings.xmrNetworkAddress = readStringPref(sharedPreferences, "xmrNetworkAddress", "");
            // Any change of URL, key or hardware key flags the server config, clears the cached
            // hash so getHardwareHash recomputes it, and posts the event. On the first load the
            // old URL is "" while the new one ends in "/xmds.php", so this always fires once.
            if (!serverUrl.equals(AppSettings.serverUrl) || !serverKey.equals(AppSettings.serverKey) || !hardwareKey.equals(AppSettings.hardwareKey)) {
                AppSettings.serverConfigChanged = true;
                AppSettings.hardwareHash = null;
                EventBus.getDefault().post(new ServerConfigChangedEvent());
            }
            // XmrReconfigureEvent is posted only when a previous non-empty address changed. The first load
            // never posts it.
            if (!Strings.isNullOrEmpty(xmrNetworkAddress) && !xmrNetworkAddress.equals(AppSettings.xmrNetworkAddress)) {
                EventBus.getDefault().post(new XmrReconfigureEvent());
            }
            // The stored value is in seconds. "300" gives 300000 ms, while "10" gives 10000 ms,
            // which is raised to the 30000 floor. The alarm event is posted only when the result
            // differs from the current interval.
            final int max = Math.max(1000 * readIntPref(sharedPreferences, "collectInterval", 300), AppSettings.minCollectIntervalMs);
            if (AppSettings.collectIntervalMs != max) {
                AppSettings.collectIntervalMs = max;
                EventBus.getDefault().post(new XmdsAlarmEvent());
            }
            // The stored location is either a storage root or a full path, and applyLibraryPath
            // resolves it. An empty location keeps the internal files directory.
            applyLibraryPath(context, readStringPref(sharedPreferences, "externalStorageLocation", ""));
            AppSettings.autoRestart = readBooleanPref(sharedPreferences, "autoRestart", true);
            AppSettings.startOnBoot = readBooleanPref(sharedPreferences, "startOnBoot", true);
            AppSettings.startOnBootDelay = readIntPref(sharedPreferences, "startOnBootDelay", 60);
            AppSettings.actionBarMode = readIntPref(sharedPreferences, "actionBarMode", 1);
            AppSettings.actionBarDisplayDuration = readIntPref(sharedPreferences, "actionBarDisplayDuration", 30);
            AppSettings.actionBarIntent = readStringPref(sharedPreferences, "actionBarIntent", "");
            AppSettings.maxLogAge = readIntPref(sharedPreferences, "maxLogAge", 10);
            AppSettings.webViewPluginState = readStringPref(sharedPreferences, "webViewPluginState", "DEMAND");
            AppSettings.hardwareAccelerateMode = readIntPref(sharedPreferences, "hardwareAccelerateWebViewMode", 2);
            AppSettings.timeSyncFromCms = readBooleanPref(sharedPreferences, "timeSyncFromCms", false);
            AppSettings.statsEnabled = readBooleanPref(sharedPreferences, "statsEnabled", true);
            AppSettings.recordGeoLocation = readBooleanPref(sharedPreferences, "isRecordGeoLocationOnProofOfPlay", true);
            AppSettings.aggregationLevel = readStringPref(sharedPreferences, "aggregationLevel", "Individual");
            AppSettings.logLevel = readStringPref(sharedPreferences, "logLevel", "error");
            AppSettings.displayTimeZone = readStringPref(sharedPreferences, "displayTimeZone", "");
            AppSettings.touchEnabled = readBooleanPref(sharedPreferences, "isTouchEnabled", false);
            final boolean blacklistVideo = readBooleanPref(sharedPreferences, "blacklistVideo", true);
            // TempClearEvent is posted only on a switch from true to false. Since the field starts
            // true, a first load that reads false posts it as well.
            if (!blacklistVideo && AppSettings.blacklistVideo) {
                EventBus.getDefault().post(new TempClearEvent());
            }
            AppSettings.blacklistVideo = blacklistVideo;
            AppSettings.emailAddress = readStringPref(sharedPreferences, "emailAddress", "");
            setSettingsPassword(readStringPref(sharedPreferences, "settingsPassword", ""));
            setSplashScreenReplacement(readStringPref(sharedPreferences, "splashScreenReplacement", ""));
            setOrientation(readIntPref(sharedPreferences, "orientation", 0));
            AppSettings.screenDimensions = readStringPref(sharedPreferences, "screenDimensions", "");
            AppSettings.sendLayoutStatus = readBooleanPref(sharedPreferences, "sendCurrentLayoutAsStatusUpdate", false);
            // The old interval is kept so ScreenShotIntervalChangedEvent is posted only when the interval changes.
            final int screenShotRequestInterval = AppSettings.screenShotRequestInterval;
            AppSettings.screenShotRequestInterval = readIntPref(sharedPreferences, "screenShotRequestInterval", 0);
            AppSettings.screenShotRequested = readBooleanPref(sharedPreferences, "screenShotRequested", false);
            // A null default is passed, so when nothing is stored the intent stays null rather
            // than "".
            AppSettings.screenShotIntent = readStringPref(sharedPreferences, "screenShotIntent", null);
            // The field starts at 0, but once loaded an unset size reads as 640.
            AppSettings.screenShotSize = readIntPref(sharedPreferences, "screenShotSize", 640);
            if (screenShotRequestInterval != AppSettings.screenShotRequestInterval) {
                EventBus.getDefault().post(new ScreenShotIntervalChangedEvent(AppSettings.screenShotRequestInterval));
            }
            // A stored request posts both screenshot events on every load until
            // clearScreenShotRequest resets it.
            if (AppSettings.screenShotRequested) {
                EventBus.getDefault().post(new ScreenShotRequestEvent());
                EventBus.getDefault().post(new ScreenShotEvent());
            }
            AppSettings.expireModifiedLayouts = readBooleanPref(sharedPreferences, "expireModifiedLayouts", false);
            AppSettings.licenceProvidedByCms = readBooleanPref(sharedPreferences, "licenceProvidedByCms", false);
            AppSettings.installWithAdb = readBooleanPref(sharedPreferences, "installWithAdb", false);
            AppSettings.installWithLoadedLinkLibraries = readBooleanPref(sharedPreferences, "installWithLoadedLinkLibraries", true);
            AppSettings.updateStartTime = readStringPref(sharedPreferences, "updateStartWindow", "00:00");
            AppSettings.updateEndTime = readStringPref(sharedPreferences, "updateEndWindow", "00:00");
            AppSettings.downloadStartTime = readStringPref(sharedPreferences, "downloadStartWindow", "00:00");
            AppSettings.downloadEndTime = readStringPref(sharedPreferences, "downloadEndWindow", "00:00");
            AppSettings.videoEngine = readStringPref(sharedPreferences, "videoEngine", "exoplayer");
            AppSettings.useSurfaceVideoView = readBooleanPref(sharedPreferences, "useSurfaceVideoView", true);
            // This option is stored as text with three states. "default" in any case follows the
            // platform, on at API level 24 and above. "on" forces it on. Any other value, such as
            // "off", turns it off.
            final String stringPref = readStringPref(sharedPreferences, "isUseMultipleVideoDecoders", "default");
            if (stringPref.equalsIgnoreCase("default")) {
                AppSettings.multipleVideoDecoders = (Build.VERSION.SDK_INT >= 24);
            } else {
                AppSettings.multipleVideoDecoders = stringPref.equalsIgnoreCase("on");
            }
            AppSettings.webCacheEnabled = readBooleanPref(sharedPreferences, "webCacheEnabled", false);
            AppSettings.restartWifiOnConnectionFailure = readBooleanPref(sharedPreferences, "restartWifiOnConnectionFailure", false);
            // Commands are kept as a JSON array string and rebuilt into a fresh list on every
            // load.
            AppSettings.commands = parseCommands(readStringPref(sharedPreferences, "commands", ""));
            AppSettings.serverPort = readIntPref(sharedPreferences, "serverPort", 9696);
            AppSettings.embeddedServerAllowWan = readBooleanPref(sharedPreferences, "embeddedServerAllowWan", false);
            AppSettings.syncPublisherPort = readIntPref(sharedPreferences, "syncPublisherPort", 9590);
            AppSettings.maxRegionCount = readIntPref(sharedPreferences, "maxRegionCount", 0);
            AppSettings.checkDateTimeOnStart = readBooleanPref(sharedPreferences, "checkDateTimeOnStart", false);
            AppSettings.syncEnabled = readBooleanPref(sharedPreferences, "syncEnabled", false);
        }
    }

    /**
     * Although declared after applyPreferences, this field is initialised with the other static
     * fields when the class loads, before any of its methods run.
     */
    private static boolean syncEnabled = false;

    /**
     * Sync with other players on the network (the "syncEnabled" preference).
     */
    public static boolean isSyncEnabled() {
        return AppSettings.syncEnabled;
    }

    /**
     * The sync status is shown on the info screen whenever sync is enabled.
     */
    public static boolean isShowSyncTime() {
        // Returns the same flag as isSyncEnabled, so the two can never differ.
        return AppSettings.syncEnabled;
    }

    /**
     * The CMS endpoint for the info screen's connection line, e.g. "http://cms/xmds.php".
     */
    public static String getConnectionSummary() {
        if (!isServerConfigured()) {
            return "Not configured";
        }
        // The suffix only marks the option in the text; serverUrl itself is shown unchanged.
        return AppSettings.serverUrl + (AppSettings.forceHttps ? " (HTTPS forced)" : "");
    }

    /**
     * The web view settings for the info screen, e.g. "Plugins: ON_DEMAND, Acceleration: 2, Cache: false".
     */
    public static String getBrowserSettings() {
        // String concatenation shows the plugin state by its enum constant name.
        return "Plugins: " + getWebViewPluginState() + ", Acceleration: " + AppSettings.hardwareAccelerateMode + ", Cache: " + AppSettings.webCacheEnabled;
    }

    /**
     * The last line of the info screen's options block: the pending update, or "" when none.
     */
    public static String getOptionsFooter() {
        // A null or empty pending status yields "", and any other status is prefixed for display.
        return Strings.isNullOrEmpty(AppSettings.pendingStatus) ? "" : "Pending update: " + AppSettings.pendingStatus;
    }
}
