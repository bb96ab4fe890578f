// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.util.List;

import org.ksoap2.HeaderProperty;

/**
 * A non-2xx HTTP answer that is not a SOAP Fault, with its status and headers.
 */
public class HttpResponseException extends IOException {
	private final int statusCode;
	private final List<HeaderProperty> responseHeaders;

	public HttpResponseException(String detailMessage, int statusCode, List<HeaderProperty> responseHeaders) {
		super(detailMessage);
		this.statusCode = statusCode;
		this.responseHeaders = responseHeaders;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public List getResponseHeaders() {
		return responseHeaders;
	}
}
