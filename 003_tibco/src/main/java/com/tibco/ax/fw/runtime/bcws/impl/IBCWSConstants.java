package com.tibco.ax.fw.runtime.bcws.impl;

import javax.xml.namespace.QName;

/**
 * Constants of the gateway web services.
 */
public interface IBCWSConstants {

	/** Namespace of the OASIS WS-Security extension (wsse) */
	public static final String BC_WS_NS_WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	/** The wsse:Security SOAP header */
	public static final QName BC_WS_HDR_SECURITY_QNAME = new QName(BC_WS_NS_WSSE, "Security");
}
