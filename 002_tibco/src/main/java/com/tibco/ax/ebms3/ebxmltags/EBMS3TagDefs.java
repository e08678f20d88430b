/*
 * Holds shared string constants for building and reading ebMS3 SOAP envelopes: namespace URIs with
 * the prefixes bound to them, xsi:schemaLocation values, SOAP actor identifiers and the protocol
 * version. Every member is a public static final String, so the class is used only through its
 * constants.
 */
package com.tibco.ax.ebms3.ebxmltags;

public class EBMS3TagDefs
{
    // namespaces
    public static final String NAMESPACE_EBMS3_URI = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";

    public static final String NAMESPACE_XLINK_URI = "http://www.w3.org/1999/xlink";

    public static final String NAMESPACE_DSIG_URI = "http://www.w3.org/2000/09/xmldsig#";

    /**
     * The namespace bound to the reserved xml prefix (NAMESPACE_XML_ID), as of xml:lang.
     */
    public static final String NAMESPACE_XML_URI = "http://www.w3.org/XML/1998/namespace";

    public static final String NAMESPACE_EB_BPSS_URI = "http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS";

    public static final String NAMESPACE_EXCEPTION_URI = "Exception.xsd";

    public static final String XSI_NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String XSI_NAMESPACE_ID = "xsi";

    /**
     * Prefix for NAMESPACE_EBMS3_URI; each other *_ID constant pairs with its *_URI counterpart in
     * the same way.
     */
    public static final String NAMESPACE_EBMS3_ID = "eb";

    public static final String NAMESPACE_DSIG_ID = "dsig";

    public static final String NAMESPACE_XLINK_ID = "xlink";

    public static final String NAMESPACE_XML_ID = "xml";

    public static final String NAMESPACE_EB_BPSS_ID = "bpsrcptack";

    public static final String NAMESPACE_EB_BPSS_EX_ID = "bpex";

    // Envelope
    public static final String ENV_ATTR_SCHEMA_LOC = "schemaLocation";

    /**
     * A space-separated namespace/location pair, the form xsi:schemaLocation expects, here for the
     * SOAP 1.1 envelope schema.
     */
    public static final String ENV_ATTR_SCHEMA_LOC_VALUE = "http://schemas.xmlsoap.org/soap/envelope/ http://www.oasis-open.org/committees/ebxml-msg/schema/envelope.xsd";

    /**
     * The same pair form, with the ebMS3 core namespace given as both the namespace and the
     * location.
     */
    public static final String EB_ENV_ATTR_SCHEMA_LOC_VALUE = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/ http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";

    public static final String ACTOR_TO_PARTY_MSH = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";

    public static final String ACTOR_NEXT_MSH = "urn:oasis:names:tc:ebxml-msg:actor:nextMSH";

    public static final String ACTOR_NEXT_MSH_HTTP = "http://schemas.xmlsoap.org/soap/actor/next";

    // EBMS3 version
    public static final String VERSION = "3.0";

}
