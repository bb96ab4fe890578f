/*
 * Holds int aliases for the app's string resources; each constant equals one generated R.string
 * identifier, so it can be passed to getString or any API taking a string resource id. Renaming or
 * deleting a referenced resource stops this class from compiling, which shows every affected alias
 * at once.
 */
package uk.org.galrivio.player;

/**
 * Android string resource identifiers, one alias per name the code uses.
 */
public final class StringIds
{
    /**
     * Upper-case aliases copy their resource name in constant style, word for word except
     * FIELD_REQUIRED, which drops the error_ prefix of error_field_required.
     */
    public static final int APP_NAME = R.string.app_name;
    public static final int SERVER_NOT_CONFIGURED = R.string.server_not_configured;
    public static final int NETWORK_UNAVAILABLE = R.string.network_unavailable;
    public static final int SYNC_LOCAL_PENDING = R.string.sync_local_pending;
    public static final int FILES_SKIPPED = R.string.files_skipped;
    public static final int LICENCE_NOT_VALID = R.string.licence_not_valid;
    public static final int FIELD_REQUIRED = R.string.error_field_required;
    public static final int CONNECT_FAILED = R.string.connect_failed;
    public static final int VERSION_HEADER = R.string.version_header;
    public static final int FILE_INVALID = R.string.file_invalid;
    public static final int ALREADY_INSTALLED = R.string.already_installed;
    public static final int INSTALL_PENDING = R.string.install_pending;

    /**
     * From here the aliases use camel case, formed by dropping each underscore of the resource
     * name and capitalising the next word, e.g. storage_unavailable becomes storageUnavailable.
     */
    public static final int unlicensed = R.string.unlicensed;
    public static final int storageUnavailable = R.string.storage_unavailable;
    public static final int inProgress = R.string.in_progress;
    public static final int complete = R.string.complete;
    public static final int loadedFromFile = R.string.loaded_from_file;
    /**
     * The alias named error copies the resource named error, not error_field_required, which is
     * FIELD_REQUIRED above.
     */
    public static final int error = R.string.error;
    public static final int scheduleFailed = R.string.schedule_failed;
    public static final int insideDownloadWindow = R.string.inside_download_window;

    /**
     * The same camel-case rule holds through negativeButtonText, so the name of each alias here
     * predicts its resource, e.g. lastHeartbeat is last_heartbeat and bitmapCacheHitRate is
     * bitmap_cache_hit_rate.
     */
    public static final int notLicensedWarning = R.string.not_licensed_warning;
    public static final int licenceCheckWarning = R.string.licence_check_warning;
    public static final int statusHeading = R.string.status_heading;
    public static final int currentTime = R.string.current_time;
    /**
     * versionName and versionCode are ids of string resources, not version numbers; they hold
     * R.string values like every other field here.
     */
    public static final int versionName = R.string.version_name;
    public static final int versionCode = R.string.version_code;
    public static final int connection = R.string.connection;
    public static final int lastHeartbeat = R.string.last_heartbeat;
    public static final int storage = R.string.storage;
    public static final int cmsAddress = R.string.cms_address;
    public static final int licence = R.string.licence;
    public static final int trialDaysRemaining = R.string.trial_days_remaining;
    public static final int serverLicensed = R.string.server_licensed;
    public static final int currentStatus = R.string.current_status;
    public static final int resolution = R.string.resolution;
    public static final int maxMemory = R.string.max_memory;
    public static final int totalMemory = R.string.total_memory;
    public static final int bitmapCacheHitRate = R.string.bitmap_cache_hit_rate;
    public static final int collectInterval = R.string.collect_interval;
    public static final int startOnBoot = R.string.start_on_boot;
    public static final int mediaEngine = R.string.media_engine;
    public static final int webBrowserSettings = R.string.web_browser_settings;
    public static final int stats = R.string.stats;
    public static final int logs = R.string.logs;
    public static final int syncHeading = R.string.sync_heading;
    public static final int licenceSystem = R.string.licence_system;
    public static final int syncSummary = R.string.sync_summary;
    public static final int filesSummary = R.string.files_summary;
    public static final int taskDispatcher = R.string.task_dispatcher;
    public static final int launchCount = R.string.launch_count;
    public static final int layoutsHeading = R.string.layouts_heading;
    public static final int allLayouts = R.string.all_layouts;
    public static final int overlayLayouts = R.string.overlay_layouts;
    public static final int includedLayouts = R.string.included_layouts;
    public static final int timedLayouts = R.string.timed_layouts;
    public static final int nextScheduleCheck = R.string.next_schedule_check;
    public static final int forceReload = R.string.force_reload;
    public static final int requiredFilesHeading = R.string.required_files_heading;
    public static final int logHeading = R.string.log_heading;
    public static final int optionsHeading = R.string.options_heading;
    public static final int downloadWindow = R.string.download_window;
    public static final int optionsStatus = R.string.options_status;
    public static final int infoScreenTitle = R.string.info_screen_title;
    /**
     * positiveButtonText and negativeButtonText copy the positive_button_text and
     * negative_button_text strings; which dialog shows them is decided by callers.
     */
    public static final int positiveButtonText = R.string.positive_button_text;
    public static final int negativeButtonText = R.string.negative_button_text;

    /**
     * Single-letter aliases x to C copy the settings password title and the root CA and su
     * resources; as in BoolIds, callers use the letter, so read the resource on each line before
     * reusing one.
     */
    public static final int x = R.string.settings_password_title;
    public static final int y = R.string.root_ca_present;
    public static final int z = R.string.root_ca_installed;
    public static final int A = R.string.su_not_required;
    public static final int B = R.string.su_available;
    public static final int C = R.string.su_not_available;
}
