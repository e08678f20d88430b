/*
 * Copies the message settings of a framework private-process message description into the plugin's
 * message-info type, whose fields are inherited from DefaultPrivateProcessMessageInfo. The
 * constructor reads each value once, so later changes to the source object are not seen. convert
 * applies the constructor to every value of a map, and toString renders the copied fields as
 * indented lines for logging.
 */
package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.plugin.ax.client.BCMessageInfo;
import com.tibco.plugin.ax.client.extension.DefaultPrivateProcessMessageInfo;

import java.util.Iterator;
import java.util.Map;

/**
 * BCMessageInfo implementation.
 */
public class BCMessageInfoImpl extends DefaultPrivateProcessMessageInfo
        implements BCMessageInfo {
    /**
     * Constructor.
     * 
     * @param mi
     *            IPrivProcMessageInfo instance.
     */
    public BCMessageInfoImpl(IPrivProcMessageInfo mi) {
        // A null source leaves every inherited field at the value the superclass gave it. The
        // object is still usable but carries no settings from the framework.
        if (mi == null)
            return;
        mName = mi.getName();
        mDispName = mi.getDisplayName();
        mIsFromBC = mi.isFromBC();
        mRVSubjectName = mi.getRVSubjectPartSuffixOnly();
        m_rvSuffix = mi.getRVSubjectPartSuffixOnly();
        mAEClassName = mi.getAEClassName();
        mMessageIDFieldName = mi.getMessageIDFieldName();
        mOperationIDFieldName = mi.getOperationIDFieldName();
        mPayloadFieldName = mi.getPayloadFieldName();
        mTextPayloadFieldName = mi.getTextPayloadFieldName();
        mBinaryPayloadFieldName = mi.getBinaryPayloadFieldName();
        mFileReferenceFieldName = mi.getFileReferenceFieldName();
        mProtocolNameFieldName = mi.getProtocolNameFieldName();
        mClosureFieldName = mi.getClosureFieldName();
    }

    /**
     * Converts a Map of IPrivProcMessageInfo objects to an array of
     * BCMessageInfo objects.
     * 
     * @param mi
     *            Map of IPrivProcMessageInfo objects.
     * @return BCMessageInfo[].
     */
    public static BCMessageInfo[] convert(Map mi) {
        // A null map gives a null result, while an empty map gives a zero-length array.
        if (mi == null)
            return null;
        BCMessageInfo[] rv = new BCMessageInfo[mi.size()];
        Iterator it = mi.values().iterator();
        // The loop runs once per map entry and advances the values iterator once per slot, so
        // array order follows the map's iteration order. For a three-entry map, slots 0, 1 and 2
        // get the first, second and third values.
        for (int i = 0; i < mi.size(); i++)
            rv[i] = new BCMessageInfoImpl((IPrivProcMessageInfo) it.next());
        return rv;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\t\tName=");
        sb.append(mName);
        sb.append("\n\t\tIs from BC Server=");
        sb.append(mIsFromBC);
        sb.append("\n\t\tRV subject name=");
        sb.append(mRVSubjectName);
        sb.append("\n\t\tRV subject suffix=");
        sb.append(m_rvSuffix);
        sb.append("\n\t\tAE class name=");
        sb.append(mAEClassName);
        sb.append("\n\t\tMessage ID field name=");
        sb.append(mMessageIDFieldName);
        sb.append("\n\t\tOperation ID field name=");
        sb.append(mOperationIDFieldName);
        sb.append("\n\t\tPayload field name=");
        sb.append(mPayloadFieldName);
        sb.append("\n\t\tProtocolName field name=");
        sb.append(mProtocolNameFieldName);
        sb.append("\n\t\tClosure field name=");
        sb.append(mClosureFieldName);
        return sb.toString();
    }
}
