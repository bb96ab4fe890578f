package uk.org.galrivio.acra;

import android.content.Context;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

/**
 * Creates the sender that stores crash reports for the CMS. ACRA instantiates this by reflection.
 */
public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, ACRAConfiguration config) {
        return new CrashReportSender();
    }
}
