// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2.serialization;

import android.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a SoapObject as the request body (one child element per property) and reads the response
 * element into a SoapObject whose properties are the texts of its child elements.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Set by MarshalBase64.register: byte[] values are written as base64. */
	boolean base64;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The first property of the response, a String, or throws the fault the server answered. */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		SoapObject body = (SoapObject) bodyIn;
		return (body == null || body.getPropertyCount() == 0) ? null : body.getProperty(0);
	}

	@Override
	protected void writeBody(StringBuilder out) {
		SoapObject request = (SoapObject) bodyOut;
		out.append('<').append(request.getName());
		if (request.getNamespace() != null && !request.getNamespace().isEmpty())
			out.append(" xmlns=\"").append(escape(request.getNamespace())).append('"');
		out.append('>');
		for (int i = 0; i < request.getPropertyCount(); i++) {
			PropertyInfo property = request.getPropertyInfo(i);
			Object value = property.value;
			if (value instanceof byte[]) {
				if (!base64)
					throw new RuntimeException("Cannot serialize: " + property.name + " (MarshalBase64 not registered)");
				out.append('<').append(property.name).append(" i:type=\"d:base64Binary\">")
						.append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
			} else {
				out.append('<').append(property.name).append('>').append(value == null ? "" : escape(value.toString()));
			}
			out.append("</").append(property.name).append('>');
		}
		out.append("</").append(request.getName()).append('>');
	}

	@Override
	protected Object readBody(Element element) {
		if (element == null)
			return null;
		SoapObject response = new SoapObject(element.getNamespaceURI() == null ? "" : element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				response.addProperty(n.getLocalName(), n.getTextContent());
		}
		return response;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
