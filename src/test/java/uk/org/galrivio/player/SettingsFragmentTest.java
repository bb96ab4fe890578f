/*
 * Drives the settings screen through Robolectric and checks what its preferences leave behind.
 * Each test builds SettingsActivity through open() at a chosen XMDS version, then calls a
 * preference's click or change listener directly. It then checks the files, shared preferences,
 * alarms or summaries that result. setUp marks every external files directory as mounted, and
 * tearDown closes the activity open() built, so every test has to call open(). runUntil polls for
 * work done on background threads, giving up after about ten seconds.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.common.io.Files;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import app.galrivio.data.LogEntryTest;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * What the settings screen does beyond opening: the library move, the splash image, the root and
 * root-CA checks, the e-mail and the collect interval.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The Robolectric application, shared by the preference, file and AppState calls below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open(); tearDown dereferences it unconditionally, so a test that never opens the
     * screen fails there with a NullPointerException.
     */
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() {
        // The same call with no pairs runs again in tearDown, so each test starts from the same
        // settings; tests that need more pass key/value pairs to it.
        LayoutTest.settings();
        // Android reports the state of every volume; Robolectric only of those it is told
        for (File dir : app.getExternalFilesDirs(null))
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Runs the lifecycle down in order, pause before stop before destroy, as a real activity
        // would.
        controller.pause().stop().destroy();
        LayoutTest.settings();
        // The e-mail test stores the licence as true; clearing it here keeps that from reaching
        // later tests.
        AppState.storeLicensed(app, false);
    }

    /** The settings screen of a CMS of that XMDS version, as the S key opens it. */
    private SettingsFragment open(int xmdsVersion) {
        // Stored before the activity is built, so the screen that setup() creates already sees
        // this version.
        AppState.setXmdsVersion(app, xmdsVersion);
        AppSettings.setServerConfigChanged(false);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The fragment is placed as the activity's content view, so it is found by
        // android.R.id.content, not by a tag.
        return (SettingsFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Preference preference) {
        // Calls the listener directly instead of clicking a view; a preference with no listener
        // set throws NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Runs the main looper, and lets the bus's background threads work, until done holds (10 s at most). */
    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds, each advancing the looper clock by 100 ms and sleeping 100 ms of
        // real time. The real sleep lets the background threads progress while the virtual clock
        // moves. If done already holds, no round runs.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // One last look after the loop, so a condition met during the final round still passes;
        // otherwise the test fails with the given message.
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void storageLocationChangeMovesTheLibraryFiles() throws Exception {
        // The audit log level is set before the screen opens; the test later awaits a log row for
        // the move.
        LayoutTest.settings("logLevel", "audit");
        SettingsFragment settings = open(5);
        // Written under the library path in force before the change.
        LayoutTest.putLibraryFile(app, "7.xlf", "<layout/>");
        // What the player reads from its own folder: a protected file, a script and the file table
        LayoutTest.putLibraryFile(app, "schedule.xml", "<schedule/>");
        // The asset copy and the saved file table add two more entries to the files directory,
        // both checked at the end.
        FileManager.getInstance(app).copyAsset(app, "legacy_jquery.min.js");
        FileManager.getInstance(app).saveFileTable(app);
        // Resolved now, so it keeps pointing at the old location after the path changes.
        File before = new File(AppSettings.getLibraryPath(), "7.xlf");
        assertTrue(before.exists());

        // The user picks the external volume in the list
        ListPreference location = (ListPreference) settings.findPreference("externalStorageLocation");
        // Takes the second value in the list; a list with a single entry would throw
        // ArrayIndexOutOfBoundsException here.
        String external = location.getEntryValues()[1].toString();
        location.setValue(external);

        // The setting switches at once, while the files move later on another thread, hence the
        // polling below.
        assertEquals(external, AppSettings.getLibraryPath());
        File after = new File(external, "7.xlf");
        // Both conditions are needed: the copy exists at the new path and the original is gone.
        runUntil("library file not moved", () -> after.exists() && !before.exists());
        assertEquals("<layout/>", Files.asCharSource(after, StandardCharsets.UTF_8).read());
        // Once the move is done, that is still where the player reads it
        assertFalse(LogEntryTest.awaitRows(app, "Library move moved", 1).isEmpty());
        for (String kept : new String[] {"schedule.xml", "legacy_jquery.min.js", "FILEMANAGER"})
            assertTrue(kept, new File(app.getFilesDir(), kept).exists());
    }

    @Test
    public void splashImagePickedIsCopiedIntoTheLibraryAndACancelClearsIt() throws Exception {
        SettingsFragment settings = open(5);
        File picked = new File(app.getCacheDir(), "my-splash.png");
        Files.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3}, picked);

        ShadowActivity activity = shadowOf(controller.get());
        click(settings.findPreference("splashScreenReplacement"));
        Intent chooser = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Hands the pick back as a file URI, the way the chooser's result would arrive.
        activity.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File copy = FileManager.getFile(app, "my-splash.png");
        assertArrayEquals(Files.toByteArray(picked), Files.toByteArray(copy));
        assertTrue(FileManager.getInstance(app).isFileValid(app, "my-splash.png"));
        // Only the file name is kept in the preference, not the path it was picked from.
        assertEquals("my-splash.png", PreferenceManager.getDefaultSharedPreferences(app).getString("splashScreenReplacement", null));

        // A pick that cannot be copied keeps the image set before (the chooser covering the screen applied it)
        click(settings.findPreference("splashScreenReplacement"));
        // Pauses, stops and restarts the activity before the result arrives, as when the chooser
        // covers the screen.
        controller.pause().stop().restart().resume();
        // Points at a file never written, so the copy cannot succeed.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "missing.png"))));
        assertTrue("image set before lost", FileManager.getInstance(app).isFileValid(app, "my-splash.png"));
        assertEquals("my-splash.png", PreferenceManager.getDefaultSharedPreferences(app).getString("splashScreenReplacement", null));

        click(settings.findPreference("splashScreenReplacement"));
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancel leaves an empty string, not a removed key: the null default would otherwise
        // come back.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("splashScreenReplacement", null));
    }

    @Test
    public void rootAndRootCaChecksShowTheirAnswerAlsoAfterThePauseOfAnotherScreen() throws Exception {
        SettingsFragment settings = open(5);
        // As when the image chooser was shown over it
        controller.pause().stop().restart().resume();

        click(settings.findPreference("checkSu"));
        click(settings.findPreference("checkLeRootCa"));
        // Polls until both checks, which answer from other threads, have set a summary.
        runUntil("no answers", () -> settings.findPreference("checkSu").getSummary() != null && settings.findPreference("checkLeRootCa").getSummary() != null);

        // Root is what this machine's su gives; from API 25 the root CA is trusted already
        assertEquals(app.getString(Shell.SU.available() ? StringIds.B : StringIds.C), settings.findPreference("checkSu").getSummary());
        assertEquals(app.getString(StringIds.y), settings.findPreference("checkLeRootCa").getSummary());
    }

    @Test
    public void emailChangeEndsTheLicenceButALetterCaseChangeDoesNot() {
        LayoutTest.settings("emailAddress", "owner@example.org");
        AppState.storeLicensed(app, true);
        Preference email = open(3).findPreference("emailAddress");

        // The new address differs from the stored one only in letter case. The listener accepts it
        // and the stored licence stays true.
        assertTrue(email.getOnPreferenceChangeListener().onPreferenceChange(email, "Owner@Example.org"));
        // The default is false, so a true reading proves the flag is still stored.
        assertTrue(app.getSharedPreferences("XIBO", 0).getBoolean("LICENSED", false));
        assertTrue(email.getOnPreferenceChangeListener().onPreferenceChange(email, "new@example.org"));
        // The default is true here, so a false reading proves the flag was cleared, not just
        // missing.
        assertFalse(app.getSharedPreferences("XIBO", 0).getBoolean("LICENSED", true));
    }

    @Test
    public void collectIntervalChangeReschedulesTheCollectAlarm() {
        Preference interval = open(3).findPreference("collectInterval");
        // The value is in seconds: "900" becomes an interval of 900000 ms, checked below.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "900"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm collect = null;
        // Keeps the alarm whose PendingIntent targets XmdsServiceReceiver; if several match, the
        // last one listed wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(XmdsServiceReceiver.class.getName()))
                collect = alarm;
        }
        assertNotNull("no collect alarm", collect);
        assertEquals(900000, collect.interval);
        // A collect at once, then at the new interval
        assertTrue(collect.triggerAtTime <= System.currentTimeMillis());
    }
}
