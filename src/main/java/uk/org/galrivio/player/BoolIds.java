/*
 * Holds int aliases for the app's bool resources, each equal to one generated R.bool identifier,
 * so callers can pass them wherever a bool resource id is expected.
 */
package uk.org.galrivio.player;

/**
 * Android bool resource identifiers, one alias per name the code uses.
 */
public final class BoolIds
{
    /**
     * Aliases named after the resources they copy: system_app, set_system_time and whitelabel.
     * Renaming or removing any referenced resource breaks compilation of this class.
     */
    public static final int SYSTEM_APP = R.bool.system_app;
    public static final int SET_SYSTEM_TIME = R.bool.set_system_time;
    public static final int WHITELABEL = R.bool.whitelabel;

    /**
     * a copies skip_root_check and each remaining letter copies one show_ resource, such as i for
     * show_server_address and v for show_settings_password; callers must use the letter, so check
     * the resource on its line before changing one.
     */
    public static final int a = R.bool.skip_root_check;
    public static final int c = R.bool.show_action_bar_display_duration;
    public static final int d = R.bool.show_action_bar_mode;
    public static final int e = R.bool.show_auto_restart;
    public static final int f = R.bool.show_check_date_time_on_start;
    public static final int g = R.bool.show_check_le_root_ca;
    public static final int h = R.bool.show_check_su;
    public static final int i = R.bool.show_server_address;
    public static final int j = R.bool.show_hardware_key;
    public static final int k = R.bool.show_server_key;
    public static final int l = R.bool.show_collect_interval;
    public static final int m = R.bool.show_blacklist_video;
    public static final int n = R.bool.show_display_name;
    public static final int o = R.bool.show_email_address;
    public static final int p = R.bool.show_expire_modified_layouts;
    public static final int q = R.bool.show_external_storage_location;
    public static final int r = R.bool.show_hardware_accelerate_web_view_mode;
    public static final int s = R.bool.show_install_with_adb;
    public static final int t = R.bool.show_max_log_age;
    public static final int u = R.bool.show_orientation;
    public static final int v = R.bool.show_settings_password;
    public static final int w = R.bool.show_screen_dimensions;
    public static final int x = R.bool.show_splash_screen_replacement;
    public static final int y = R.bool.show_restart_wifi_on_connection_failure;
    public static final int z = R.bool.show_screen_shot_intent;
    /**
     * Upper-case letters A to G continue the list with the start-on-boot, stats, store-HTML,
     * update-window and web-view-plugin resources.
     */
    public static final int A = R.bool.show_start_on_boot_delay;
    public static final int B = R.bool.show_start_on_boot;
    public static final int C = R.bool.show_stats_enabled;
    public static final int D = R.bool.show_store_html_on_internal;
    public static final int E = R.bool.show_update_end_window;
    public static final int F = R.bool.show_update_start_window;
    public static final int G = R.bool.show_web_view_plugin_state;
}
