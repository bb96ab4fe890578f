// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP operation (request) or response element: a name and an ordered list of properties.
 */
public class SoapObject {
	protected String namespace;
	protected String name;
	protected List<PropertyInfo> properties = new ArrayList<>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo propertyInfo = new PropertyInfo();
		propertyInfo.setName(name);
		propertyInfo.setType(value == null ? String.class : value.getClass());
		propertyInfo.setValue(value);
		return addProperty(propertyInfo);
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	/** The text of the property with this name; a RuntimeException if there is none. */
	public String getPropertyAsString(String name) {
		for (PropertyInfo propertyInfo : properties) {
			if (name.equals(propertyInfo.name))
				return (propertyInfo.value == null) ? null : propertyInfo.value.toString();
		}
		throw new RuntimeException("illegal property: " + name);
	}
}
