/*
 * Exposes one protocol standard, given as a framework protocol grammar, through the plugin's
 * protocol-info type. The constructor builds a default protocol extension bound to the grammar and
 * the installation's repository, then keeps its three parts. The protocol-info part serves
 * operation-ID lists and lookups, the operation-info part wraps operations, and the
 * private-process part supplies message descriptions. When the extension cannot be built, those
 * parts stay null, the ID lists come back empty and operation lookup returns null. The built
 * extension is also cached in mProtocolExtension, which getProtocolExtension and
 * getAeSchemaXSDAsBytes share.
 */
package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.plugin.ax.client.BCInstallationInfo;
import com.tibco.plugin.ax.client.BCMessageInfo;
import com.tibco.plugin.ax.client.BCOperationInfo;
import com.tibco.plugin.ax.client.BCProtocolInfo;
import com.tibco.plugin.ax.client.extension.DefaultProtocolExtension;
import com.tibco.plugin.ax.client.extension.OperationInfoExtension;
import com.tibco.plugin.ax.client.extension.PrivateProcessInfo;
import com.tibco.plugin.ax.client.extension.ProtocolExtension;
import com.tibco.plugin.ax.client.extension.ProtocolInfoExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * BCProtocolInfo implementation.
 */
public class BCProtocolInfoImpl implements BCProtocolInfo {
    /**
     * Constructor.
     * 
     * @param installationInfo
     *            BCInstallationInfo instance.
     * @param standardInfo
     *            IProtocolGrammar instance.
     */
    public BCProtocolInfoImpl(BCInstallationInfo installationInfo,
            IProtocolGrammar standardInfo) {
        mInstallationInfo = installationInfo;
        mStandardInfo = standardInfo;
        // standardInfo must be non-null, because its name is read at once and kept as the protocol
        // name.
        mStandardName = mStandardInfo.getName();

        // deduceProtocolExtension reads mInstallationInfo, so that assignment must come first. The
        // call also stores the extension in the shared cache.
        ProtocolExtension ex = deduceProtocolExtension(mStandardInfo);
        if (ex != null) {// if not, then it will be a generic standard
            m_protocolInfoExt = ex.getProtocolInfoExtension();
            mPrivateProcessInfo = ex.getPrivateProcessInfo();
            mOperationInfoExtension = ex.getOperationInfoExtension();
        }
    }

    /**
     * @see BCProtocolInfo#getProtocolName()
     */
    public String getProtocolName() {
        return mStandardName;
    }

    /**
     * @see BCProtocolInfo#isExtensionSupported()
     */
    public boolean isExtensionSupported() {
        // Support is judged only by the operation-info part, which is the one BCOperationInfoImpl
        // insists on.
        if (mOperationInfoExtension != null)
            return true;
        return false;
    }

    /**
     * @see BCProtocolInfo#getOperationIDs()
     */
    public List getOperationIDs() throws Exception {
       // When there is no protocol-info part, a fresh empty list is returned on each call, so a
       // caller changing it affects nothing here.
       return ( m_protocolInfoExt != null )
           ? m_protocolInfoExt.getOperationIDs()
           : new ArrayList();
    }

    /**
     * @see BCProtocolInfo#getOperationIDsHostServe()
     */
    public List getOperationIDsHostServe() throws Exception {
       return ( m_protocolInfoExt != null )
           ? m_protocolInfoExt.getOperationIDsHostServe()
           : new ArrayList();
    }

    /**
     * @see BCProtocolInfo#getOperationIDsHostCanInvoke()
     */
    public List getOperationIDsHostCanInvoke() throws Exception {
       return ( m_protocolInfoExt != null )
           ? m_protocolInfoExt.getOperationIDsHostCanInvoke()
           : new ArrayList();
    }

    /**
     * @see BCProtocolInfo#getOperationInfo(String)
     */
    public BCOperationInfo getOperationInfo(String operationID) throws Exception {
        IOperationInfo op = null;

        // Checking support first keeps a null extension away from the BCOperationInfoImpl
        // constructor, which would throw. When the lookup yields null, the method returns null
        // instead of wrapping it.
        if (isExtensionSupported()) {
            op = ( m_protocolInfoExt != null )
                ? m_protocolInfoExt.getOperationInfo(operationID)
                : null;
        }
        return op != null ? new BCOperationInfoImpl(op, mOperationInfoExtension)
                : null;
    }

    /**
     * @see BCProtocolInfo#getInitiatorRequestMessageInfo()
     */
    public BCMessageInfo getInitiatorRequestMessageInfo() {
        // Each call builds a new wrapper from the private-process part kept by the constructor,
        // and a null description maps to null.
        IPrivProcMessageInfo ppmi = mPrivateProcessInfo.getInitiatorRequestMessageInfo();
        return ppmi == null ? null : new BCMessageInfoImpl(ppmi);
    }

    /**
     * @see BCProtocolInfo#getInitiatorResponseMessageInfo()
     */
    public BCMessageInfo getInitiatorResponseMessageInfo() {
        IPrivProcMessageInfo ppmi = mPrivateProcessInfo.getInitiatorResponseMessageInfo();
        return ppmi == null ? null : new BCMessageInfoImpl(ppmi);
    }

    /**
     * @see BCProtocolInfo#getResponderRequestMessageInfo()
     */
    public BCMessageInfo getResponderRequestMessageInfo() {
        IPrivProcMessageInfo ppmi = mPrivateProcessInfo.getResponderRequestMessageInfo();
        return ppmi == null ? null : new BCMessageInfoImpl(ppmi);
    }

    /**
     * @see BCProtocolInfo#getResponderResponseMessageInfo()
     */
    public BCMessageInfo getResponderResponseMessageInfo() {
        IPrivProcMessageInfo ppmi = mPrivateProcessInfo.getResponderResponseMessageInfo();
        return ppmi == null ? null : new BCMessageInfoImpl(ppmi);
    }

    /**
     * @see BCProtocolInfo#getBaseMessageInfos()
     */
    public BCMessageInfo[] getBaseMessageInfos() {
        // Both message maps go through BCMessageInfoImpl.convert, so a null map from the
        // private-process part yields a null array.
        return BCMessageInfoImpl.convert(mPrivateProcessInfo
                .getBaseMessageInfos());
    }

    /**
     * @see BCProtocolInfo#getAdditionalMessageInfos()
     */
    public BCMessageInfo[] getAdditionalMessageInfos() {
        return BCMessageInfoImpl.convert(mPrivateProcessInfo
                .getAdditionalMessageInfos());
    }

    /**
     * @see BCProtocolInfo#getAeSchemaXSDAsBytes()
     */
    public byte[] getAeSchemaXSDAsBytes() {
        // A new extension is built on every call, and deduceProtocolExtension also replaces the
        // cached mProtocolExtension with it.
        ProtocolExtension ex = deduceProtocolExtension(mStandardInfo);
        return (ex!= null) ? ex.getAeSchemaBytes(): null;
    }

    /**
     * Any exception while building or configuring the default extension is swallowed and reported
     * as null. The constructor then keeps no extension parts.
     */
    private ProtocolExtension deduceProtocolExtension(IProtocolGrammar pg) {
        try {
            ProtocolExtension ext = new DefaultProtocolExtension();
            ext.setProtocolGrammar(pg);
            ext.setConfigManager(mInstallationInfo.getRepository());
            mProtocolExtension = ext;
            return ext;
        } catch (Exception e) {
            return null;
        }
    }

    public ProtocolExtension getProtocolExtension(String extensionClass,
            IProtocolGrammar ipg) {
        // Get from cache if it is already created. Creating it
        // again with the required values will not work.
        if (null != mProtocolExtension) {
            // The constructor fills this cache whenever the default extension could be built. In
            // that case both arguments are ignored and that extension is returned without being
            // configured again.
            return mProtocolExtension;
        }
        // A null or empty class name selects the default extension without any class loading.
        if (extensionClass == null || extensionClass.length() == 0) {
            mProtocolExtension = new DefaultProtocolExtension();
        } else {
            try {
                Class cl = null;
                try {
                    // The class is resolved through this class's own loader, so the extension
                    // class must be visible to it. A missing class becomes a plain
                    // RuntimeException and any other load failure a B2BRuntimeException, and both
                    // fall through to the outer catch.
                    cl = this.getClass().getClassLoader().loadClass(extensionClass);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException("WARNING: Cannot find ProtocolExtension class: "
                            + extensionClass);
                } catch (Exception e) {
                    throw new B2BRuntimeException(
                            "WARNING: Found ProtocolExtension class, but failed to load: "
                                    + extensionClass + ".", e);
                }
                try {
                    Object o = cl.newInstance();
                    // A class that is not a ProtocolExtension raises a RuntimeException here. The
                    // catch just below rewraps it as a B2BRuntimeException that speaks of
                    // newInstance.
                    if ((o == null) || (! (o instanceof ProtocolExtension))) {
                        throw new RuntimeException(
                                "WARNING: ProtocolExtension class getInstance() returns wrong type or value (ProtocolExtension expected): "
                                        + o.getClass().getName());
                    } else {
                        mProtocolExtension = (ProtocolExtension) o;
                   }
                } catch (Exception e) {
                    throw new B2BRuntimeException("WARNING: Found ProtocolExtension class, but fail to newInstance() on: "
                            + extensionClass + ". ", e);
                }
            } catch (Exception ex) {
                // print message and move on..
                System.err.println(ex.getMessage());
                // Every failure on the loading path ends here: the message goes to standard error
                // and the default extension is used, so a bad class name does not make this method
                // throw.
                System.err.println("Using the generic protocol extension instead");
                mProtocolExtension = new DefaultProtocolExtension();
            }
        }
        // Only a newly created extension reaches this point. It is configured with the grammar
        // argument, not mStandardInfo, together with the installation's repository.
        mProtocolExtension.setProtocolGrammar(ipg);
        mProtocolExtension.setConfigManager(this.mInstallationInfo.getRepository());
        return mProtocolExtension;
    }

    protected BCInstallationInfo mInstallationInfo;

    protected IProtocolGrammar mStandardInfo;

    protected String mStandardName;

    protected OperationInfoExtension mOperationInfoExtension;
    protected PrivateProcessInfo mPrivateProcessInfo;

    protected List mOperationIDs;

    /**
     * Shared cache written by both deduceProtocolExtension and getProtocolExtension; whichever
     * runs last decides its value.
     */
    protected ProtocolExtension mProtocolExtension;
    protected ProtocolInfoExtension m_protocolInfoExt;
}
