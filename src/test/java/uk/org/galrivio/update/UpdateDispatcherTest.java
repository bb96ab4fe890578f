/*
 * Checks the update the CMS names in its pending status, from dispatch to install. setUp serves a
 * small APK through CmsStandIn on a free loopback port, registers so that AppSettings holds the
 * pending status, copies the file into the player's storage with an md5 as a collect would, and
 * starts Player. The first test expects UpdateDispatcher to start InstallService with the APK
 * path, then runs a system-app InstallService by hand and expects a chmod to 644, a device note
 * and an install history entry. After that a second dispatch and a repeated request are both
 * refused. AppSettings is static, so tearDown clears the preferences and pending status for the
 * next test.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;

import org.joda.time.LocalDateTime;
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

import app.galrivio.data.InstallHistory;
import uk.org.galrivio.player.BoolIds;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.CachedFile;
import uk.org.galrivio.xmds.CmsRegistrar;

/**
 * The update the CMS names in its registration answer: dispatched at the end of a collect inside
 * the update window, installed by InstallService through the shell, and not again once recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDispatcherTest {
    /**
     * Holds the CMS content and inbox folders; they are removed after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private HttpServer server;
    private ActivityController<Player> player;
    /**
     * The downloaded copy in the player's storage; its absolute path is what the install intent
     * and the install history must carry.
     */
    private File apk;

    /** The player built as a system app (build flag system_app), which installs through the plain shell. */
    public static class SystemAppInstallService extends InstallService {
        /**
         * Wraps the real resources so that BoolIds.SYSTEM_APP reads true and every other boolean
         * keeps its real value.
         */
        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id == BoolIds.SYSTEM_APP || super.getBoolean(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path content = temp.newFolder("content").toPath();
        Files.createDirectories(content.resolve("media/library"));
        // The file the CMS serves; its bytes only matter through the md5 taken below.
        Files.write(content.resolve("media/library/update.apk"), new byte[] {'P', 'K', 3, 4, 1, 2});
        // The registration answer carries this status, which setUp checks arrives in AppSettings.
        Files.writeString(content.resolve("pendingStatus.json"), "{\"file\":\"update.apk\"}");
        // Port 0 takes any free port, read back from the server address below.
        server = new CmsStandIn(content, temp.newFolder("inbox").toPath()).start(0);

        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Cleared first so no earlier preferences leak in; commit writes synchronously before
        // applyPreferences reads.
        prefs.edit().clear().putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("serverKey", "test").putString("hardwareKey", "update-display").commit();
        AppSettings.applyPreferences(prefs, app, true);
        new CmsRegistrar(app).register();
        assertEquals("{\"file\":\"update.apk\"}", AppSettings.getPendingStatus());

        // As the collect leaves the file it downloaded
        apk = new File(FileManager.getStorageDir(app), "update.apk");
        Files.copy(content.resolve("media/library/update.apk"), apk.toPath());
        // Owner-only permissions, so the later change to rw-r--r-- can only come from the install.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        // Records the copy under its name with its md5, as a finished download would.
        FileManager.getInstance(app).putFile("update.apk", CachedFile.md5Of(apk));
        // The player's display manager takes the install request
        player = Robolectric.buildActivity(Player.class).setup();
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy before the server it talks to is
        // stopped.
        player.pause().stop().destroy();
        server.stop(0);
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        // The pending status is reset too, so a later test does not find this update named.
        AppSettings.setPendingStatus("");
    }

    /** The next InstallService start within tenths of seconds, or null. */
    private Intent nextInstall(int tenths) throws InterruptedException {
        // Each round is 50 ms of main looper time plus 50 ms of real sleep, a tenth of a second,
        // so 100 rounds is about 10 s.
        for (int i = 0; i < tenths; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent started;
            // Drains every started service; starts of other services are dropped from the queue
            // and skipped.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(InstallService.class.getName()))
                    return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void pendingUpdateIsInstalledThroughTheShellOnce() throws Exception {
        // Each collect ends with the dispatch
        new UpdateDispatcher(app).dispatch();
        Intent install = nextInstall(100);
        assertNotNull("no install started", install);
        // The intent carries the absolute path of the stored APK.
        assertEquals(apk.getAbsolutePath(), install.getStringExtra("apkLocation"));

        // As the IntentService thread runs it
        Robolectric.buildService(SystemAppInstallService.class, install).create().get().onHandleIntent(install);
        // chmod 644 ran in sh before the install command
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(apk.toPath())));
        // The note is checked only at its end, since text may come before it.
        assertTrue(AppSettings.getDeviceNote(), AppSettings.getDeviceNote().endsWith("Installed update.apk"));
        // The history is keyed by the APK's absolute path.
        assertTrue(InstallHistory.isRecorded(app, apk.getAbsolutePath()));

        // Recorded: the next collect asks for no install
        new UpdateDispatcher(app).dispatch();
        // The second dispatch sees the history entry and leaves this note instead of starting an
        // install.
        assertEquals(app.getString(StringIds.ALREADY_INSTALLED), AppSettings.getDeviceNote());
        // and a request that came anyway is refused
        Robolectric.buildService(SystemAppInstallService.class, install).create().get().onHandleIntent(install);
        // The same intent run again is refused with this note at the end.
        assertTrue(AppSettings.getDeviceNote(), AppSettings.getDeviceNote().endsWith("APK already installed"));
    }

    @Test
    public void outsideTheUpdateWindowTheUpdateWaits() throws Exception {
        // The window opens one hour from now and closes two hours from now, so the current time
        // lies outside it.
        LocalDateTime now = LocalDateTime.now();
        prefs.edit().putString("updateStartWindow", now.plusHours(1).toString("HH:mm"))
                .putString("updateEndWindow", now.plusHours(2).toString("HH:mm")).commit();
        AppSettings.applyPreferences(prefs, app, true);

        new UpdateDispatcher(app).dispatch();
        assertEquals(app.getString(StringIds.INSTALL_PENDING), AppSettings.getDeviceNote());
        // About a second of waiting; no InstallService start may appear.
        assertNull(nextInstall(10));
    }
}
