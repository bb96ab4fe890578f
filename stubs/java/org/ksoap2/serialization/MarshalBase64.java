// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.serialization;

/**
 * Registered with an envelope so that byte[] values are written as base64 text.
 */
public class MarshalBase64 {
	public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;

	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
