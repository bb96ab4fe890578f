/*
 * Sends registerDisplay for XMDS 5 and inherits every other call from the V4 client. The request
 * carries the key, the display identity, the device JSON and the XMR details, and it is posted
 * over OkHttpTransport with up to two attempts. A 429 sets the shared register back-off, waits it
 * out and tries again, while other errors wait half a second. Connection success and failure
 * counts in AppState are updated along the way.
 */
package app.zalsanex.soap;

import java.util.List;

import lombok.SneakyThrows;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * Client for XMDS version 5.
 */
public class XmdsV5Client extends XmdsV4Client {
	private final int protocolMajor = 2;
	private final int xmdsVersion = 5;

	public XmdsV5Client(String serverUrl, String serverKey) {
		super(serverUrl, serverKey);
	}
	
	/**
	 * This value is also placed in the endpoint URL, giving for example
	 * "?v=5&method=registerDisplay".
	 */
	@Override
	public int getVersion() {
		return xmdsVersion;
	}

	/**
	 * SneakyThrows lets the checked exceptions rethrown below, including SoapFault and
	 * InterruptedException from sleeping, leave without a throws clause.
	 */
	@Override
	@SneakyThrows
	public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey) {
		SoapObject request = new SoapObject("", "registerDisplay");

		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("displayName", AppSettings.getDisplayName());
		request.addProperty("clientType", "android");
		request.addProperty("operatingSystem", getDeviceInfoJson());
		request.addProperty("clientVersion", clientVersion);
		// clientCode is sent as its decimal text, so 123 becomes "123".
		request.addProperty("clientCode", "" + clientCode);
		request.addProperty("macAddress", macAddress);
		request.addProperty("xmrChannel", xmrChannel);
		request.addProperty("xmrPubKey", xmrPubKey);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.bodyOut = request;
		String responseString = null;
		// Attempts of either kind share this counter, so a 429 followed by a network error still
		// ends after the second failure.
		int retries = 0;
		do {
			try {
			    // A new transport is built for each attempt; the envelope is reused, so the
			    // request body stays the same.
			    OkHttpTransport transport = new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=registerDisplay");
				transport.call("", envelope);
				// Success
				AppState.resetConnectionFailureCount();

				responseString = (String) envelope.getResponse();
				break;
			} catch (SoapFault ex) {
				// SOAP faults are answers from the server, so they are rethrown at once with no
				// retry and no failure count.
				throw ex;
			} catch (HttpResponseException hre) {
				if (hre.getStatusCode() == 429) {
					// Five minutes is the wait when no usable Retry-After header is present.
					registerBackOffUntil = LocalDateTime.now().plusMinutes(5);
					try {
						// Honour a Retry-After header
						@SuppressWarnings("unchecked")
						List<HeaderProperty> responseHeaders = (List<HeaderProperty>) hre.getResponseHeaders();
						// A header of "120" moves the deadline to 120 seconds from now; missing
						// headers or a date-form value throw into the empty catch and leave the
						// five-minute default.
						for (HeaderProperty property : responseHeaders) {
							if (property.getKey().equalsIgnoreCase("Retry-After")) {
								// Only the number-of-seconds form is parsed
								registerBackOffUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(property.getValue()));
							}
						}
					} catch (Exception parseX) {
					}
					// Send again once the back-off has passed; a second 429 is rethrown
					retries++;
					if (retries >= 2) {
						throw hre;
					}
					// Sleeps until the deadline; Math.max keeps a past deadline from giving a
					// negative sleep.
					Thread.sleep(Math.max(0, registerBackOffUntil.toDateTime().getMillis() - System.currentTimeMillis()));
				} else {
					throw hre;
				}
			} catch (Exception ex) {
				retries++;
				// Only the failure that brings the count to two increments the failure count and
				// is rethrown; an earlier one just pauses and retries.
				if (retries >= 2) {
					AppState.incrementConnectionFailureCount();
					throw ex;
				}
				// Rest a bit before a retry
				Thread.sleep(500);
			}
		} while (true);
		return responseString;
	}

}
