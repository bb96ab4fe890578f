// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP Fault answered by the server. The message is the faultstring.
 */
public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}

	@Override
	public String getMessage() {
		return faultstring;
	}

	@Override
	public String toString() {
		return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
	}
}
