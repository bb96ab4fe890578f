package uk.org.galrivio.acra;

import static org.junit.Assert.*;

import android.app.Application;

import app.galrivio.data.LogEntryTest;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSenderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A crash report goes through the sender that the application's ACRA configuration names into
 * the log table, as an error row for the CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportSenderTest {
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
}
