/*
 * Describes one WSDL operation: its name, a type code, request and response actions, a SOAP action
 * and the repository operation info. It also carries direction and misc flags, which
 * PPWsdlGenerator reads while filling message infos. The action setters give unnamed actions the
 * names "request" or "response".
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;

class WsdlMutableOperation
{

    protected String mOperationName;
    protected IOperationInfo mOperationInfo;
    protected int mOperationType;
    protected WsdlMutableAction mRequestAction;
    protected WsdlMutableAction mResponseAction;
    protected String mSoapAction;

    /**
     * Type codes: 0 for notify, which has a request only; 1 for synchronous request-response; 2
     * for asynchronous request-response.
     */
    public static final int TYPE_NOTIFY = 0;
    public static final int TYPE_SYNC_RR = 1;
    public static final int TYPE_ASYNC_RR = 2;

    /* Direction indicator:
               - if the operation is coming from BC. the direction is reversed,
               - i.e. the partner is soliciting it
   */
    boolean mIsFromBC = false;
    /**
     * When true, setupAeBase takes the root name from the descriptor instead of from the
     * exporter's message infos.
     */
    boolean mIsMisc = false;

    public WsdlMutableOperation(String operationName, int operationType)
    {
        mOperationName = operationName;
        mOperationType = operationType;
    }

    public String getName()
    {
        return mOperationName;
    }

    public void setSoapAction(String action)
    {
        mSoapAction = action;
    }

    public String getSoapAction()
    {
        return mSoapAction;
    }

    public void setRequestAction(WsdlMutableAction requestAction)
    {
        // The default name is written into the passed action object itself.
        if (requestAction.getName() == null)
            requestAction.setName("request");
        mRequestAction = requestAction;
    }

    public WsdlMutableAction getRequestAction()
    {
        return mRequestAction;
    }

    public void setResponseAction(WsdlMutableAction responseAction)
    {
        if (responseAction.getName() == null)
            responseAction.setName("response");
        mResponseAction = responseAction;
    }

    public WsdlMutableAction getResponseAction()
    {
        return mResponseAction;
    }

    /**
     * The generator passes its solicit flag here. When it is true, setupAeBase and updateAeSchema
     * swap the in and out message infos.
     */
    public void setSolicitor(boolean dir)
    {
        mIsFromBC = dir;
    }

    public boolean isSolicitor()
    {
        return mIsFromBC;
    }

    public void setMiscMsg(boolean misc)
    {
        mIsMisc = misc;
    }

    public boolean isMiscMsg()
    {
        return mIsMisc;
    }

    public IOperationInfo getOperationInfo()
    {
        return mOperationInfo;
    }

    public void setOperationInfo(IOperationInfo msgInfo)
    {
        mOperationInfo = msgInfo;
    }

}
