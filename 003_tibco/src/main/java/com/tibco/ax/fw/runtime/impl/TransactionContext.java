/*
 * Serializable per-transaction state that travels with a message through the runtime: protocol,
 * partner and operation names, request/response direction, GS and CAQH specific fields, streaming
 * hints, gateway and original transport data, and the audit context and entry. Most members are
 * plain accessors. The transaction ID is not stored here; it is read from and written to the
 * attached audit context, so setAuditContext has to be called before the ID accessors do anything.
 * prepareToHybernate copies the partner and operation names from a MessageContext into this
 * object's own fields.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.common.BCCAQHMessageEnvelopeConstants;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;

import java.io.Serializable;

public class TransactionContext implements Serializable {
    /**
     * Fixed version ID, so serialized contexts stay readable by this class as long as its
     * serialized shape stays compatible.
     */
    static final long serialVersionUID = 6678408176103245216L;

    /**
     * Values for mCurrentState; both constructors start at STATE_CREATED, and setCurrentState
     * accepts any int, these included.
     */
    public static final int STATE_CREATED = 1, STATE_RESURRECTED = 2;

    /**
     * mResendCount holds -1 until setResendCount is called.
     */
    private int mResendCount = -1, mCurrentState;
    protected String mProtocolName;
    protected String mFromPartner, mToPartner;
    protected String mOperationName;

    protected boolean mRequest = false;
    /**
     * Tri-state flag: null until setResponse gets a non-null value. It is kept apart from
     * mRequest, which is what isResponse reads.
     */
    protected Boolean mResponse = null;


    // GS specific context
    protected String mGSUser;
    protected String mGSType;
    protected String mGSSfID;
    protected String mGSState;
    protected boolean mGSHttpSecure;
    protected String mGSServiceGroup;
    protected Long mStreamSize;

    // CAQH specific context
    protected BCCAQHMessageEnvelopeConstants mCAQHType = BCCAQHMessageEnvelopeConstants.NONE;
    protected String mcaqhPayloadID;

    protected AuditTransactionContext mAuditContext;

    protected AuditTransactionEntry mAuditEntry;

    protected String mDMZClosure;

    protected String fcpHost;

    protected boolean canStreamReply = false;

    // the gateway identifier
    private String gatewayID;

    private String origTransport;

    /**
     * Typed Object, but its setter only accepts Serializable, so whatever is stored can be written
     * out with the rest of the context.
     */
    private Object origMsgObject;

    /**
     * Default constructor.
     */
    public TransactionContext() {
        mCurrentState = STATE_CREATED;
    }

    public TransactionContext(String protocolname) {
        mCurrentState = STATE_CREATED;
        mProtocolName = protocolname;
    }

    /**
     * Copies the from and to participant names and the operation ID from the message context,
     * overwriting any values already set here.
     */
    protected void prepareToHybernate(MessageContext ctx) {
        mFromPartner = ctx.getFromParticipantName();
        mToPartner = ctx.getToParticipantName();
        mOperationName = ctx.getOperationID();
    }

    public void setCurrentState(int stateHint) {
        mCurrentState = stateHint;
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    public void setProtocolName(String prot) {
        mProtocolName = prot;
    }

    public String getProtocolName() {
        return mProtocolName;
    }

    public void setResendCount(int count) {
        mResendCount = count;
    }

    public int getResendCount() {
        return mResendCount;
    }

    /**
     * Returns the audit context's context ID, or null when no audit context is attached.
     */
    public String getTransactionID() {
        return mAuditContext != null ? mAuditContext.getContextID() : null;
    }

    /**
     * Has no effect while no audit context is attached, because the ID is kept only inside the
     * audit context.
     */
    public void setTransactionID(String txnID) {
        if (mAuditContext != null)
            mAuditContext.setTransactionID(txnID);
    }

    public void setDMZClosure(String dmzc) {
        mDMZClosure = dmzc;
    }

    public String getDMZClosure() {
        return mDMZClosure;
    }

    public void setAuditContext(AuditTransactionContext auditContext) {
        mAuditContext = auditContext;
    }

    public AuditTransactionContext getAuditContext() {
        return mAuditContext;
    }

    public void setAuditEntry(AuditTransactionEntry auditEntry) {
        mAuditEntry = auditEntry;
    }

    public AuditTransactionEntry getAuditEntry() {
        return mAuditEntry;
    }

    public String getFromPartnerName() {
        return mFromPartner;
    }

    public void setFromPartnerName(String partnerID) {
        mFromPartner = partnerID;
    }

    public String getToPartnerName() {
        return mToPartner;
    }

    public void setToPartnerName(String ToPartnerID) {
        mToPartner = ToPartnerID;
    }

    public String getOperationName() {
        return mOperationName;
    }

    public void setOperationName(String ondName) {
        mOperationName = ondName;
    }

    public String getOrigTransport() {
        return origTransport;
    }

    public void setOrigTransport(String tr) {
        origTransport = tr;
    }

    public Object getOrigMsgObject() {
        return origMsgObject;
    }

    public void setOrigMsgObject(Serializable origMsgEvent) {
        origMsgObject = origMsgEvent;
    }

    public void setRequest(boolean bool) {
        mRequest = bool;
    }

    public boolean isRequest() {
        return mRequest;
    }

    /**
     * Derived only from mRequest: a context never marked as a request reports itself as a
     * response, whatever setResponse was given.
     */
    public boolean isResponse() {
        return !mRequest;
    }

    /**
     * A null argument is ignored, so once mResponse is set it cannot be cleared back to null
     * through this method.
     */
    public void setResponse(Boolean isResponse) {
        if (isResponse == null)
            return;

        mResponse = isResponse;
    }

    /**
     * Returns the explicit flag from setResponse, or null if none was given. The conditional
     * yields a Boolean, so the null case is returned without unboxing.
     */
    public Boolean isRResponse() {
        return mResponse != null ? mResponse.booleanValue() : null;

    }

    public String getFcpHost() {
        return fcpHost;
    }

    public void setFcpHost(String fcpHost) {
        this.fcpHost = fcpHost;
    }

    public boolean isCanStreamReply() {
        return canStreamReply;
    }

    public void setCanStreamReply(boolean canStreamReply) {
        this.canStreamReply = canStreamReply;
    }

    public String getGatewayID() {
        return gatewayID;
    }

    public void setGatewayID(String id) {
        gatewayID = id;
    }

    public String getGSUser() {
        return mGSUser;
    }

    public void setGSUser(String gsUser) {
        mGSUser = gsUser;
    }

    public String getGSType() {
        return mGSType;
    }

    public void setGSType(String type) {
        mGSType = type;
    }

    public String getGSSFID() {
        return mGSSfID;
    }

    public void setGSSFID(String sfid) {
        mGSSfID = sfid;
    }

    public String getGSState() {
        return mGSState;
    }

    public void setGSState(String state) {
        mGSState = state;
    }

    public boolean isGSHttpSecure() {
        return mGSHttpSecure;
    }

    public void setGSHttpSecure(boolean httpSecure) {
        mGSHttpSecure = httpSecure;
    }

    public String getGSServiceGroup() {
        return mGSServiceGroup;
    }

    public void setGSServiceGroup(String serviceGroup) {
        mGSServiceGroup = serviceGroup;
    }

    public Long getStreamSize() {
        return mStreamSize;
    }

    public void setStreamSize(Long streamSize) {
        mStreamSize = streamSize;
    }

    public BCCAQHMessageEnvelopeConstants getCAQHType() {
        return mCAQHType;
    }

    public void setCAQHType(BCCAQHMessageEnvelopeConstants caqhtype) {
        mCAQHType = caqhtype;
    }

    public String getCAQHPayloadID() {
        return mcaqhPayloadID;
    }

    public void setCAQHPayloadID(String id) {
        mcaqhPayloadID = id;
    }
}
