package uk.org.galrivio.xmds;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.zalsanex.soap.XmdsBase;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.stubs.cms.CmsStandIn;

/**
 * Settings and state the player keeps for the CMS: the download and update windows as the
 * settings store them, and the hardware key and display name a first start gives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void tearDown() {
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
    }

    /** The windows as "HH:mm" texts, hours from now, as the settings screen and the CMS store them. */
    private void windows(int downloadStart, int downloadEnd, int updateStart, int updateEnd) {
        LocalDateTime now = LocalDateTime.now();
        prefs.edit().putString("downloadStartWindow", now.plusHours(downloadStart).toString("HH:mm"))
                .putString("downloadEndWindow", now.plusHours(downloadEnd).toString("HH:mm"))
                .putString("updateStartWindow", now.plusHours(updateStart).toString("HH:mm"))
                .putString("updateEndWindow", now.plusHours(updateEnd).toString("HH:mm")).commit();
        AppSettings.applyPreferences(prefs, app, true);
    }

    @Test
    public void downloadAndUpdateWindowsFollowTheStoredTimes() {
        // Equal times (the default 00:00 to 00:00) leave the windows always open
        AppSettings.applyPreferences(prefs, app, true);
        assertTrue(AppSettings.checkDownloadWindow(app));
        assertTrue(AppSettings.checkUpdateWindow());

        windows(-1, 1, 1, 2);
        assertTrue(AppSettings.checkDownloadWindow(app));
        assertEquals(app.getString(StringIds.insideDownloadWindow), AppSettings.getDownloadWindowStatus());
        assertFalse(AppSettings.checkUpdateWindow());
        assertTrue(AppSettings.getUpdateWindowStatus(), AppSettings.getUpdateWindowStatus().matches("Now: \\d\\d:\\d\\d not between \\d\\d:\\d\\d and \\d\\d:\\d\\d"));

        // A start after the end wraps past midnight: an hour ahead round to an hour ago is shut
        // now, an hour ago round to two hours ago is open
        windows(1, -1, -1, -2);
        assertFalse(AppSettings.checkDownloadWindow(app));
        assertTrue(AppSettings.checkUpdateWindow());
    }

    @Test
    public void aNewHardwareKeyGivesANewHash() {
        prefs.edit().putString("serverAddress", "http://cms.example").putString("serverKey", "k").putString("hardwareKey", "a").commit();
        AppSettings.applyPreferences(prefs, app, true);
        String hash = AppSettings.getHardwareHash();

        AppSettings.setHardwareKey(app, "b");
        AppSettings.applyPreferences(prefs, app, true);

        assertNotEquals(hash, AppSettings.getHardwareHash());
    }

    @Test
    public void firstStartGivesTheHardwareKeyAndDisplayNameTheCmsRegisters() throws Exception {
        Path content = temp.newFolder("content").toPath();
        Path inbox = temp.newFolder("inbox").toPath();
        HttpServer server = new CmsStandIn(content, inbox).start(0);
        ActivityController<Player> player = null;
        try {
            // The CMS as the user enters it, nothing else set
            prefs.edit().clear().putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                    .putString("serverKey", "test").commit();
            AppSettings.applyPreferences(prefs, app, true);
            player = Robolectric.buildActivity(Player.class).setup();

            String key = AppState.getInstallationId(app);
            assertEquals(key, prefs.getString("hardwareKey", null));
            assertTrue(XmdsBase.checkCmsReachable(app));
            new CmsRegistrar(app).register();
            String sent = Files.readString(inbox.resolve("registerDisplay-1.xml"));
            assertTrue(sent, sent.contains("<hardwareKey>" + key + "</hardwareKey>"));
            String name = Build.SERIAL.isEmpty() ? Build.MODEL + " Android Player" : Build.MODEL + "-" + Build.SERIAL;
            assertTrue(sent, sent.contains("<displayName>" + name + "</displayName>"));
        } finally {
            if (player != null) player.pause().stop().destroy();
            server.stop(0);
        }
    }
}
