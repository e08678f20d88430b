/*
 * Serves the inbound side of a store-and-forward SOAP service: a partner can upload messages, list
 * its inbox and outbox, fetch stored payloads, delete or detach stored entries, list the
 * operations it may invoke, and sign on, sign off or change its password. Among the overridden
 * hooks, validateSOAPBody copies operation ID and correlation ID from the request into the shared
 * message context, getMessageReceived sets the operation type and the request flag there, and
 * packageResponse picks a branch by the local name of the first WSDL message and builds the reply.
 * The branches read the parsed request through mSOAP or, for streamed uploads, through the
 * SFWSUploadXMLStreamWrapper that validateSOAPBody installs, and reach stored records through
 * SFMessageAccess. Failures inside a branch become SOAP faults, which packageResponse sends back
 * with status 500.
 */
package com.tibco.ax.fw.runtime.sfws.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSXMLStreamWrapper;
import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSDataWrapper;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSXMLStreamWrapper;
import com.tibco.ax.fw.runtime.bcws.impl.IBWSCallback;
import com.tibco.ax.fw.runtime.bcws.impl.Utils;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessage;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.soap.stax.BCSOAPStreamFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Message;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;

/**
 * SFWS is implemented  as a server only (IBABstractWSHandler). 
 * It has operations to send and receive messages in various forms. 
 */
public class IBSFWSHandler extends IBAbstractWSHandler implements Serializable, RuntimeConstants, ISFWSConstants {
    private static final long serialVersionUID = 2755546946855200689L;

    /** <code>PSUEDO_ISO8601_DATETIME_FORMAT</code> - The psuedo iso8601 datetime format. */
    private static final DateFormat PSUEDO_ISO8601_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /** <code>PSUEDO_ISO8601_DATETIME_FORMAT_TZ</code> - The psuedo iso8601 datetime format tz. */
    private static final DateFormat PSUEDO_ISO8601_DATETIME_FORMAT_TZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Name looked up first as a BC property and then as a system property to cap how many inbox
     * entries one listing returns.
     */
    private static final String BC_INBOX_MAX_ROWS_RETURNED = "bc.storeforward.inbox.maxCountReturned";
    
    /**
     * System property that, only when exactly "true", lets the request's getMaxCount element
     * replace the configured inbox cap in packageResponse.
     */
    private static final String BC_INBOX_OVERRIDE_MAX_ROWS_RETURNED = "bc.inbox.override.maxCountReturned";
    
    /**
     * Inbox cap used when neither property gives a value, or when the system property does not
     * parse as an integer.
     */
    private static final String BC_INBOX_DEFAULT_MAXROWS = "300";
    
    /**
     * Outbox counterpart of BC_INBOX_MAX_ROWS_RETURNED, resolved the same way in the outbox branch
     * of packageResponse.
     */
    private static final String BC_OUTBOX_MAX_ROWS_RETURNED = "bc.storeforward.outbox.maxCountReturned";
    
    /**
     * Outbox cap used when neither property gives a usable value.
     */
    private static final String BC_OUTBOX_DEFAULT_MAXROWS = "300";
    /**
     * Instantiates a new iBSFWS handler.
     * 
     * @param mshService
     *            the msh service
     */
    public IBSFWSHandler(IBMSHService mshService) {
        super(mshService);
    }
    
    /**
     * Creates the soap fault.
     * 
     * @return the sOAP message
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#createSOAPFault()
     */
    @Override
    public SOAPMessage createSOAPFault() {
        /* Create the SOAP Fault */
        SOAP soap = null;
        try {
            soap = SOAPFactory.createSOAP();
            // Builds the generic fault with no exception details; the overload further down passes
            // a BCWsException through instead.
            soap.createSoapFault(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SOAPMessage msg = soap.getSOAPMessage();
        return msg;
    }

    /**
     * Gets the message received.
     * 
     * @param trace
     *            the trace
     * @return the message received
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#getMessageReceived(com.tibco.ax.fw.util.BCTrace)
     */
    @Override
    public Object getMessageReceived(BCTrace trace) {
        /* If it is notification we also need to set the operation type */

        if (!isStreamSOAPMsg()) {
            // The operation details sit two levels down, in SFUploadMessage then messageDetails of
            // the store-and-forward namespace; when either element is missing, the context's
            // operation type is left as it was.
            SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFUploadMessage");
            if (child != null) {
                SOAPElement msgdetails = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageDetails");
                if (msgdetails != null) {
                    SOAPElement opType;
                    SOAPElement corrID;
                    IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();

                    // Default is Notify..
                    boolean bNotify = false;
                    // Notify is set before the operationType element is read, but any upload whose
                    // operationType is missing or is not "Notify" in some letter case is switched
                    // to Asynchronous below, so only an explicit Notify keeps it.
                    ctxt.setOperationType("Notify");
                    opType = locateChildSOAPElement(msgdetails, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "operationType");
                    if (opType != null) {
                        bNotify = (opType.getValue() != null && opType.getValue().equalsIgnoreCase("Notify"));
                    }

                    // For a non-Notify upload, a non-empty correlationID marks the current
                    // transaction as not a request; a missing or empty value leaves the request
                    // flag as it was.
                    if (!bNotify) {
                        // CorrelationID given implies a response for something
                        // we had previously sent them.
                        corrID = locateChildSOAPElement(msgdetails, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "correlationID");
                        if (corrID != null) {
                            String scorrID = corrID.getValue();
                            if (!StringUtils.isEmpty(scorrID)) {
                                ctxt.getCurrentTransactionContext().setRequest(false);
                            }
                        }

                        ctxt.setOperationType("Asynchronous");
                    }
                }
            }
        } else {
            // Streaming path: the cast relies on validateSOAPBody having replaced the data
            // stream's wrapper with an SFWSUploadXMLStreamWrapper, which exposes the operationType
            // and correlationID values taken from the stream.
            IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();

            // Default is Notify..
            boolean bNotify = false;

            // Unlike the DOM path, the operation type is set here even when the stream carried no
            // details: Notify when the value is Notify in any letter case, Asynchronous otherwise.
            ctxt.setOperationType("Notify");
            String opType = ((SFWSUploadXMLStreamWrapper) getDataStream().getXMLStreamWrapper()).getOperationType();

            if (opType != null) {
                bNotify = (opType != null && opType.equalsIgnoreCase("Notify"));
            }

            if (!bNotify) {
                // CorrelationID given implies a response for something we had
                // previously sent them.
                String scorrID = ((SFWSUploadXMLStreamWrapper) getDataStream().getXMLStreamWrapper()).getCorrelationID();

                if (!StringUtils.isEmpty(scorrID)) {
                    ctxt.getCurrentTransactionContext().setRequest(false);
                }

                ctxt.setOperationType("Asynchronous");
            }
        }
        // The base class completes the receive step using the context as adjusted above.
        return super.getMessageReceived(trace);
    }

    /**
     * Validate soap body.
     * 
     * @param handler
     *            the handler
     * @param execStateID
     *            the exec state id
     * @param prevHints
     *            the prev hints
     * @param trace
     *            the trace
     * @return true, if successful
     * @throws BCWsException
     *             the bC ws exception
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#validateSOAPBody(com.tibco.ax.fw.runtime.bcws.impl.IBWSCallback,
     *      java.lang.String, int, com.tibco.ax.fw.util.BCTrace)
     */
    @Override
    public boolean validateSOAPBody(IBWSCallback handler, String execStateID, int prevHints, BCTrace trace)
            throws BCWsException {

        // Stays null on the DOM path; on the streaming path it holds the new wrapper so the values
        // it extracts can be copied into the context once base validation has passed.
        SFWSUploadXMLStreamWrapper xmif = null;
        if (isStreamSOAPMsg()) {
            IBCWSDataWrapper wrapper = getDataStream();
            IBCWSXMLStreamWrapper parent = wrapper.getXMLStreamWrapper();

            /*
             * Use a new wrapper class that can differentiate between the message
             * ID and payload.
             */
            xmif = new SFWSUploadXMLStreamWrapper(parent.getReader(), "SFUploadMessage", new String[] { "content" });
            // The wrapper is built on the parent's reader with SFUploadMessage as root and content
            // as payload element; UploadMessage later copies the payload from this same reader. A
            // stream error here is only printed, and the new wrapper is installed all the same.
            try {
                /* Copy the reader state from the parent wrapper. */
                xmif.copy((BCWSXMLStreamWrapper) parent);
                /* Point to first encountered content element. */
                xmif.pointToFirstContentElement();
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }
            /* Replace old reference with newly created one. */
            wrapper.setXMLStreamWrapper(xmif);
        }

        // Base validation runs after the wrapper swap, so it works on the upload-aware wrapper;
        // when it fails, the method returns before anything is copied into the context.
        if (!super.validateSOAPBody(handler, execStateID, prevHints, trace)) {
            return false;
        }

        if (!isStreamSOAPMsg()) {
            // DOM path: copies operationID into the context whenever the element exists, and
            // correlationID only for non-Notify uploads with a non-empty value; UploadMessage
            // later reads both from the context to build the stored record.
            SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFUploadMessage");
            if (child != null) {
                SOAPElement msgdetails = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageDetails");
                if (msgdetails != null) {
                    SOAPElement opID;
                    SOAPElement opType;
                    SOAPElement corrID;
                    IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();
                    opID = locateChildSOAPElement(msgdetails, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "operationID");
                    if (opID != null) {
                        ctxt.setOperationID(opID.getValue());
                    }

                    // Default is Notify..
                    boolean bNotify = false;
                    opType = locateChildSOAPElement(msgdetails, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "operationType");
                    if (opType != null) {
                        bNotify = (opType.getValue() != null && opType.getValue().equalsIgnoreCase("Notify"));
                    }

                    if (!bNotify) {
                        // CorrelationID given implies a response for something
                        // we had previously sent them.
                        corrID = locateChildSOAPElement(msgdetails, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "correlationID");
                        if (corrID != null) {
                            String scorrID = corrID.getValue();
                            if (!StringUtils.isEmpty(scorrID)) {
                                ctxt.setCorrelationID(scorrID);
                            }
                        }
                    }
                }
            }
        } else if (xmif != null) {

            IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();
            boolean bNotify = false;
            // Streaming path: an empty operation ID is ignored here, while the DOM path above
            // copies any operationID element value as it is.
            String opId = xmif.getOperationID();
            if (StringUtils.isNotEmpty(opId)) {
                ctxt.setOperationID(opId);
            }

            // Default is Notify..
            String opType = xmif.getOperationType();
            // Same rule as the DOM path: a case-insensitive Notify skips the correlation ID,
            // anything else (including no value) looks it up.
            bNotify = (opType != null && opType.equalsIgnoreCase("Notify"));
            if (!bNotify) {
                // CorrelationID given implies a response for something we had
                // previously sent them.
                String scorrID = xmif.getCorrelationID();
                if (!StringUtils.isEmpty(scorrID)) {
                    ctxt.setCorrelationID(scorrID);
                }
            }
        }
        return true;
    }

    /**
     * Upload message.
     * 
     * @return true, if successful
     * @throws BCWsException
     *             the bC ws exception
     */
    private boolean UploadMessage() throws BCWsException {
        // Two ways in: a streamed upload copies the payload straight from the XML reader into the
        // store, while a DOM upload reads and decodes the content element in memory and stores
        // record and attachment in one addMessage call. Both build the record and its TP entry
        // from the same context values.
        if (isStreamSOAPMsg()) {
            SFWSUploadXMLStreamWrapper streamwrapper = (SFWSUploadXMLStreamWrapper) getDataStream().getXMLStreamWrapper();

            IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();
            IConfigReader rdr = ctxt.getConfigReader();
            IParticipant fromTP = ctxt.getFromParticipant();
            IParticipant toTP = ctxt.getToParticipant();

            // Create a new SF Message structure based on the data in the
            // Message Context
            ISFMessage sfmsg = new SFMessage();
            // Domain identities are added to the partner and host parts of the TP entry only when
            // the protocol grammar supports them.
            IProtocolGrammar grm = rdr.getGrammar();
            boolean bDomainIDSupported = grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();

            // Uploads are stored with direction false; the outbox listing asks for flow direction
            // "0" and the inbox listing for "1".
            sfmsg.setDirection(false);
            sfmsg.setProtocolName(ctxt.getProtocolName());
            ISFMsgTPInfo sftp = sfmsg.createNewTPInfo();
            // the uploading user, whose outbox lists it
            sftp.setUserOid(getMsgUserAuthInformation().getUserOid());

            // The sending participant becomes the partner, its domain identity taken from the
            // binding looked up as (from, to); the host below uses (to, from). A participant that
            // is missing or has a blank name is left out of the entry.
            if (fromTP != null && StringUtils.isNotBlank(fromTP.getName())) {
                sftp.setPartnerName(fromTP.getName());
                if (bDomainIDSupported) {
                    IProtocolBindingView pbv = rdr.getProtocolBindingView(fromTP, toTP, ctxt.getProtocolName());
                    if (pbv != null && pbv.getDomainIdentity() != null) {
                        sftp.setPartnerID(pbv.getDomainIdentity().getIdentity());
                        sftp.setPartnerDomain(pbv.getDomainIdentity().getDomainType().getName());
                    }
                }
            }

            if (toTP != null && StringUtils.isNotBlank(toTP.getName())) {
                sftp.setHostName(toTP.getName());
                if (bDomainIDSupported) {
                    IProtocolBindingView pbv = rdr.getProtocolBindingView(toTP, fromTP, ctxt.getProtocolName());
                    if (pbv != null && pbv.getDomainIdentity() != null) {
                        sftp.setHostID(pbv.getDomainIdentity().getIdentity());
                        sftp.setHostDomain(pbv.getDomainIdentity().getDomainType().getName());
                    }
                }
            }

            if (ctxt.getOperationID() != null) {
                sfmsg.setOperationID(ctxt.getOperationID());
            }

            // The stream's messageID names the upload; when it is null or empty, the context
            // document ID becomes the user transaction ID instead.
            String msgID = streamwrapper.getMessageID();
            if (StringUtils.isNotEmpty(msgID)) {
                sfmsg.setUserTransactionID(msgID);
            } else {
                sfmsg.setUserTransactionID(ctxt.getDocumentID());
            }

            // Operation type 0 is stored for Notify and 1 otherwise; the listing branches of
            // packageResponse map 0 back to Notify and any other value to Asynchronous.
            if (ctxt.getOperationType() != null && "Notify".equals(ctxt.getOperationType())) {
                sfmsg.setOperationType(0);
            } else {
                sfmsg.setOperationType(1);
                // A correlation ID already in the context, placed there by validateSOAPBody, marks
                // a response to an earlier message; otherwise the upload is a request that
                // correlates to itself through its own message ID or, when that is null, the
                // document ID.
                if (!StringUtils.isEmpty(ctxt.getCorrelationID())) {
                    // This is a response
                    sfmsg.setCorrelationID(ctxt.getCorrelationID());
                    sfmsg.setActionType("Response");
                } else {
                    sfmsg.setActionType("Request");
                    // This Request uses the SFWS messageID to identify self.
                    if (msgID != null) {
                        sfmsg.setCorrelationID(msgID);
                    } else {
                        sfmsg.setCorrelationID(ctxt.getDocumentID());
                    }
                }
            }

            // The record ID is the framework transaction ID; the inbox and outbox listings later
            // return it as storeID.
            sfmsg.setID(ctxt.getTransactionID());

            /* Process the content tag from the payload tag */
            boolean bCompress = streamwrapper.isCompressionEnabled();
            String content_enc = "none";
            Object rawmsg = null;
            java.io.InputStream is = null;

            // The payload is read from the same reader the wrapper is positioned on, by the copy
            // loop below, rather than being loaded into memory first.
            SFWSUploaderStream rawstream = new SFWSUploaderStream(streamwrapper.getReader());
            rawmsg = (Object) rawstream;

            // Add to db
            IMessageAttachment attachment = sfmsg.createNewAttachment();
            // The stored size is the value declared in the request, not a count of the bytes
            // copied; a missing or non-numeric value is stored as Integer.MAX_VALUE (2147483647),
            // while for example "1048576" is stored as it is.
            String payloadsize = streamwrapper.getPayloadSize();
            long payload = 0L;
            try {
                payload = Long.parseLong(payloadsize);
            } catch (NumberFormatException nfe) {
                payload = Integer.MAX_VALUE;
            }
            attachment.setPayloadSize(payload);
            attachment.setCompressed(bCompress);
            attachment.setFileName(streamwrapper.getPayloadFileName());

            // Which of these branches runs depends on the type of SFWSUploaderStream; the payload
            // bytes themselves are written by the copy loop below in every case that reaches it.
            if (rawmsg instanceof byte[]) {
                attachment.setPayload((byte[]) rawmsg);
            } else if (rawmsg instanceof java.io.InputStream) {
                attachment.setPayloadAsStream(rawstream);
            } else if (rawmsg instanceof String) {
                String m = (String) rawmsg;
                byte[] bytes = null;
                String encoding = ctxt.getBusinessMsg().getMessage().getEncoding();
                if (encoding != null) {
                    try {
                        bytes = m.getBytes(encoding);
                    } catch (java.io.UnsupportedEncodingException e) {
                        bytes = m.getBytes();
                    }
                } else {
                    bytes = m.getBytes();
                }

                attachment.setPayload(bytes);
            }

            ISFMessageAccess accessor = SFMessageAccess.newInstance();
            java.io.OutputStream os = null;
            try {
                // Order matters: the master record is written first without payload, then the
                // store hands back an output stream for the attachment, and the status becomes
                // PENDING only after the whole payload has been copied and both streams closed, so
                // an upload that fails midway never reaches PENDING.
                accessor.addMasterRecordWithNoBin(sfmsg);
                os = accessor.addMessageToStore(attachment);
                int r = -1;
                // Copies in 2048-byte chunks, writing only the r bytes each read returned; a
                // 5000-byte payload is written as 2048, 2048 and 904 bytes.
                byte data[] = new byte[2048];
                while ((r = rawstream.read(data)) != -1) {
                    os.write(data, 0, r);
                }
                os.close();
                rawstream.close();
                accessor.updateMsgStatus(sfmsg, ISFMsgStatusConstants.ISFMsgStatus.PENDING);
            } catch (Exception e) {
                // On any failure both streams are closed quietly and the record is removed through
                // removeMessage, whose own failure is only printed; the original exception is kept
                // as the cause of the BCWsException.
                try {
                    if (os != null) {
                        os.close();
                    }
                } catch (Exception e2) {
                }
                try {
                    rawstream.close();
                } catch (Exception e2) {
                }
                try {
                    accessor.removeMessage(sfmsg);
                } catch (B2BException e1) {
                    e1.printStackTrace();
                }
                throw new BCWsException("Server", "Upload Message failed", null, e.getMessage(), e);
            }
        } else {

            SOAPElement payload;
            // Nothing is stored when the body has no SFUploadMessage element, and the method still
            // returns true.
            SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFUploadMessage");
            try {
                if (child != null) {
                    SOAPElement msgID;
                    IBMessageContext ctxt = (IBMessageContext) mService.getMessageContext();
                    IConfigReader rdr = ctxt.getConfigReader();
                    IParticipant fromTP = ctxt.getFromParticipant();
                    IParticipant toTP = ctxt.getToParticipant();

                    // Create a new SF Message structure based on the data in the
                    // Message Context
                    ISFMessage sfmsg = new SFMessage();
                    IProtocolGrammar grm = rdr.getGrammar();
                    boolean bDomainIDSupported = grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();

                    sfmsg.setDirection(false);
                    sfmsg.setProtocolName(ctxt.getProtocolName());
                    ISFMsgTPInfo sftp = sfmsg.createNewTPInfo();
                    // the uploading user, whose outbox lists it
                    sftp.setUserOid(getMsgUserAuthInformation().getUserOid());

                    if (fromTP != null && StringUtils.isNotBlank(fromTP.getName())) {
                        sftp.setPartnerName(fromTP.getName());
                        if (bDomainIDSupported) {
                            IProtocolBindingView pbv = rdr.getProtocolBindingView(fromTP, toTP, ctxt.getProtocolName());
                            if (pbv != null && pbv.getDomainIdentity() != null) {
                                sftp.setPartnerID(pbv.getDomainIdentity().getIdentity());
                                sftp.setPartnerDomain(pbv.getDomainIdentity().getDomainType().getName());
                            }
                        }
                    }

                    if (toTP != null && StringUtils.isNotBlank(toTP.getName())) {
                        sftp.setHostName(toTP.getName());
                        if (bDomainIDSupported) {
                            IProtocolBindingView pbv = rdr.getProtocolBindingView(toTP, fromTP, ctxt.getProtocolName());
                            if (pbv != null && pbv.getDomainIdentity() != null) {
                                sftp.setHostID(pbv.getDomainIdentity().getIdentity());
                                sftp.setHostDomain(pbv.getDomainIdentity().getDomainType().getName());
                            }
                        }
                    }

                    if (ctxt.getOperationID() != null) {
                        sfmsg.setOperationID(ctxt.getOperationID());
                    }

                    // On this path messageID is a direct child of SFUploadMessage; when it is
                    // absent, the document ID serves as the user transaction ID and, for requests,
                    // as the correlation ID.
                    msgID = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageID");
                    if (msgID != null) {
                        sfmsg.setUserTransactionID(msgID.getValue());
                    } else if (msgID == null) {
                        sfmsg.setUserTransactionID(ctxt.getDocumentID());
                    }

                    if (ctxt.getOperationType() != null && "Notify".equals(ctxt.getOperationType())) {
                        sfmsg.setOperationType(0);
                    } else {
                        sfmsg.setOperationType(1);
                        if (!StringUtils.isEmpty(ctxt.getCorrelationID())) {
                            // This is a response
                            sfmsg.setCorrelationID(ctxt.getCorrelationID());
                            sfmsg.setActionType("Response");
                        } else {
                            sfmsg.setActionType("Request");
                            // This Request uses the SFWS messageID to identify self.
                            if (msgID != null) {
                                sfmsg.setCorrelationID(msgID.getValue());
                            } else {
                                sfmsg.setCorrelationID(ctxt.getDocumentID());
                            }
                        }
                    }

                    sfmsg.setID(ctxt.getTransactionID());

                    // Payload attributes are read in the store-and-forward namespace:
                    // compression-enabled counts only when exactly "true", and content-encoding
                    // stays "none" when the attribute is absent.
                    payload = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "payload");
                    boolean bCompress = false;
                    String content_enc = "none";
                    Object rawmsg = null;
                    java.io.InputStream is = null;

                    if (payload != null) {
                        Attr compress;
                        compress = payload.getAttributeNodeNS("http://www.tibco.com/2008/AX/BC/StoreForwardService", "compression-enabled");
                        if (compress != null) {
                            bCompress = "true".equals(compress.getValue());
                        }

                        Attr content_encoding = payload.getAttributeNodeNS("http://www.tibco.com/2008/AX/BC/StoreForwardService", "content-encoding");
                        if (content_encoding != null) {
                            content_enc = content_encoding.getValue();
                        }

                        SOAPElement content = locateChildSOAPElement(payload, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "content");
                        if (content != null) {
                            // With the StAX parser the content element is converted to an Axiom
                            // tree and its text copied in 2048-character chunks; each full chunk
                            // is appended in the loop, which ends at the first shorter read,
                            // appended after it. A 5000-character value reads as 2048, 2048 and
                            // 904; a 4096-character value ends with a read of 0.
                            if ("StAX".equals(SOAPFactory.getParserType()) == true) {
                                OMElement om = XMLUtils.toOM(content);
                                om.build();
                                XMLStreamReader rdr2 = om.getXMLStreamReader();
                                rdr2.getTextStart();
                                int length = 2048;
                                char[] myBuffer = new char[length];
                                int nCopied;
                                int sourceStart = 0;
                                StringBuilder text = new StringBuilder();
                                while ((nCopied = rdr2.getTextCharacters(sourceStart, myBuffer, 0, length)) == length) {
                                    text.append(myBuffer, 0, nCopied);
                                    sourceStart += length;
                                }
                                text.append(myBuffer, 0, nCopied);
                                rawmsg = text.toString();
                                // Only a content-encoding of exactly "base64" is decoded, which
                                // turns rawmsg into a byte array; any other value keeps the text
                                // as it was read.
                                if ("base64".equals(content_enc)) {
                                    rawmsg = Base64.decode((String) rawmsg);
                                }
                            } else {
                                rawmsg = content.getValue();
                                if ("base64".equals(content_enc)) {
                                    rawmsg = Base64.decode((String) rawmsg);
                                }
                            }
                        }
                    }

                    // Attach the payload only if there is one.
                    if (rawmsg != null) {
                        IMessageAttachment attachment = sfmsg.createNewAttachment();
                        attachment.setCompressed(bCompress);
                        if (rawmsg instanceof byte[]) {
                            attachment.setPayload((byte[]) rawmsg);
                        } else if (rawmsg instanceof String) {
                            String m = (String) rawmsg;
                            byte[] bytes = null;
                            String encoding = ctxt.getBusinessMsg().getMessage().getEncoding();
                            if (encoding != null) {
                                bytes = m.getBytes(encoding);
                            } else {
                                bytes = m.getBytes();
                            }

                            attachment.setPayload(bytes);
                        }
                    }

                    ISFMessageAccess accessor = SFMessageAccess.newInstance();
                    // One call stores the record with its attachment; any exception on this path
                    // is rethrown with its message but without the original cause.
                    accessor.addMessage(sfmsg);
                }
            } catch (Exception e) {
                throw new BCWsException("Server", e.getMessage(), null, e.getMessage(), null);
            }
        }
        return true;
    }

    /**
     * Delete message.
     * 
     * @return true, if successful
     * @throws BCWsException
     *             the bC ws exception
     */
    private boolean deleteMessage() throws BCWsException {
        SOAPElement msgID;
        // Does nothing and returns true when the body holds no SFDeleteMessageRequest element.
        SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFDeleteMessageRequest");
        try {
            if (child != null) {
                MessageContext ctxt = mService.getMessageContext();
                IConfigReader rdr = ctxt.getConfigReader();
                IParticipant fromTP = ctxt.getFromParticipant();
                IParticipant toTP = ctxt.getToParticipant();

                // Create a new SF Message structure based on the data in the
                // Message Context
                ISFMessage sfmsg = new SFMessage();
                IProtocolGrammar grm = rdr.getGrammar();
                boolean bDomainIDSupported = grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();

                sfmsg.setDirection(false);
                sfmsg.setProtocolName(ctxt.getProtocolName());
                // The TP entry built here is only used for the partner and host names in the
                // lookup below; the record itself is never written to the store.
                ISFMsgTPInfo sftp = sfmsg.createNewTPInfo();

                if (fromTP != null && StringUtils.isNotBlank(fromTP.getName())) {
                    sftp.setPartnerName(fromTP.getName());
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr
                                .getProtocolBindingView(fromTP, toTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            sftp.setPartnerID(pbv.getDomainIdentity().getIdentity());
                            sftp.setPartnerDomain(pbv.getDomainIdentity().getDomainType().getName());
                        }
                    }
                }

                if (toTP != null && StringUtils.isNotBlank(toTP.getName())) {
                    sftp.setHostName(toTP.getName());
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr
                                .getProtocolBindingView(toTP, fromTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            sftp.setHostID(pbv.getDomainIdentity().getIdentity());
                            sftp.setHostDomain(pbv.getDomainIdentity().getDomainType().getName());
                        }
                    }
                }

                if (ctxt.getOperationID() != null) {
                    sfmsg.setOperationID(ctxt.getOperationID());
                }

                IOperationInfo opInfo = rdr.getOperationById(ctxt.getOperationID());
                if (opInfo != null) {
                    opInfo.getTransactionType().getDisplayName();
                }
                // The target is named by the request's messageID, or by the context document ID
                // when that element is missing.
                msgID = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageID");
                if (msgID != null) {
                    sfmsg.setUserTransactionID(msgID.getValue());
                } else if (msgID == null) {
                    sfmsg.setUserTransactionID(ctxt.getDocumentID());
                }

                // the message the host keeps for the partner under this message ID
                ISFMessageAccess accessor = SFMessageAccess.newInstance();
                // Fetches every stored record, without payload, for this partner, host and
                // protocol, then removes each whose user transaction ID equals the requested one;
                // several records under the same ID are all removed, and no match removes nothing
                // yet still returns true.
                for (ISFMessage stored : accessor.getMessagesNoBin(sftp.getPartnerName(), sftp.getHostName(), ctxt.getProtocolName(), null, null, true)) {
                    if (sfmsg.getUserTransactionID().equals(stored.getUserTransactionID())) {
                        accessor.removeMessage(stored);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure ends the call at once, wrapped with the message text; removals done
            // before it are not repeated on a retry because those records are gone.
            throw new BCWsException("Server", "Cannot delete message: " + e.getMessage(), null, e.getMessage(), null);
        }
    }

    /**
     * Unlink tp from message.
     * 
     * @param msg
     *            the msg
     * @param mesg
     *            the mesg
     * @return the int
     * @throws BCWsException
     *             the bC ws exception
     * @throws SOAPException
     *             the sOAP exception
     */
    private int unlinkTPFromMessage(SOAPMessage msg, Message mesg) throws BCWsException, SOAPException {
        // Returns 0 and adds nothing to msg when the body holds no SFDetachTPFromMessageRequest
        // element.
        SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFDetachTPFromMessageRequest");
        int removedEntries = 0;

        try {
            if (child != null) {
                // Reply elements reuse the request element's prefix with the namespace of the WSDL
                // message, so the reply mirrors the prefix the caller used.
                String prefix = child.getPrefix();
                MessageContext ctxt = mService.getMessageContext();
                IConfigReader rdr = ctxt.getConfigReader();
                IParticipant fromTP = ctxt.getFromParticipant();
                IParticipant toTP = ctxt.getToParticipant();
                IProtocolGrammar grm = rdr.getGrammar();
                grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();
                String msgID = null;
                String tpName = null;
                String hostName = null;
                String storeID = null;

                // Partner and host names come from the context participants; a missing participant
                // or a blank name is passed to unlinkTPInfo as null.
                if(fromTP != null && StringUtils.isNotBlank(fromTP.getName())) tpName = fromTP.getName();
                if(toTP != null && StringUtils.isNotBlank(toTP.getName())) hostName = toTP.getName();
                
                List<SOAPElement> requests = locateChildSOAPElements(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "request");
                SOAPElement response;
                SOAPElement sid;
                SOAPElement mid;
                Name nm;

                // The SFDetachTPFromMessageResponse wrapper is added before any entry is
                // processed, so it is present even when the request lists no request elements.
                nm = msg.getSOAPPart().getEnvelope().createName("SFDetachTPFromMessageResponse", prefix, mesg.getQName().getNamespaceURI());
                response = msg.getSOAPBody().addChildElement(nm);
                ISFMessageAccess accessor = SFMessageAccess.newInstance();
                // Each request element is handled on its own: a missing storeID or messageID is
                // passed as null, and a B2BException from unlinkTPInfo yields a 500 entry for that
                // item while the loop moves on to the next.
                for (int i = 0; i < requests.size(); i++) {
                	SOAPElement c = requests.get(i);
                	sid = locateChildSOAPElement(c, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "storeID");
                	mid = locateChildSOAPElement(c, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageID");
                	storeID = (sid != null) ? sid.getValue() : null;
                	msgID = (mid != null) ? mid.getValue() : null;
                	try{
                		// On success a response entry with statusCode 200 is added and the counter
                		// rises; three requests with one store failure give two 200 entries, one
                		// 500 entry and a return value of 2.
                		accessor.unlinkTPInfo(storeID, msgID, tpName, hostName);
                		nm = msg.getSOAPPart().getEnvelope().createName("response", prefix, mesg.getQName().getNamespaceURI());
                		// child is reused for the new response entry, since the request element is
                		// no longer needed at this point.
                		child = response.addChildElement(nm);
                		nm = msg.getSOAPPart().getEnvelope().createName("storeID", prefix, mesg.getQName().getNamespaceURI());
                		SOAPElement gchild = child.addChildElement(nm);
                		gchild.setValue(storeID);
                		nm = msg.getSOAPPart().getEnvelope().createName("messageID", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue(msgID);
                		nm = msg.getSOAPPart().getEnvelope().createName("statusCode", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue("200");
                		nm = msg.getSOAPPart().getEnvelope().createName("description", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue(tpName+" could be detached successfully");
                		removedEntries++;
                	}catch(B2BException b2be){
                		nm = msg.getSOAPPart().getEnvelope().createName("response", prefix, mesg.getQName().getNamespaceURI());
                		child = response.addChildElement(nm);
                		nm = msg.getSOAPPart().getEnvelope().createName("storeID", prefix, mesg.getQName().getNamespaceURI());
                		SOAPElement gchild = child.addChildElement(nm);
                		gchild.setValue(storeID);
                		nm = msg.getSOAPPart().getEnvelope().createName("messageID", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue(msgID);
                		nm = msg.getSOAPPart().getEnvelope().createName("statusCode", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue("500");
                		nm = msg.getSOAPPart().getEnvelope().createName("description", prefix, mesg.getQName().getNamespaceURI());
                		gchild = child.addChildElement(nm);
                		gchild.setValue(tpName+" could not be detached successfully. "+b2be.getMessage());
                	}
                }
            }
            return removedEntries;
        } catch (Exception e) {
            // Any exception other than B2BException, for example a SOAPException while adding
            // elements, aborts the remaining items and surfaces as one BCWsException.
            throw new BCWsException("Server", "Cannot unlink TP from  Message: " + e.getMessage(), null, e.getMessage(), null);
        }
    }
    /**
     * Retrieve msg hdr.
     * 
     * @param bInbox
     *            the b inbox
     * @param maxRowsToReturn
     *            maximum number of messages to be returned
     * 
     * @return the list
     * @throws BCWsException
     *             the bC ws exception
     */
    private List<ISFMessage> retrieveMsgHdr(boolean bInbox, int maxRowsToReturn) throws BCWsException {
        // Serves both listings: the inbox reads SFRetrieveInboxMsgRequest, the outbox
        // SFRetrieveOutboxMsgRequest, and null is returned when that element is absent.
        String localName = "SFRetrieveInboxMsgRequest";
        if (!bInbox) {
            localName = "SFRetrieveOutboxMsgRequest";
        }

        SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", localName);
        List<ISFMessage> msg = null;
        try {
            if (child != null) {
                MessageContext ctxt = mService.getMessageContext();
                IConfigReader rdr = ctxt.getConfigReader();
                IParticipant fromTP = ctxt.getFromParticipant();
                IParticipant toTP = ctxt.getToParticipant();

                Criteria criteria = new Criteria();
                IProtocolGrammar grm = rdr.getGrammar();
                boolean bDomainIDSupported = grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();

                // Every listing links the M and T columns on TRANS_ID and is tied to the context
                // protocol and the UNINITIALIZED status condition; the remaining conditions depend
                // on the box and on the filters in the request.
                criteria.addCondition(1, new Condition("M.TRANS_ID", 8, "T.TRANS_ID"));
                criteria.addCondition(1, new Condition("M.PROTOCOL_NAME", 0, ctxt.getProtocolName()));
                criteria.addCondition(1, new Condition("M.STATUS", 7, "UNINITIALIZED"));
                // The outbox is limited to the caller's user oid, the same value UploadMessage
                // puts on the TP entry; the inbox instead adds a MARKED_DEL condition and an
                // expiration condition against the current time.
                if (!bInbox) {
                    // If outbox then userauthinformation must match and 
                    // marked for delete can be true or false
                    criteria.addCondition(1, new Condition("T.AUX1", 0, getMsgUserAuthInformation().getUserOid()));
                } else if (bInbox) {
                    // if Inbox marked for delete must be false
                    criteria.addCondition(1, new Condition("T.MARKED_DEL", 0, 0));
                    // Filter expired messages from the list of messages to be returned (uploads
                    // have no expiration)
                    criteria.addCondition(1, new Condition("T.EXPIRATION", 4, new Timestamp(new Date().getTime())));
                }
                // Inbox listings ask for flow direction "1", outbox listings for "0".
                criteria.addCondition(1, new Condition("M.FLOW_DIRECTION", 0, bInbox ? "1" : "0"));
                // Participant conditions mirror the TP entry built on upload: the from participant
                // is matched as TPNAME and the to participant as HOSTNAME, each with its domain
                // identity columns when the grammar supports them.
                if (fromTP != null && StringUtils.isNotBlank(fromTP.getName())) {
                    criteria.addCondition(1, new Condition("T.TPNAME", 0, fromTP.getName()));
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr.getProtocolBindingView(fromTP, toTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            criteria.addCondition(1, new Condition("T.TPID", 0, pbv.getDomainIdentity()
                                    .getIdentity()));
                            criteria.addCondition(1, new Condition("T.TPDOMAIN", 0, pbv
                                    .getDomainIdentity().getDomainType().getName()));
                        }
                    }
                }

                if (toTP != null && StringUtils.isNotBlank(toTP.getName())) {
                    criteria.addCondition(1, new Condition("T.HOSTNAME", 0, toTP.getName()));
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr.getProtocolBindingView(toTP, fromTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            criteria.addCondition(1, new Condition("T.HOSTID", 0, pbv.getDomainIdentity()
                                    .getIdentity()));
                            criteria.addCondition(1, new Condition("T.HOSTDOMAIN", 0, pbv
                                    .getDomainIdentity().getDomainType().getName()));
                        }
                    }
                }

                IOperationInfo opInfo = rdr.getOperationById(ctxt.getOperationID());
                if (opInfo != null) {
                    opInfo.getTransactionType().getDisplayName();
                }
                // An optional messageID narrows the listing to one user transaction ID.
                SOAPElement msgID = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageID");
                if (msgID != null) {
                    criteria.addCondition(1, new Condition("USER_TRANS_ID", 0, msgID.getValue()));
                }

                SOAPElement pSizeF = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "pSizeFilter");
                SOAPElement fnameF = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "fnameFilter");
                String value;
                Criteria attachCriteria = null;
                // Payload size and file name filters go into a separate criteria for attachments,
                // which stays null when neither is given; a symbol other than GT or LT still
                // creates it, with no condition in it.
                if (pSizeF != null) {
                    value = pSizeF.getAttributeNS("http://www.tibco.com/2008/AX/BC/StoreForwardService", "symbol");
                    SOAPElement pSize = locateChildSOAPElement(pSizeF, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "payload-size");
                    if (pSize != null) {
                        // The size is parsed as a long and then narrowed to int, so values above
                        // Integer.MAX_VALUE wrap, e.g. 5000000000 becomes 705032704; a non-numeric
                        // size throws and the whole listing fails as a fault.
                        int size = Long.valueOf(pSize.getValue()).intValue();

                        // Create criteria for attachment attributes
                        attachCriteria = new Criteria();
                        if ("GT".equals(value)) {
                            attachCriteria.addCondition(1, new Condition("PAYLOAD_SIZE", 4, size));
                        } else if ("LT".equals(value)) {
                            attachCriteria.addCondition(1, new Condition("PAYLOAD_SIZE", 3, size));
                        }
                    }
                }
                if (fnameF != null) {
                    value = fnameF.getAttributeNS("http://www.tibco.com/2008/AX/BC/StoreForwardService", "filter");
                    SOAPElement fname = locateChildSOAPElement(fnameF, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "filename");

                    if (fname != null) {
                        if (attachCriteria == null) {
                            attachCriteria = new Criteria();
                        }
                        // File name and operation ID filters compare the upper-cased input against
                        // AUX2 and M.AUX1; contains, startswith and equalto each choose a
                        // Condition operator, and any other filter value adds nothing.
                        String fName = fname.getValue();
                        if ("contains".equals(value)) {
                            attachCriteria.addCondition(1, new Condition("AUX2", 1, fName.toUpperCase()));
                        } else if ("startswith".equals(value)) {
                            attachCriteria.addCondition(1, new Condition("AUX2", 10, fName.toUpperCase()));
                        } else if ("equalto".equals(value)) {
                            attachCriteria.addCondition(1, new Condition("AUX2", 0, fName.toUpperCase()));
                        }

                    }

                }

                SOAPElement opIdF = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "opIdFilter");
                if (opIdF != null) {
                    value = opIdF.getAttributeNS("http://www.tibco.com/2008/AX/BC/StoreForwardService", "filter");
                    SOAPElement opid = locateChildSOAPElement(opIdF, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "opId");
                    if (opid != null) {
                        String opIdValue = opid.getValue();
                        if ("contains".equals(value)) {
                            criteria.addCondition(1, new Condition("M.AUX1", 1, opIdValue.toUpperCase()));
                        } else if ("startswith".equals(value)) {
                            criteria.addCondition(1, new Condition("M.AUX1", 10, opIdValue.toUpperCase()));
                        } else if ("equalto".equals(value)) {
                            criteria.addCondition(1, new Condition("M.AUX1", 0, opIdValue.toUpperCase()));
                        }
                    }

                }
                // maximum count
                SOAPElement maxCount = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "getMaxCount");
                // A parseable getMaxCount replaces maxRowsToReturn for this query whatever the
                // caller passed in; an unparseable value is ignored and the caller's cap stays.
                if (maxCount != null) {
                    String smaxCount = maxCount.getValue();
                    try {
                        int value2 = Integer.parseInt(smaxCount);
                        maxRowsToReturn = value2;
                    } catch (NumberFormatException nfe) {
                        // Ignore the value
                    }
                }
                // date range filter
                SOAPElement dateF = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "dateFrom");
                SOAPElement dateT = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "dateTo");
                // Both bounds give one range condition on M.TS, a single bound a one-sided one; a
                // bound that fails to parse drops that date filter instead of failing the listing,
                // printed in the two-bound case and silent in the others.
                if (dateF != null && dateT != null) {
                    String dFrom = dateF.getValue();
                    String dTo = dateT.getValue();
                    try {
                        Date df = fromIso8601dateTime(dFrom);
                        Date dt = fromIso8601dateTime(dTo);
                        if (df != null && dt != null) {
                            Date betweenDates[] = { new Timestamp(df.getTime()), new Timestamp(dt.getTime()) };
                            criteria.addCondition(1, new Condition("M.TS", 2, betweenDates));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (dateF != null && dateT == null) {
                    String dFrom = dateF.getValue();
                    try {
                        Date df = fromIso8601dateTime(dFrom);
                        if (df != null) {
                            criteria.addCondition(1, new Condition("M.TS", 4, new Timestamp(df.getTime())));
                        }
                    } catch (Exception e) {
                    }
                } else if (dateF == null && dateT != null) {
                    String dTo = dateT.getValue();
                    try {
                        Date dt = fromIso8601dateTime(dTo);
                        if (dt != null) {
                            criteria.addCondition(1, new Condition("M.TS", 3, new Timestamp(dt.getTime())));

                        }
                    } catch (Exception e) {
                    }
                }

                // Execute the query.
                ISFMessageAccess accessor = SFMessageAccess.newInstance();
                // The attachment criteria may be null here, in which case no attachment filter was
                // requested.
                msg = accessor.getMessagesWithAttachment(criteria, true, attachCriteria, maxRowsToReturn);
            }
            return msg;
        } catch (Exception e) {
            throw new BCWsException("Server", "Cannot retrieve messages: " + e.getMessage(), null, e.getMessage(), null);
        }
    }

    /**
     * Format date to ISO 8601 string.
     * 
     * @param d
     *            the d
     * @return the date string in pseudo ISO8601 format
     */
    private String formatDateToISO8601String(Date d) {
        // Null in, null out; otherwise the result carries no zone and is written in the JVM
        // default time zone.
        if (d == null) {
            return null;
        }
        try {
            String s;
            synchronized (PSUEDO_ISO8601_DATETIME_FORMAT) {
                s = PSUEDO_ISO8601_DATETIME_FORMAT.format(d);
            }
            return s;
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * From iso8601 date time.
     * 
     * @param iso8601DateTime
     *            the iso8601 date time
     * @return the date
     */
    private Date fromIso8601dateTime(String iso8601DateTime) {
        // Returns null for null input; any parse or index failure is rethrown as
        // IllegalArgumentException, which the date filters in retrieveMsgHdr catch.
        if (iso8601DateTime == null) {
            return null;
        }
        try {
            iso8601DateTime = iso8601DateTime.trim();
            // The 19 characters of yyyy-MM-ddTHH:mm:ss are the zone-free form; a longer value is
            // taken to carry a zone suffix starting at index 19.
            boolean tzPresent = iso8601DateTime.length() > 19;
            if (tzPresent) {
                String psuedoIso8601DateTime;
                // Replace a literal Zulu designator with -0000, otherwise
                // drop the colon from the time zone offset
                if (iso8601DateTime.charAt(19) == 'Z') {
                    // A Z at index 19 becomes -0000, which the zone pattern reads as offset zero;
                    // characters after the Z are dropped.
                    psuedoIso8601DateTime = new StringBuilder(iso8601DateTime.substring(0, 19)).append("-0000").toString();
                } else {
                    // For an offset such as +05:30, the sign is at index 19, the hours at 20-21
                    // and the colon at 22, so deleting it yields +0530 for the zone pattern; a
                    // shorter suffix such as +05 makes deleteCharAt throw, which surfaces as
                    // IllegalArgumentException.
                    psuedoIso8601DateTime = new StringBuilder(iso8601DateTime).deleteCharAt(22).toString();
                }
                synchronized (PSUEDO_ISO8601_DATETIME_FORMAT_TZ) {
                    return PSUEDO_ISO8601_DATETIME_FORMAT_TZ.parse(psuedoIso8601DateTime);
                }
            }
            // A value without zone is parsed in the JVM default time zone.
            synchronized (PSUEDO_ISO8601_DATETIME_FORMAT) {
                return PSUEDO_ISO8601_DATETIME_FORMAT.parse(iso8601DateTime);
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException(t);
        }
    }

    /**
     * Retrieve msg hdr payload.
     * 
     * @param sbFileName
     *            the sb file name
     * @return the list
     * @throws BCWsException
     *             the bC ws exception
     */
    private List<ISFMessage> retrieveMsgHdrPayload(StringBuffer sbFileName) throws BCWsException {
        // Fetch and process the payload.
        SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFRetrieveMessagePayloadRequest");
        // Returns null when the request element is missing; otherwise every stored record with
        // attachments that matches protocol, flow direction "1", participants, operation ID and
        // the optional messageID.
        List<ISFMessage> msg = null;
        try {
            if (child != null) {
                MessageContext ctxt = mService.getMessageContext();
                IConfigReader rdr = ctxt.getConfigReader();
                IParticipant fromTP = ctxt.getFromParticipant();
                IParticipant toTP = ctxt.getToParticipant();

                Criteria criteria = new Criteria();
                IProtocolGrammar grm = rdr.getGrammar();
                boolean bDomainIDSupported = grm.getProtocolSettingsMeta().isDomainIdentitiesSupported();

                // Column names here carry no table prefix, unlike those in retrieveMsgHdr.
                criteria.addCondition(1, new Condition("PROTOCOL_NAME", 0, ctxt.getProtocolName()));
                criteria.addCondition(1, new Condition("FLOW_DIRECTION", 0, "1"));
                if (fromTP != null && StringUtils.isNotBlank(fromTP.getName())) {
                    criteria.addCondition(1, new Condition("TPNAME", 0, fromTP.getName()));
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr.getProtocolBindingView(fromTP, toTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            criteria.addCondition(1, new Condition("TPID", 0, pbv.getDomainIdentity()
                                    .getIdentity()));
                            criteria.addCondition(1, new Condition("TPDOMAIN", 0, pbv.getDomainIdentity()
                                    .getDomainType().getName()));
                        }
                    }
                }
                if (toTP != null && StringUtils.isNotBlank(toTP.getName())) {
                    criteria.addCondition(1, new Condition("HOSTNAME", 0, toTP.getName()));
                    if (bDomainIDSupported) {
                        IProtocolBindingView pbv = rdr.getProtocolBindingView(toTP, fromTP, ctxt.getProtocolName());
                        if (pbv != null && pbv.getDomainIdentity() != null) {
                            criteria.addCondition(1, new Condition("HOSTID", 0, pbv.getDomainIdentity()
                                    .getIdentity()));
                            criteria.addCondition(1, new Condition("HOSTDOMAIN", 0, pbv.getDomainIdentity()
                                    .getDomainType().getName()));
                        }
                    }
                }

                // The operation ID placed in the context by validateSOAPBody narrows the fetch.
                if (ctxt.getOperationID() != null) {
                    criteria.addCondition(1, new Condition("OPERATION_ID", 0, ctxt.getOperationID()));
                }

                IOperationInfo opInfo = rdr.getOperationById(ctxt.getOperationID());
                if (opInfo != null) {
                    opInfo.getTransactionType().getDisplayName();
                }
                SOAPElement msgID = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "messageID");
                if (msgID != null) {
                    criteria.addCondition(1, new Condition("USER_TRANS_ID", 0, msgID.getValue()));
                }

                // Execute the query.
                ISFMessageAccess accessor = SFMessageAccess.newInstance();
                // Passes -1 as the last argument, where retrieveMsgHdr passes its row cap.
                msg = accessor.getMessagesWithAttachment(criteria, true, -1);

                // Reports through sbFileName the first attachment file name found, scanning
                // records in list order and stopping at the first hit, so at most one name is
                // appended; packageResponse uses it to decide between an in-memory and a temp file
                // reply.
                Iterator<ISFMessage> iter = msg.iterator();
                while (iter.hasNext()) {
                    ISFMessage isf = iter.next();
                    Iterator<IMessageAttachment> attIter = isf.getAttachments().iterator();
                    boolean bFileFound = false;
                    while (attIter.hasNext()) {
                        IMessageAttachment att = attIter.next();
                        if (att.getFileName() != null) {
                            sbFileName.append(att.getFileName());
                            bFileFound = true;
                            break;
                        }
                    }
                    if (bFileFound) {
                        break;
                    }
                }
            }
            return msg;
        } catch (Exception e) {
            throw new BCWsException("Server", "Cannot delete message: " + e.getMessage(), null, e.getMessage(), null);
        }
    }

    /**
     * Package response.
     * 
     * @param handler
     *            the handler
     * @param execStateID
     *            the exec state id
     * @param prevHints
     *            the prev hints
     * @param trace
     *            the trace
     * @return the sync reply
     * @throws BCWsException
     *             the bC ws exception
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#packageResponse(com.tibco.ax.fw.runtime.bcws.impl.IBWSCallback,
     *      java.lang.String, int, com.tibco.ax.fw.util.BCTrace)
     */
    @Override
    public SyncReply packageResponse(IBWSCallback handler, String execStateID, int prevHints, BCTrace trace) throws BCWsException {
        // When no SOAP object can be created, the error is printed and null is returned without
        // any reply.
        SOAP soap;
        try {
            soap = SOAPFactory.createSOAP();
        } catch (B2BRuntimeException e1) {
            e1.printStackTrace();
            return null;
        }
        SOAPMessage msg = soap.getSOAPMessage();
        SyncReply reply = null;

        try {
            // The branch is chosen by the local name of the first WSDL message from the callback,
            // which names the response; the request is read from mSOAP or from the callback's
            // SOAP.
            List msgList = handler.getMessageList();
            Message mesg = (Message) msgList.get(0);
            handler.getSchemaList();
            handler.getSOAPAction();
            SOAP ibSOAP = handler.getSOAP();
            String bodyPrefix = null;
            // The upload is stored before any reply element exists; a BCWsException from
            // UploadMessage becomes a fault in msg and leaves reply null, so the fault check after
            // the branches sends it as a 500.
            if (mesg.getQName().getLocalPart().equals("SFUploadResponse")) {
                try {
                    /* Save the data from the input message */
                    UploadMessage(); // Persist the data

                    /* ******* BUILD THE OUTPUT MESSAGE ************ */

                    /* Set up the Name and SOAPBody Element */
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFUploadResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("bcResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response_child = response.addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("statusCode", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement child = response_child.addChildElement(nm);

                    child.setValue("200");
                    nm = msg.getSOAPPart().getEnvelope().createName("description", "ns1", mesg.getQName().getNamespaceURI());
                    child = response_child.addChildElement(nm);
                    child.setValue("Message Upload is successful");

                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot create response " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFRetrieveListOfOperationsResponse")) {
                SOAPElement response;
                SOAPElement child = null;
                SOAPElement grand_child = null;
                String opIdTag = "operationID";
                String opTypeTag = "operationType";

                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                IConfigReader reader = mService.getMessageContext().getConfigReader();

                // Every configured operation ID is checked: one whose transaction type says
                // Outbound is skipped, a missing or empty direction counts as Both, and the rest
                // are listed only when the from participant may invoke them with the to
                // participant.
                String[] opList = reader.getAllOperationIds();
                List<String> opIds = new ArrayList<String>();
                try {
                    /* Set up the Name and SOAPBody Element */
                    Name nm = msg.getSOAPPart().getEnvelope().createName(mesg.getQName().getLocalPart(), "ns1", mesg.getQName().getNamespaceURI());
                    response = msg.getSOAPBody().addChildElement(nm);
                    String opId;
                    int count = 0;
                    if (opList != null && opList.length > 0) {
                        for (int j = 0; j < opList.length; j++) {
                            opId = opList[j];
                            IOperationInfo opInfo = reader.getOperationById(opId);
                            String opDirection = (opInfo.getTransactionType() != null) ? opInfo.getTransactionType().getOpDirection() : null;
                            if (StringUtils.isEmpty(opDirection)) {
                                opDirection = "Both";
                            }
                            if (opDirection.equals("Outbound")) {
                                trace.debug("Skipping Operation " + opId + " Since it is marked for Outbound Only.");
                            } else {
                                if (reader.canInvoke(mService.getFromParticipant(), mService.getToParticipant(), opId)) {
                                    nm = msg.getSOAPPart().getEnvelope().createName("operation", "ns1", mesg.getQName().getNamespaceURI());
                                    child = response.addChildElement(nm);
                                    nm = msg.getSOAPPart().getEnvelope().createName(opIdTag, "ns1", mesg.getQName().getNamespaceURI());
                                    grand_child = child.addChildElement(nm);
                                    // Escape XML illegal Xml Entities
                                    grand_child.setValue(StringUtil.xmlEntityEscape(opId));
                                    nm = msg.getSOAPPart().getEnvelope().createName(opTypeTag, "ns1", mesg.getQName().getNamespaceURI());
                                    grand_child = child.addChildElement(nm);

                                    // Notify when the transaction type's display name contains
                                    // "notify" in any letter case; Asynchronous otherwise,
                                    // including when the operation has no transaction type.
                                    if (opInfo.getTransactionType() != null && opInfo.getTransactionType().getDisplayName().toLowerCase().contains("notify"))
                                        grand_child.setValue("Notify");
                                    else
                                        grand_child.setValue("Asynchronous");

                                    count++;
                                }
                            }
                        }
                    }
                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                    // mListCount records how many operations were listed; five IDs with one
                    // Outbound and one not invocable give 3.
                    mListCount = new Integer(count);
                } catch (SOAPException e) {
                    e.printStackTrace();
                }

            } else if (mesg.getQName().getLocalPart().equals("SFRetrieveInboxMsgResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                // Fetch data from the listMsgRequest message
                SOAPElement req_child = locateChildSOAPElement(ibSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFRetrieveInboxMsgRequest");
                try {
                    // Attempt the BC property first, then the system property
                    int maxCount = PropertyUtil.sGetBCPropertyAsInteger(BC_INBOX_MAX_ROWS_RETURNED, -1);
                    if(maxCount < 0) {
                    	String mCount = System.getProperty(BC_INBOX_MAX_ROWS_RETURNED, BC_INBOX_DEFAULT_MAXROWS);
                    	try{
                    		maxCount = Integer.parseInt(mCount);
                    	}catch(NumberFormatException nfe) {
                    		maxCount = Integer.parseInt(BC_INBOX_DEFAULT_MAXROWS);
                    	}
                    }

                    
                    
                    // The request's getMaxCount replaces the cap for the loop below only when the
                    // override system property is exactly "true"; retrieveMsgHdr applies
                    // getMaxCount to the query limit by itself.
                    String override = System.getProperty(BC_INBOX_OVERRIDE_MAX_ROWS_RETURNED,"false");
                    if(null == override || StringUtils.isEmpty(override)) override = "false";

                    if("true".equals(override) && req_child != null){
                    	SOAPElement soapMaxCount = locateChildSOAPElement(req_child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "getMaxCount");
                    	if (soapMaxCount != null) {
                    		String smaxCount = soapMaxCount.getValue();
                    		try{
                    			int value = Integer.parseInt(smaxCount);
                    			maxCount = value;
                    		}catch(NumberFormatException nfe) {
                    			// Ignore the value
                    		}
                    	}
                    }

                    List<ISFMessage> msgHdr = retrieveMsgHdr(true, maxCount); // Fetch the message properties which
                    // will be returned

                    int len = msgHdr != null ? msgHdr.size() : 0;

                    /* Set up the Name and SOAPBody Element */
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFRetrieveInboxMsgResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("count", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement countChild = response.addChildElement(nm);
                    
                    // realLen starts from the number fetched and feeds the count element, while
                    // curCount starts from the number the loop will visit and feeds mListCount; an
                    // expired entry lowers both, an UNINITIALIZED one only realLen. Ten fetched
                    // under a cap of 300, with two expired and one UNINITIALIZED, give count 7 and
                    // mListCount 8.
                    int realLen = len;
                    // Fetched messages should be less or equal to max count
                    if (len >= maxCount && maxCount > 0) {
                        // Only a positive cap shortens the loop; 450 fetched with a cap of 300
                        // visit the first 300 entries.
                        len = maxCount;
                    }
                    int curCount = len;
                    SOAPElement child = null;
                    ISFMessage imsg;
                    
                    for (int i = 0; i < len; i++) {
                        imsg = msgHdr.get(i);
                        // skip the expired messages in the list
                        ISFMsgTPInfo tpInfo = imsg.getFirstTPDetail(); 
                        // Expiry is checked again as each entry is written: diffDays returns -1
                        // once the expiration time has passed, and such entries are left out of
                        // the reply.
                        if(tpInfo != null){
	                        Timestamp t = tpInfo.getExpirationTime();
	                        Date d = new Date(t.getTime());
	                        int numExpiry = diffDays(d);
	                        if(numExpiry < 0) {
	                        	curCount--;
	                        	realLen--;
                                trace.debug("Skipping to return expired ISFMessage: storeID:"+imsg.getID()+" expired on "+tpInfo.getExpirationTime());
                                continue;
	                        }
                        }
                        
                        // Entries in UNINITIALIZED status are left out of the reply as well, and
                        // counted out of realLen only.
                        if("UNINITIALIZED".equals(imsg.getStatus())){
                        	realLen--;
                            trace.debug("Skipping UNINITIALIZED status ISFMessage: storeID:"+imsg.getID());
                        	continue;
                        }
                        	
                        

                        nm = msg.getSOAPPart().getEnvelope().createName("response", "ns1", mesg.getQName().getNamespaceURI());
                        SOAPElement root_response = response.addChildElement(nm);
                        IMessageAttachment att = imsg.getFirstAttachment();
                        // Listing attributes sit in the XML Schema instance namespace;
                        // compression-enabled is written as false for every entry, and payload
                        // size and file name come from the first attachment.
                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "compression-enabled", "false");

                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "payload-size", String.valueOf(att.getPayloadSize()));
                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "filename", att.getFileName());
                        nm = msg.getSOAPPart().getEnvelope().createName("storeID", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        // storeID is the record ID set from the transaction ID at upload;
                        // messageID is the user transaction ID, entity-escaped.
                        child.setValue(imsg.getID());
                        nm = msg.getSOAPPart().getEnvelope().createName("messageID", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        // Escape XML illegal Xml Entities
                        child.setValue(StringUtil.xmlEntityEscape(imsg.getUserTransactionID()));
                        nm = msg.getSOAPPart().getEnvelope().createName("content-encoding", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        child.setValue("none");

                        nm = msg.getSOAPPart().getEnvelope().createName("status", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        child.setValue(imsg.getStatus());

                        nm = msg.getSOAPPart().getEnvelope().createName("messageDetail", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);

                        nm = msg.getSOAPPart().getEnvelope().createName("correlationID", "ns1", mesg.getQName().getNamespaceURI());
                        SOAPElement grand_child = child.addChildElement(nm);
                        grand_child.setValue(imsg.getCorrelationID());

                        nm = msg.getSOAPPart().getEnvelope().createName("operationID", "ns1", mesg.getQName().getNamespaceURI());
                        grand_child = child.addChildElement(nm);
                        // Escape XML illegal Xml Entities
                        grand_child.setValue(StringUtil.xmlEntityEscape(imsg.getOperationID()));

                        nm = msg.getSOAPPart().getEnvelope().createName("operationType", "ns1", mesg.getQName().getNamespaceURI());
                        grand_child = child.addChildElement(nm);
                        // Stored type 0 is reported as Notify, any other value as Asynchronous.
                        grand_child.setValue(imsg.getOperationType() == 0 ? "Notify" : "Asynchronous");

                        nm = msg.getSOAPPart().getEnvelope().createName("expiryTime", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        
                        // The time elements are always added but only filled when the entry has a
                        // TP detail; times are written without zone by formatDateToISO8601String.
                        if(tpInfo != null){
                        	Timestamp t = tpInfo.getExpirationTime();
                        	Date d = new Date(t.getTime());
                        	child.setValue(formatDateToISO8601String(d));
                        }
                        nm = msg.getSOAPPart().getEnvelope().createName("createdTime", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        if(tpInfo != null){
                        	Timestamp t = tpInfo.getTime();
	                        Date d = new Date(t.getTime());
	                        child.setValue(formatDateToISO8601String(d));
                        }

                        nm = msg.getSOAPPart().getEnvelope().createName("numDaysToExpire", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        
                        // Uses the rounding of diffDays: 1.5 days left shows 2, 1.4 days shows 1,
                        // and less than 12 hours shows 0.
                        if(tpInfo != null){
                        	Timestamp t = tpInfo.getExpirationTime();
                        	Date d = new Date(t.getTime());
                        	child.setValue(String.valueOf(diffDays(d)));
                        }
                        
                        nm = msg.getSOAPPart().getEnvelope().createName("briefDescription", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        // The brief description is entity-escaped and omitted, leaving the element
                        // empty, when none is stored.
                        if(tpInfo != null && (tpInfo.getBriefDesc() != null)){
                            // Escape XML illegal Xml Entities
                        	child.setValue(StringUtil.xmlEntityEscape(tpInfo.getBriefDesc()));
                        }
                        
                        nm = msg.getSOAPPart().getEnvelope().createName("isNew", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        // isNew is "false" when the TP entry's current message count is above 0
                        // and "true" otherwise.
                        if(tpInfo != null){
                        	int count = tpInfo.getCurMsgCount();
	                		if(count>0)child.setValue("false"); 
	                		else child.setValue("true"); 
                        }
                    }
                    // Set after the loop so that the reported count leaves out the skipped
                    // entries.
                    countChild.setValue(String.valueOf(realLen));
                    
                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                    mListCount = new Integer(curCount);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot create response " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFRetrieveOutboxMsgResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                try {
                	// Attempt the BC property first, then the system property
                	int maxCount = PropertyUtil.sGetBCPropertyAsInteger(BC_OUTBOX_MAX_ROWS_RETURNED, -1);
                	if(maxCount < 0) {
                		String mCount = System.getProperty(BC_OUTBOX_MAX_ROWS_RETURNED, BC_OUTBOX_DEFAULT_MAXROWS);
                		try{
                			maxCount = Integer.parseInt(mCount);
                		}catch(NumberFormatException nfe) {
                			maxCount = Integer.parseInt(BC_OUTBOX_DEFAULT_MAXROWS);

                		}
                	}

                	List<ISFMessage> msgHdr = retrieveMsgHdr(false, maxCount);

                	int len = msgHdr != null ? msgHdr.size() : 0;

                    /* Set up the Name and SOAPBody Element */
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFRetrieveOutboxMsgResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);
                    nm = msg.getSOAPPart().getEnvelope().createName("count", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement child = response.addChildElement(nm);
                    // The count element holds the number fetched before the cap below, while
                    // mListCount gets the capped number; if 350 come back under a cap of 300,
                    // count reads 350 and 300 entries are listed.
                    child.setValue(String.valueOf(len));

                    // Fetched messages should be less or equal to max count
                    if (len >= maxCount) {
                        // Unlike the inbox, a cap of 0 also empties the loop here.
                        len = maxCount;
                    }

                    ISFMessage imsg;
                    for (int i = 0; i < len; i++) {
                        imsg = msgHdr.get(i);
                        nm = msg.getSOAPPart().getEnvelope().createName("response", "ns1", mesg.getQName().getNamespaceURI());
                        SOAPElement root_response = response.addChildElement(nm);
                        IMessageAttachment att = imsg.getFirstAttachment();
                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "compression-enabled", "false");
                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "payload-size", String.valueOf(att.getPayloadSize()));
                        root_response.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "filename", att.getFileName());
                        nm = msg.getSOAPPart().getEnvelope().createName("storeID", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        child.setValue(imsg.getID());
                        nm = msg.getSOAPPart().getEnvelope().createName("messageID", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        child.setValue(imsg.getUserTransactionID());
                        nm = msg.getSOAPPart().getEnvelope().createName("content-encoding", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        // Operation IDs are escaped here as in the inbox, but messageID is written
                        // without entity escaping.
                        child.setValue("none"); // Currently only unencoded is supported

                        nm = msg.getSOAPPart().getEnvelope().createName("status", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        child.setValue(imsg.getStatus());

                        nm = msg.getSOAPPart().getEnvelope().createName("messageDetail", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);

                        nm = msg.getSOAPPart().getEnvelope().createName("correlationID", "ns1", mesg.getQName().getNamespaceURI());
                        SOAPElement grand_child = child.addChildElement(nm);
                        grand_child.setValue(imsg.getCorrelationID());

                        nm = msg.getSOAPPart().getEnvelope().createName("operationID", "ns1", mesg.getQName().getNamespaceURI());
                        grand_child = child.addChildElement(nm);
                        grand_child.setValue(StringUtil.xmlEntityEscape(imsg.getOperationID()));

                        nm = msg.getSOAPPart().getEnvelope().createName("operationType", "ns1", mesg.getQName().getNamespaceURI());
                        grand_child = child.addChildElement(nm);
                        grand_child.setValue(imsg.getOperationType() == 0 ? "Notify" : "Asynchronous");

                        // For outbox entries expiryTime and numDaysToExpire are added empty; only
                        // createdTime is filled, from the first TP detail.
                        nm = msg.getSOAPPart().getEnvelope().createName("expiryTime", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);

                        nm = msg.getSOAPPart().getEnvelope().createName("createdTime", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);
                        
                        ISFMsgTPInfo tpInfo = imsg.getFirstTPDetail();
                        
                        if(tpInfo != null){
	                        Timestamp t = tpInfo.getTime();
	                        Date d = new Date(t.getTime());
	                        child.setValue(formatDateToISO8601String(d));
                        }
                        nm = msg.getSOAPPart().getEnvelope().createName("numDaysToExpire", "ns1", mesg.getQName().getNamespaceURI());
                        child = root_response.addChildElement(nm);

                    }
                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                    mListCount = new Integer(len);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot create response " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFRetrieveMessagePayloadResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                OutputStream bos = null;
                File newTempFile = null;
                try {
                    StringBuffer sbFileName = new StringBuffer();
                    // retrieveMsgHdrPayload appends at most one attachment file name to
                    // sbFileName.
                    List<ISFMessage> msgHdr = retrieveMsgHdrPayload(sbFileName); // Fetch the message payload

                    SOAPElement child = locateChildSOAPElement(ibSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFRetrieveMessagePayloadRequest");

                    int len = msgHdr != null ? msgHdr.size() : 0;
                    //writing soap response
                    ISFMessage imsg;
                    Name nm;
                    SOAPElement response;
                    
                    // Reply elements reuse the request element's prefix with the WSDL message's
                    // namespace.
                    String sfwsPrefix = child.getPrefix();
                    String sfwsNS = mesg.getQName().getNamespaceURI();
                    // Without a file name the reply is built in memory; with one it goes to a new
                    // temp file in the working folder, whose prefix is the bare name plus ".tmp",
                    // which meets createTempFile's three-character minimum even when localFileName
                    // returns an empty string.
                    if(sbFileName.length() <= 0){
                    	bos = new ByteArrayOutputStream();
                    }else{
		                	// a file of its own for each request, in the working folder
				     		newTempFile = File.createTempFile(localFileName(sbFileName.toString()) + ".tmp", ".xml", new File("."));
				     		bos=new FileOutputStream(newTempFile);
                    }
				     		
                    // The streaming writer path is taken when the factory returns an
                    // XMLStreamWriter; otherwise the SAAJ path below builds the same structure in
                    // memory.
                    Object ostream = BCSOAPStreamFactory.getInstance().getStreamWriter(bos);
                    if(ostream != null && ostream instanceof XMLStreamWriter){
						XMLStreamWriter xsw = (XMLStreamWriter)ostream;
					    // Envelope and Body are written by hand under the inbound body prefix,
					    // then one response per record holding its messageID and one
					    // payload/content pair per attachment.
					    xsw.writeStartDocument("UTF-8", "1.0");	
						xsw.writeStartElement(bodyPrefix, "Envelope",
							"http://schemas.xmlsoap.org/soap/envelope/");	    		
				        xsw.writeStartElement(bodyPrefix, "Body",
						        "http://schemas.xmlsoap.org/soap/envelope/");	    		
						xsw.setPrefix(sfwsPrefix, sfwsNS);
				    	xsw.writeStartElement(sfwsPrefix, "SFRetrieveMessagePayloadResponse",
		                		sfwsNS);
				    	
                        for (int i = 0; i < len; i++) {
                            imsg = msgHdr.get(i);
				    		xsw.writeStartElement(sfwsPrefix, "response",
			                		sfwsNS);
				    		xsw.writeStartElement(sfwsPrefix, "messageID",
		                			sfwsNS);
				    		xsw.writeCharacters(imsg.getUserTransactionID());
				    		xsw.writeEndElement();
                            List<IMessageAttachment> attachments = imsg.getAttachments();
                            int attach_len = (attachments != null) ? attachments.size() : 0;
                            IMessageAttachment att;
                            for (int j = 0; j < attach_len; j++) {
                                att = attachments.get(j);
					    		xsw.writeStartElement(sfwsPrefix, "payload",
				                		sfwsNS);
					    		xsw.writeStartElement(sfwsPrefix, "content",
				                		sfwsNS);
                                // Compressed payloads go out base64 encoded; uncompressed ones are
                                // written as text and marked binary.
                                if (att.isCompressed()) {
						    		xsw.writeAttribute(sfwsPrefix, sfwsNS, "compression-enabled", "true");
						    		xsw.writeAttribute(sfwsPrefix, sfwsNS, "content-encoding", "base64");
                                    java.io.FileInputStream fis = null;
                                    java.io.InputStream is = null;
                                    try {
                                        is = att.getPayloadAsStream();
                                        // 1536 is a multiple of 3 (512 groups of three bytes), so
                                        // each full buffer encodes to 2048 characters without
                                        // padding and the pieces join into one valid base64 text;
                                        // only the last, shorter piece can end in padding, e.g. a
                                        // 4000-byte payload goes as 1536, 1536 and 928 bytes.
                                        byte b[] = new byte[1536];
                                        int r = -1;
                                        while ((r = is.read(b)) != -1) {
                                        	// fill the buffer so each pass encodes whole groups
                                        	while (r < b.length) {
                                        		// A read may return fewer bytes than asked, so the
                                        		// buffer is topped up until full or end of stream;
                                        		// encoding a short read in the middle would place
                                        		// padding inside the text.
                                        		int n = is.read(b, r, b.length - r);
                                        		if (n == -1) {
                                        			break;
                                        		}
                                        		r += n;
                                        	}
                                        	// encode only the bytes read in this pass
                                        	xsw.writeCharacters(Base64.encode(r == b.length ? b : Arrays.copyOf(b, r)));
                                           }
                                    } catch (java.io.IOException ioe) {
                                        throw ioe;
                                    } finally {
                                        if (fis != null) {
                                            fis.close();
                                        }
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                } else {
						    		xsw.writeAttribute(sfwsPrefix, sfwsNS, "compression-enabled", "false");
						    		xsw.writeAttribute(sfwsPrefix, sfwsNS, "content-encoding", "binary");
                                    java.io.FileInputStream fis = null;
                                    java.io.InputStream is = null;
                                    try {
                                        is = att.getPayloadAsStream();
                                        // Each chunk becomes a String in the platform default
                                        // charset and is written as character data, which the
                                        // writer escapes.
                                        byte b[] = new byte[1536];
                                        int r = -1;
                                        while ((r = is.read(b)) != -1) {
                                            xsw.writeCharacters(new String(b, 0, r));
                                        }
                                    } catch (java.io.IOException ioe) {
                                        throw ioe;
                                    } finally {
                                        if (fis != null) {
                                            fis.close();
                                        }
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                }
                                xsw.writeEndElement();
                                xsw.writeEndElement();
                            }
						    xsw.writeEndElement();
                        }					    
			    	    xsw.writeEndElement();
			    	    xsw.writeEndElement();
			    	    xsw.writeEndElement();
			    	    xsw.writeEndDocument();
				     	xsw.flush();
				     	// The in-memory reply is taken as a string after the flush; the file reply
				     	// is handed over by path only after writer and stream are closed, so the
				     	// file is complete when the reply holds it.
				     	MessageData md = null;
				     	if(bos instanceof ByteArrayOutputStream){
				     		md = new MessageData(bos.toString());
				     		xsw.close();
				     		bos.close();
				     	}else{
				     		xsw.close();
				     		bos.close();
				     		// the reply takes the temp file, marked to be deleted once it is sent
				     		md = new MessageData(newTempFile.getAbsolutePath(),true);
				     	}

						reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
						reply.setReplyMsg(md);

                    }else{
                    
                        /* Set up the Name and SOAPBody Element */
                        nm = msg.getSOAPPart().getEnvelope().createName("SFRetrieveMessagePayloadResponse", sfwsPrefix, sfwsNS);
                        response = msg.getSOAPBody().addChildElement(nm);
    
						SOAPElement root_response;
						
					    for (int i = 0; i < len; i++) {
					    	imsg = msgHdr.get(i);
					    	nm = msg.getSOAPPart().getEnvelope().createName("response",sfwsPrefix, sfwsNS);
					    	root_response = response.addChildElement(nm);
					    	// msgID
					    	nm = msg.getSOAPPart().getEnvelope().createName("messageID",sfwsPrefix, sfwsNS);
					    	child = root_response.addChildElement(nm);
					    	child.setValue(imsg.getUserTransactionID());
					    	List<IMessageAttachment> attachments = imsg.getAttachments();
					    	int attach_len = (attachments != null)?attachments.size():0;
					    	IMessageAttachment att;
					    	for (int j = 0; j < attach_len; j++) {
					    		att = attachments.get(j);
					    		nm = msg.getSOAPPart().getEnvelope().createName("payload",sfwsPrefix, sfwsNS);
					    		child = root_response.addChildElement(nm);
					    		nm = msg.getSOAPPart().getEnvelope().createName("content",sfwsPrefix, sfwsNS);
					    		SOAPElement grand_child = child.addChildElement(nm);
					    		if(att.isCompressed()){
					    			nm = msg.getSOAPPart().getEnvelope().createName("compression-enabled",sfwsPrefix, sfwsNS);	
					    			grand_child.addAttribute(nm,"true");
					    			grand_child.setValue(Base64.encode((byte[])att.getPayload()));	
					    			nm = msg.getSOAPPart().getEnvelope().createName("content-encoding",sfwsPrefix, sfwsNS);	
					    			grand_child = grand_child.addAttribute(nm,"base64");
					    		}else{
					    			nm = msg.getSOAPPart().getEnvelope().createName("compression-enabled",sfwsPrefix, sfwsNS);	
					    			grand_child.addAttribute(nm,"false");
					    			grand_child.setValue(new String((byte[])att.getPayload()));	
					    			// set content encoding
					    			nm = msg.getSOAPPart().getEnvelope().createName("content-encoding",sfwsPrefix, sfwsNS);	
					    			grand_child = grand_child.addAttribute(nm,"binary"); 
					    		}
					    	}
					    }
					    // A temp file, if one was created, is not used by this path, so it is
					    // closed and deleted here.
					    bos.close();
					    if (newTempFile != null) {
					    	newTempFile.delete();
					    }
					    String replyStr = SOAPFactory.createSOAP(msg).toString();
					    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
					    reply.setReplyMsg(replyStr);
                    }
                    
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot create response " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                } catch(Exception e){
                	e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot create response " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } finally {
                    // When no reply was produced, the stream is closed and the temp file deleted,
                    // so a failed payload reply leaves no file behind.
                    if (reply == null && bos != null) {
                        try {
                            bos.close();
                        } catch (java.io.IOException ioe) {
                        }
                        if (newTempFile != null) {
                            newTempFile.delete();
                        }
                    }
                }
            } else if (mesg.getQName().getLocalPart().equals("SFDeleteMessageResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                // deleteMessage returns normally even when no stored entry matched, so this reply
                // reports success in that case too.
                try {
                    /* Delete the stored message */
                    deleteMessage();

                    /* ******* BUILD THE OUTPUT MESSAGE ************ */

                    /* Set up the Name and SOAPBody Element */
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFDeleteMessageResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("statusCode", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement child = response.addChildElement(nm);

                    child.setValue("200");
                    nm = msg.getSOAPPart().getEnvelope().createName("description", "ns1", mesg.getQName().getNamespaceURI());
                    child = response.addChildElement(nm);
                    child.setValue("Message is deleted successfully");

                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot delete message: " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFSignOnResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                try {
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFSignOnResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("transactionID", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement child = response.addChildElement(nm);
                    // Sign-on replies with the context transaction ID and the entity-escaped name
                    // of the from participant.
                    child.setValue(mService.getMessageContext().getTransactionID());
                    nm = msg.getSOAPPart().getEnvelope().createName("partnerName", "ns1", mesg.getQName().getNamespaceURI());
                    child = response.addChildElement(nm);
                    // Escape XML illegal Xml Entities
                    child.setValue(StringUtil.xmlEntityEscape(mService.getMessageContext().getFromParticipantName()));

                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot signon user: " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFSignOffResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                try {
                    // Sign-off builds a fixed 200 reply; nothing in this branch touches stored
                    // records.
                    Name nm = msg.getSOAPPart().getEnvelope().createName("SFSignOffResponse", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement response = msg.getSOAPBody().addChildElement(nm);

                    nm = msg.getSOAPPart().getEnvelope().createName("statusCode", "ns1", mesg.getQName().getNamespaceURI());
                    SOAPElement child = response.addChildElement(nm);

                    child.setValue("200");
                    nm = msg.getSOAPPart().getEnvelope().createName("description", "ns1", mesg.getQName().getNamespaceURI());
                    child = response.addChildElement(nm);

                    child.setValue("The session is logged off successfully");

                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot signon user: " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            } else if (mesg.getQName().getLocalPart().equals("SFChangePasswdResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                try {
                    SOAPElement child = locateChildSOAPElement(mSOAP.getSOAPBody(), "http://www.tibco.com/2008/AX/BC/StoreForwardService", "SFChangePasswdRequest");

                    // A reply is built only when the body holds SFChangePasswdRequest; without it,
                    // reply stays null for the steps after the branches.
                    if (child != null) {
                        SOAPElement passwd = locateChildSOAPElement(child, "http://www.tibco.com/2008/AX/BC/StoreForwardService", "Password");
                        String pwd = null;
                        if (passwd != null) {
                            pwd = passwd.getValue();
                        }
                        if (StringUtils.isEmpty(pwd)) {
                        }
                        Name nm = msg.getSOAPPart().getEnvelope().createName("SFChangePasswdResponse", "ns1", mesg.getQName().getNamespaceURI());
                        SOAPElement response = msg.getSOAPBody().addChildElement(nm);
                        nm = msg.getSOAPPart().getEnvelope().createName("statusCode", "ns1", mesg.getQName().getNamespaceURI());
                        child = response.addChildElement(nm);
                        child.setValue("200");
                        nm = msg.getSOAPPart().getEnvelope().createName("description", "ns1", mesg.getQName().getNamespaceURI());
                        child = response.addChildElement(nm);
                        child.setValue("Password changed successfully");
                        String replyStr = SOAPFactory.createSOAP(msg).toString();
                        reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                        reply.setReplyMsg(replyStr);
                    }

                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot change passwd: " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                }
            }else if (mesg.getQName().getLocalPart().equals("SFDetachTPFromMessageResponse")) {
                bodyPrefix = ibSOAP.getSOAPBodyQName().getPrefix();
                try {
                    /* Detach TP info from message */
                    int removedEntries = unlinkTPFromMessage(msg, mesg);
                    mListCount = new Integer(removedEntries);
                    String replyStr = SOAPFactory.createSOAP(msg).toString();
                    reply = new SyncReply("200", "OK", mService.getMessageContext(), null);
                    reply.setReplyMsg(replyStr);
                } catch (SOAPException e) {
                    e.printStackTrace();
                    BCWsException bcw = new BCWsException("Server", "Cannot unlink TP from Message: " + e.getMessage(), null, e.getMessage(), null);
                    msg = createSOAPFault(bcw);
                } catch (BCWsException bcws) {
                    msg = createSOAPFault(bcws);
                } 
            }

            // A branch that failed leaves reply null and a fault in msg, which is sent with status
            // 500; an exception escaping the branches is traced and rethrown as a BCWsException.
            if (reply == null && msg != null && msg.getSOAPBody().hasFault()) {
                reply = new SyncReply("500", "Internal Server Error", mService.getMessageContext(), null);
                reply.setReplyMsg(SOAPFactory.createSOAP(msg).toString());
            }
        } catch (Exception e) {
            trace.error(e);
            throw new BCWsException("Server", "Cannot create response: " + e.getMessage(), null, e.getMessage(), e);
        }

        // Every reply is marked text/xml; an exception here, including one from a null reply when
        // no branch produced one, is reported under error code BCWS-193420.
        try {
            /* Add an HTTP header to tell client the type of content in the body */
            reply.setHeader("Content-Type", "text/xml");
        } catch (Exception e) {
            String errorCode = Utils.getErrorCode("BCWS-193420");
            String params[] = { e.getMessage() };
            String errorMsg = Utils.getErrorDescription("BCWS-193420", params);
            throw new BCWsException(errorCode, errorMsg, null, errorMsg, null);
        }

        return reply;
    }

	/**
	 * Returns the last name component of an attachment file name, so that
	 * local files are always created in the working folder.
	 */
	private static String localFileName(String fileName) {
		// The last separator of either kind wins: "in/sub\a.xml" gives "a.xml", a name without
		// separators is returned whole, and a trailing separator gives an empty name.
		int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String name = fileName.substring(idx + 1);
		// "." and ".." become empty, so the result never names a directory step.
		return (".".equals(name) || "..".equals(name)) ? "" : name;
	}

	/**
	 * Whole days from now until d, rounded half up: any moment in the past gives -1, 1.5 days
	 * ahead (129600 s) gives 2, 1.4 days (120960 s) gives 1, and under 12 hours ahead gives 0;
	 * milliseconds are truncated to seconds before the remainder is taken.
	 */
	private int diffDays(Date d) {
		Calendar cal1 = GregorianCalendar.getInstance();
		Calendar cal2 = GregorianCalendar.getInstance();
		cal1.setTime(d);
		cal2.setTime(new Date());
		long diff = cal1.getTimeInMillis() - cal2.getTimeInMillis();
		long secs = diff / 1000L;
		// The sign check uses the millisecond difference, so even 1 ms in the past returns -1 and
		// the inbox treats the entry as expired.
		if(diff < 0L) return -1;
		long days = secs / 24 / 60 / 60;
		double secs_mod = secs % 86400;
		if(secs_mod >= 43200.0d)++days;
		return (int)days;
	}


    /**
     * Creates the soap fault.
     * 
     * @param exception
     *            the exception
     * @return the sOAP message
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#createSOAPFault(com.tibco.ax.fw.runtime.bcws.impl.BCWsException)
     */
    @Override
    public SOAPMessage createSOAPFault(BCWsException exception) {
        /* Create the SOAP Fault */
        SOAP soap = null;
        // Builds the fault from the given BCWsException; packageResponse uses this to turn branch
        // failures into the fault message sent with status 500.
        try {
            soap = SOAPFactory.createSOAP();
            soap.createSoapFault(exception);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SOAPMessage msg = soap.getSOAPMessage();
        return msg;
    }

    /**
     * Postauthenticated.
     * 
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#postAuthenticated()
     */
    @Override
    public void postAuthenticated() {
    }

    /**
     * Postprocess msh.
     * 
     * @param execStateID
     *            the exec state id
     * @param prevHints
     *            the prev hints
     * @param trace
     *            the trace
     * @return the int
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#postprocessMSH(java.lang.String,
     *      int, com.tibco.ax.fw.util.BCTrace)
     */
    @Override
    public int postprocessMSH(String execStateID, int prevHints, BCTrace trace) {
        /* No special post processing for this web service */
        return 64;
    }

    /**
     * Sets the async reply context.
     * 
     * @param execStateID
     *            the exec state id
     * @param prevHints
     *            the prev hints
     * @param trace
     *            the trace
     * @return the int
     * @see com.tibco.ax.fw.runtime.bcws.impl.IBAbstractWSHandler#setAsyncReplyContext(java.lang.String,
     *      int, com.tibco.ax.fw.util.BCTrace)
     */
    @Override
    public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace) {
        /* No asynchronous reply processing for this web service */
        return 64;
    }

}
