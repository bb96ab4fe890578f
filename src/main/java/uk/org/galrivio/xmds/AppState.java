/*
 * Keeps process-wide player state in static fields, most of them loaded lazily from one
 * shared-preferences file and written back to it so values survive restarts. Getters treat a
 * marker value (null, 0 or empty) as "not yet loaded", read the stored value once and then serve
 * the cached copy, while setters update the field and persist it. Licence answers combine a cached
 * stored flag with a 14-day trial counted from the install date, and check intervals counted from
 * the last stored licence check. The class also holds the RSA key pair behind the Xmr key getters,
 * hands out HTTP client builders derived from one shared client, and can reset the device clock
 * through a shell.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import eu.chainfire.libsuperuser.Shell;
import uk.org.galrivio.player.BoolIds;
import uk.org.galrivio.workaround.TlsSocketFactory;
import app.galrivio.data.LogEntry;
import app.error.ParseException;
import app.diagnostics.Logger;
import app.zalsanex.soap.XmdsBase;

/**
 * Holds the current persistent state
 *
 * This includes things like the installation id
 */
public class AppState {
    /**
     * null until getInstallationId fills it from preferences or from a generated device id.
     */
    private static String installationId;

    /**
     * Empty or null means not yet resolved; getMacAddress then tries preferences and, failing
     * that, the device lookup.
     */
    private static String macAddress;

    /**
     * Loaded once from the stored install timestamp; it becomes epoch zero when no install date
     * was stored.
     */
    private static Date installDate;

    /**
     * versionName and versionCode are filled together by one package lookup in either
     * getVersionName or getVersionCode.
     */
    private static String versionName;

    private static int versionCode;

    /**
     * 0 means unknown, which makes getXmdsVersion reread preferences and query the server.
     */
    private static int xmdsVersion;

    /**
     * Created or deserialized once by loadXmrKey and then kept for the life of the process.
     */
    private static KeyPair keyPair;

    /**
     * Changed only through setLicensed; it is separate from licensedCached, which is what
     * checkLicensed uses.
     */
    private static Boolean licensed = false;

    /**
     * null until checkLicensed first reads the stored flag; storeLicensed overwrites it, so later
     * checks skip preferences.
     */
    private static Boolean licensedCached = null;

    /**
     * null until recordLastActivity runs; until then getLastActivity reports one week before now.
     */
    private static LocalDateTime lastActivity;

    private static String licenceType = "";

    /**
     * 0 means not yet loaded; the values stored in practice come from validateRemoteResponse (1, 2
     * or 3).
     */
    private static int licenceMode = 0;

    private static boolean activated = false;

    private static String licenceStatus = "Not Active";

    private static String scheduleStatus = "Not Active";

    private static String requiredFilesStatus = "Not Active";

    /**
     * Reported by getStatusSummary after a fixed prefix.
     */
    private static String initState = "Initialised";

    /**
     * Remote digests are set from server replies and local ones separately; isRequiredFilesChanged
     * and isScheduleChanged compare each pair.
     */
    private static String remoteRequiredFilesDigest = "";

    private static String remoteScheduleDigest = "";

    private static String localRequiredFilesDigest = "";

    private static String localScheduleDigest = "";

    // Connection failure count
    private static int connectionFailureCount = 0;

    /**
     * Cached on the first getPackageName call.
     */
    private static String packageName = "";

    // Client information
    private static String syncMaster = null;

    /**
     * 0 doubles as the not-loaded marker, so a stored port of 0 is reread on every getSyncSubPort
     * call.
     */
    private static int syncSubPort = 0;

    // Use a global HTTP client
    public static final OkHttpClient httpClient = new OkHttpClient();

    public static int getConnectionFailureCount() {
        return connectionFailureCount;
    }

    public static void incrementConnectionFailureCount() {
        connectionFailureCount++;
    }

    public static void resetConnectionFailureCount() {
        connectionFailureCount = 0;
    }

    /**
     * True only when the build manufacturer string matches exactly, case included.
     */
    public static boolean isTpvDevice() {
        return (Build.MANUFACTURER.equals("TPV"));
    }

    public static void setLicensed(Boolean state) {
        licensed = state;
    }

    public static synchronized Boolean getLicensed() {
        return licensed;
    }

    public static void markActivated() {
        activated = true;
    }

    public static synchronized Boolean isActivated() {
        return activated;
    }

    /**
     * Is the current licence outside its grace period
     * @param context
     * @return
     */
    public static synchronized boolean isLicenceOverdue(Context context) {
        // Overdue once 30 days have passed since the last stored check; e.g. a check 31 days ago
        // plus 30 days lands one day ago, which is not after now, so the result is true. With no
        // check stored the base is epoch zero, so the result is true.
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();

        cal.setTime(AppState.getLastLicenseCheck(context));
        cal.add(Calendar.DATE, 30);

        return !cal.getTime().after(currentDate);
    }

    // Is the Licences overdue for a check
    public static synchronized boolean isLicenceCheckDue(Context context) {
        // Same test with a 15-day interval, so a check falls due halfway to the overdue point;
        // exactly 15 days counts as due because the test is "not after now".
        Date currentDate = new Date();
        Calendar cal = Calendar.getInstance();

        cal.setTime(AppState.getLastLicenseCheck(context));
        cal.add(Calendar.DATE, 15);

        return !cal.getTime().after(currentDate);
    }

    /**
     * Check if the licence is still valid
     * @param context
     * @return
     */
    public static synchronized Boolean checkLicensed(Context context) {
        // The stored flag is read only on the first call; after that only storeLicensed changes
        // the cached answer.
        if (licensedCached == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            licensedCached = settings.getBoolean("LICENSED", false);
        }

        // Side effect: licenceType is reset on every call, to "full", "trial" or empty.
        if (licensedCached) {
            licenceType = "full";
            return true;
        } else {
            licenceType = "";

            // Unlicensed devices get a 14-day trial from the install date; e.g. an install 10 days
            // ago plus 14 days lands 4 days ahead, which is after now, so the type becomes "trial"
            // and the result is true. An install date of epoch zero puts the window long past.
            Calendar c = Calendar.getInstance();
            c.setTime(getInstallDate(context));
            c.add(Calendar.DATE, 14);

            if (!c.getTime().after(new Date())) {
                return false;
            } else {
                licenceType = "trial";
                return true;
            }
        }
    }

    public static synchronized void storeLicensed(Context context, boolean licensed) {
        // The cache is updated first so checkLicensed sees the result at once; the flag and the
        // check time are then persisted for the due and overdue tests and assertSensibleDateTime.
        AppState.licensedCached = licensed;

        Date lastLicenceCheck = new Date();

        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEdit = settings.edit();
        settingsEdit.putBoolean("LICENSED", licensed);
        settingsEdit.putLong("LAST_LICENSE_CHECK", lastLicenceCheck.getTime());
        settingsEdit.apply();
    }

    private static Date getLastLicenseCheck(Context context) {
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        return new Date(settings.getLong("LAST_LICENSE_CHECK", 0));
    }

    /**
     * Create an HttpClientBuilder that is initialised and ready to use.
     * This takes account of any platform version overrides that may be required.
     * @return
     */
    public static OkHttpClient.Builder createHttpClientBuilder() {
        // newBuilder derives from the shared client, so every client built from it shares that
        // client's connection pool and dispatcher while callers can still set their own timeouts.
        OkHttpClient.Builder builder = httpClient.newBuilder();

        // Below API 20 a custom socket factory is installed; if building it throws, the exception
        // is swallowed and the default factory stays.
        if (Build.VERSION.SDK_INT < 20) {
            try {
                builder.sslSocketFactory(new TlsSocketFactory());
            } catch (Exception ignored) {
            }
        }

        return builder;
    }

    /**
     * Java-serializes the whole current keyPair, public and private parts, and stores it
     * Base64-encoded under the given key; keyPair must be set before this is called.
     */
    private static void saveKeyPair(SharedPreferences settings, String key) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(keyPair);
        String encodedPair = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
        settings.edit().putString(key, encodedPair).apply();
    }

    private static synchronized void loadXmrKey(Context context) throws IOException, NoSuchAlgorithmException {
        // The cached pair wins, so only the first call per process touches preferences;
        // synchronization stops two concurrent first calls from generating two pairs.
        if (keyPair != null)
            return;

        // Load the keyPair corresponding to the keys saved in SharedPreferences
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        String prefKey = settings.getString("xmrKey", "");

        // With no stored key a new pair is generated and persisted, so the public key stays the
        // same across restarts.
        if (Strings.isNullOrEmpty(prefKey)) {
            keyPair = generateKeyPair();
            saveKeyPair(settings, "xmrKey");
        } else {
            try {
                byte[] pairBytes = Base64.decode(prefKey, Base64.DEFAULT);
                ByteArrayInputStream bis = new ByteArrayInputStream(pairBytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                keyPair = (KeyPair) ois.readObject();
            } catch (Exception e) {
                // A stored value that fails to decode or deserialize is replaced by a fresh pair,
                // so the public key reported afterwards differs from the earlier one.
                TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "setXmrKey", "Existing RSA key is corrupt, generating a new key. " + e.getMessage()));
                keyPair = generateKeyPair();
                saveKeyPair(settings, "xmrKey");
            }
        }
    }

    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        // Create Keys
        KeyPairGenerator rsaKeyGen = KeyPairGenerator.getInstance("RSA");
        rsaKeyGen.initialize(2048);

        return rsaKeyGen.generateKeyPair();
    }

    public static String getStatusSummary() {
        return "Normal: " + initState;
    }

    public static void setInitState(String initState) {
        AppState.initState = initState;
    }

    public static String getLicenceType() {
        return licenceType;
    }

    public static String getLicenceStatus() {
        return licenceStatus;
    }

    public static void setLicenceStatus(String licenceStatus) {
        AppState.licenceStatus = licenceStatus;
    }

    public static String getScheduleStatus() {
        return scheduleStatus;
    }

    public static void setScheduleStatus(String scheduleStatus) {
        AppState.scheduleStatus = scheduleStatus;
    }

    public static String getRequiredFilesStatus() {
        return requiredFilesStatus;
    }

    public static void setRequiredFilesStatus(String requiredFilesStatus) {
        AppState.requiredFilesStatus = requiredFilesStatus;
    }

    public static void setRemoteRequiredFilesDigest(String remoteRequiredFilesDigest) {
        AppState.remoteRequiredFilesDigest = remoteRequiredFilesDigest;
    }

    public static boolean isRequiredFilesChanged() {
        // A null or empty remote digest always counts as changed; otherwise the comparison ignores
        // case, so "AB12" and "ab12" match.
        return Strings.isNullOrEmpty(remoteRequiredFilesDigest) || !remoteRequiredFilesDigest.equalsIgnoreCase(localRequiredFilesDigest);
    }

    public static void setRemoteScheduleDigest(String remoteScheduleDigest) {
        AppState.remoteScheduleDigest = remoteScheduleDigest;
    }

    public static boolean isScheduleChanged() {
        // The same rule as isRequiredFilesChanged, applied to the schedule digests.
        return Strings.isNullOrEmpty(remoteScheduleDigest) || !remoteScheduleDigest.equalsIgnoreCase(localScheduleDigest);
    }

    public static void setLocalRequiredFilesDigest(String localRequiredFilesDigest) {
        AppState.localRequiredFilesDigest = localRequiredFilesDigest;
    }

    public static void setLocalScheduleDigest(String localScheduleDigest) {
        AppState.localScheduleDigest = localScheduleDigest;
    }

    public static int getLicenceMode(Context context) {
        // Get current status from shared preferences
        if (licenceMode == 0) {
            // We haven't yet tried fetching the licence mode
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            // Defaults to 1 when nothing is stored, so after this read the field stays non-zero
            // unless setLicenceMode stores 0.
            licenceMode = settings.getInt("LICENCE_MODE", 1);
        }

        return licenceMode;
    }

    public static void setLicenceMode(Context context, int licenceMode) {
        AppState.licenceMode = licenceMode;

        // Store this
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putInt("LICENCE_MODE", AppState.licenceMode);
        // commit writes synchronously, unlike the apply calls elsewhere, so the mode is on disk
        // before this method returns.
        settingsEditor.commit();
    }

    public static boolean isWhitelabel(Context context) {
        return context.getResources().getBoolean(BoolIds.WHITELABEL);
    }

    // Set the system time when it differs from the given date/time by more than 3 minutes
    public static void syncDateTime(Context context, String dateTime, DateTimeFormatter formatter) {
        // Null or empty input leaves the clock alone; a string that does not match the formatter
        // throws from the parse.
        if (Strings.isNullOrEmpty(dateTime)) {
            return;
        }

        LocalDateTime now = LocalDateTime.now();
        LocalDateTime remoteDateTime = LocalDateTime.parse(dateTime, formatter);

        // minutesBetween counts whole minutes, so a gap of 3 min 59 s gives 3 and is ignored while
        // a 4-minute gap resets the clock; abs means a device that is ahead and one that is behind
        // are treated alike.
        if (Math.abs(Minutes.minutesBetween(now, remoteDateTime).getMinutes()) > 3) {
            setSystemDateTime(context, remoteDateTime);
        }
    }

    public static void setSystemDateTime(Context context, LocalDateTime localDateTime) {
        // The resource flag forces the command through a plain shell; otherwise a root shell is
        // used only when available, and with neither nothing is run.
        boolean useHack = context.getResources().getBoolean(BoolIds.SET_SYSTEM_TIME);

        if (useHack || Shell.SU.available()) {
            String cmd;
            // Before API 23 the command is "date -s" with a yyyyMMdd.HHmmss argument; later
            // releases get the MMddHHmmYY.ss form without -s.
            if (Build.VERSION.SDK_INT < 23) {
                DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd.HHmmss");
                String dateFormat = localDateTime.toString(fmt);
                cmd = "date -s " + dateFormat;
            } else {
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("MMddHHmmYY.ss");
                cmd = "date " + localDateTime.toString(dateTimeFormatter);
            }

            Logger.tag("Installation").log("setDateTime: Running %s", cmd);

            if (useHack) {
                Shell.SH.run(cmd);
            } else {
                Shell.SU.run(cmd);
            }
        }
    }

    public static void setSyncMaster(Context context, String syncMaster) {
        // Store the setting in the shared prefs
        AppState.syncMaster = syncMaster;
        // Cached and then persisted with apply; getSyncMaster goes to preferences only while the
        // field is null.
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEdit = settings.edit();
        settingsEdit.putString("SYNC_MASTER", AppState.syncMaster);
        settingsEdit.apply();
    }

    public static void setSyncSubPort(Context context, int syncSubPort) {
        // Store the setting in the shared prefs
        AppState.syncSubPort = syncSubPort;
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEdit = settings.edit();
        settingsEdit.putInt("SYNC_SUB_PORT", AppState.syncSubPort);
        settingsEdit.apply();
    }

    public static void recordLastActivity() {
        lastActivity = LocalDateTime.now();
    }

    public static void setXmdsVersion(Context context, int xmdsVersion) {
        // Set the version
        AppState.xmdsVersion = xmdsVersion;
        // Persisted so a later process starts from the last known version and does not have to
        // query again.
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEdit = settings.edit();
        settingsEdit.putInt("XMDS_VERSION", AppState.xmdsVersion);
        settingsEdit.apply();
    }

    public static void assertSensibleDateTime(Context context) {
        // Is the date/time on this device sensible? Assume it is not earlier than 1 November 2020
        LocalDateTime testDateTime = LocalDateTime.parse("2020-11-01 00:00:00", AppSettings.dateTimeFormat);
        if (LocalDateTime.now().isBefore(testDateTime)) {
            Logger.tag("Installation").warn("assertSensibleDateTime: Not sensible");
            // Does it make any sense to set the system time to the last licence check time?
            LocalDateTime lastCheck = new LocalDateTime(AppState.getLastLicenseCheck(context));
            // Moves the clock only forward, and only to a check time that is itself past the
            // cutoff; with no stored check (epoch zero) nothing happens.
            if (LocalDateTime.now().isBefore(lastCheck) && lastCheck.isAfter(testDateTime)) {
                Logger.tag("Installation").warn("assertSensibleDateTime: Setting to last activity date");
                AppState.setSystemDateTime(context, lastCheck);
            }
        }
    }

    public static synchronized void setInstallationId(Context context, String newId) {
        installationId = newId;

        // Store the installation id
        SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
        SharedPreferences.Editor settingsEdit = settings.edit();
        settingsEdit.putString("INSTALLATION", installationId);
        // commit makes the new id durable before the method returns.
        settingsEdit.commit();
    }

    /**
     * Returns the installation Id
     * @param context
     * @return
     */
    public static synchronized String getInstallationId(Context context) {
        // If we don't have one already work out one for this platform
        if (installationId == null) {
            // Get it from persistent storage.
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            installationId = settings.getString("INSTALLATION", null);

            // A missing stored id means a fresh install: a device-derived id is used and now is
            // stored as the install date. Only the date is written here; the id reaches storage
            // through setInstallationId.
            if (installationId == null) {
                // New app instance
                installationId = UuidGenerator.getDeviceUuid(context);

                // Store today's date as the install date
                Date newDate = new Date();

                SharedPreferences.Editor settingsEdit = settings.edit();
                settingsEdit.putLong("INSTALL_DATE", newDate.getTime());
                settingsEdit.commit();
            }
        }

        return installationId;
    }

    public static synchronized Date getInstallDate(Context context) {
        // Read once and cached; when no install date was stored the result is epoch zero.
        if (installDate == null) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            long milliseconds = settings.getLong("INSTALL_DATE", 0);
            installDate = new Date(milliseconds);
        }

        return installDate;
    }

    public static String getVersionName(Context context) {
        // One package lookup fills both version fields; on failure only the name is set, so
        // versionCode stays 0 and getVersionCode looks again.
        if (versionName == null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                TaskDispatcher.reportError(new LogEntry(context, "Installation", "Unable to get version name"));
                versionName = "Unknown";
            }
        }

        return versionName;
    }

    public static int getVersionCode(Context context) {
        // 0 means not yet looked up; a failed lookup stores -1, which stops further lookups, and
        // sets the name to "Unknown".
        if (versionCode == 0) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                TaskDispatcher.reportError(new LogEntry(context, "Installation", "Unable to get version code"));
                versionName = "Unknown";
                versionCode = -1;
            }
        }

        return versionCode;
    }

    // Last update time of the package, or its first install time if it was never updated
    public static long getLastUpdateTime(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long lastUpdateTime = pInfo.lastUpdateTime;
            // A lastUpdateTime of 0 falls back to firstInstallTime; a failed package lookup
            // returns 0.
            return (lastUpdateTime == 0) ? pInfo.firstInstallTime : lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getAppLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getPackageName(Context context) {
        if (Strings.isNullOrEmpty(packageName)) {
            packageName = context.getPackageName();
        }

        return packageName;
    }

    public static String getMacAddress(Context context) {
        // Order of lookup: in-memory value, then the stored value, then a device lookup whose
        // result is persisted. An empty lookup result is stored too and is tried again on the next
        // call.
        if (Strings.isNullOrEmpty(macAddress)) {
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            macAddress = settings.getString("MAC_ADDRESS", "");
        }

        if (Strings.isNullOrEmpty(macAddress)) {
            macAddress = UuidGenerator.getDeviceMacAddress(context);

            // Store the MAC address
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            SharedPreferences.Editor settingsEdit = settings.edit();
            settingsEdit.putString("MAC_ADDRESS", macAddress);
            settingsEdit.apply();
        }

        return macAddress;
    }

    public static String getSyncMaster(Context context) {
        // null marks not loaded; the stored default is an empty string, so after one read the
        // field is non-null and preferences are not read again.
        if (syncMaster == null) {
            // We haven't yet asked for this
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            syncMaster = settings.getString("SYNC_MASTER", "");
        }

        return syncMaster;
    }

    public static int getSyncSubPort(Context context) {
        if (syncSubPort == 0) {
            // We haven't yet asked for this
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            syncSubPort = settings.getInt("SYNC_SUB_PORT", 0);
        }

        return syncSubPort;
    }

    public static int getDaysRemaining(Context context) {
        Date date = new Date();
        // Whole days since install, truncated, are subtracted from 14; e.g. an install 3.5 days
        // ago gives 3 days and 11 remaining. After the trial the result goes negative and is not
        // clamped.
        return 14 - (int) ((date.getTime() - getInstallDate(context).getTime()) / (1000 * 60 * 60 * 24));
    }

    public static LocalDateTime getLastActivity() {
        // With no recorded activity this returns one week before the current time.
        return (AppState.lastActivity == null) ? LocalDateTime.now().minusWeeks(1) : AppState.lastActivity;
    }

    /**
     * Attempts to get the CMS Version
     * @param context
     * @param okToQuery
     * @return
     */
    public static int getXmdsVersion(Context context, boolean okToQuery) {
        // Tries memory, then preferences; the server is queried when the version is still unknown,
        // or when the server settings changed and the caller allows a query.
        if (xmdsVersion == 0) {
            // We haven't yet asked for this
            SharedPreferences settings = context.getSharedPreferences("XIBO", 0);
            xmdsVersion = settings.getInt("XMDS_VERSION", 0);
        }

        // Should we try and query the CMS again?
        if (xmdsVersion == 0 || ((AppSettings.isServerConfigChanged() && okToQuery))) {
            int v = XmdsBase.getCmsVersion(context);
            // Only positive answers are stored, so after a failed query the field stays 0 and the
            // next call queries again.
            if (v > 0)
                setXmdsVersion(context, v);
        }

        return xmdsVersion;
    }

    public static int queryXmdsVersion(Context context, String serverUrl) {
        // The query string is appended as is, so a serverUrl that already has a query ends up with
        // a second "?".
        return XmdsBase.fetchVersion(context, serverUrl + "?what");
    }

    public static RSAPrivateKey getXmrPrivateKey(Context context) throws ParseException {
        try {
            // Any failure while loading or generating the pair is logged twice, as an error with
            // the class name and as an audit entry with the message, and rethrown as
            // ParseException, so callers deal with one exception type.
            loadXmrKey(context);
            return (RSAPrivateKey) keyPair.getPrivate();
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "getXmrPrivateKey", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "getXmrPrivateKey", e.getMessage()));
            throw new ParseException("Cannot get Private RSA Key");
        }
    }

    public static String getXmrPublicKeyString(Context context) throws ParseException {
        try {
            loadXmrKey(context);
            // The X.509-encoded public key is Base64-encoded with the DEFAULT flag, which inserts
            // line breaks into the result.
            return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "getXmrPubKeyString", "Key Pair generation failure. " + e.getClass().getCanonicalName()));
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "getXmrPubKeyString", e.getMessage()));
            throw new ParseException("Cannot get Public RSA Key");
        }
    }
}
