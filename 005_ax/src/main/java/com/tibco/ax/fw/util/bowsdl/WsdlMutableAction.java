/*
 * Holds one direction of a WSDL operation, either the request or the response: the action name,
 * the header and body schema root names, the schema files, and the descriptor of the operation it
 * belongs to. getMessageInfo chooses between the descriptor's in and out message infos from this
 * action's direction and whether the operation is solicited.
 */
package com.tibco.ax.fw.util.bowsdl;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;

class WsdlMutableAction
{

    protected String mActionName;
    protected boolean mValidateMessage;
    /**
     * Defaults to true, so the no-argument constructor makes a request action.
     */
    protected boolean mIsRequest = true;
    protected OperationDescriptor mOp;
    protected String mHeaderSchemaRootName;
    protected String mBodySchemaRootName;
    protected IUploadedFile headerSchema;
    protected IUploadedFile bodySchema;

    public WsdlMutableAction()
    {
        mValidateMessage = false;
    }

    public WsdlMutableAction(boolean request)
    {
        mValidateMessage = false;
        mIsRequest = request;
    }

    public void setName(String name)
    {
        mActionName = name;
    }

    public String getName()
    {
        return mActionName;
    }

    public void setHeaderSchemaRootname(String rootName)
    {
        mHeaderSchemaRootName = rootName;
    }

    public String getHeaderSchemaRootname()
    {
        return mHeaderSchemaRootName;
    }

    public void setBodySchemaRootname(String rootName)
    {
        mBodySchemaRootName = rootName;
    }

    public String getBodySchemaRootname()
    {
        return mBodySchemaRootName;
    }

    public IUploadedFile getHeaderSchema()
    {
        return headerSchema;
    }

    public void setHeaderSchema(IUploadedFile headerSchema)
    {
        this.headerSchema = headerSchema;
    }

    public IUploadedFile getBodySchema()
    {
        return bodySchema;
    }

    public void setBodySchema(IUploadedFile bodySchema)
    {
        this.bodySchema = bodySchema;
    }

    public void setValidateMessage(boolean mValidateMessage)
    {
        this.mValidateMessage = mValidateMessage;
    }

    public boolean isRequestAction()
    {
        return mIsRequest;
    }

    /**
     * Example: a request action in a solicited operation gets the out info, and in a non-solicited
     * operation the in info. setOpDesc must be called first, because mOp is read without a check.
     */
    public IPrivProcMessageInfo getMessageInfo(boolean solicit)
    {
        IPrivProcMessageInfo info = null;
        if (solicit) {
            if (mIsRequest)
                info = mOp.getMessageInfoOut();
            else
                info = mOp.getMessageInfoIn();
        } else {
            if (mIsRequest)
                info = mOp.getMessageInfoIn();
            else
                info = mOp.getMessageInfoOut();
        }
        return info;
    }

    public void setOpDesc(OperationDescriptor desc)
    {
        mOp = desc;
    }

}
