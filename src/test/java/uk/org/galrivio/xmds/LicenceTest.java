package uk.org.galrivio.xmds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import app.galrivio.data.LogEntryTest;
import app.messages.LicenceCheckEvent;
import app.zalsanex.soap.XmdsBase;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.stubs.cms.CmsStandIn;

/**
 * The licence: LicenceService on its alarm checks the licence service, then the CMS's local
 * licence; both stand-ins refuse, so the player runs its 14-day trial and past it downloads
 * nothing. The XMR licenceCheck runs the same two checks.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private Path inbox;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LogEntryTest.stopAnrWatchDogs();
        Path content = temp.newFolder("content").toPath();
        Files.createDirectories(content.resolve("media/library"));
        Files.writeString(content.resolve("media/library/1.xlf"), "<layout width=\"800\" height=\"600\"/>");
        Files.writeString(content.resolve("schedule.xml"), "<schedule><default file=\"1\"/></schedule>");
        Files.writeString(content.resolve("settings.properties"), "logLevel=audit\n");
        inbox = temp.newFolder("inbox").toPath();
        server = new CmsStandIn(content, inbox).start(0);

        // The CMS and the e-mail as the user enters them; the licence service is the stand-in too
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putString("serverAddress", address).putString("serverKey", "test")
                .putString("hardwareKey", "cmsjobs-licence").putString("emailAddress", "owner@example.org")
                .putString("licenceAddress", address).putString("logLevel", "audit").commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setLicenceMode(app, 1);
        // The log rows of earlier tests are cleared
        CmsReportsTest.clearTables(app);
    }

    @After
    public void tearDown() {
        server.stop(0);
        installedDaysAgo(0);
        AppState.setLicenceMode(app, 1);
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setLicensed(false);
    }

    /**
     * Installed the given days ago, with no licence stored and no check made yet. The install date
     * is stored as AppState does when it makes the installation id; AppState keeps the date it read
     * in a static field and has no setter for it, so that copy is replaced too.
     */
    private void installedDaysAgo(int days) {
        Date installed = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        app.getSharedPreferences("XIBO", 0).edit().putLong("INSTALL_DATE", installed.getTime()).commit();
        ReflectionHelpers.setStaticField(AppState.class, "installDate", installed);
        AppState.storeLicensed(app, false);
        app.getSharedPreferences("XIBO", 0).edit().remove("LAST_LICENSE_CHECK").commit();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the licence alarm as the device does, and runs the service the receiver starts. */
    private void fireLicenceAlarm() {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(LicenceServiceReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LicenceService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LicenceService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void licenceAlarmChecksRemoteThenLocalAndTheTrialGoesOn() throws Exception {
        installedDaysAgo(3);
        // As the player schedules it on start
        LicenceServiceReceiver.scheduleLicenceService(app, 60);
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireLicenceAlarm();

        // Licence mode 1 checks again in an hour
        assertEquals(SystemClock.elapsedRealtime() + 3600000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // Both services were asked, at the addresses set, and refused
        assertFalse(LogEntryTest.awaitRows(app, "Remote Licence failed, e = Cannot get to licence service", 1).isEmpty());
        assertFalse(LogEntryTest.awaitRows(app, "Local Licence failed, e = Cannot get to local licence service", 1).isEmpty());
        SharedPreferences state = app.getSharedPreferences("XIBO", 0);
        assertFalse(state.getBoolean("LICENSED", true));
        assertTrue(System.currentTimeMillis() - state.getLong("LAST_LICENSE_CHECK", 0) < 60000);
        assertTrue(AppState.checkLicensed(app));
        assertEquals("trial", AppState.getLicenceType());
        assertEquals(11, AppState.getDaysRemaining(app));
    }

    @Test
    public void pastTheTrialNothingIsDownloaded() throws Exception {
        installedDaysAgo(15);
        LicenceServiceReceiver.scheduleLicenceService(app, 60);
        fireLicenceAlarm();

        // The CMS authorises the display, but the licence stops the schedule and the files
        assertTrue(XmdsBase.checkCmsReachable(app));
        new CmsRegistrar(app).register();
        assertTrue(AppState.getLicensed());
        new ScheduleFetcher(app).fetchSchedule();
        new RequiredFiles(app).downloadRequiredFiles();

        assertEquals(app.getString(StringIds.unlicensed), AppState.getScheduleStatus());
        assertEquals(app.getString(StringIds.unlicensed), AppState.getRequiredFilesStatus());
        assertFalse(FileManager.getFile(app, "schedule.xml").exists());
        assertFalse(FileManager.getFile(app, "rf.xml").exists());
        assertFalse(AppState.checkLicensed(app));
    }

    @Test
    public void killModeAndAMissingEmailStopTheChecks() throws Exception {
        installedDaysAgo(3);
        AppState.setLicenceMode(app, 3);
        LicenceServiceReceiver.scheduleLicenceService(app, 60);
        fireLicenceAlarm();
        // Outside licence mode 1 the next check is a day away
        assertEquals(SystemClock.elapsedRealtime() + 86400000, alarms().peekNextScheduledAlarm().triggerAtTime);

        AppState.setLicenceMode(app, 1);
        prefs.edit().remove("emailAddress").commit();
        AppSettings.applyPreferences(prefs, app, true);
        fireLicenceAlarm();

        // Neither run checked or stored anything
        assertEquals(0, app.getSharedPreferences("XIBO", 0).getLong("LAST_LICENSE_CHECK", 0));
        assertEquals("", LogEntryTest.awaitRows(app, "Calling licence service", 0));
    }

    @Test
    public void xmrLicenceCheckRunsBothChecksAndReportsTheTrial() throws Exception {
        // A display licensed until now, installed three days ago
        installedDaysAgo(3);
        AppState.storeLicensed(app, true);
        assertTrue(AppState.checkLicensed(app));
        assertTrue(XmdsBase.checkCmsReachable(app));
        new CmsRegistrar(app).register();
        ActivityController<Player> player = Robolectric.buildActivity(Player.class).setup();
        try {
            EventBus.getDefault().post(new LicenceCheckEvent());

            CmsReportsTest.await("licence result sent", () -> {
                try {
                    return CmsReportsTest.inbox(inbox, "notifyStatus", "json").length > 0;
                } catch (Exception e) {
                    return false;
                }
            });
            String status = CmsReportsTest.inbox(inbox, "notifyStatus", "json")[0];
            assertTrue(status, status.contains("\"licenceResult\":\"Trial\""));
            assertFalse(LogEntryTest.awaitRows(app, "Cannot get to licence service", 1).isEmpty());
            assertFalse(LogEntryTest.awaitRows(app, "Cannot get to local licence service", 1).isEmpty());
            assertFalse(app.getSharedPreferences("XIBO", 0).getBoolean("LICENSED", true));
        } finally {
            player.pause().stop().destroy();
        }
    }
}
