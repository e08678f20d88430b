package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;
import com.tibco.ax.ebms3.ebxmltags.EBMS3TagDefs;

/**
 * Gives the ebMS3 header elements their prefixes when they are marshalled: eb for the ebMS3
 * header, S12 for SOAP 1.2, dsig, xlink, ebbp for the business signals and wsse for WS-Security.
 */
public class EBMS3NamespacePrefixMapper extends NamespacePrefixMapper {

	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		if (EBMS3TagDefs.NAMESPACE_EBMS3_URI.equals(namespaceUri)) {
			return EBMS3TagDefs.NAMESPACE_EBMS3_ID;
		} else if ("http://www.w3.org/2003/05/soap-envelope".equals(namespaceUri)) {
			return "S12";
		} else if (EBMS3TagDefs.NAMESPACE_DSIG_URI.equals(namespaceUri)) {
			return EBMS3TagDefs.NAMESPACE_DSIG_ID;
		} else if (EBMS3TagDefs.NAMESPACE_XLINK_URI.equals(namespaceUri)) {
			return EBMS3TagDefs.NAMESPACE_XLINK_ID;
		} else if ("http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0".equals(namespaceUri)) {
			return "ebbp";
		} else if ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(namespaceUri)) {
			return "wsse";
		}
		return suggestion;
	}
}
