// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;

/**
 * One HTTP exchange as HttpTransportSE.call uses it: set the request, write its body, connect, then
 * read the status, headers and body.
 */
public interface ServiceConnection {
	void setRequestProperty(String name, String value) throws IOException;

	void setRequestMethod(String method) throws IOException;

	OutputStream openOutputStream() throws IOException;

	void connect() throws IOException;

	int getResponseCode() throws IOException;

	List<HeaderProperty> getResponseProperties() throws IOException;

	InputStream openInputStream() throws IOException;

	InputStream getErrorStream();

	void disconnect() throws IOException;
}
