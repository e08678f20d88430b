/*
 * Holds the state of one inbound ebMS3 exchange: header values, the payload in three forms,
 * resolved partners, signature references and the errors found. Most of this sits behind plain
 * getters and setters that the rest of the runtime reads and fills. Over HTTP, the constructor
 * already parses the SOAP part through EBMS3Parser, which writes into this same object, so the
 * partners are known early; the errors from that early parse are then dropped.
 * syncupWithTransactionContext keeps those partners when a transaction context is merged in.
 * getMessageType turns a SOAP fault, the held message or its remembered kind into a numeric code.
 */
package com.tibco.ax.ebms3.runtime.inbound;

import com.tibco.ax.ebms3.ebxmltags.ErrorList;
import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.util.EBMS3Parser;
import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPFault;

/**
 * Inbound ebMS3 message context: the header fields, payload, parties and errors of a message
 * received from a trading partner, or of a pull request, as the MSH and BMH services read and fill them.
 */
public class EBMS3IBMsgContext extends IBMessageContext implements EBMS3InboundMsgInterface {

    /**
     * A fixed serial version id, so the id of the serialized form does not change when members are
     * added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Sender and recipient each stored as a domain plus an ID. The constructor's fallback passes
     * each pair to getParticipantByDomainId when no partner has been set yet.
     */
    private String mFromDomain;
    private String mFromID;
    private String mToDomain;
    private String mToID;
    private String mService;
    private String mServiceType;
    private String mAction;
    /**
     * Primitive fields start at 0 or false. An unset duration, time-to-live, sequence number or
     * flag therefore cannot be told apart from an explicit zero or false.
     */
    private int mPersistDuration;
    private String mConversationID;
    private long mTimeToLive;
    private int mTimeToPerform;
    private boolean mDupElimination;
    private boolean mAckRequested;
    private boolean mRequireNr;
    private int mSequenceNo;
    private String mRefToMessageID;
    /**
     * The payload can be held as text, as a file reference or as raw bytes. Nothing here keeps the
     * three in step, so setting one leaves the others unchanged.
     */
    private String mPayload;
    private String mPayloadFileRef;
    private byte[] mBinaryPayload;
    private String mOrgnization;
    private String mBusinessProcess;
    private String mBusinessProcessVersion;
    private String mTransactionName;
    private String mExtraInfo;
    private String mCompressionType;
    private String mAckRefToMessageID;
    private boolean mSigned;
    /**
     * Null until setReferences is called; getReferences returns the list that was set, not a copy.
     */
    private List<ReferenceType> mReferences;
    private String[] mMessagePartIdentifier;
    private long mTimeStamp;
    private String mAgreementRefValue;
    private String mAgreementRefType;
    /**
     * Created here and never replaced, so getRuntimeError never returns null. The HTTP constructor
     * clears it after its early parse.
     */
    private List<RuntimeError> mRuntimeErrorList = new ArrayList<RuntimeError>();
    private boolean mAckRequireSigned;
    private boolean mSyncReplyneeded;
    private com.tibco.ax.ebms3.ebxmltags.Exception mBusinessException;
    /**
     * mMessage is the parsed message. mMessageKind keeps the last non-null type string that
     * setMessage saw, so getMessageType still works after mMessage is set to null.
     */
    private AbstractMessage mMessage;
    private String mMessageKind;
    private String mFromRole;
    private String mToRole;
    private String mBusinessDocumentName;
    private String mDetails;
    private String mExceptionType;
    /**
     * Filled through addMessageType. It is created eagerly, so it is never null, and it keeps
     * duplicates in the order they were added.
     */
    private List<String> mMessageTypeList = new ArrayList<String>();
    private String mTransportType;
    private boolean mHasAcknowledgement;
    private String mCurrentMessageID;
    private String mCurrentAction;
    private String mCurrentService;
    /**
     * When set, getMessageType reports 5 whatever message is held.
     */
    private SOAPFault mSoapFault;
    private String mStatusResponseStatus;
    private long mStatusResponseTS;
    private String mStatusResponseRefMessageId;
    private String mErrorDescription;
    private String mMpc;
    private String mPulledMsgId;
    private boolean mPullRequest;
    /**
     * The ebMS3 Error elements passed to setErrors. Unlike the runtime error list, this field
     * starts as null.
     */
    private List<com.tibco.ax.ebms3.ebxmltags.Error> mErrors;
    /**
     * Typed as Object, so callers must cast it back to whatever type the setter stored.
     */
    private Object mSoapEnv;
    private String mPullMsgSFTransID;
    private HashMap mPayloadInfo;
    private String mPMode;
    /**
     * The constructor copies this from the SOAP part's Content-Type entry on HTTP; other
     * transports leave it null unless it is set later.
     */
    private String mSOAPContentType;
    private HashMap mMsgProps;
    private boolean mDuplicated;
    private boolean mError;
    private boolean mEncrypted;
    private boolean mDeCompressed;
    private UserPwdProps mAuthProps;
    private ErrorList mErrorList;

    /**
     * The transport's type; over HTTP, the sender and the recipient are those EBMS3Parser resolves from the message
     * (the header's parties, a pull request's user and the default host), so that the service
     * can authenticate them before its handler reads the message; the handler reads it again and
     * answers what it finds wrong.
     */
    public EBMS3IBMsgContext(GatewayTransport transport) {
        super(transport);
        // Records the transport type for every kind of transport; only HTTP goes on to the early
        // parse below.
        setTransportType(transport.getType());
        // Other transports skip the early parse entirely. Their header fields and partners stay
        // unset until a handler fills them, and their error list is not cleared here.
        if (transport instanceof HttpTransport) {
            try {
                // sGetSoapPart picks the SOAP part out of the received message. Its Content-Type
                // and CONTENT entries feed the two steps that follow.
                Map soap = EBXMLMimeReader.sGetSoapPart((HttpTransport) transport, getBusinessMsg().getMessage());
                setSOAPContentType((String) soap.get("Content-Type"));
                // The content is encoded as UTF-8 bytes before parsing. The parser gets this
                // context, so it writes header fields and partners straight into it.
                EBMS3Parser.unpackageSOAPMsg(this, ((String) soap.get(EBXMLMimeReader.CONTENT)).getBytes("UTF-8"), null,
                    TracerFactory.dft());
            } catch (Exception e) {
                // left to the handler; the header's parties as the parser resolves them
                IConfigReader rdr = RuntimeBootstrap.sGetInstance().getConfigHandle().getReader("ebMS3");
                // Any failure above, whether reading, encoding or parsing, ends up here.
                // mFromDomain and mFromID hold only what the parser stored before it stopped;
                // without a From ID no lookup is made and the sender stays null. A partner that is
                // already set is not looked up again.
                if (getFromParticipant() == null && mFromID != null) {
                    setFromPartner(rdr.getParticipantByDomainId(mFromDomain, mFromID));
                }
                // The recipient follows the same rule. If, for example, the parser stored
                // mToDomain and mToID but set no recipient partner before throwing, the partner is
                // resolved from that pair.
                if (getToParticipant() == null && mToID != null) {
                    setToPartner(rdr.getParticipantByDomainId(mToDomain, mToID));
                }
            }
            // Runs after both success and failure. Errors recorded by the early parse are dropped,
            // so the handler's own reading of the message starts from an empty list and only what
            // it finds is answered.
            mRuntimeErrorList.clear();
        }
    }

    /**
     * A signal that answers the host's message resumes the host's transaction, whose partners are
     * the other way round; the sender and recipient resolved from the message stay.
     */
    @Override
    public void syncupWithTransactionContext(TransactionContext trContext) {
        // Captures the partners resolved from the message before the superclass merges in the
        // transaction's state, which can replace them.
        IParticipant from = getFromParticipant();
        IParticipant to = getToParticipant();
        super.syncupWithTransactionContext(trContext);
        // Both partners are restored only when both were set. If either was null, for example from
        // is null and to is B, the pair from the transaction context is kept rather than mixing
        // the two.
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

    /**
     * The constructor's fallback reads mFromID and mFromDomain directly, so a value stored here
     * before that point decides whether a sender lookup happens.
     */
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

    public String getPayloadFileRef() {
        return mPayloadFileRef;
    }

    public void setPayloadFileRef(String value) {
        mPayloadFileRef = value;
    }

    /**
     * Stores the caller's array itself; later changes to that array show through getBinaryPayload.
     */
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

    public void setCompressionType(String value) {
        mCompressionType = value;
    }

    public String getCompressionType() {
        return mCompressionType;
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

    /**
     * Stores the caller's list itself, and null is accepted.
     */
    public void setReferences(List<ReferenceType> value) {
        mReferences = value;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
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

    public String getAgreementRefValue() {
        return mAgreementRefValue;
    }

    public void setAgreementRefValue(String value) {
        mAgreementRefValue = value;
    }

    public String getAgreementRefType() {
        return mAgreementRefType;
    }

    public void setAgreementRefType(String value) {
        mAgreementRefType = value;
    }

    /**
     * Appends with no checks, so duplicates and null entries are kept.
     */
    public void addRuntimeError(RuntimeError error) {
        mRuntimeErrorList.add(error);
    }

    /**
     * Returns the live list, not a copy. Callers that add to it or clear it change this context.
     */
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

    public void setBusinessException(com.tibco.ax.ebms3.ebxmltags.Exception value) {
        mBusinessException = value;
    }

    public com.tibco.ax.ebms3.ebxmltags.Exception getBusinessException() {
        return mBusinessException;
    }

    public AbstractMessage getMessage() {
        return mMessage;
    }

    public void setMessage(AbstractMessage value) {
        // Setting null releases the message but not its kind; mMessageKind keeps the last type
        // seen.
        mMessage = value;
        // its kind outlives the message, which the service releases once it has validated it
        if (value != null && value.getMessageType() != null) {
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

    public void setBusinessDocumentName(String value) {
        mBusinessDocumentName = value;
    }

    public String getBusinessDocumentName() {
        return mBusinessDocumentName;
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

    public void addMessageType(String messageType) {
        mMessageTypeList.add(messageType);
    }

    /**
     * Returns the live list, so additions made through it count as if they went through
     * addMessageType.
     */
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

    /**
     * Stores the value that getCurrentService returns.
     */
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

    public void setMpc(String value) {
        mMpc = value;
    }

    public String getMpc() {
        return mMpc;
    }

    public String getPulledMsgId() {
        return mPulledMsgId;
    }

    public void setPulledMsgId(String value) {
        mPulledMsgId = value;
    }

    public void setPullRequest(boolean value) {
        mPullRequest = value;
    }

    public boolean isPullRequest() {
        return mPullRequest;
    }

    /**
     * Stores the given list as is; null is accepted and getErrors then returns null.
     */
    public void setErrors(List<com.tibco.ax.ebms3.ebxmltags.Error> value) {
        mErrors = value;
    }

    public List<com.tibco.ax.ebms3.ebxmltags.Error> getErrors() {
        return mErrors;
    }

    public Object getSoapEnv() {
        return mSoapEnv;
    }

    public void setSoapEnv(Object value) {
        mSoapEnv = value;
    }

    public String getPullMsgSFTransID() {
        return mPullMsgSFTransID;
    }

    public void setPullMsgSFTransID(String value) {
        mPullMsgSFTransID = value;
    }

    public HashMap getPayloadInfo() {
        return mPayloadInfo;
    }

    public void setPayloadInfo(HashMap value) {
        mPayloadInfo = value;
    }

    public void setPMode(String value) {
        mPMode = value;
    }

    public String getPMode() {
        return mPMode;
    }

    public String getSOAPContentType() {
        return mSOAPContentType;
    }

    public void setSOAPContentType(String value) {
        mSOAPContentType = value;
    }

    public HashMap getMsgProps() {
        return mMsgProps;
    }

    public void setMsgProps(HashMap value) {
        mMsgProps = value;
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

    public boolean isEncrypted() {
        return mEncrypted;
    }

    public void setEncrypted(boolean value) {
        mEncrypted = value;
    }

    public boolean isDeCompressed() {
        return mDeCompressed;
    }

    public void setDeCompressed(boolean value) {
        mDeCompressed = value;
    }

    public UserPwdProps getAuthProps() {
        return mAuthProps;
    }

    public void setAuthProps(UserPwdProps value) {
        mAuthProps = value;
    }

    public ErrorList getErrorList() {
        return mErrorList;
    }

    public void setErrorList(ErrorList value) {
        mErrorList = value;
    }

    /**
     * The kind of the message held: 0 request, 1 MSH acknowledgment, 2 receipt, 3 response,
     * 4 error list, 5 SOAP fault, 6 exception; -1 while it is not known.
     */
    public int getMessageType() {
        // A SOAP fault takes precedence over any held message: when both are set, the result is 5.
        if (mSoapFault != null) {
            return 5;
        }
        // Prefers the live message's type. Once the message is released, or when it has no type,
        // the remembered kind is used: with mMessage null and mMessageKind "Receipt", the result
        // is 2.
        String type = (mMessage != null && mMessage.getMessageType() != null) ? mMessage.getMessageType() : mMessageKind;
        // Matches are exact and case-sensitive. The strings map to 0 through 4 and 6; code 5 comes
        // only from the fault check above.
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
        // Any other string, or no type at all, gives -1, so a caller cannot tell an unknown type
        // from one that was never set.
        return -1;
    }

    public void setMessageId(String messageId) {
        // mMessageID is not declared in this class. It is an inherited field, so this setter and
        // getMessageId share it with the superclass.
        mMessageID = messageId;
    }

    public String getMessageId() {
        return mMessageID;
    }

    /**
     * Returns the same field as getSoapFault; both names give the one stored fault.
     */
    public SOAPFault getSOAPFault() {
        return mSoapFault;
    }

    /**
     * Declared here, next to its accessors, rather than with the other fields. It is false until
     * set.
     */
    private boolean mHasReceiptException;

    public boolean hasReceiptException() {
        return mHasReceiptException;
    }

    public void setHasReceiptException(boolean value) {
        mHasReceiptException = value;
    }
}
