/*
 * Opens SettingsActivity under Robolectric at two XMDS versions and checks which preferences its
 * SettingsFragment shows, and that changes made while it is open are applied only when it is left.
 * open stores the version and clears the server-config-changed flag before setup, then returns the
 * fragment placed in android.R.id.content.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * The settings screen opens on the preference screen of the CMS's XMDS version (the two pinned
 * preference XMLs) and applies what was changed when it is left.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsFragment open(ActivityController<SettingsActivity> controller, int xmdsVersion) {
        // The version is stored before setup, because the fragment picks its preference XML when
        // it is created.
        AppState.setXmdsVersion(RuntimeEnvironment.getApplication(), xmdsVersion);
        // Cleared so that each opening starts without a server-config change left over from an
        // earlier one.
        AppSettings.setServerConfigChanged(false);
        SettingsActivity activity = controller.setup().get();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensTheScreenOfEachXmdsVersionAndAppliesChangesOnLeaving() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().commit();
        // Starts from empty preferences, applied, so the default display name and log age are in
        // force.
        AppSettings.applyPreferences(prefs, app, true);
        // Android reports the state of every volume; Robolectric only of those it is told
        for (File dir : app.getExternalFilesDirs(null))
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
        // Pins the generated ids of the two preference XMLs, so the test fails if either id
        // changes.
        assertEquals(0x7f110003, R.xml.preferences);
        assertEquals(0x7f110004, R.xml.preferences_cms);

        // XMDS 3 and older: the full screen
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class);
        SettingsFragment settings = open(controller, 3);
        for (String key : new String[] {"pref_cat_lic", "emailAddress", "serverAddress", "collectInterval", "orientation", "updateEndWindow", "checkSu", "hardwareAccelerateWebViewMode"})
            assertNotNull(key, settings.findPreference(key));
        // With no name stored, the display name shows the device model.
        assertEquals(Build.MODEL, ((EditTextPreference) settings.findPreference("displayName")).getText());

        prefs.edit().putString("maxLogAge", "7").commit();
        // Storing the value alone does not reach AppSettings while the screen is open.
        assertNotEquals(7, AppSettings.getMaxLogAge());
        controller.pause().stop().destroy();
        // Leaving the screen applies the stored value.
        assertEquals(7, AppSettings.getMaxLogAge());

        // XMDS 4 and newer: the settings come from the CMS
        settings = open(Robolectric.buildActivity(SettingsActivity.class), 5);
        assertNull(settings.findPreference("pref_cat_lic"));
        assertNull(settings.findPreference("serverAddress"));
        // Preferences kept locally on the newer screen are still shown there.
        for (String key : new String[] {"externalStorageLocation", "hardwareKey", "checkLeRootCa", "restartWifiOnConnectionFailure"})
            assertNotNull(key, settings.findPreference(key));
    }
}
