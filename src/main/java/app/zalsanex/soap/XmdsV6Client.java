/*
 * Adds the fault-report call for protocol version 6: reportFaults posts fault JSON with the server
 * and hardware keys, and getVersion returns 6 so each URL built through it carries v=6. Its retry
 * shape matches the version 4 calls: SOAP faults and HTTP errors are rethrown, and other
 * exceptions get one retry after 500 ms, with the failure count reset on success and incremented
 * when the retry fails.
 */
package app.zalsanex.soap;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Version 6 client. It replaces reportFaults and getVersion; everything else comes from
 * XmdsV5Client.
 */
public class XmdsV6Client extends XmdsV5Client {
	/**
	 * Returned by getVersion, so this client's requests go to serverUrl + "?v=6&method=...".
	 */
	private final int xmdsVersion = 6;
	private final int protocolMajor = 2;

	public XmdsV6Client(String url, String key) {
		super(url, key);
	}

	/**
	 * The JSON goes unchanged into the fault property; the result is true only when the response
	 * text is exactly true.
	 */
	@Override
	public boolean reportFaults(String json) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "reportFaults");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("fault", json);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=reportFaults").call("", envelope);
				AppState.resetConnectionFailureCount();
				return envelope.getResponse().toString().equals("true");
			}
			catch (SoapFault | HttpResponseException e) {
				// Server error, rethrow.
				throw e;
			}
			catch (Exception e) {
				// Connection error.
				callCount++;

				if (callCount >= 2) {
					AppState.incrementConnectionFailureCount();
					throw e;
				}
				else {
					// Sleep before retrying.
					Thread.sleep(500);
				}
			}
		}
	}

	@Override
	public int getVersion() {
		return this.xmdsVersion;
	}
}
