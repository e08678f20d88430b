/*
 * Holds the header values, payload, party roles, status fields and error state of one inbound
 * ebXML message, which AbstractMessage.setValuesToMessageContext fills and later processing reads.
 * For an HTTP transport, the constructor takes the SOAP part of the MIME body and parses it. The
 * parsed message then copies its header values into this context, and the constructor resolves the
 * sender and recipient participants from the "ebXML" configuration reader by domain and id.
 * syncupWithTransactionContext keeps those resolved participants when the superclass loads a
 * transaction's state. getMessageType derives a numeric kind from a SOAP fault, or from the kind
 * string that setMessage saves.
 */
package com.tibco.ax.ebxml.runtime.inbound;

import com.tibco.ax.ebxml.ebxmltags.ErrorList;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageFactory;
import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPFault;

/**
 * Inbound ebXML message context: the header fields, payload, parties and errors of a message
 * received from a trading partner, as the MSH and BMH services read and fill them.
 */
public class EBXMLIBMsgContext extends IBMessageContext implements EBXMLInboundMsgInterface {

    private static final long serialVersionUID = 1L;

    /**
     * The from and to domain/id pairs come from the message header. The constructor reads them for
     * the participant lookup, so setValuesToMessageContext must have filled them before that
     * lookup runs.
     */
    private String mFromDomain;
    private String mFromID;
    private String mToDomain;
    private String mToID;
    private String mService;
    private String mServiceType;
    private String mAction;
    private int mPersistDuration;
    private String mConversationID;
    private long mTimeToLive;
    private int mTimeToPerform;
    private boolean mDupElimination;
    private boolean mAckRequested;
    private boolean mRequireNr;
    /** -1: the message carries no sequence number */
    private int mSequenceNo = -1;
    private String mRefToMessageID;
    /**
     * The text and binary forms of the payload are kept in separate fields. Nothing here keeps the
     * two consistent, so a reader must know which form its producer filled.
     */
    private String mPayload;
    private byte[] mBinaryPayload;
    private String mOrgnization;
    private String mBusinessProcess;
    private String mBusinessProcessVersion;
    private String mTransactionName;
    private String mExtraInfo;
    private String mAckRefToMessageID;
    private boolean mSigned;
    private List<ReferenceType> mReferences;
    private String[] mMessagePartIdentifier;
    private long mTimeStamp;
    private String mCAPId;
    /**
     * The error list starts empty and is never null here. The HTTP branch of the constructor
     * clears it after its early parse, so errors recorded during that parse are dropped.
     */
    private List<RuntimeError> mRuntimeErrorList = new ArrayList<RuntimeError>();
    private boolean mAckRequireSigned;
    private boolean mSyncReplyneeded;
    private ErrorList mErrorList;
    private com.tibco.ax.ebxml.ebxmltags.Exception mBusinessException;
    private AbstractMessage mMessage;
    /**
     * Holds the kind string of the last non-null message passed to setMessage. getMessageType
     * reads this field instead of the message itself.
     */
    private String mMessageKind;
    private String mFromRole;
    private String mToRole;
    private String mBusinessDocumentName;
    private String mDetails;
    private String mExceptionType;
    /**
     * addMessageType appends to this list and keeps duplicates. getMessageTypes returns the list
     * itself, not a copy.
     */
    private List<String> mMessageTypeList = new ArrayList<String>();
    private String mTransportType;
    private boolean mHasAcknowledgement;
    private String mCurrentMessageID;
    private String mCurrentAction;
    private String mCurrentService;
    /**
     * When set, this field makes getMessageType report 5, whatever kind the message has.
     */
    private SOAPFault mSoapFault;
    private String mStatusResponseStatus;
    private long mStatusResponseTS;
    private String mStatusResponseRefMessageId;
    private String mErrorDescription;
    /**
     * EBXMLIBMsgReplyContext reads this flag; when it is true, the reply takes getCurrentMessageID
     * as its id.
     */
    private boolean mDuplicated;
    private boolean mError;

    /**
     * The transport's type; over HTTP, the sender and the recipient are those of the message header's party ids, as
     * EBXMLParser resolves them, so that the service can authenticate them before its handler
     * reads and validates the message.
     */
    public EBXMLIBMsgContext(GatewayTransport transport) {
        super(transport);
        // The transport type is recorded for every transport, before the HTTP-only parse.
        setTransportType(transport.getType());
        // Only HTTP transports get the early parse. For any other transport, the header fields and
        // the partners stay unset until other code fills them.
        if (transport instanceof HttpTransport) {
            try {
                // Takes the SOAP envelope out of the map the MIME reader returns, under its
                // CONTENT key, and casts it to a String.
                String soap = (String) EBXMLMimeReader.sGetSoapPart((HttpTransport) transport, getBusinessMsg().getMessage())
                    .get(EBXMLMimeReader.CONTENT);
                // The envelope is encoded to UTF-8 bytes and handed to the factory as a stream, so
                // the factory parses bytes, not text.
                Object o = EBXMLMessageFactory.getInstatancFromInputStream(new ByteArrayInputStream(soap.getBytes("UTF-8")));
                // Any other result, including null, skips both the header copy and the partner
                // lookup, and no exception is raised for it.
                if (o instanceof AbstractMessage) {
                    ((AbstractMessage) o).setValuesToMessageContext(this);
                    // The participants are looked up in the configuration for the "ebXML"
                    // protocol.
                    IConfigReader rdr = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebXML");
                    // The sender is matched by the header's from domain and id. The recipient is
                    // matched the same way on the next line.
                    setFromPartner(rdr.getParticipantByDomainId(mFromDomain, mFromID));
                    setToPartner(rdr.getParticipantByDomainId(mToDomain, mToID));
                }
            } catch (Exception e) {
                // left to the handler
            }
            // The list is cleared whether or not the parse succeeded. Errors from this early pass
            // therefore never reach the handler, which validates the message again.
            mRuntimeErrorList.clear();
        }
    }

    /**
     * A response or signal that answers the host's message resumes the host's transaction, whose
     * partners are the other way round; the sender and recipient resolved from the message stay.
     */
    @Override
    public void syncupWithTransactionContext(TransactionContext trContext) {
        // The partners resolved from the message are captured before the superclass call, which
        // may replace them with the transaction's partners.
        IParticipant from = getFromParticipant();
        IParticipant to = getToParticipant();
        super.syncupWithTransactionContext(trContext);
        // The captured partners are restored only if both were resolved. If either is null, the
        // partners the superclass set from the transaction stay in place.
        if (from != null && to != null) {
            setFromPartner(from);
            setToPartner(to);
        }
    }

    public String getFromDomain() {
        return mFromDomain;
    }

    public void setFromDomain(String value) {
        mFromDomain = value;
    }

    public String getFromID() {
        return mFromID;
    }

    public void setFromID(String value) {
        mFromID = value;
    }

    public String getToDomain() {
        return mToDomain;
    }

    public void setToDomain(String value) {
        mToDomain = value;
    }

    public String getToID() {
        return mToID;
    }

    public void setToID(String value) {
        mToID = value;
    }

    public String getService() {
        return mService;
    }

    public void setService(String value) {
        mService = value;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public void setServiceType(String value) {
        mServiceType = value;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String value) {
        mAction = value;
    }

    public int getPersistDuration() {
        return mPersistDuration;
    }

    public void setPersistDuration(int value) {
        mPersistDuration = value;
    }

    public String getConversationID() {
        return mConversationID;
    }

    public void setConversationID(String value) {
        mConversationID = value;
    }

    public long getTimeToLive() {
        return mTimeToLive;
    }

    public void setTimeToLive(long value) {
        mTimeToLive = value;
    }

    public int getTimeToPerform() {
        return mTimeToPerform;
    }

    public void setTimeToPerform(int value) {
        mTimeToPerform = value;
    }

    public boolean isDupElimination() {
        return mDupElimination;
    }

    public void setDupElimination(boolean value) {
        mDupElimination = value;
    }

    public boolean isAckRequested() {
        return mAckRequested;
    }

    public void setAckRequested(boolean value) {
        mAckRequested = value;
    }

    public boolean isRequireNr() {
        return mRequireNr;
    }

    public void setRequireNr(boolean value) {
        mRequireNr = value;
    }

    public int getSequenceNo() {
        return mSequenceNo;
    }

    public void setSequenceNo(int value) {
        mSequenceNo = value;
    }

    public String getRefToMessageID() {
        return mRefToMessageID;
    }

    public void setRefToMessageID(String value) {
        mRefToMessageID = value;
    }

    public String getPayload() {
        return mPayload;
    }

    public void setPayload(String value) {
        mPayload = value;
    }

    public void setBinaryPayload(byte[] value) {
        mBinaryPayload = value;
    }

    public byte[] getBinaryPayload() {
        return mBinaryPayload;
    }

    public String getOrgnization() {
        return mOrgnization;
    }

    public void setOrgnization(String value) {
        mOrgnization = value;
    }

    public String getBusinessProcess() {
        return mBusinessProcess;
    }

    public void setBusinessProcess(String value) {
        mBusinessProcess = value;
    }

    public String getBusinessProcessVersion() {
        return mBusinessProcessVersion;
    }

    public void setBusinessProcessVersion(String value) {
        mBusinessProcessVersion = value;
    }

    public String getTransactionName() {
        return mTransactionName;
    }

    public void setTransactionName(String value) {
        mTransactionName = value;
    }

    public void setExtraInfo(String value) {
        mExtraInfo = value;
    }

    public String getExtraInfo() {
        return mExtraInfo;
    }

    public void setAckRefToMessageID(String value) {
        mAckRefToMessageID = value;
    }

    public String getAckRefToMessageID() {
        return mAckRefToMessageID;
    }

    public boolean isSigned() {
        return mSigned;
    }

    public void setSigned(boolean value) {
        mSigned = value;
    }

    public List<ReferenceType> getReferences() {
        return mReferences;
    }

    public void setReferences(List<ReferenceType> value) {
        mReferences = value;
    }

    public void setMessagePartIdentifier(String[] value) {
        mMessagePartIdentifier = value;
    }

    public String[] getMessagePartIdentifier() {
        return mMessagePartIdentifier;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long value) {
        mTimeStamp = value;
    }

    public String getCAPId() {
        return mCAPId;
    }

    public void setCAPId(String value) {
        mCAPId = value;
    }

    public void addRuntimeError(RuntimeError error) {
        // Errors are appended in the order they are reported; getRuntimeError returns this same
        // live list.
        mRuntimeErrorList.add(error);
    }

    public List<RuntimeError> getRuntimeError() {
        return mRuntimeErrorList;
    }

    public boolean isAckRequireSigned() {
        return mAckRequireSigned;
    }

    public void setAckRequireSigned(boolean value) {
        mAckRequireSigned = value;
    }

    public boolean isSyncReplyneeded() {
        return mSyncReplyneeded;
    }

    public void setSyncReplyneeded(boolean value) {
        mSyncReplyneeded = value;
    }

    public void setErrorList(ErrorList value) {
        mErrorList = value;
    }

    public ErrorList getErrorList() {
        return mErrorList;
    }

    public void setBusinessException(com.tibco.ax.ebxml.ebxmltags.Exception value) {
        mBusinessException = value;
    }

    public com.tibco.ax.ebxml.ebxmltags.Exception getBusinessException() {
        return mBusinessException;
    }

    public AbstractMessage getMessage() {
        return mMessage;
    }

    public void setMessage(AbstractMessage value) {
        mMessage = value;
        // its kind outlives the message, which the service releases once it has validated it
        if (value != null) {
            mMessageKind = value.getMessageType();
        }
    }

    public void setFromRole(String value) {
        mFromRole = value;
    }

    public String getFromRole() {
        return mFromRole;
    }

    public void setToRole(String value) {
        mToRole = value;
    }

    public String getToRole() {
        return mToRole;
    }

    public String getBusinessDocumentName() {
        return mBusinessDocumentName;
    }

    public void setBusinessDocumentName(String value) {
        mBusinessDocumentName = value;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String value) {
        mDetails = value;
    }

    public String getExceptionType() {
        return mExceptionType;
    }

    public void setExceptionType(String value) {
        mExceptionType = value;
    }

    public void addMessageType(String aMessageType) {
        mMessageTypeList.add(aMessageType);
    }

    public List<String> getMessageTypes() {
        return mMessageTypeList;
    }

    public void setTransportType(String value) {
        mTransportType = value;
    }

    public String getTransportType() {
        return mTransportType;
    }

    public void setHasAcknowledgement(boolean value) {
        mHasAcknowledgement = value;
    }

    public boolean isHasAcknowledgement() {
        return mHasAcknowledgement;
    }

    public String getCurrentMessageID() {
        return mCurrentMessageID;
    }

    public void setCurrentMessageID(String value) {
        mCurrentMessageID = value;
    }

    public String getCurrentAction() {
        return mCurrentAction;
    }

    public void setCurrentAction(String value) {
        mCurrentAction = value;
    }

    public String getCurrentService() {
        return mCurrentService;
    }

    public void setCurrentServcice(String value) {
        mCurrentService = value;
    }

    public SOAPFault getSoapFault() {
        return mSoapFault;
    }

    public void setSoapFault(SOAPFault value) {
        mSoapFault = value;
    }

    public void setStatusResponseStatus(String value) {
        mStatusResponseStatus = value;
    }

    public String getStatusResponseStatus() {
        return mStatusResponseStatus;
    }

    public void setStatusResponseTS(long value) {
        mStatusResponseTS = value;
    }

    public long getStatusResponseTS() {
        return mStatusResponseTS;
    }

    public void setStatusResponseRefMessageId(String value) {
        mStatusResponseRefMessageId = value;
    }

    public String getStatusResponseRefMessageId() {
        return mStatusResponseRefMessageId;
    }

    public void setErrorDescription(String value) {
        mErrorDescription = value;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }

    public boolean isDuplicated() {
        return mDuplicated;
    }

    public void setDuplicated(boolean value) {
        mDuplicated = value;
    }

    public boolean isError() {
        return mError;
    }

    public void setError(boolean value) {
        mError = value;
    }

    /**
     * The kind of the message held: 0 request, 1 MSH acknowledgment, 2 receipt, 3 response,
     * 4 error list, 5 SOAP fault, 6 exception; -1 while it is not known.
     */
    public int getMessageType() {
        // The fault check comes first, so a fault stored alongside a "Request" message still
        // yields 5.
        if (mSoapFault != null) {
            return 5;
        }
        // The kind comes from the saved string, not from mMessage, which may already have been
        // released.
        String type = mMessageKind;
        if (type == null) {
            return -1;
        }
        // The comparisons are exact and case-sensitive. For example, "MshAck" yields 1, while
        // "mshack" falls through to -1.
        if ("Request".equals(type)) {
            return 0;
        } else if ("MshAck".equals(type)) {
            return 1;
        } else if ("Receipt".equals(type)) {
            return 2;
        } else if ("Response".equals(type)) {
            return 3;
        } else if ("Error".equals(type)) {
            return 4;
        } else if ("Exception".equals(type)) {
            return 6;
        }
        // A kind string that matches none of the names also yields -1, the same value as an
        // unknown kind.
        return -1;
    }

    public void setMessageId(String messageId) {
        // Writes the message id field inherited from the superclass directly.
        mMessageID = messageId;
    }

    public String getMessageId() {
        return mMessageID;
    }

    /**
     * Returns the same field as getSoapFault; the two differ only in spelling.
     */
    public SOAPFault getSOAPFault() {
        return mSoapFault;
    }

    /**
     * A Ping of the ebXML message service.
     */
    public boolean isPing() {
        // The match is exact on both the service URN and the action. A null service or action
        // gives false, because equals is called on the constant.
        return "urn:oasis:names:tc:ebxml-msg:service".equals(mService) && "Ping".equals(mAction);
    }

    /**
     * A StatusRequest of the ebXML message service.
     */
    public boolean isStatusRequest() {
        // Uses the same exact, null-tolerant match as isPing, but with the action "StatusRequest".
        return "urn:oasis:names:tc:ebxml-msg:service".equals(mService) && "StatusRequest".equals(mAction);
    }

    /**
     * Defaults to false until setHasReceiptException sets it.
     */
    private boolean mHasReceiptException;

    public boolean hasReceiptException() {
        return mHasReceiptException;
    }

    public void setHasReceiptException(boolean value) {
        mHasReceiptException = value;
    }
}
