/*
 * Holds string constants used when ebXML messages are built or read: namespace URIs paired with
 * the prefixes they are declared under, the schemaLocation attribute name and values, SOAP actor
 * identifiers and the version string.
 */
package com.tibco.ax.ebxml.ebxmltags;

/**
 * Definitions of eBXML tag and name constants.
 * 
 * 
 * 
 */

public class EBXMLTagDefs {

    public final static String NAMESPACE_EBXML_URI = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";

    public final static String NAMESPACE_XLINK_URI = "http://www.w3.org/1999/xlink";

    public final static String NAMESPACE_DSIG_URI = "http://www.w3.org/2000/09/xmldsig#";

    public final static String NAMESPACE_XML_URI = "http://www.w3.org/2000/xmlns/";

    /**
     * Same URI as the namespace on the AcceptanceAcknowledgment root element; declared with the
     * bpsrcptack prefix.
     */
    public final static String NAMESPACE_EB_BPSS_URI = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS";

    /**
     * A relative reference rather than an absolute URI like the others.
     */
    public final static String NAMESPACE_EXCEPTION_URI = "Exception.xsd";

    public final static String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

    public final static String XSI_NAMESPACE_ID = "xsi";

    public final static String NAMESPACE_EBXML_ID = "eb";

    public final static String NAMESPACE_DSIG_ID = "dsig";

    public final static String NAMESPACE_XLINK_ID = "xlink";

    public final static String NAMESPACE_XML_ID = "xml";

    public final static String NAMESPACE_EB_BPSS_ID = "bpsrcptack";
    
    public final static String NAMESPACE_EB_BPSS_EX_ID = "bpex";

    public final static String ENV_ATTR_SCHEMA_LOC = "schemaLocation";

    /**
     * Value holds pairs of namespace then schema location separated by spaces, as
     * xsi:schemaLocation requires: the SOAP envelope namespace mapped to the ebXML envelope
     * schema.
     */
    public final static String ENV_ATTR_SCHEMA_LOC_VALUE = "http://schemas.xmlsoap.org/soap/envelope/ http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";

    /**
     * Same pair form, mapping the message-header namespace to its own schema.
     */
    public final static String EB_ENV_ATTR_SCHEMA_LOC_VALUE = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
    /**
     * URN of the Actor used to indicate 'to' party.
     */
    public static final String ACTOR_TO_PARTY_MSH = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";

    public static final String ACTOR_NEXT_MSH = "urn:oasis:names:tc:ebxml-msg:actor:nextMSH";

    public static final String ACTOR_NEXT_MSH_HTTP = "http://schemas.xmlsoap.org/soap/actor/next";

    public static final String VERSION = "2.0";

}
