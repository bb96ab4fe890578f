package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsClientFactory;

/**
 * Registers the display with the CMS (SOAP registerDisplay) and applies the answer: whether the
 * display is authorised, the status text, the required files and schedule checksums, a pending
 * update and the CMS settings.
 *
 * The answer is a document such as
 * &lt;display code="READY" message="..." checkRf="..." checkSchedule="..." pendingStatus="..."&gt;
 * with one child element per setting. Only code "READY" means authorised.
 */
public class CmsRegistrar {
    private final String tag = "XFA:CmsRegistrar";

    /**
     * Settings read as booleans by AppSettings; every other setting is stored as a string.
     */
    private static final Set<String> BOOLEAN_SETTINGS = new HashSet<>(Arrays.asList(
            "forceHttps", "autoRestart", "startOnBoot", "timeSyncFromCms", "statsEnabled",
            "isRecordGeoLocationOnProofOfPlay", "isTouchEnabled", "blacklistVideo",
            "sendCurrentLayoutAsStatusUpdate", "screenShotRequested", "expireModifiedLayouts",
            "licenceProvidedByCms", "installWithAdb", "installWithLoadedLinkLibraries",
            "useSurfaceVideoView", "webCacheEnabled", "restartWifiOnConnectionFailure",
            "embeddedServerAllowWan", "checkDateTimeOnStart", "syncEnabled"));

    private final Context context;

    public CmsRegistrar(Context context) {
        this.context = context;
    }

    public void register() {
        try {
            String answer = XmdsClientFactory.createClient(context).registerDisplay(
                    AppState.getVersionName(context),
                    AppState.getVersionCode(context),
                    AppState.getMacAddress(context),
                    AppSettings.getHardwareHash(),
                    AppState.getXmrPublicKeyString(context));

            apply(answer);
        } catch (Exception e) {
            // registerDisplay passes SOAP faults and connection errors on undeclared
            if (e instanceof SoapFault) {
                AppState.setLicensed(false);
                AppState.setLicenceStatus(e.getMessage());
            } else {
                AppState.setLicenceStatus(e.toString());
            }
            TaskDispatcher.reportError(new LogEntry(context, tag, "register: " + e.getMessage()));
        }
    }

    private void apply(String answer) throws Exception {
        Element display = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(answer))).getDocumentElement();

        AppState.setLicensed(display.getAttribute("code").equals("READY"));
        AppState.setLicenceStatus(display.getAttribute("message"));
        AppState.setRemoteRequiredFilesDigest(display.getAttribute("checkRf"));
        AppState.setRemoteScheduleDigest(display.getAttribute("checkSchedule"));
        AppSettings.setPendingStatus(display.getAttribute("pendingStatus"));

        // Store the CMS settings with the types AppSettings reads them with, then apply them
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (Node setting = display.getFirstChild(); setting != null; setting = setting.getNextSibling()) {
            if (!(setting instanceof Element))
                continue;

            String key = setting.getNodeName();
            String value = setting.getTextContent().trim();
            if (BOOLEAN_SETTINGS.contains(key)) {
                editor.putBoolean(key, value.equals("1") || value.equalsIgnoreCase("true"));
            } else {
                editor.putString(key, value);
            }
        }
        editor.commit();

        AppSettings.applyPreferences(preferences, context, true);

        // The CMS has now answered for the current address and keys
        AppSettings.setServerConfigChanged(false);
    }
}
