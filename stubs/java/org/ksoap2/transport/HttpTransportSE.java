// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends a SOAP 1.1 envelope by HTTP POST over the connection from getServiceConnection(). A SOAP
 * Fault answer becomes the envelope's bodyIn; any other non-2xx answer throws
 * HttpResponseException.
 */
public abstract class HttpTransportSE extends Transport {

	public HttpTransportSE(String url) {
		super(url);
	}

	public abstract ServiceConnection getServiceConnection() throws IOException;

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes(StandardCharsets.UTF_8);

		ServiceConnection connection = getServiceConnection();
		byte[] response;
		int status;
		List<HeaderProperty> headers;
		try {
			connection.setRequestProperty("SOAPAction", soapAction);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestMethod("POST");
			OutputStream os = connection.openOutputStream();
			os.write(request);
			os.close();

			connection.connect();
			status = connection.getResponseCode();
			headers = connection.getResponseProperties();
			boolean ok = status >= 200 && status < 300;
			response = readAll(ok ? connection.openInputStream() : connection.getErrorStream());
		} finally {
			connection.disconnect();
		}

		if (status < 200 || status >= 300) {
			// A SOAP Fault (usually HTTP 500) is answered through the envelope
			if (response.length > 0) {
				try {
					envelope.parse(new ByteArrayInputStream(response));
					if (envelope.bodyIn instanceof SoapFault)
						return;
				} catch (IOException | XmlPullParserException notSoap) {
					// not a SOAP answer
				}
				envelope.bodyIn = null;
			}
			throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status, headers);
		}

		envelope.parse(new ByteArrayInputStream(response));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		if (in == null)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
