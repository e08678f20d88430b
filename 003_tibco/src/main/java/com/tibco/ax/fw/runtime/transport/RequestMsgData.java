package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.outbound.transport.JMSTransport;
import com.tibco.ax.tibbr.bean.TibbrConfig;
import com.tibco.plugin.runtime.om.transport.backoffice.TrackingID;

import java.util.HashMap;

/**
 * An instance of this class is used to communicate data by a protocol layer to
 * the transport layer for transmission - it packages a message data container
 * (consisting of name-value pairs organized in a hash) together with auxiliary
 * material, such as protocol or message info. It can be for request-reply or
 * store-and-forget messages.
 */
public class RequestMsgData implements RuntimeConstants {
	/**
	 * Data are hold as a hashmap data structure 
	 */
	protected HashMap mFinalRequestData = null;
	/**
	 * Message is allowed to be inter company comm in contrast to intra project comm. 
	 */
	protected boolean mIsInterCompMsg = false;
	/**
	 * Protocol name string 
	 */
	protected String mProtocolName;
	/**
	 * Request initiation type
	 */
	protected String mReqIType;
	/**
	 * Request initiation suffix 
	 */
	protected String mReqSuffix;
	/**
	 * Quality of service
	 */
	protected int mQOS;
	/**
	 * Correlation id to track data
	 */
	protected String mCorrelationID;
	/**
	 * Smart id data 
	 */
	protected IDecision mSIDData;
	/**
	 * Message info
	 */
	protected IPrivProcMessageInfo mMI;
	/**
	 * Tracking id 
	 */
	protected TrackingID mTrackingID;
	/**
	 * Tracking visibility for back end
	 */
	protected boolean mIsTpVisibility4BE;

    protected TibbrConfig mTibbrConfig;    
	
	/**
     * Creates transport-friendly convenient implementation of a request message
     * data.
     * 
     * @param dataSource the message data container
     * @param mi the message info
     * @param qos reply qos
     * @param smartIdData smart ID data
     * @throws MsgDataValidationError if message data contains errors
     */
    public RequestMsgData(HashMap dataSource, IPrivProcMessageInfo mi,
    		int qos, IDecision smartIdData)
    throws MsgDataValidationError {
        // mi is dereferenced before delegation, so a null mi throws NullPointerException. The
        // message type passed on is "", which passes the null check.
        this(dataSource, mi.getProtocol(), "",
        		mi.getRVSubjectPartSuffixOnly(), qos, smartIdData);
        // Set after delegation because the delegated constructor has no message info parameter.
        setMessageInfo(mi);
    }

    
    /**
     * Creates transport-friendly convenient implementation of a request message
     * data.
     * 
     * @param dataSource message data container
     * @param context incoming message context
     * @param mi the message info
     * @param qos reply qos
     * @param smartIdData smart ID data
     * @throws MsgDataValidationError if message data contains errors
     */
    public RequestMsgData(HashMap dataSource, MessageContext context,
    		IPrivProcMessageInfo mi, int qos, IDecision smartIdData)
    throws MsgDataValidationError {
        this(dataSource, context, mi.getProtocol(), "",
        		mi.getRVSubjectPartSuffixOnly(), qos, smartIdData);
        setMessageInfo(mi);
    }
 
    
    /**
     * Creates transport-friendly convenient implementation of a request message
     * data.
     * 
     * @param dataSource the message data container
     * @param protocolName the protocol name
     * @param msgIType the message initialization type
     * @param msgISuffix the message init. suffix
     * @param qos reply qos
     * @param smartIdData smart ID data
     * @throws MsgDataValidationError if message data contains errors
     */
    public RequestMsgData(HashMap dataSource, String protocolName,
    		String msgIType, String msgISuffix, int qos,
    		IDecision smartIdData) throws MsgDataValidationError {
        // Without a context the correlation id stays null.
        this(dataSource, null, protocolName, msgIType, msgISuffix, qos,
        		smartIdData);
    }
    /**
     * Creates transport-friendly convenient implementation of a request message
     * data. A missing suffix is replaced by the default one for the protocol
     * and message type.
     * 
     * @param dataSource message data container
     * @param context inbound message context
     * @param protocolName protocol name
     * @param msgIType the message initialization type
     * @param msgISuffix the message init. suffix
     * @param qos reply qos
     * @param smartIdData smart ID data
     * @throws MsgDataValidationError if message data contains errors
     */
    public RequestMsgData(HashMap dataSource, MessageContext context,
    		String protocolName, String msgIType, String msgISuffix,
    		int qos, IDecision smartIdData) throws MsgDataValidationError {
        // All three are checked together so that the message lists every missing item.
        if((dataSource == null) || (protocolName == null) ||
        		(msgIType == null)) {
            throw new MsgDataValidationError("Insuffient data. details: " +
            		(dataSource == null ? "message data is null, " : "") +
            		(protocolName == null ? "protocol name is null, " : "") +
            		(msgIType == null ? "message type is null" : ""));
        }
        if(msgISuffix == null) {
            // The default suffix is looked up with the context's protocol name when a context is
            // given. This may differ from the protocolName stored below.
            msgISuffix = BoCommunicator.sGetDefaultSuffix((context != null) ?
            		context.getProtocolName() : protocolName, msgIType);
            if(msgISuffix == null) {
                throw new MsgDataValidationError("No subject/destination suffix found, "+
                		"details: protocolName=" + (context == null ? protocolName :
                			context.getProtocolName()) + ", message type=" +
                    msgIType);
            }
        }
        // Stored as given; later changes by the caller are visible through getData.
        mFinalRequestData = dataSource;
        // Always false here; this class has no setter for it.
        mIsInterCompMsg = false;
        mProtocolName = protocolName;
        mReqIType = msgIType;
        mReqSuffix = msgISuffix;
        mQOS = qos;

        // Set only for an OBMessageContext whose transport is not null; the FILE check below
        // depends on it.
        String boTransportType = null;
        // Correlation id rules: an outbound context with a JMS transport gives the transport's id
        // or "global". An outbound context with another or no transport leaves it null. An inbound
        // context gives its id or "global", any other context gives "global", and no context
        // leaves it null.
        if(context != null) {
            if(context instanceof OBMessageContext) {
                OBMessageContext obMessageContext =
                    (OBMessageContext)context;
                BoTransport boTransport = obMessageContext.getTransport();
                if(boTransport != null) {
                    boTransportType = boTransport.getType();
                    if("JMS".equals(boTransportType)) {
                        mCorrelationID =
                            ((JMSTransport)boTransport).getCorrelationID();
                        if(mCorrelationID == null) {
                            mCorrelationID = "global";
                        }
                    }
                }

            } else if(context instanceof IBMessageContext) {
                String corr =((IBMessageContext)context).getCorrelationID();
                mCorrelationID = (corr == null) ? "global" : corr;
            } else {
                mCorrelationID = "global";
            }
        }
        // Smart ID data is always kept for other message types. For InitiatorResponse and
        // ResponderRequest it is kept only for a FILE transport, for configured JMS with
        // correlation "global", or for configured RV without a system closure; otherwise it stays
        // null.
        if(smartIdData != null)
        	if(msgIType.equals("InitiatorResponse") ||
        			msgIType.equals("ResponderRequest")) {
                String boCommType = BoCommFactory.sGetCfgdTransportType();
                if("FILE".equals(boTransportType)) {
                	mSIDData = smartIdData;
                }else if("JMS".equals(boCommType) &&
                		"global".equals(mCorrelationID)) {
                	mSIDData = smartIdData;
                }else {
                	// The "closure" entry is cast to String; any other value type throws
                	// ClassCastException.
                	String closure = (String)dataSource.get("closure");
                    boolean hasClosure = (closure != null) &&
                    	closure.startsWith("<B2BClosure><systemClosure>");
                    if( ("RV".equals(boCommType)) && (!hasClosure)){
                		mSIDData = smartIdData;
                    }
                }
        	}else{
        		mSIDData = smartIdData;
        	}
        }

    /**
     * Gets request's final data in internal format
     * @return HashMap containing request's final data in internal format
     */
    public HashMap getData() {
        return mFinalRequestData;
    }
    
    
    /**
     * Checks if message is inter company
     * 
     * @return boolean. True if message is inter company
     */
    public boolean isInterCompMsg() {
        return mIsInterCompMsg;
    }
    /**
     * Gets the name of the protocol
     * @return String containing the name of the protocol
     */
    public String getProtocolName() {
        return mProtocolName;
    }
    /**
     * Gets request's initialization type
     * @return String containing request's initialization type
     */
    public String getReqIType() {
        return mReqIType;
    }
    /**
     * Gets request's initialization suffix
     * @return String containing request's initialization suffix
     */
    public String getReqISuffix() {
        return mReqSuffix;
    }
    /**
     * Gets correlation id
     * @return String containing correlation id
     */
    public String getCorrelationID(){
        return mCorrelationID;
    }
    /**
     * Gets quality of service
     * @return Integer containing quality of service
     */
    public int getQOS() {
        return mQOS;
    }
    /**
     * Checks if message is a request/reply
     * @return boolean. True if request/reply
     */
    public boolean isReqReply() {
        // The base class always reports false.
        return false;
    }
    /**
     * Get's smartID data
     * @return <code>IDecision</code> containing smartID data
     */
    public IDecision getSIDData() {
    	return mSIDData;
    }
    /**
     * Gets the message info
     * @return <code>IPrivProcMessageInfo</code> containing the message info
     */
    public IPrivProcMessageInfo getMessageInfo() {
    	return mMI;
    }
    /**
     * Returns operation ID if available, taken from the "operationID" entry
     * of the message data.
     * 
     * @return string containing operation id, or <code>null</code>
     */
    public String getOperationID() {
    	String opID = null;
    	// Cast to String. Returns null when the key is absent or maps to null.
    	if(mFinalRequestData.containsKey("operationID")) {
    		opID = (String)mFinalRequestData.get("operationID");
    	}
    	return opID;
    }
    /**
     * Sets the message info
     * @param mi <code>IPrivProcmessageInfo</code> containing the message info
     */
    private void setMessageInfo(IPrivProcMessageInfo mi) {
    	mMI = mi;
    }
    /**
     * Defaults to false; no constructor sets it.
     */
    private boolean wantSoapJms = false;
    public void setSoapJms(boolean wantSoapJms) {
    	this.wantSoapJms = wantSoapJms;
    }
    public boolean isSoapJms() {
    	return wantSoapJms;
    }
    /**
     * Sets the tracking id
     * @param id <code>TrackingID</code> containing the tracking id
     */
    public void setTrackingID(TrackingID id) {
        mTrackingID = id;
    }
    /**
     * Sets correlation id
     * @param id String containing correlation id
     */
    public void setCorrelationID(String id) {
        mCorrelationID = id;
    }
    /**
     * Gets the tracking id
     * @return <code>TrackingID</code> containing the tracking id
     */
    public TrackingID getTrackingID() {
        return mTrackingID;
    }
    /**
     * Checks for tracking visibility for back end
     * @return boolean. True if tracking visibility is granted to Backe End
     */
    public boolean isTpVisible4BE() {
        return mIsTpVisibility4BE;
    }
    /**
     * Enable/disable tracking visibility for back end
     * @param enabled boolean. True if tracking visibility is granted to Backe End
     */
    public void setTpVisible4BE(boolean enabled) {
        mIsTpVisibility4BE = enabled;
    }

    /**
     * Returns TIBBR namespace required for data messages
     * 
     * @return TIBBR namespace required for data messages
     */
    public TibbrConfig getTibbrConfig() {
        return mTibbrConfig;
    }
    /**
     * Sets TIBBR namespace required for data messages
     * 
     * @param config TIBBR namespace required for data messages
     */
    public void setTibbrConfig(TibbrConfig config) {
    	mTibbrConfig = config;
    }
    
}
