// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.serialization;

/**
 * A named, typed value of a SoapObject.
 */
public class PropertyInfo {
	public String name;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
