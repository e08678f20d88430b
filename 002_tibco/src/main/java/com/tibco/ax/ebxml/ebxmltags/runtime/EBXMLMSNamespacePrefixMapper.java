package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;
import com.tibco.ax.ebxml.ebxmltags.EBXMLTagDefs;

/**
 * Gives the ebXML header elements the prefixes of EBXMLTagDefs when they are marshalled: eb for
 * the message header, dsig, xlink, SOAP-ENV, and bpsrcptack for the BPSS signals.
 */
public class EBXMLMSNamespacePrefixMapper extends NamespacePrefixMapper {

	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		if (EBXMLTagDefs.NAMESPACE_EBXML_URI.equals(namespaceUri)) {
			return EBXMLTagDefs.NAMESPACE_EBXML_ID;
		} else if (EBXMLTagDefs.NAMESPACE_DSIG_URI.equals(namespaceUri)) {
			return EBXMLTagDefs.NAMESPACE_DSIG_ID;
		} else if (EBXMLTagDefs.NAMESPACE_XLINK_URI.equals(namespaceUri)) {
			return EBXMLTagDefs.NAMESPACE_XLINK_ID;
		} else if (EBXMLTagDefs.NAMESPACE_EB_BPSS_URI.equals(namespaceUri)) {
			return EBXMLTagDefs.NAMESPACE_EB_BPSS_ID;
		} else if ("http://schemas.xmlsoap.org/soap/envelope/".equals(namespaceUri)) {
			return "SOAP-ENV";
		} else if (EBXMLTagDefs.XSI_NAMESPACE_URI.equals(namespaceUri)) {
			return EBXMLTagDefs.XSI_NAMESPACE_ID;
		}
		return suggestion;
	}
}
