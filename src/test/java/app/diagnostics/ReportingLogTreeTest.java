/*
 * Checks that lines logged through Logger reach storage: an error line becomes an "error" row and
 * a current fault whose reason is the formatted message. Other lines become "audit" rows only
 * while audit logging is on. Rows are read through LogEntryTest.awaitRows, which polls for up to
 * 10 s instead of reading once.
 */
package app.diagnostics;

import static org.junit.Assert.*;

import android.app.Application;

import app.galrivio.data.LogEntryTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.xmds.AppSettings;

/**
 * The ReportingLogTree the application plants: an error line becomes a log row and a current
 * fault; other lines become audit rows only while audit logging is on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingLogTreeTest {
    @After
    public void tearDown() {
        // Audit logging is a static setting, so it is switched back off here so that later tests
        // do not store audit rows.
        AppSettings.setAuditLogging(false);
    }

    @Test
    public void errorLineBecomesALogRowAndAFault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FaultManager.init(app);

        Logger.tag("XFA:Region").error("Unable to play %s", "video.mp4");

        // The "%s" argument is filled in before storage, and the tag lands in the method column.
        // startsWith is used because earlier test runs may have planted extra log trees that
        // repeat the row.
        assertTrue(LogEntryTest.awaitRows(app, "Unable to play", 1).startsWith("error|XFA:Region|Unable to play video.mp4\n"));
        assertTrue(FaultManager.getFaultsJson(), FaultManager.getFaultsJson().contains("\"reason\":\"Unable to play video.mp4\""));
    }

    @Test
    public void otherLinesAreStoredOnlyWhileAuditLoggingIsOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        AppSettings.setAuditLogging(true);
        Logger.tag("XFA:Audit").info("Audit kept");
        assertTrue(LogEntryTest.awaitRows(app, "Audit kept", 1).startsWith("audit|XFA:Audit|Audit kept\n"));

        AppSettings.setAuditLogging(false);
        Logger.tag("XFA:Audit").info("Audit dropped");
        // The error line is logged after the dropped line, so once its row exists, a kept "Audit
        // dropped" row would already be there and awaiting zero rows means something.
        Logger.tag("XFA:Audit").error("Audit barrier");
        assertFalse(LogEntryTest.awaitRows(app, "Audit barrier", 1).isEmpty());
        assertEquals("", LogEntryTest.awaitRows(app, "Audit dropped", 0));
    }
}
