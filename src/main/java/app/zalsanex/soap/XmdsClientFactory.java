/*
 * Picks the XMDS client class that matches a server version: 3 or below gives V3, 4 gives V4, 5
 * gives V5 and anything higher gives V6. createClient uses the stored version with the configured
 * server and key, while createClientForUrl queries the given URL and uses the caller's key.
 */
package app.zalsanex.soap;

import android.content.Context;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class XmdsClientFactory {
	public static XmdsBase createClient(Context context) {
		// A version of 0 falls into the first branch, so it yields a V3 client.
		int serverVersion = AppState.getXmdsVersion(context, true);
		if (serverVersion <= 3)
			return new XmdsV3Client(AppSettings.getServerUrl(), AppSettings.getServerKey()); // XMDS 1,2,3
		else if (serverVersion == 4)
			return new XmdsV4Client(AppSettings.getServerUrl(), AppSettings.getServerKey()); // XMDS 4 only
		else if (serverVersion == 5)
			return new XmdsV5Client(AppSettings.getServerUrl(), AppSettings.getServerKey()); // XMDS 5 only
		else
			return new XmdsV6Client(AppSettings.getServerUrl(), AppSettings.getServerKey()); // XMDS 6+
	}

	public static XmdsBase createClientForUrl(Context context, String url, String key) {
		int serverVersion = AppState.queryXmdsVersion(context, url);
		if (serverVersion <= 3)
			return new XmdsV3Client(url, key); // XMDS 1,2,3
		else if (serverVersion == 4)
			return new XmdsV4Client(url, key); // XMDS 4 only
		else if (serverVersion == 5)
			return new XmdsV5Client(url, key); // XMDS 5 only
		else
			return new XmdsV6Client(url, key); // XMDS 6+
	}
}
