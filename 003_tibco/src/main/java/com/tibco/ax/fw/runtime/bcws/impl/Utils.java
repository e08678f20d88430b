package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.util.BCTrace;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;

/**
 * Helpers of the gateway web services: the error catalog (BCWSErrors.properties, keyed by error
 * id; the id is also the SOAP fault code) and SOAP element lookups.
 */
public class Utils {

	private static final String ERROR_BUNDLE = "com.tibco.ax.fw.runtime.bcws.impl.BCWSErrors";

	/**
	 * @return the fault code of the catalogued error
	 */
	public static String getErrorCode(String errorId) {
		return errorId;
	}

	/**
	 * @return the catalog text of the error with {0}, {1}... replaced by params; an error not in
	 *         the catalog gives its code followed by the params
	 */
	public static String getErrorDescription(String errorCode, String[] params) {
		String text;
		try {
			text = ResourceBundle.getBundle(ERROR_BUNDLE).getString(errorCode);
		} catch (MissingResourceException e) {
			StringBuffer sb = new StringBuffer(String.valueOf(errorCode));
			for (int i = 0; params != null && i < params.length; i++) {
				sb.append(i == 0 ? ": " : ", ").append(params[i]);
			}
			return sb.toString();
		}
		return MessageFormat.format(text, (Object[]) (params == null ? new String[0] : params));
	}

	/**
	 * @return the first child element with the given namespace and local name, or null (also for
	 *         a null parent)
	 */
	public static SOAPElement locateChildSOAPElement(SOAPElement parent, String childNsUri,
			String childLocalName) {
		if (parent == null) {
			return null;
		}
		Iterator it = parent.getChildElements();
		while (it.hasNext()) {
			Object child = it.next();
			if (child instanceof SOAPElement
					&& childNsUri.equals(((SOAPElement) child).getElementName().getURI())
					&& childLocalName.equals(((SOAPElement) child).getElementName().getLocalName())) {
				return (SOAPElement) child;
			}
		}
		return null;
	}

	/**
	 * Finds a header block by name whose actor is the given one. With a null actor any actor
	 * matches; otherwise a block without actor matches too when acceptNoActor is set.
	 * 
	 * @return the first matching header block, or null
	 */
	public static SOAPHeaderElement getHeaderByNameAndActor(SOAPEnvelope envelope, QName name,
			String actor, boolean acceptNoActor, BCTrace trace) throws SOAPException {
		SOAPHeader header = envelope.getHeader();
		if (header == null) {
			return null;
		}
		Iterator it = header.examineAllHeaderElements();
		while (it.hasNext()) {
			SOAPHeaderElement he = (SOAPHeaderElement) it.next();
			if (!name.getNamespaceURI().equals(he.getElementName().getURI())
					|| !name.getLocalPart().equals(he.getElementName().getLocalName())) {
				continue;
			}
			String a = he.getActor();
			if (actor == null || actor.equals(a) || (acceptNoActor && (a == null || a.length() == 0))) {
				return he;
			}
			if (trace != null && trace.isDebug()) {
				trace.debug("Skipped header " + name + " for actor " + a);
			}
		}
		return null;
	}
}
