package com.tibco.ax.fw.runtime.poller.resend;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.IResendData;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.Serializable;

/**
 * One message queued for resend, plus fields the poller copies in from the stored entry (user
 * name, bin index, scheduler action). Changing serialVersionUID makes previously serialized
 * instances unreadable under Java serialization.
 */
public class ResendData implements IResendData, Serializable
{

    static final long serialVersionUID = 5466162872010169412L;
    private String mParentTransactionID;
    private String mProtocolName;
    private String mInteractionType;
    private String mTransportType;
    private Object mData;
    private Long mResendID;
    private String mResendState;
    private String mUsername;
    private Long mBinIndex;
    /**
     * Package-private, unlike the other fields. Because setSchedulerAction ignores null, it cannot
     * be reset to null once set.
     */
    String mSchedulerAction;

    private Object mAuxData;
    private IDecision mSmartIdInfo;

    /**
     * Set only when the constructor receives a MessageContext. There is no setter.
     */
    private boolean isSoap = false;
    
    /**
     * Set only from a MessageContext that carries private-process message info. There is no
     * setter, so otherwise it stays null.
     */
    private String mPPMsgName;

    /**
     * Default constructor
     * 
     */
    public ResendData()
    {
    }

    /**
     * constructor with protocol and interaction type
     * 
     * @param protocolName
     *            Protocol name
     * @param iType
     *            Interaction type
     */
    public ResendData(String protocolName, String iType)
    {
        // Every constructor chains down to ResendData(Object, String, Object, String).
        this(protocolName, iType, null);
    }

    /**
     * constructor with MessageContext and interaction type
     * 
     * @param ctx
     *            MessageContext
     * @param iType
     *            Interaction type
     */
    public ResendData(Object ctx, String iType)
    {
        this(ctx, iType, null);
    }

    /**
     * constructor with protocol, interaction type and data
     * 
     * @param protocolName
     *            Protocol name
     * @param iType
     *            Interaction type
     * @param data
     *            Message
     */
    public ResendData(String protocolName, String iType, Object data)
    {
        this(protocolName, iType, data, null);
    }

    /**
     * constructor with MessageContext, interaction type and data
     * 
     * @param ctx
     *            MessageContext
     * @param iType
     *            Interaction type
     * @param data
     *            Message
     */
    public ResendData(Object ctx, String iType, Object data)
    {
        this(ctx, iType, data, null);
    }

    /**
     * constructor with protocol, interactiontype, data and transport type
     * 
     * @param protocolName
     *            Protocol name
     * @param iType
     *            Interaction type
     * @param data
     *            Message
     * @param transportType
     *            Transport Type
     */
    public ResendData(String protocolName, String iType, Object data, String transportType)
    {
        // The cast to Object selects the Object overload. Without it this constructor would call
        // itself.
        this((Object) protocolName, iType, data, transportType);
    }

    /**
     * constructor with MessageContext, interactiontype, data and transport type
     * 
     * @param ctx
     *            MessageContext
     * @param iType
     *            Interaction type
     * @param data
     *            Message
     * @param transportType
     *            Transport Type
     */
    public ResendData(Object ctx, String iType, Object data, String transportType)
    {
        // A MessageContext supplies the protocol name, the SOAP-over-JMS flag and the
        // private-process message name. A String is taken as the protocol name. Any other value,
        // including null, leaves the protocol name null and isSoap false.
        if (ctx instanceof MessageContext)
        {
            MessageContext context = (MessageContext) ctx;

            this.isSoap = context.isSoapJms();
            mProtocolName = context.getProtocolName();
            
            // Store the private process message name, if any
            IPrivProcMessageInfo info = context.getPPMsgInfo();
            if(info != null)
            {
                mPPMsgName = info.getName();
            }
        }
        else if (ctx instanceof String)
        {
            mProtocolName = (String) ctx;
        }

        mInteractionType = iType;
        mData = data;
        mTransportType = transportType;
        mSchedulerAction = null;
    }

    /**
     * @param auxData
     *            The auxData to set.
     */
    public void setAuxData(Object auxData)
    {
        mAuxData = auxData;
    }

    /**
     * @return whether message is soap jms message
     */
    public boolean isSoap()
    {
        return isSoap;
    }
    /**
     * @return Returns the auxData.
     */
    public Object getAuxData()
    {
        return mAuxData;
    }

    public void setParentID(String parentTID)
    {
        mParentTransactionID = parentTID;
    }

    public String getParentID()
    {
        return mParentTransactionID;
    }

    public void setProtocolName(String protocolName)
    {
        mProtocolName = protocolName;
    }

    /**
     * @return protocol name
     */
    public String getProtocolName()
    {
        return mProtocolName;
    }

    public void setInteractionType(String iType)
    {
        mInteractionType = iType;
    }

    /**
     * @return interactionType
     */
    public String getInteractionType()
    {
        return mInteractionType;
    }

    public void setTransportType(String transportType)
    {
        mTransportType = transportType;
    }

    /**
     * @return the Transport Type
     */
    public String getTransportType()
    {
        return mTransportType;
    }

    public void setData(Object data)
    {
        mData = data;
    }

    /**
     * @return data
     */
    public Object getData()
    {
        return mData;
    }

    /**
     * True for any non-null data, including an empty stream.
     */
    public boolean hasData()
    {
        return (mData != null);
    }

    public void setResendID(Long id)
    {
        mResendID = id;
    }

    /**
     * @return resend ID
     */
    public Long getResendID()
    {
        return mResendID;
    }

    /**
     * @return IDecision SMARTID decision
     */
    public IDecision getSmartDecision()
    {
        return mSmartIdInfo;
    }

    /**
     * @param d
     *            IDecision SMARTID decision
     */
    public void setSmartDecision(IDecision d)
    {
        mSmartIdInfo = d;
    }
    
    public String getPPMsgName()
    {
        return mPPMsgName;
    }

    public String getResendState()
    {
        return mResendState;
    }

    public void setResendState(String resendState)
    {
        this.mResendState = resendState;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public void setUsername(String username)
    {
        this.mUsername = username;
    }

    public void setBinIndex(Long binindex)
    {
        this.mBinIndex = binindex;
    }

    public Long getBinIndex()
    {
        return mBinIndex;
    }

    /**
     * get the value for the scheduler action during resend
     * 
     * @return scheduler action to be performed during resend
     */
    public String getSchedulerAction()
    {
        return mSchedulerAction;
    }

    /**
     * sets the value for the scheduler action during resend
     * 
     * @param schedulerAction
     *            scheduler action to be performed during resend
     */
    public void setSchedulerAction(String schedulerAction)
    {
        // Null is ignored and the earlier value kept. ResendPoller passes the stored entry's value
        // straight in, so a null there leaves the field as it was.
        if (null != schedulerAction)
        {
            mSchedulerAction = schedulerAction;
        }
    }
}
