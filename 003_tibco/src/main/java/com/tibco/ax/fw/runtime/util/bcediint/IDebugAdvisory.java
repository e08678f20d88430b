/*
 * Defines the map keys used for in-situ debug data in advisories, and the contract for sending MDN
 * alerts and error advisories. DebugAdvisoryUtil writes the ADVISORY_INSITU keys into advisory
 * maps and forwards its static sSend calls to an implementation of this interface. Each send has
 * an outbound form taking OBMessageContext and a String receipt. Every send except
 * sendMDNErrorAdvisory also has an inbound form taking IBMessageContext and an Object receipt.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Sends MDN alerts and advisories carrying debug data.
 */
public interface IDebugAdvisory
{
    /**
     * Top-level keys for the request file, the payload file array and the transport.
     */
    public final static String ADVISORY_INSITU_RQFILE = "insituRequestFile";
    public final static String ADVISORY_INSITU_PLOAD_FILE = "insituPayloadFile";
    public final static String ADVISORY_INSITU_TPORT = "insituTransport";
    /**
     * Key of the nested security map; the four keys after it name entries inside that map, not in
     * the advisory itself.
     */
    public final static String ADVISORY_INSITU_SINFO = "securityInfo";
    public final static String ADVISORY_INSITU_ENCRYPT = "encrypted";
    public final static String ADVISORY_INSITU_SIGNED = "signed";
    public final static String ADVISORY_INSITU_COMPRESS = "compressed";
    /**
     * This entry appears in the nested map only when a compression order is known.
     */
    public final static String ADVISORY_INSITU_ORDER = "compressionOrder";

    /**
     * MDN keys written by DebugAdvisoryUtil's sPopulateMDNAlert and createInsituAlert.
     */
    public final static String ADVISORY_INSITU_MDNRSP = "insituMDNResponseFile";
    public final static String ADVISORY_INSITU_MDNSIGNED = "insituMDNSigned";
    public final static String ADVISORY_INSITU_MDNTYPE = "insituMDNType";

    /**
     * Interface fields are implicitly public, static and final, so these are as visible as the
     * keys above even without the public modifier.
     */
    static final String MDN_ALERT = "MDNAlert";
    static final String ERROR_NOTIFY = "ErrorNotify";
    static final String INFO_RECEIPT_RECEIVED = "INFO.RECEIPT.RECEIVED";
    static final String INFO_RECEIPT_SENT = "INFO.RECEIPT.SENT";
    static final String ERROR_RECEIPT_RECEIVED = "ERROR.RECEIPT.RECEIVED";
    static final String ERROR_RECEIPT_SENT = "ERROR.RECEIPT.SENT";

    /**
     * Outbound only; statusCode and statusMsg take the place of state and receipt.
     */
    public void sendMDNErrorAdvisory(OBMessageContext msgCxt,
                                     String statusCode,
                                     String statusMsg,
                                     String details,
                                     IDecision smartIdData,
                                     BCTrace trace);

    /**
     * Short outbound form, without the signed, rtype, transport and fname debug values.
     */
    public void sendMDNAlert(OBMessageContext msgCxt,
                             String state,
                             String details,
                             String receipt,
                             IDecision smartIdData,
                             BCTrace trace);

    public void sendMDNAlertError(OBMessageContext msgCxt,
                                  String state,
                                  String details,
                                  String receipt,
                                  IDecision smartIdData,
                                  BCTrace trace);

    /**
     * Long forms carry the same four debug values that createInsituAlert accepts, where fname is
     * the MDN response file.
     */
    public void sendMDNAlert(IBMessageContext msgCxt,
                             String state,
                             String details,
                             Object receipt,
                             String signed,
                             String rtype,
                             String transport,
                             String fname,
                             IDecision smartIdData,
                             BCTrace trace);

    /**
     * sendMDNAlertError has this outbound long form as well as the short one, giving three
     * overloads; sendMDNAlert has no outbound long form.
     */
    public void sendMDNAlertError(OBMessageContext msgCxt,
                                  String state,
                                  String details,
                                  String receipt,
                                  String signed,
                                  String rtype,
                                  String transport,
                                  String fname,
                                  IDecision smartIdData,
                                  BCTrace trace);

    public void sendMDNAlertError(IBMessageContext msgCxt,
                                  String state,
                                  String details,
                                  Object receipt,
                                  String signed,
                                  String rtype,
                                  String transport,
                                  String fname,
                                  IDecision smartIdData,
                                  BCTrace trace);

    /**
     * The overloads of the response-alert and error-response-alert pairs differ only in context
     * type and receipt type.
     */
    public void sendMDNResponseAlert(IBMessageContext msgCxt,
                                     String state,
                                     String details,
                                     Object receipt,
                                     String signed,
                                     String rtype,
                                     String transport,
                                     String fname,
                                     IDecision smartIdData,
                                     BCTrace trace);

    public void sendMDNResponseAlert(OBMessageContext msgCxt,
                                     String state,
                                     String details,
                                     String receipt,
                                     String signed,
                                     String rtype,
                                     String transport,
                                     String fname,
                                     IDecision smartIdData,
                                     BCTrace trace);

    public void sendMDNErrorResponseAlert(IBMessageContext msgCxt,
                                          String state,
                                          String details,
                                          Object receipt,
                                          String signed,
                                          String rtype,
                                          String transport,
                                          String fname,
                                          IDecision smartIdData,
                                          BCTrace trace);

    public void sendMDNErrorResponseAlert(OBMessageContext msgCxt,
                                          String state,
                                          String details,
                                          String receipt,
                                          String signed,
                                          String rtype,
                                          String transport,
                                          String fname,
                                          IDecision smartIdData,
                                          BCTrace trace);
}
