/*
 * Adapts a framework operation description to the plugin's operation-info type by pairing it with
 * an OperationInfoExtension. Every protocol-specific answer is obtained by passing the wrapped
 * description to that extension. The pairing is fixed in the constructor, which refuses to build
 * an instance without an extension.
 */
package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.plugin.ax.client.BCOperationInfo;
import com.tibco.plugin.ax.client.BCParamInfo;
import com.tibco.plugin.ax.client.extension.OperationInfoExtension;

import java.util.List;

/**
 * BCOperationInfo implementation.
 */
public class BCOperationInfoImpl implements BCOperationInfo {
    /**
     * Constructor.
     * 
     * @param operationInfo
     *            IOperationInfo instance.
     * @param opInfoExt
     *            OperationInfoExtension instance.
     */
    public BCOperationInfoImpl(IOperationInfo operationInfo, OperationInfoExtension opInfoExt)
        throws Exception {
        mOperationInfo = operationInfo;
        // The extension is required because isNotify, getResponseTimeout and both parameter
        // lookups call it with no null check. The error message reads the operation ID, so
        // operationInfo must be non-null when this branch is taken.
        if (opInfoExt == null) {
            throw new Exception("Operation '" + operationInfo.getOperationId() + "' does not support required additional info");
        }
        mOperationInfoExtension = opInfoExt;
    }

    /**
     * @see BCOperationInfo#getOperationID()
     */
    public String getOperationID() {
        // After the constructor this field is non-null, so the plain framework operation ID is
        // used only if a subclass clears the protected field.
        if (mOperationInfoExtension != null)
            return mOperationInfoExtension.getOperationId(mOperationInfo);
        else
            return mOperationInfo.getOperationId();
    }

    /**
     * @see BCOperationInfo#getServingTPNames()
     */
    public List getServingTPNames() {
        // Always return null.
        return null;
    }

    /**
     * @see BCOperationInfo#isNotify()
     */
    public boolean isNotify() {
        return mOperationInfoExtension.isNotify(mOperationInfo);
    }

    /**
     * @see BCOperationInfo#getResponseTimeout()
     */
    public int getResponseTimeout() {
        return mOperationInfoExtension.getResponseTimeout(mOperationInfo);
    }

    /**
     * @see BCOperationInfo#getInputParamInfos()
     */
    public BCParamInfo[] getInputParamInfos() throws Exception {
        return mOperationInfoExtension.getInputParamInfos(mOperationInfo);
    }

    /**
     * @see BCOperationInfo#getOutputParamInfos()
     */
    public BCParamInfo[] getOutputParamInfos() throws Exception {
        return mOperationInfoExtension.getOutputParamInfos(mOperationInfo);
    }

    protected IOperationInfo mOperationInfo;

    protected OperationInfoExtension mOperationInfoExtension;
}
