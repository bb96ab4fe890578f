package uk.org.galrivio.acra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.galrivio.data.LogEntryTest;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Arrays;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderFactory;
import org.acra.sender.SenderService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.CmsReportsTest;
import uk.org.galrivio.xmds.LogDispatcher;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A crash report goes through the sender that the application's ACRA configuration names into
 * the log table, as an error row for the CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * After its report ACRA ends the app process (System.exit), and on a device its own process
     * sends the report; a test cannot end its own process, so that end is left out.
     */
    @Implements(className = "org.acra.util.ProcessFinisher")
    public static class ProcessEndLeftOut {
        @Implementation
        protected void killProcessAndExit() {
        }
    }

    @Test
    public void crashReportBecomesAnErrorRow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CrashReportData report = new CrashReportData();
        report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: crash in test");

        // As ACRA's sender service does with the configuration the application gave ACRA.init
        for (Class<? extends ReportSenderFactory> factory : ACRA.getConfig().reportSenderFactoryClasses())
            factory.newInstance().create(app, ACRA.getConfig()).send(app, report);

        String rows = LogEntryTest.awaitRows(app, "{", 1);
        assertTrue(rows, rows.startsWith("error|XFA:CmsSender|{") && rows.contains("java.lang.IllegalStateException: crash in test"));
    }

    @Test
    @Config(shadows = ProcessEndLeftOut.class, instrumentedPackages = "org.acra.util")
    public void uncaughtExceptionIsReportedThroughAcraAndSubmittedWithTheLogs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Path content = temp.newFolder("content").toPath();
        Path inbox = temp.newFolder("inbox").toPath();
        HttpServer server = new CmsStandIn(content, inbox).start(0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort()).putString("serverKey", "test").commit();
        AppSettings.applyPreferences(prefs, app, true);
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("uncaught in a player thread");
            });
            thread.start();
            thread.join(10000);

            // ACRA saved the report and asked for its sender service
            Intent sender = shadowOf(app).getNextStartedService();
            assertEquals(SenderService.class.getName(), sender.getComponent().getClassName());
            Robolectric.buildService(SenderService.class, sender).create().startCommand(0, 1);
            String rows = LogEntryTest.awaitRows(app, "{", 1);
            assertTrue(rows, rows.startsWith("error|XFA:CmsSender|{") && rows.contains("IllegalStateException: uncaught in a player thread"));

            // The next log dispatch takes it to the CMS
            TaskDispatcher.submitLogDispatcher(new LogDispatcher(app));
            CmsReportsTest.await("crash not submitted", () -> {
                try {
                    return Arrays.stream(CmsReportsTest.inbox(inbox, "submitLog", "xml")).anyMatch(log -> log.contains("IllegalStateException: uncaught in a player thread"));
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            server.stop(0);
            prefs.edit().clear().commit();
            AppSettings.applyPreferences(prefs, app, true);
        }
    }
}
