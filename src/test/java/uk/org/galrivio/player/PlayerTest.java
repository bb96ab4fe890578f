/*
 * Drives the Player activity under Robolectric with the app's real resources and checks which
 * screens and dialogs its menu items, keys, touches and settings open. setUp clears the
 * preferences, applies them and clears the licence, so each start finds no CMS address and opens
 * the connect wizard; start asserts that launch and removes it from the queue. nextStarted idles
 * the main looper and takes the next started activity, or null. dialog finds a DialogFragment by
 * its tag and checks that its dialog is showing. Each test then acts on the player and compares
 * the resulting intents or dialog text.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.Duration;
import java.util.List;

import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * The Player screen with the real resources: its layout, its menu and the screens and dialogs the
 * menu, the keys and the settings password open.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // No CMS yet and no settings password
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Clearing only the stored values is not enough; applying them afterwards makes
        // AppSettings see the empty preferences too.
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setLicensed(false);
    }

    private Player start() {
        return start(Robolectric.buildActivity(Player.class));
    }

    private Player start(ActivityController<Player> controller) {
        // setup runs create, start, resume and visible in turn, so onStart has already run when
        // this returns.
        Player player = controller.setup().get();
        // Without a CMS address onStart opens the connect wizard
        assertEquals(CmsConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
        return player;
    }

    private Intent nextStarted() {
        // Idles first so that starts posted to the main looper have happened before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private AlertDialog dialog(Player player, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the one each dialog is shown under; a missing fragment fails with the tag's
        // name.
        DialogFragment fragment = (DialogFragment) player.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(tag + " not showing", dialog.isShowing());
        return dialog;
    }

    @Test
    public void layoutAndMenuInflateAndMenuItemsOpenTheirScreens() {
        Player player = start();
        assertNotNull(player.findViewById(R.id.player_content));
        // The main layout view must be an AbsoluteLayout.
        assertTrue(player.findViewById(ViewIds.mainLayout) instanceof AbsoluteLayout);

        RoboMenu menu = new RoboMenu(player);
        assertTrue(player.onCreateOptionsMenu(menu));
        // The menu inflated from the real resources holds 7 items.
        assertEquals(7, menu.size());

        assertTrue(shadowOf(player).clickMenuItem(R.id.settings));
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(shadowOf(player).clickMenuItem(R.id.connect));
        assertEquals(CmsConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(shadowOf(player).clickMenuItem(R.id.licence));
        assertEquals(LicenceCheckActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(shadowOf(player).clickMenuItem(R.id.android_settings));
        // Android's own settings are opened by action, not by component, so the action is
        // compared.
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // Shows the bar first, so the check below proves that hide_ui hid it.
        player.getActionBar().show();
        assertTrue(shadowOf(player).clickMenuItem(R.id.hide_ui));
        assertFalse(player.getActionBar().isShowing());
    }

    @Test
    public void infoScreenDialogShowsStatusAndKeyIClosesIt() {
        Player player = start();
        assertTrue(shadowOf(player).clickMenuItem(R.id.info));
        AlertDialog dialog = dialog(player, "InfoScreenDialog");

        String status = ((TextView) dialog.findViewById(ViewIds.statusText)).getText().toString();
        // The status text starts with the heading string; the message prints the whole text if it
        // does not.
        assertTrue(status, status.startsWith(player.getString(StringIds.statusHeading)));
        // Not authorised by a CMS yet
        assertEquals(player.getString(StringIds.notLicensedWarning), ((TextView) dialog.findViewById(ViewIds.warningText)).getText().toString());

        player.onKeyUp(KeyEvent.KEYCODE_I, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_I));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /** A key pressed on the Player screen, as the window hands it on. */
    private static void press(Player player, int keyCode) {
        // Sends both the down and the up event, as a real key press does, through
        // dispatchKeyEvent.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private static void touch(Player player) {
        // A single down event at x 640, y 400, with both the down time and the event time at 0.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 640, 400, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysSAndCOpenSettingsAndTheWizard() {
        Player player = start();
        // A press of S opens the settings screen, and the check below consumes that launch before
        // C is pressed.
        press(player, KeyEvent.KEYCODE_S);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        press(player, KeyEvent.KEYCODE_C);
        assertEquals(CmsConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void touchShowsTheActionBarOrSendsTheActionBarIntentByMode() {
        Player player = start();
        ActionBar bar = player.getActionBar();
        // Mode 1 (the default): a touch shows the bar
        bar.hide();
        // With the bar hidden and mode 1, the touch must bring it back.
        touch(player);
        assertTrue(bar.isShowing());

        // Mode 2 with an intent set: a touch sends the intent instead
        LayoutTest.settings("actionBarMode", "2", "actionBarIntent", "com.example.SHOW|mode,full");
        bar.hide();
        touch(player);
        assertFalse(bar.isShowing());
        // The action is the part before the bar and the extra comes from the key,value pair after
        // it; the last broadcast is the one this touch sent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.SHOW", sent.get(sent.size() - 1).getAction());
        assertEquals("full", sent.get(sent.size() - 1).getStringExtra("mode"));

        // Mode 0: once the bar has timed out (30 s by default), a touch leaves it hidden
        LayoutTest.settings("actionBarMode", "0");
        // 31 s of looper time is one second past the 30 s timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        touch(player);
        assertFalse(bar.isShowing());
    }

    @Test
    public void orientationComesFromTheSettings() {
        LayoutTest.settings("orientation", "1");
        // Orientation value 1 gives a portrait request, read at start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start().getRequestedOrientation());
    }

    @Test
    public void aboutDialogShowsVersion() {
        Player player = start();
        assertTrue(shadowOf(player).clickMenuItem(R.id.about));
        AlertDialog dialog = dialog(player, "AboutScreenDialog");

        // The version name and code printed here come from the build the tests run against.
        assertEquals("Version 1.0 (code 1)", ((TextView) dialog.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void passwordDialogOpensTheScreenOnlyOnTheRightPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Set before the activity is built, so the player asks for the password from its first
        // menu click.
        prefs.edit().putString("settingsPassword", "s3cret").commit();
        AppSettings.applyPreferences(prefs, app, true);
        ActivityController<Player> controller = Robolectric.buildActivity(Player.class);
        Player player = start(controller);

        // Parallel arrays: each menu item and the class name, or the action for Android's
        // settings, that the right password should open.
        int[] items = {R.id.settings, R.id.connect, R.id.licence, R.id.android_settings};
        String[] opened = {SettingsActivity.class.getName(), CmsConnectActivity.class.getName(), LicenceCheckActivity.class.getName(), Settings.ACTION_SETTINGS};
        for (int i = 0; i < items.length; i++) {
            // Each item is tried first with a wrong password and then with the right one.
            for (String password : new String[] {"wrong", "s3cret"}) {
                assertTrue(shadowOf(player).clickMenuItem(items[i]));
                AlertDialog dialog = dialog(player, "SettingsPasswordDialog");
                // Nothing opens while the dialog waits for a password.
                assertNull("opened before the password", nextStarted());
                // Back leaves it: only its buttons close it
                dialog.onBackPressed();
                assertTrue("closed by back", dialog.isShowing());

                ((EditText) dialog.findViewById(ViewIds.n)).setText(password);
                // OK with a wrong password opens nothing; with the right one it opens the screen
                // of the item clicked.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                Intent intent = nextStarted();
                if (password.equals("wrong")) {
                    assertNull("opened on a wrong password", intent);
                } else {
                    // Android's settings intent has no component, so its action is compared
                    // instead.
                    assertEquals(opened[i], intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
                }
            }
        }

        // A dialog the system re-creates still opens its screen
        assertTrue(shadowOf(player).clickMenuItem(R.id.licence));
        // The dialog must be showing before the recreate, or there would be nothing for the system
        // to restore.
        dialog(player, "SettingsPasswordDialog");
        // recreate builds a new activity, whose onStart opens the connect wizard again because
        // there is still no CMS address.
        player = controller.recreate().get();
        assertEquals(CmsConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The restored fragment is found under the same tag, and it still knows which screen it
        // was opened for.
        AlertDialog dialog = dialog(player, "SettingsPasswordDialog");
        ((EditText) dialog.findViewById(ViewIds.n)).setText("s3cret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LicenceCheckActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
