/*
 * Fetches the schedule from the XMDS client, checks that it parses as XML, writes it to
 * schedule.xml and then stores its MD5 digest in AppState. Progress and failure are reported
 * through AppState's schedule status. Any failure before the write leaves schedule.xml as it was,
 * and every failure is logged.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.StringIds;

public class ScheduleFetcher
{
    private Context context;

    public ScheduleFetcher(Context context)
    {
        this.context = context;
    }

    /**
     * Parses and discards the result; any exception, including one from null input, counts as
     * invalid.
     */
    private boolean isValidXml(String xml)
    {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public void fetchSchedule()
    {
        // Fetches the schedule XML and saves it to schedule.xml
        if (!AppState.checkLicensed(this.context)) {
            AppState.setScheduleStatus(this.context.getString(StringIds.unlicensed));
            return;
        }

        AppState.setScheduleStatus("Pending...");

        try {
            XmdsBase client = XmdsClientFactory.createClient(context);

            // Store the result in a string
            String schedule = client.getSchedule();

            // Detect if the schedule is valid XML
            if (!isValidXml(schedule))
                throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");

            // Save to schedule.xml
            com.google.common.io.Files.write(schedule.getBytes(), FileManager.getFile(this.context, "schedule.xml"));

            // The status is set to complete before the digest is stored, so if computing the
            // digest throws, the catch replaces it with scheduleFailed although the file was
            // already written.
            AppState.setScheduleStatus(context.getString(StringIds.complete));

            AppState.setLocalScheduleDigest(CachedFile.md5Of(schedule));
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, "Schedule", e.getMessage()));
            AppState.setScheduleStatus(context.getString(StringIds.scheduleFailed));
        }
    }
}
