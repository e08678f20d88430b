package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IOperationBinding;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.security.Cert;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * Read-side view of one repository's configuration. Most lookups are keyed by a pair of
 * participants and, where an operation matters, its id. Map results are raw types; the element
 * types in the inline comments are the intended ones. Wherever a domainType is accepted, null
 * means unspecified. Several checks return only a boolean, and canTransact alone reports why a
 * transaction is refused, through the StringBuffer it is given. getEncryptDigsigForEZComm returns
 * exactly two flags: encryption first, then digital signature. The resolve*AsReceiver and
 * resolve*AsInvoker pairs differ only in the role the sender and receiver play. Each
 * single-property resolve method has an all-properties counterpart returning a name-to-value map.
 */
public interface IConfigReader 
{
    /**
     * Return the repository instance that is associated with the reader.
     * This should be used only by an extension layer to get access to
     * <code>IS*</code> config-store.  
     */
    IRepository repo();
    
    /**
     * Find all Participants with the domain-id.
     * 
     * @param domainId
     * @param domainType if unspecified, specify as null
     * @param jPaymentsCtx either JPAYMENTS_SENDER or JPAYMENTS_RECEIVER. Specify null if this is
     * used in non-jpayments context...
     * @return
     * 
     */
    IParticipant[] getParticipantsByDomainId(String 	domainId,
    										 String 	domainType,
    										 String		jPaymentsCtx);
    
    /**
     * Find Participants who matches the specified name and profile type.
     * 
     * @param participantName
     * @param profileType
     * @return
     */
    IParticipant[] getParticipantsByName(String participantName, String profileType);
    
    /**
     * Get the prefix {for auto-generated names} associated with this installation.
     */
    String getInstallationPrefix();
    
    String getInstallationName();
    
    /**
     * Return information about this installation.
     * 
     */
	IServerInfo getInstallation();
	
	/**
	 * Return information about the specific plugin.
	 * 
	 * @param name identifier for the plugin.
	 */
	IPluginInfo getPlugin(String name);
	
	/**
	 * Create a version string of the specified plugin.
	 * 
	 * @param name identifier for the plugin.
	 */
	String getPluginVersionAsString(String name);
    
    /**
     * Interface components are stored under a hierarchy, whose path is like,
     * A/B/C/.../name.
     * 
     * @param path the component's path
     * @return object permitting access of configurations of this type.
     */
	IInterfaceComponent getInterfaceComponentByPath(String path);
	
    /**
     * Get info about the operation folder with the given location.
     * 
     * Interface-directories are stored under a hierarchy, whose path is like,
     * A/B/C/.../name.
     * 
     * @param path the folder's path
     * @return object permitting access of configurations of this type.
     */
    IInterfaceDir getInterfaceDirByPath(String path);
    
    /**
     * Get details for the specified proxy-server.
     * 
     * @param type
     */
	IProxyInfo getProxy(BCProxyType type);
	
	/**
	 * Get details for the specified proxy-server of the partner.
	 * 
	 * @param participant
	 * @param type
	 * @return
	 */
	IProxyInfo getProxyByPartner(IParticipant participant, BCProxyType type);
	
	/**
	 * Get information about a defined DB mapping.
	 * 
	 * @param dbtype the configured db-type.
	 */
	IDBMapping getDBMapByName(String dbtype);
	
	/**************************************************************************
	 * See if task-scheduler feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isTaskSchedulerEnabled();
	
	/**
	 * Get the current polling interval for the task-scheduler.
	 */
	int getTaskSchedulerPollingInterval();
	
	/**************************************************************************
	 * See if mdn-monitoring-alerting feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isMDNEnabled();
	
	/**
	 * Get the current polling interval for the mdn-alerter.
	 */
	int getMDNPollingInterval();
	
	/**************************************************************************
	 * See if the txn-terminator feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isTxTerminateEnabled();
	
	/**
	 * Get the current polling interval for the txn-terminator.
	 */
	int getTxTerminatePollingInterval();
	
	/**************************************************************************
	 * See if resend-alerter feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isResendEnabled();
	
	/**
	 * Get the current polling interval for the resend-alerter.
	 */
	int getResendPollingInterval();
	
	/**************************************************************************
	 * See if the hibernation feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isHibernationEnabled();
	
	/**
	 * Get the current polling interval for the hibernator.
	 */
	int getHibernationPollingInterval();
	
	/**************************************************************************
	 * See if credential-alerter feature is currently enabled.
	 * 
	 * @return true if it is enabled, otherwise false!
	 */
	boolean isAlerterEnabled();
	
	/**
	 * Get the current polling interval for the credential-alerter.
	 */
	int getAlerterPollingInterval();
	
	/**
	 * Get all trusted CAs - for SSL-server.
	 */
	Cert[] getTrustedCAs();
	
	/**
	 * Get all certificates - for SSL-client.
	 */
	X509Certificate[] getTrustedCertificates();
	
	/**
	 * The grammar associated the plug-in.
	 */
	IProtocolGrammar getGrammar();
	
    /**
     * Information about the plug-in.
     */
    IPluginInfo getPlugin();
    
    /**
     * Set the plug-info of the associated plug-in.
     * 
     * @param info the plug-in information
     * @param version the version of the plug-in
     */
    void setPlugin(IPluginInfo info, String version);
    
    /**
     * Get a list of all operations.
     */
    String[] getAllOperationIds();
    
    /**
     * Get configuration about the non-grammar-specific part of the
     * operation config.
     * 
     * @param id the GUID of the operation.
     */
    IOperationInfo getOperationById(String id);
    
    /**
     * See if the specified participants have an agreement that allows the
     * specified operation.
     * 
     * @param from the from participant
     * @param sender the other participant
     * @param opnId the operation identifier
     * @param reason receives the reason when not allowed
     */
    boolean canTransact(IParticipant from, IParticipant sender, String opnId, StringBuffer reason);
    
    /**
     * See if the invoker is allowed to invoke operation, opnId, on the 
     * target...
     * 
     * @param invoker the invoker
     * @param target the target
     * @param opnId the operation identifier.
     */
    boolean canInvoke(IParticipant invoker, IParticipant target, String opnId);
    
    /**
     * Validate the certificates presented over HTTPS against the trusted CAs.
     * 
	 * @param rcv target that's receiving this request
	 * @param in array used for HTTPS X509 trust validation
     */
	boolean isValidHttpsCA(IParticipant rcv, X509Certificate[] in);
	
	/**
	 * See if the rcv can accept request from a from using the specified transport.
	 *  
	 * @param rcv
	 * @param from
	 * @param transport
	 */
	boolean canReceiveFrom(IParticipant rcv, IParticipant from, BCTransportType transport);
    
	/**
	 * Find the destination description information for outbound
	 * transport calls.
	 * 
	 * @param from the sender
	 * @param to the target/receiver
	 * @param opnId the operation
	 */
    IChannelInfo resolveDestination(IParticipant from, IParticipant to, String opnId);
    
    /**
     * Get the default {i.e, the host} participant.
     */
    IParticipant getDefaultHost();
    
    /**
     * Find participant using the profile/partner name.
     * 
     * @param name
     */
    IParticipant getProfileByName(String name);
    
    /**
     * Get a profile that matches the domain-id with the participant's profile.
     *
     * @param domainId
     * @param domainType If unspecified, specify as null
	 */
    IParticipant getParticipantByDomainId(String domainId, String domainType);
    
    /**
     * Get the default domainId that is associated with the participant.
     */
    IDomainId getDefaultDomainId(IParticipant participant);
    
    /**
     * Validate the domainId that is passed, is an associated of the participant.
     * 
     * @param part
     * @param domainId
     * @param domainType If unspecified, specify as null
     */
    boolean isValidDomainId(IParticipant part, String domainId, String domainType);
    
    /**
     * Get the operation binding as invoker.
     * 
     * @param from
     * @param to
     * @param opId the operation id
     */
    IOperationBinding getBindingAsInvoker(IParticipant from, IParticipant to, String opId);
    
    /**
     * Get the protocol properties.
     * 
     * @param protocol the official protocol name.
     */
    Map/*<String,IPropertyValue>*/ getProtocolProperties(String protocol);
    
    /**
     * @param binding details about the operation
     */
    Map/*<String,IPropertyValue>*/ getOperationProperties(IOperationBinding binding);
    
    /**
     * @param binding details about the operation
     * @param action name of the action for which the properties need to be resolved.
     */
    Map/*<String,IPropertyValue>*/ getActionProperties(IOperationBinding binding,
    												   String action);
    
    /**
     * Resolve signer info
     * 
     * @param binding details about the operation
     */
    ISigningInfo getSigner(IOperationBinding binding);
    
    /**
     * Resolve verifier info
     * 
     * @param binding details about the operation
     */
    ISigningInfo getVerifier(IOperationBinding binding);
    
    /**
     * Resolve Encrypter info
     * 
     * @param binding details about the operation
     */
    IEncryptionInfo getEncrypter(IOperationBinding binding);
    
    /**
     * Resolve Decrypter info
     * 
     * @param binding details about the operation
     */
    IEncryptionInfo getDecrypter(IOperationBinding binding);
    
    /**
     * Retrieve scheduled transmission info on outbound.
     * 
     * @param from
     * @param to 
     */
    ISchdTransmissionsInfo getSchds(IParticipant from, IParticipant to);
    
    /**
     * Get the participant profile binding between two profiles.
     * 
     * @param from the initiating participant
     * @param rcv the receiving participant 
     */
    IProtocolBinding getProtocolBinding(IParticipant from,
    									IParticipant rcv);
    
    /**
     * Resolve a protocol grammar from an email moniker.
     *  
     * @param moniker the moniker
     */
    IProtocolGrammar getProtocolFromEmailMoniker(String moniker);
    
    /**
     * Resolve a participant from an email moniker.
     *                  
     * @param moniker the moniker
     */
    IParticipant getParticipantFromEmailMoniker(String moniker);
    
    /**
     * Resolve an outbound file-poller location to a protocol grammar.
     * 
     * @param loc the local location
     */
    IProtocolGrammar getProtocolFromOBFilePollerDir(String loc);
    
    /**
     * Get the participant profile binding for a reply operation.
     * 
     * @param initiatingOpnId the operation-id of the initiating operation
     * @param opnId the operation-id of the reply operation
     * @param replyFromPath
     * @param reply the participants
     */
    IProtocolBinding getProtocolBinding(String initiatingOpnId,
    									String opnId,
    									String replyFromPath,
    									IParticipant[] reply );

    /**
     * Get the participant profile binding via the AS2 identities and the hint in the sender's
     * email address.
     * 
     * @param as2To AS2 domain identity "to"
     * @param as2From AS2 domain identity "from"
     * @param fromEmail email address of sender
     * @param reply the participants
     * @return {@link IProtocolBinding}
     */
    IProtocolBinding getProtocolBindingViaEmailHint(
		String as2To,
		String as2From,
		String fromEmail,
        IParticipant[] reply);
    
    /**
     * Get a list of bindings for the specified receiver 
     * and the operation.
     * 
     * @param from
     * @param rcv
     * @param opnId
     */
    IProtocolBindingView[] getProtocolBindingViews(IParticipant from, IParticipant rcv, String opnId);
    
    /**
     * Similar to {@link IConfigReader#getProtocolBindingViews(IParticipant, IParticipant, String)} except
     * this yields a single binding.
     * 
     * @param from
     * @param rcv
     * @param opnId
     */
    IProtocolBindingView getProtocolBindingView(IParticipant from, IParticipant rcv, String opnId);
    
    /**
     * Get the RUNTIME db mapping 
     */
    IDBMapping getRuntimeJdbcInfo();
    
    /**
     * Get the AUDIT db mapping 
     */
    IDBMapping getAuditJdbcInfo();
    
    /**
     * Get the NR db mapping 
     */
    IDBMapping getNRJdbcInfo();
    
    /**
     * Get the inbound FTP/GET polling configuration.
     */
    IFtpTransport getServerInboundFtpGet();
    
    /**
     * Get the inbound FTPS/GET polling configuration.
     */
    IFtpsTransport getServerInboundFtpsGet();
    
    /**
     * Get the inbound file-poller configuration.
     */
    IFileTransport getServerInboundFilePoller();

    /**
     * Get a list of inbound Ftp-poller configs.
     * 
     * @param name	the poller's name
     */
    List getListOfFtpPollerConfigs(String name);
    
    /**
     * Get the outbound file-poller configuration.
     */
    IFileTransport getOutboundFilePoller(String name);
    
    /**
     * Verify that an operation is valid.
     * 
     * @param id the operation ID
     */
    boolean doesThisOperationExist(String id);
    
    /************************************************************************************************
     * Resolution support for B2B Partner properties
     ********************************************************************************************/
    
    /**
     * Resolve the partner property {in the B2B context, overriding system default}
     * 
     * @param from the sender
     * @param to the receiver
     * @param name the property name 
     */	
    IPropertyValue resolvePartnerProperty(IParticipant from, IParticipant to, String name);

    /**
     * Resolve all partner properties {in the B2B context, overriding system default}
     * 
     * @param from the sender
     * @param to the receiver
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */	
    Map/*<String,IPropertyValue>*/ resolvePartnerProperties(IParticipant from, IParticipant to);
    
    /**
     * Resolve the host property {in the B2B context, overriding system default}
     * 
     * @param from the sender
     * @param to the receiver
     * @param name the property name 
     */	
    IPropertyValue resolveHostProperty(IParticipant from, IParticipant to, String name);

    /**
     * Resolve all host properties {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */
	public Map/*<String,IPropertyValue>*/ resolveHostProperties(IParticipant sender, IParticipant receiver);

    /**
     * Resolve all operation properties {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param operation the operation-id
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */
    public Map/*<String,IPropertyValue>*/ resolveOperationPropertiesAsReceiver(IParticipant sender, IParticipant receiver, String operation);
    
    /**
     * Resolve all operation properties {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */
    public Map/*<String,IPropertyValue>*/resolveOperationPropertiesAsInvoker(IParticipant sender, IParticipant receiver, String opnId);
    
    /**
     * Resolve all operation-action properties {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param action the name of the action
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */	
    public Map/*<String,IPropertyValue>*/ resolveActionPropertiesAsReceiver(IParticipant sender, IParticipant receiver, String opnId, String action);

    /**
     * Resolve all operation-action properties {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param action the name of the action
     * 
     * @return the map contains <property-name, Prop-obj> pairs
     */	
    public Map/*<String,IPropertyValue>*/ resolveActionPropertiesAsInvoker(IParticipant sender, IParticipant receiver, String opnId, String action);
    
    /**
     * Resolve the operation property {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param name the property name 
     */	
    IPropertyValue resolveOperationPropertyAsReceiver(IParticipant sender, IParticipant receiver, String opnId, String name);
    
    /**
     * Resolve the operation property {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param name the property name 
     */	
    IPropertyValue resolveOperationPropertyAsInvoker(IParticipant sender, IParticipant receiver, String opnId, String name);

    /**
     * Resolve the operation-action property {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param action the name of the action
     * @param name the property name 
     */
    IPropertyValue resolveActionPropertyAsReceiver(IParticipant sender, IParticipant receiver, String opnId, String action, String name);

    /**
     * Resolve the operation-action property {in the B2B context, overriding system default}
     * 
     * @param sender the sender
     * @param receiver the receiver
     * @param opnId the operation-id
     * @param action the name of the action
     * @param name the property name 
     */
    IPropertyValue resolveActionPropertyAsInvoker(IParticipant sender, IParticipant receiver, String opnId, String action, String name);
		    
    /**
     * Get the pair of flags that decides ezcom encryption and digsig options
     * 
     * @param sender
     * @param receiver
     * @param oprid
     * 
     * @return boolean[2], first flag=> encryption option, second flag => digsig option
     * 
     */
    boolean[] getEncryptDigsigForEZComm(IParticipant sender, IParticipant receiver, String oprid);
    
    /**
     * True, if messages should be included into the log, false otherwise.
     */
    boolean getIncludeMessageIntoLog();
    
    /**
     * Retrieve the system proxy for a specific proxy type.
     * 
     * @param type
     */
    IProxyInfo getSystemProxy(BCProxyType type);
    
    /**
     * Retrieve the preferred HTTP-proxy for a specific participant.
     * 
     * @param remote
     */
    IProxyInfo getPreferredHttpProxy(IParticipant remote);
    
    /**
     * Retrieve the preferred SMTP-proxy for a specific participant.
     * 
     * @param remote
     */
    IProxyInfo getPreferredSmtpProxy(IParticipant remote);

    /**
     * Retrieve the preferred FTP-proxy for a specific participant.
     * 
     * @param participant
     */
    IProxyInfo getPreferredFtpProxy(IParticipant participant);

    /**
     * 
     * Get the valid inbound transports for this pair of partners.
     * 
     * @param from	sender
     * @param to	receiver or host
     */
	public Map/*<BCTransportType,Object> */ getSetofValidInboundTransport(IParticipant from, IParticipant to);

}
