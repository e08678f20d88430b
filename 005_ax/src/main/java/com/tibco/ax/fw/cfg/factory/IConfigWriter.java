package com.tibco.ax.fw.cfg.factory;

import java.util.Date;
import java.util.Map;

/**
 * Write-side counterpart of IConfigReader. Setters identify objects by name strings, not by
 * objects. In the agreement setters, part is the partner and hos is the host. When isAutoCommit is
 * true, each setter commits on its own; otherwise changes wait for an explicit commit. The
 * Operation variants take an overriden flag in addition to the operation and value.
 */
public interface IConfigWriter
{
	/**
	 * Export this config instance into the specified installation
	 * area.
	 * 
	 * @param installation the name of the installation.
	 * @param replaceJdbcNames whether jdbc-names are replaced during export.
	 */
	void exportInstallation(String installation, boolean replaceJdbcNames);
	
	/**
	 * True if  objects are auto-committed after every setter invocation, 
	 * 	false if objects are explicitly asked to commit.
	 */
	boolean isAutoCommit();
	
	/**
	 * Set the auto-commit value.
	 * 
	 * @param autoCommit the value to set.
	 */
	void setAutoCommit(boolean autoCommit);
	
	

/**********************************************************************************-
 * Beginning of the set functions
 **********************************************************************************/
	
	/**
	 * Update a <em>participant-property override</em>.
	 * 
	 * @param part partner
	 * @param hos host (default)
	 * @param name property name
	 * @param enable
	 * @param version
	 * @param value property value
	 */
	void updateBizAgmtPartnerProperty(String part,
            						  String	hos,
									  String	name,
									  boolean	enable,
									  String	version,
									  Object	value);
	
	/**
	 * Update a <em>host-property override</em>.
	 * 
	 * @param hos host (default)
	 * @param part partner
	 * @param name property name
	 * @param enable
	 * @param version
	 * @param value property value
	 */
    void updateBizAgmtHostProperty(String hos, 
								   String part, 
								   String name, 
								   boolean enable, 
								   String version,
								   Object value);
    
    /**
     * Update preferred proxy servers
     * 
     * @param hos
     * @param http
     */
    void updateServerInfoProxies(String hos,
								 String http);
    
    /**
     * Update agmt specific flags {encryption and digSig}
     * 
     * @param part
     * @param hos
     * @param opr
     * @param encrypt updates encrypt
     * @param digSig updates if digsig is needed
     */
    void updateBizAgmtFlags(String part, String hos, String opr, 
							boolean encrypt, boolean digSig);
        
    /**
     * Update the default host
     * @param hos
     */
    void updateDefaultHost(String hos);
    
    /**
     * Update outbound preferred proxies of a participant
     * @param client participantName
     * @param enable
     * @param http
     * @param smtp
     */
    void updatePartnerPreferredProxies(String client, boolean enable, String http, String smtp);
    
    /**
     * 
     * Update the MDN-Reply {disposition, integrity}
     */    
    void updateBizAgmtMDNReply(String part, String hos, String opr, String dispOrIntegrity);
    
    /**
     * Update the agmt-specific OB transport client auth id.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param client
     */
    void updateBizAgmtOBTransportClientAuthId(String part, String hos, String opr, String client);
    /**
     * Update the agmt-specific OB FTP/SSH transport client auth id.
     * 
     * @param part participant
     * @param hos
     * @param opr opns
     * @param authid
     */
    void updateBizAgmtOBTransportClientAuthIdForSSHFTP(String part, String hos, String opr, String authid);
    
    
    /**
     * Update the agmt-specific AS2 remote-server-id.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param server
     */
    void updateBizAgmtOBTransportAS2RemoteServerId(String part, String hos, String opr, String server);
    
    
    /**
     * Update the agmt-specific IB/HTTPS transport configuration.
     * 
     * @param part 
     * @param hos
     * @param opr
     * @param enable
     * @param cert
     */
    void updateBizAgmtIBTransportHTTPSCA(String part, String hos, String opr, boolean enable, String cert);
    
    /**
     * Update the agmt-specific IB/HTTP  transport configuration.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enable
     * @param value
     */
    void updateBizAgmtIBTransportHTTP(String part, String hos, String opr, boolean enable, boolean value);
    
    /**
     * Update the agmt-specific IB/EMAIL  transport configuration.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enable
     */
    void updateBizAgmtIBTransportEMAIL(String part, String hos, String opr, boolean enable);
    
    /**
     * Update the agmt-specific IB/File  transport configuration.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enabled
     * @param moveToDir
     * @param errDir
     */
    void updateBizAgmtIBTransportFile(String part, String hos, String opr, boolean enabled, String moveToDir, Object errDir);
    
    /**
     * Update the agmt-specific IB/FTP  transport configuration.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enabled
     * @param psv passive mode
     * @param moveToDir
     * @param errDir
     */
    void updateBizAgmtIBTransportFtp(String part, String hos, String opr, boolean enabled, boolean psv, String moveToDir, Object errDir);
    

    /**
     * Update the agmt-specific IB FTP/SSH  transport configuration.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enabled
     * @param moveToDir
     * @param errDir
     */
    void updateBizAgmtIBTransportSSHFtp(String part, String hos, String opr, boolean enabled, String moveToDir, Object errDir);

    /**
     * Update the agreement-specific partner domainId.
     * 
     * @param part
     * @param hos
     * @param opr
     * @param enabled
     * @param primary
     * @param id
     * @param type
     */
    void updateBizAgmtPartnerDomainId(String part, String hos, String opr, boolean enabled, boolean primary, String id, String type);
    
    /**
     * Host-side counterpart of updateBizAgmtPartnerDomainId, taking the same parameters in the
     * same order.
     */
    void updateBizAgmtHostDomainId(String part, String hos, String opr, boolean enabled, boolean primary, String id, String type);
    
    /**
     * Update credential alerter settings
     * 
     */
    void updateCredentialAlerter(boolean enable, int thresholdInDays, String resendHandlerName, int totalRetries, String retryInterval);
    
    /**
     * Update the operation information.
     * 
     * @param opr the operation id
     * @param path the new path
     * @param name the name of the operation
     */
    void updateOperationPath(String opr, String path, String name);
    
    /**
     * Update the status of the participant.
     * 
     * @param part participant
     * @param stage
     */
    void updateParticipantStatus(String part, boolean stage);
    
    /**
     * Update the properties of the outbound transport of a participant.
     * 
     * @param part participant
     * @param name of the <em>bc.fw.out.ch</em> object
     * @param map contains <pname, pval> pairs
     */
    void updateOutboundTransportProperties(String part, String name, Map map);
    
    /**
     * Single-property form of updateOutboundTransportProperties. ch names the bc.fw.out.ch object,
     * as in the URL setters below.
     */
    void updateOutboundTransportProperty(String part, String ch, String name, Object val);
    
    /**
     * Update the outbound HTTP transport URL
     * 
     * @param part participant
     * @param ch name of the <em>bc.fw.out.ch</em> object
     * @param url new URL
     * @param timeout
     */
    void updateOutboundHttpTransportUrl(String part, String ch, String url, int timeout);
    
    /**
     * Update the outbound HTTPS transport URL
     * 
     * @param part participant
     * @param ch name of the <em>bc.fw.out.ch</em> object
     * @param url new URL
     * @param timeout
     */
    void updateOutboundHttpsTransportUrl(String part, String ch, String url, int timeout);
    
    /**
     * Update the outbound AS2/HTTP transport receipt URL
     * 
     * @param part participant
     * @param ch name of the <em>bc.fw.out.ch</em> object
     * @param url New URL
     * @param timeout
     */
    void updateOutboundAS2HttpTransportReceiptUrl(String part, String ch, String url, int timeout);
    
    /**
     * Update the outbound AS2/HTTPS transport receipt URL
     * 
     * @param part participant
     * @param ch name of the <em>bc.fw.out.ch</em> object
     * @param url New URL
     * @param timeout
     */
    void updateOutboundAS2HttpsTransportReceiptUrl(String part, String ch, String url, int timeout);
    
    /**
     * Update the given trading partner's protocol specific property.
     */
    void updatePartnerProtocolProperty(String part, String pName, Object val);
    
    /**
     * Update the host's protocol specific property.
     */
    void updateHostProtocolProperty(String hos, String pName, Object val);
    
    /**
     * Update a system wide property.
     */
    void updateBCProperty(String pName, Object val);
    
    /**
     * Update a plugin property.
     */
    void updatePluginProperty(String pName, Object val);
    
    /**
     * Sets one property of the interface component at path, using the A/B/C/.../name form that
     * IConfigReader.getInterfaceComponentByPath uses.
     */
    void updateInterfaceComponentProperty(String path, String pName, Object val);
    
    /**
     * Sets a property of an action under operation opr outside any business agreement, unlike
     * updateBizAgmtOperationActionProperty.
     */
    void updateActionProperty(String opr, String action, String pName, Object val);

    /**
     * Update the start date of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param date the start date
     */
    void updateBizAgmtStartDate(String from, String to, Date date);
    
    /**
     * Update the end date of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param date the end date
     */
    void updateBizAgmtEndDate(String from, String to, Date date);
    
    /**
     * Enable/disable business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param in true to enable the business agreement, false to disable
     */
    void updateBizAgmtValidity(String from, String to, boolean in);
    
    /**
     * Update the primary transport name of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param in the new primary transport name
     */
    void updateBizAgmtPrimaryTransport(String from, String to, String in);
    

    /**
     * Update the backup transport of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param in the new backup transport
     */
    void updateBizAgmtBackupTransport(String from, String to, String in);
    
     /**
     * Update the error transport of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param in the new error transport
     */
    void updateBizAgmtErrorTransport(String from, String to, String in);		
    

    /**
     * Update encrypter information.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr associate encrypt-information with this operation.
     * @param in the new encrypter info
     */
    void updateBizAgmtEncrypter(String from, String to, String opr, String in);
    
    /**
     * Update DigSigner information.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr associate signer-information with this operation.
     * @param in the new digsign info
     */
    void updateBizAgmtDigSigSigner(String from, String to, String opr, String in);
    
    /**
     * Update DigSigner-Verifier information.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr associate verifier-information with this operation.
     */
    void updateBizAgmtDigSigVerifier(String from, String to, String opr);
    
    /**
     * Update Decrypter information.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr associate decrypter-information with this operation.
     */
    void updateBizAgmtDecrypter(String from, String to, String opr);
    
    
    /**
     * Operation and action level form of updateBizAgmtEncrypter. overriden has the same role as in
     * the other Operation setters.
     */
    void updateBizAgmtOperationEncrypter(String from, String to, boolean overriden, String opr, String action, String val);
    
    /**
     * Operation and action level form of updateBizAgmtDigSigSigner, with val as the signer
     * information.
     */
    void updateBizAgmtOperationDigSigSigner(String from, String to, boolean overriden, String opr, String action, String val);
    
    /**
     * Operation and action level form of updateBizAgmtDigSigVerifier. Like that method, it takes
     * no value.
     */
    void updateBizAgmtOperationDigSigVerifier(String from, String to, boolean overriden, String opr, String action);
    
    
    /**
     * Operation and action level form of updateBizAgmtDecrypter. Like that method, it takes no
     * value.
     */
    void updateBizAgmtOperationDecrypter(String from, String to, boolean overriden, String opr, String action);
    
    /**
     * Update an operation property of the business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr the operation
     * @param pName the property name
     * @param val the property value
     */
	void updateBizAgmtOperationProperty(String from, String to, boolean overriden, String opr, String pName, Object val);

	/**
	 * Update a action's property under a operation.
	 * 
	 * @param from the participant sending the messages
	 * @param to the participant receiving the messages or the host processing the messages
	 * @param opr the operation
	 * @param action the action
	 * @param pName the property name
	 * @param val the data for the property specified
	 */
	void updateBizAgmtOperationActionProperty(String from, String to, boolean overriden, String opr, String action, String pName, Object val);
    
    
    /**
     * Update the primary transport name of the operation in business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr the operation in consideration.
     * @param in the new primary transport name
     */
    void updateBizAgmtOperationPrimaryTransport(String from, String to, boolean overriden, String opr, String in);
    
    /**
     * Update the backup transport of the operation in business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr the operation in consideration.
     * @param in the new backup transport
     */
    void updateBizAgmtOperationBackupTransport(String from, String to, boolean overriden, String opr, String in);
    
	/**
     * Update the error transport of the operation in business agreement.
     * @param from the participant sending the messages
     * @param to the participant receiving the messages or the host processing the messages
     * @param opr the operation in consideration.
     * @param in the new error transport
     */
    void updateBizAgmtOperationErrorTransport(String from, String to, boolean overriden, String opr, String in);
}
