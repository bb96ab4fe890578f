/*
 * Implements version 4 of the SOAP display protocol calls: each method that contacts the server
 * builds a SoapObject named for the server method and adds serverKey, the hardware key from
 * AppSettings and its own arguments. It wraps that object in a SOAP 1.1 envelope and posts it with
 * a fresh OkHttpTransport to serverUrl with ?v=<version>&method=<name> appended. These calls share
 * one retry shape: a SOAP fault or HTTP error status is rethrown at once, while any other
 * exception counts as a connection error and gets one retry after 500 ms. AppState's connection
 * failure count is reset on each success and incremented when the retry also fails.
 * registerDisplay, submitLog and submitStats also handle HTTP 429 by recording a back-off time in
 * a static XmdsBase field, and they rethrow checked exceptions through sneakyThrow because their
 * signatures declare none.
 */
package app.zalsanex.soap;

import android.util.Base64;

import java.io.IOException;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class XmdsV4Client extends XmdsBase {
	/**
	 * Returned by getVersion and so put into each request URL as the v query value; with 4 here,
	 * getFileData posts to serverUrl + "?v=4&method=getFile".
	 */
	private final int version = 4;
	private final int majorVersion = 2;

	public XmdsV4Client(String url, String key) {
		super(url, key);
	}

	/**
	 * Downloads one chunk of a file: the server returns the chunk base64-encoded in the file
	 * property of the response body, and it is decoded to raw bytes. The offset and size are sent
	 * as decimal strings, so offset 1048576 and size 524288 travel as "1048576" and "524288".
	 */
	@Override
	public byte[] getFileData(String fileId, String fileType, long chunkOffset, long chunkSize) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "getFile");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("fileId", fileId + "");
		request.addProperty("fileType", fileType);
		request.addProperty("chunkOffset", chunkOffset + "");
		request.addProperty("chuckSize", chunkSize + "");

		// The envelope is built once and reused by the retry, so the second attempt sends exactly
		// the same request.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		// Counts failed attempts within this one call only; it starts at zero each time, so
		// failures in an earlier call never shorten this call's retries.
		int callCount = 0;

		while (true) {
			try {
				// A new transport is made for each attempt; the SOAP action is empty and the
				// method name travels in the query string instead.
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=getFile").call("", envelope);
				// Any successful round trip clears the failure count. Only a second consecutive
				// connection failure increments it.
				AppState.resetConnectionFailureCount();
				// The reply is read straight from bodyIn as the named file property rather than
				// through getResponse. Because this sits inside the try, an exception while
				// reading or decoding the reply falls into the connection-error branch below,
				// after the failure count was already reset.
				return Base64.decode(((SoapObject) envelope.bodyIn).getPropertyAsString("file"), Base64.DEFAULT);
			}
			catch (SoapFault | HttpResponseException e) {
				// Server error, rethrow.
				throw e;
			}
			catch (Exception e) {
				// Connection error.
				callCount++;

				// There are two attempts in total. The first connection failure sleeps 500 ms and
				// loops; the second increments the failure count and rethrows.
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

	/**
	 * Fetches the resource for one media item in a layout region and returns the response as a
	 * String; the layout id is sent as a decimal string while region and media ids go as given.
	 */
	@Override
	public String getResource(int layoutId, String regionId, String mediaId) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "getResource");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("layoutId", layoutId + "");
		request.addProperty("regionId", regionId);
		request.addProperty("mediaId", mediaId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=getResource").call("", envelope);
				AppState.resetConnectionFailureCount();
				return (String) envelope.getResponse();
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

	/**
	 * Sends the inventory XML as the mediaInventory property and reports whether the server
	 * answered with the text true.
	 */
	@Override
	public boolean submitMediaInventory(String xml) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "mediaInventory");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("mediaInventory", xml);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=mediaInventory").call("", envelope);
				AppState.resetConnectionFailureCount();
				// The comparison is on the response's string form and is case-sensitive, so "true"
				// gives true while "false", "TRUE" or "1" give false.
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

	/**
	 * Posts the status XML under the status property; the boolean result is worked out the same
	 * way as in submitMediaInventory.
	 */
	@Override
	public boolean notifyStatus(String xml) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "notifyStatus");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());
		request.addProperty("status", xml);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=notifyStatus").call("", envelope);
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

	/**
	 * Registers this device, sending the display name and hardware key from AppSettings, a fixed
	 * clientType of android and getDeviceInfoJson as operatingSystem, and returns the response
	 * string. Its signature declares no checked exceptions, so the outer catch of Throwable passes
	 * IOException, InterruptedException and the rest through sneakyThrow unchanged.
	 */
	@Override
	public String registerDisplay(String clientVersion, int clientCode, String macAddress, String xmrChannel, String xmrPubKey) {
		try {
			SoapObject request = new SoapObject("", "registerDisplay");
			request.addProperty("serverKey", serverKey);
			request.addProperty("hardwareKey", AppSettings.getHardwareKey());
			request.addProperty("displayName", AppSettings.getDisplayName());
			request.addProperty("clientType", "android");
			request.addProperty("operatingSystem", getDeviceInfoJson());
			request.addProperty("clientVersion", clientVersion);
			request.addProperty("clientCode", clientCode + "");
			request.addProperty("macAddress", macAddress);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			int callCount = 0;

			while (true) {
				try {
					new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=registerDisplay").call("", envelope);
					AppState.resetConnectionFailureCount();
					return (String) envelope.getResponse();
				}
				catch (SoapFault e) {
					// Server error, rethrow.
					throw e;
				}
				catch(HttpResponseException e) {
					// A first 429 is not rethrown. The rate-limit time is recorded and the loop sends
					// again once it has passed. This path adds to callCount, so a second 429 is
					// rethrown with the rate-limit time in force.
					if (e.getStatusCode() == 429) {
						// Set the rateLimit time
						XmdsBase.registerBackOffUntil = LocalDateTime.now().plusMinutes(5);

						// registerBackOffUntil is static in XmdsBase, so the time is shared by
						// every client instance. The five-minute default stands unless a
						// Retry-After header parses as whole seconds: a value of 30 sets it to now
						// plus 30 s, while a date-form value makes parseInt throw, which the empty
						// catch swallows so the default is kept.
						try {
							for (HeaderProperty hp : (List<HeaderProperty>) e.getResponseHeaders()) {
								if (hp.getKey().equalsIgnoreCase("Retry-After")) {
									XmdsBase.registerBackOffUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(hp.getValue()));
								}
							}
						} catch (Exception ex) {
							// do nothing
						}
						// The counter is shared with the connection-error branch, so a connection
						// failure followed by a 429 also ends the call; the 429 path never touches
						// AppState's failure count.
						callCount++;
						if (callCount >= 2) {
							throw e;
						}
						// Sleeps until the back-off time, converted from local date-time to epoch
						// milliseconds; with Retry-After 30 that is about 30000 ms. Math.max keeps
						// the argument at zero when the time has already passed, since
						// Thread.sleep rejects negative values.
						Thread.sleep(Math.max(0, XmdsBase.registerBackOffUntil.toDateTime().getMillis() - System.currentTimeMillis()));
					} else {
						// Any HTTP error other than 429 ends the call at once and is not counted
						// as a connection failure.
						throw e;
					}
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
		} catch (Throwable undeclared) {
			// sneakyThrow itself throws, so this throw statement only satisfies the compiler; the
			// caller receives the original exception, not a wrapper.
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * This version has no fault report call, so this method always throws. The message is built
	 * from getVersion and reads "Not available in v4" for this class.
	 */
	@Override
	public boolean reportFaults(String faultsJson) throws Exception {
		throw new Exception("Not available in v" + getVersion());
	}

	/**
	 * Asks for the required-files list, sending only the two keys, and returns the response text
	 * as is.
	 */
	@Override
	public String getRequiredFiles() throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "requiredFiles");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=requiredFiles").call("", envelope);
				AppState.resetConnectionFailureCount();
				return (String) envelope.getResponse();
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

	/**
	 * Same request shape as getRequiredFiles, but for the schedule method.
	 */
	@Override
	public String getSchedule() throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "schedule");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=schedule").call("", envelope);
				AppState.resetConnectionFailureCount();
				return (String) envelope.getResponse();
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

	/**
	 * Sends log XML as logXml and returns true only for a response of exactly true. Retries, 429
	 * back-off and the undeclared rethrow work as in registerDisplay.
	 */
	@Override
	public boolean submitLog(String xml) {
		try {
			SoapObject request = new SoapObject("", "submitLog");
			request.addProperty("serverKey", serverKey);
			request.addProperty("hardwareKey", AppSettings.getHardwareKey());
			request.addProperty("logXml", xml);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			int callCount = 0;

			while (true) {
				try {
					new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=submitLog").call("", envelope);
					AppState.resetConnectionFailureCount();
					return envelope.getResponse().toString().equals("true");
				}
				catch (SoapFault e) {
					// Server error, rethrow.
					throw e;
				}
				catch(HttpResponseException e) {
					// This uses the same 429 handling as registerDisplay, but the time is stored
					// in logBackOffUntil.
					if (e.getStatusCode() == 429) {
						// Set the rateLimit time
						XmdsBase.logBackOffUntil = LocalDateTime.now().plusMinutes(5);

						// A Retry-After of 120 here gives logBackOffUntil a value of now plus two
						// minutes, shorter than the five-minute default it replaces.
						try {
							for (HeaderProperty hp : (List<HeaderProperty>) e.getResponseHeaders()) {
								if (hp.getKey().equalsIgnoreCase("Retry-After")) {
									XmdsBase.logBackOffUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(hp.getValue()));
								}
							}
						} catch (Exception ex) {
							// do nothing
						}
						callCount++;
						if (callCount >= 2) {
							throw e;
						}
						Thread.sleep(Math.max(0, XmdsBase.logBackOffUntil.toDateTime().getMillis() - System.currentTimeMillis()));
					} else {
						throw e;
					}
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
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Uploads the screenshot bytes as the screenShot property, typed as a byte array so ksoap2
	 * writes them as base64 text in the envelope.
	 */
	@Override
	public boolean submitScreenshot(byte[] screenshot) throws IOException, InterruptedException, XmlPullParserException {
		SoapObject request = new SoapObject("", "submitScreenshot");
		request.addProperty("serverKey", serverKey);
		request.addProperty("hardwareKey", AppSettings.getHardwareKey());

		PropertyInfo pi = new PropertyInfo();
		pi.setName("screenShot");
		pi.setType(MarshalBase64.BYTE_ARRAY_CLASS);
		pi.setValue(screenshot);
		request.addProperty(pi);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// Registering MarshalBase64 on the envelope lets the serializer encode the byte[] value;
		// it must be done before the first call sends the envelope.
		new MarshalBase64().register(envelope);

		int callCount = 0;

		while (true) {
			try {
				new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=submitScreenshot").call("", envelope);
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

	/**
	 * Sends statistics XML as statXml; the retry, 429 back-off into statsBackOffUntil and
	 * undeclared rethrow follow registerDisplay.
	 */
	@Override
	public boolean submitStats(String xml) {
		try {
			SoapObject request = new SoapObject("", "submitStats");
			request.addProperty("serverKey", serverKey);
			request.addProperty("hardwareKey", AppSettings.getHardwareKey());
			request.addProperty("statXml", xml);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			int callCount = 0;

			while (true) {
				try {
					new OkHttpTransport(serverUrl + "?v=" + getVersion() + "&method=submitStats").call("", envelope);
					AppState.resetConnectionFailureCount();
					return envelope.getResponse().toString().equals("true");
				}
				catch (SoapFault e) {
					// Server error, rethrow.
					throw e;
				}
				catch(HttpResponseException e) {
					// This uses the same 429 handling as registerDisplay, but the time is stored
					// in statsBackOffUntil.
					if (e.getStatusCode() == 429) {
						// Set the rateLimit time
						XmdsBase.statsBackOffUntil = LocalDateTime.now().plusMinutes(5);

						try {
							for (HeaderProperty hp : (List<HeaderProperty>) e.getResponseHeaders()) {
								if (hp.getKey().equalsIgnoreCase("Retry-After")) {
									XmdsBase.statsBackOffUntil = LocalDateTime.now().plusSeconds(Integer.parseInt(hp.getValue()));
								}
							}
						} catch (Exception ex) {
							// do nothing
						}
						callCount++;
						if (callCount >= 2) {
							throw e;
						}
						// Each of the three rate-limited methods writes its own back-off field, so
						// a 429 here leaves registerBackOffUntil and logBackOffUntil unchanged.
						Thread.sleep(Math.max(0, XmdsBase.statsBackOffUntil.toDateTime().getMillis() - System.currentTimeMillis()));
					} else {
						throw e;
					}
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
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * The methods here build their URLs from getVersion() rather than from the field, so an
	 * override changes the v value they send.
	 */
	@Override
	public int getVersion() {
		return this.version;
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so nothing is checked at runtime. At the call
		// sites T is inferred as RuntimeException, which is why callers need not declare checked
		// exceptions.
		throw (T) thrown;
	}
}
