/*
 * Shared base for the XMDS SOAP clients, plus static helpers that probe a CMS before any client
 * exists. requestVersion fetches the server's version number over OkHttp, stores it through
 * AppState and returns it, or returns 0 on failure; on an SSL error it may first sync the device
 * clock from the CMS and retry once. checkUrlReachable turns that number into the Xibo enabled
 * flag. Three static back-off deadlines, shared by every client instance, record when register,
 * log and stats calls may resume; subclasses set them and callers test them through the
 * isBackingOff methods.
 */
package app.zalsanex.soap;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import app.galrivio.data.LogEntry;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

public abstract class XmdsBase {
	/**
	 * CMS network url
	 */
	String serverUrl;
	/**
	 * Security key
	 */
	String serverKey;

	/**
	 * These back-off deadlines are shared across all clients, and null means no back-off has been
	 * set yet.
	 */
	static LocalDateTime statsBackOffUntil;
	static LocalDateTime logBackOffUntil;
	static LocalDateTime registerBackOffUntil;

	public XmdsBase(String serverUrl, String serverKey) {
		this.serverUrl = serverUrl;
		this.serverKey = serverKey;
	}

	/**
	 * A null deadline is reported as one week ago, so it is already past and never signals a
	 * back-off.
	 */
	static public LocalDateTime getRegisterBackOffUntil() {
		return (registerBackOffUntil == null) ? LocalDateTime.now().minusWeeks(1) : registerBackOffUntil;
	}

	static public LocalDateTime getLogBackOffUntil() {
		return (logBackOffUntil == null) ? LocalDateTime.now().minusWeeks(1) : logBackOffUntil;
	}

	static public LocalDateTime getStatsBackOffUntil() {
		return (statsBackOffUntil == null) ? LocalDateTime.now().minusWeeks(1) : statsBackOffUntil;
	}

	/**
	 * This is true only while the deadline lies in the future; a deadline five minutes from now
	 * gives true until those five minutes pass.
	 */
	static public boolean isRegisterBackingOff() {
		return getRegisterBackOffUntil().isAfter(LocalDateTime.now());
	}

	static public boolean isLogBackingOff() {
		return getLogBackOffUntil().isAfter(LocalDateTime.now());
	}

	static public boolean isStatsBackingOff() {
		return getStatsBackOffUntil().isAfter(LocalDateTime.now());
	}



	/**
	 * Fetches the CMS clock over plain HTTP and syncs the local date/time to it.
	 */
	private static void syncClock(Context context, String url) throws Exception {
		// Use HTTP to connect to clock, and sync time
		String modifiedUrl = url.replace("https://", "http://").replace("?what", "?clock");
		URL xmdsUrl = new URL(modifiedUrl);
		OkHttpClient client = AppState.createHttpClientBuilder().connectTimeout(10, TimeUnit.SECONDS).build();
		Response response = client.newCall(new Request.Builder().url(xmdsUrl).build()).execute();
		// Any unsuccessful response is a failure
		if (!response.isSuccessful()) {
			throw new Exception("Unable to connect to CMS. " + response);
		} else if (response.body() == null) {
			throw new Exception("Null clock body");
		}
		// Read the CMS clock
		String clock = response.body().string();
		// The body is read fully into the clock string before the connection is released.
		response.body().close();
		// Sync the date/time to the CMS clock
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");
		// The clock text must match this pattern, including a trailing numeric zone offset such as
		// +0000.
		AppState.syncDateTime(context, clock, formatter);
	}

	/**
	 * Appends the version query to the configured server URL and reports reachability from the
	 * result.
	 */
	public static boolean checkCmsReachable(Context context) {
		String url = AppSettings.getServerUrl() + "?what";
		return checkUrlReachable(context, url);
	}

	/**
	 * Any version other than 0 counts as reachable; the result is written to the global Xibo
	 * enabled flag and then read back, so this call changes shared state as well as answering.
	 */
	public static boolean checkUrlReachable(Context context, String url) {
		int ver = fetchVersion(context, url);
		Xibo.setEnabled(ver != 0);
		return Xibo.isEnabled();
	}

	/**
	 * Runs the same query as checkCmsReachable but returns the number without touching the enabled
	 * flag.
	 */
	public static int getCmsVersion(Context context) {
		String url = AppSettings.getServerUrl() + "?what";
		return requestVersion(context, url, false);
	}

	public static int fetchVersion(Context context, String url) {
		// query xmds directly
		return requestVersion(context, url, false);
	}

	/**
	 * isRetry is false on the first attempt and true on the single retry after a clock sync, so at
	 * most two requests are made.
	 */
	private static int requestVersion(Context context, String urlWSDL, boolean isRetry) {
		// Check connectivity to CMS by asking XMDS what version it is
		int serverVersion = 0;

		// XMDS version
		try {
			URL xmdsUrl = new URL(urlWSDL);
			OkHttpClient client = AppState.createHttpClientBuilder().connectTimeout(10, TimeUnit.SECONDS).build();
			Response response = client.newCall(new Request.Builder().url(xmdsUrl).build()).execute();

			// Any unsuccessful response is a failure
			if (!response.isSuccessful()) {
				throw new Exception("Unable to connect to XMDS. " + response);
			}
			
			// Get xmds Version ID
			int parsedVersion = Integer.parseInt(response.body().string());
			response.body().close();

			// store the xmds version, and return it
			AppState.setXmdsVersion(context, parsedVersion);
			serverVersion = parsedVersion;
		} catch (NumberFormatException e) {
			// Parse failed - assume XMDS v3 or older
			serverVersion = 3;
			// A body that is not a plain integer, such as an HTML page, is taken as XMDS 3 and
			// stored the same way a parsed version would be.
			AppState.setXmdsVersion(context, serverVersion);
		} catch (SSLException e) {
			// SSL failure: sync the clock from the CMS and retry once
			TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()));
			// Only retry if this is not already the retry (recursion guard)
			if (isRetry == false && AppSettings.isTimeSyncFromCms()) {
				try {
					// The clock is synced from the same URL, rewritten to the clock query, before
					// the second version request is sent.
					syncClock(context, urlWSDL);
					// Check connectivity to CMS by asking XMDS what version it
					// is
					serverVersion = requestVersion(context, urlWSDL, true);
				} catch (Exception syncE) {
					TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XmdsBase", "Unable to set date, E = "
							+ e.getClass() + "/" + e.getMessage()));
				}
			}

		} catch (Exception e) {
			// Any other failure, including a non-success HTTP status, is logged at audit level and
			// leaves the result at 0, which checkUrlReachable treats as unreachable.
			TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XmdsBase", "E = " + e.getClass() + "/" + e.getMessage()));
		}

		return serverVersion;
	}

	/**
	 * Gather information about this device
	 */
	protected String getDeviceInfoJson() {
		// Build fields become a small JSON object such as {"manufacturer":"...","sdk":30}; a JSON
		// error yields an empty string, so the caller still gets a string.
		try {
			JSONObject deviceInfo = new JSONObject();
			deviceInfo.put("manufacturer", Build.MANUFACTURER);
			deviceInfo.put("model", Build.MODEL);
			deviceInfo.put("version", Build.VERSION.RELEASE);
			deviceInfo.put("sdk", Build.VERSION.SDK_INT);
			return deviceInfo.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	// Soap Methods
	abstract public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey);
	/**
	 * Each subclass implements these calls for its XMDS version; the fetch calls return the
	 * server's text or bytes, and the submit and notify calls return a boolean.
	 */
	abstract public String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException;
	abstract public String getSchedule() throws IOException, InterruptedException, XmlPullParserException;
	abstract public String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException;
	abstract public byte[] getFileData(String fileId, String fileType, long chunkOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException;

	abstract public boolean submitMediaInventory(String xmlString) throws IOException, InterruptedException, XmlPullParserException;
	abstract public boolean notifyStatus(String xmlString) throws Exception;
	abstract public boolean submitStats(String xmlString);
	abstract public boolean submitScreenshot(byte[] screenshot) throws Exception;
	abstract public boolean submitLog(String xmlString);
	abstract public boolean reportFaults(String faultsJson) throws Exception;

	/**
	 * Returns the XMDS version that the client speaks; the V5 client also puts it in its request
	 * URL.
	 */
	abstract public int getVersion();

}
