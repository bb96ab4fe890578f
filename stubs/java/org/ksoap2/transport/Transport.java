// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.transport;

import java.net.Proxy;

/**
 * Where and how a SOAP request is sent.
 */
public abstract class Transport {
	protected Proxy proxy;
	protected String url;
	/** Connect and read timeout in ms. */
	protected int timeout = 20000;

	public Transport(String url) {
		this.url = url;
	}
}
