/*
 * Holds the qualified names of the CAQH CORE Rule 2.2.0 envelope elements, one request and one
 * response name for each exchange, all in a single namespace with a single prefix, plus the SOAP
 * 1.2 fault name. Any type that implements or extends the interface, such as the SOAP request
 * object interface, gets the constants by inheritance.
 */
package com.tibco.ax.fw.caqh;

import javax.xml.namespace.QName;

/**
 * Element names of the CAQH CORE Rule 2.2.0 SOAP envelopes, and of the SOAP 1.2 fault they are
 * answered with.
 */
public interface ICAQHEnvelopeConstants {

    /**
     * Every CORE QName below uses this namespace, so changing it changes what each of them
     * matches.
     */
    public static final String CORE_NS   = "http://www.caqh.org/SOAP/WSDL/CORERule2.2.0.xsd";
    /**
     * QName.equals compares only the namespace and local part, so this prefix changes how names
     * are written out, not what they match.
     */
    public static final String CORE_NS_PREFIX = "cor";

    public static final QName COREEnvelopeRealTimeRequest_QNAME =
            new QName(CORE_NS, "COREEnvelopeRealTimeRequest", CORE_NS_PREFIX);
    public static final QName COREEnvelopeRealTimeResponse_QNAME =
            new QName(CORE_NS, "COREEnvelopeRealTimeResponse", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchSubmission_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchSubmission", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchSubmissionResponse_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchSubmissionResponse", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchSubmissionAckRetrievalRequest_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchSubmissionAckRetrievalRequest", CORE_NS_PREFIX);
    /**
     * The local part is COREEnvelopeBatchSubmissionAckRetrievalResponse, without the word Request
     * that the constant name carries.
     */
    public static final QName COREEnvelopeBatchSubmissionAckRetrievalRequestResponse_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchSubmissionAckRetrievalResponse", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchResultsRetrievalRequest_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchResultsRetrievalRequest", CORE_NS_PREFIX);
    /**
     * Likewise, the local part here is COREEnvelopeBatchResultsRetrievalResponse.
     */
    public static final QName COREEnvelopeBatchResultsRetrievalRequestResponse_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchResultsRetrievalResponse", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchResultsAckSubmission_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchResultsAckSubmission", CORE_NS_PREFIX);
    public static final QName COREEnvelopeBatchResultsAckSubmissionResponse_QNAME =
            new QName(CORE_NS, "COREEnvelopeBatchResultsAckSubmissionResponse", CORE_NS_PREFIX);

    /**
     * The SOAP 1.2 fault; its namespace is also the envelope namespace a request must use.
     */
    public static final QName SOAPFault_QNAME =
            new QName("http://www.w3.org/2003/05/soap-envelope", "Fault", "env");
}
