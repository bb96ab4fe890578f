// Stand-in for the ksoap2 library (not served by any registry), written from the project's calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP 1.1 envelope: writes bodyOut into a request document and reads a response document into
 * bodyIn (a SoapFault when the body holds a Fault).
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	/** The whole request document. */
	public String write() {
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Header />");
		out.append("<v:Body>");
		writeBody(out);
		return out.append("</v:Body></v:Envelope>").toString();
	}

	/** Writes bodyOut inside the Body element. */
	protected void writeBody(StringBuilder out) {
	}

	/** Reads a response document; the first element in its Body becomes bodyIn. */
	public void parse(InputStream in) throws IOException, XmlPullParserException {
		Element body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Report malformed answers by exception only
			builder.setErrorHandler(new DefaultHandler());
			NodeList bodies = builder.parse(in).getElementsByTagNameNS(ENV, "Body");
			body = (bodies.getLength() == 0) ? null : (Element) bodies.item(0);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new XmlPullParserException("Unreadable SOAP response: " + e.getMessage());
		}
		if (body == null)
			throw new XmlPullParserException("No SOAP Body in the response");

		Element first = firstElement(body);
		if (first != null && "Fault".equals(first.getLocalName())) {
			bodyIn = new SoapFault(childText(first, "faultcode"), childText(first, "faultstring"));
		} else {
			bodyIn = readBody(first);
		}
	}

	/** Turns the first element of the response Body into bodyIn. */
	protected Object readBody(Element element) {
		return element;
	}

	private static Element firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				return (Element) n;
		}
		return null;
	}

	private static String childText(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName()))
				return n.getTextContent().trim();
		}
		return null;
	}
}
