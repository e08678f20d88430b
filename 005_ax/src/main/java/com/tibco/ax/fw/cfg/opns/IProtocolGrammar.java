/*
 * Protocol grammar supplied by a plugin: it bundles the metadata for settings, bindings, node and
 * transaction types, log fields and scheduled transmission, and owns the interface directory tree
 * of operations rooted at getRootDir. Operations are reached by path, one at a time or as
 * path-to-leaf maps. Auxiliary records, private process message infos and the AE schema are kept
 * on the grammar too, and its properties and AE schema are loaded from input streams.
 */
package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IXsiTypeDef;

import java.io.InputStream;
import java.util.Map;

public interface IProtocolGrammar extends IContextItem {
    public IXsiTypeDef getTypeDefByName(String name);

    public void setActivated(boolean yn);

    public boolean isActivated();

    public IPluginInfo getPlugin();

    /**
     * Tests if the given transport is supported by this grammar.
     */
    public boolean isTransportSupported(BCTransportType transport);

    public boolean isBindable();

    public IProtocolSettingsMeta getProtocolSettingsMeta();

    public IHostBindingsMeta getHostBindingsMeta();

    public IPartnerBindingsMeta getPartnerBindingsMeta();

    public INodeTypesGroupMeta getNodeTypesMeta();

    public ITransactionTypesGroupMeta getTransactionTypesMeta();

    public IAuditLogFldsMeta getAuditLogFldsMeta();

    public INrLogFldsMeta getNrLogFldsMeta();

    public IMsgQueueLogFldsMeta getMsgQueueLogFldsMeta();

    public IResendLogFldsMeta getResendLogFldsMeta();

    public ISchdTransmissionMeta getSchdTransmissionMeta();

    public Map getSetofPollers();

    public IInterfaceDir getRootDir();

    /* Map of <path:leaf> pairs */
    public Map getInterfaces();

    /* Map of <path:leaf> pairs */
    public Map getInterfaces(boolean activeOnly);

    /**
     * General component lookup by path; the next method returns the typed operation for a path.
     */
    public IInterfaceComponent getInterfaceComponentByPath(String path);

    public IOperationInfo getOperationByPath(String path);

    public IFileTransport getOutboundFilePoller();    

    public Map getAuxiliaryInfos();

    /**
     * Adds and returns a new auxiliary record; the two remove methods drop one by object or by
     * name.
     */
    public IGrammarAuxInfo addAuxInfo();

    public void removeAuxInfo(IGrammarAuxInfo auxInfo);

    public void removeAuxInfoByName(String name);

    // Grammar properties file.
    public void saveOrUpdateGrammar(InputStream grammarData,
        boolean fullOverrideProps);

    public void saveAeSchema(InputStream aeSchemaInputStream);

    /**
     * IPrivProcMessageInfo defines the baseline constants INIT_REQ, INIT_RSP, RESP_REQ and
     * RESP_RSP.
     */
    public IPrivProcMessageInfo getPrivProcBaselineMsgInfoByName(String name);

    public Map getPrivProcMsgInfos();

    public Map getPrivProcBaselineMsgInfos();

    public Map getPrivProcMiscMsgInfos();

    public byte[] getAeSchemaBytes();

    public String getAeSchema(boolean fill, boolean complex);

    public IAncillaryOInfo getAncillaryInfo();

    /**
     * Given an operation, this returns that operation's IOInfo, while the no-argument overload
     * returns the grammar-wide IAncillaryOInfo property names.
     */
    public IOInfo getAncillaryInfo(IOperationInfo oi);

    /**
     * Returns a map [Name, DisplayName] of suitable Smart ancillary fields
     * for this protocol grammar.
     */
    public Map getSmartRouteAncillaryFields();

    public boolean existsOperation(String path);    
    
    public String getTemplateInterfaces();
}
