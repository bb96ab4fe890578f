// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2;

/**
 * One HTTP header (name and value).
 */
public class HeaderProperty {
	private final String key;
	private final String value;

	public HeaderProperty(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
