package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;

import java.util.Map;

/**
 * This provides access to the BusinessConnect Server Properties. 
 */
public interface IServerProperties 
                              
{
	
    /** Task Scheduler */
    public static final String TASK_SCHDER_PINTV                = "bc.task.scheduler.pollingInterval"; //$NON-NLS-1$
    /**
     * Built-in keys use the bc. prefix, which addProperty forbids for custom names. Most poller
     * groups pair a .pollingInterval key with .enabled and .hangingSimulation keys under one
     * prefix.
     */
    public static final String TASK_SCHDER_PROP                 = "bc.task.scheduler.enabled"; //$NON-NLS-1$
    public static final String TASK_SCHDER_HANGING_SIMULATION   = "bc.task.scheduler.hangingSimulation"; //$NON-NLS-1$

    /** Queue Poller */
    public static final String QUEUE_POLLER_PINTV               = "bc.queue.poller.pollingInterval"; //$NON-NLS-1$
    public static final String QUEUE_POLLER_PROP                = "bc.queue.poller.enabled"; //$NON-NLS-1$
    public static final String QUEUE_POLLER_HANGING_SIMULATION  = "bc.queue.poller.hangingSimulation"; //$NON-NLS-1$

    /** MDN Poller */
    public static final String MDN__PINTV                       = "bc.mdn.poller.pollingInterval"; //$NON-NLS-1$
    /**
     * The interval key of this group is MDN__PINTV, with a double underscore. The string values
     * identify the property, not the constant names.
     */
    public static final String MDN_POLLER_PROP                  = "bc.mdn.poller.enabled"; //$NON-NLS-1$
    public static final String MDN_POLLER_HANGING_SIMULATION    = "bc.mdn.poller.hangingSimulation"; //$NON-NLS-1$

    /** Transaction Terminator */
    public static final String TX_TERM__PINTV                   = "bc.tx.terminator.pollingInterval"; //$NON-NLS-1$
    public static final String TX_TERM_PROP                     = "bc.tx.terminator.enabled"; //$NON-NLS-1$
    public static final String TX_TERM_HANGING_SIMULATION       = "bc.tx.terminator.hangingSimulation"; //$NON-NLS-1$

    /** Buffer Message Resubmitter */
    public static final String TX_RESEND__PINTV                 = "bc.tx.resend.pollingInterval"; //$NON-NLS-1$
    public static final String TX_RESEND_PROP                   = "bc.tx.resend.enabled"; //$NON-NLS-1$
    /**
     * Number of messages per resend poll, returned as an int by getResendMessagesPerPoll. No other
     * poller group has such a key.
     */
    public static final String TX_RESEND_MSGPERPOLL             = "bc.tx.resend.messagesPerPoll"; //$NON-NLS-1$
    public static final String TX_RESEND_HANGING_SIMULATION     = "bc.tx.resend.hangingSimulation"; //$NON-NLS-1$

    /** Hibernation Poller */
    public static final String HIBERNATION__PINTV               = "bc.hibernation.pollingInterval"; //$NON-NLS-1$
    public static final String HIBERNATION_PROP                 = "bc.hibernation.enabled"; //$NON-NLS-1$
    public static final String HIBERNATION_HANGING_SIMULATION   = "bc.hibernation.hangingSimulation"; //$NON-NLS-1$

    /** Store and Forward Poller */
    public static final String STORE_FORWARD__PINTV             = "bc.sf.pollingInterval"; //$NON-NLS-1$
    public static final String STORE_FORWARD_PROP               = "bc.sf.enabled"; //$NON-NLS-1$
    public static final String STORE_FORWARD_HANGING_SIMULATION = "bc.sf.hangingSimulation"; //$NON-NLS-1$

    /** HTTPs session cache disabler */
    public static final String HTTPS_DISABLE_SESSIONCACHE       = "bc.ssl.disableSessionCache"; //$NON-NLS-1$
    
    /**
     * External reporting (Jasper) Poller
     */
    public static final String JASPER_PINTV                       = "bc.external.reporting.poller.pollingInterval"; //$NON-NLS-1$
    /**
     * Unlike most poller groups, Jasper has no hangingSimulation key.
     */
    public static final String JASPER_POLLER_PROP                 = "bc.external.reporting.poller.enabled"; //$NON-NLS-1$

    /**
     * HTTP DMZ Tunneling
     */
    public static final String HTTP_TUNNEL_DMZ                  = "bc.http.dmztunnel"; //$NON-NLS-1$
    
    /**
     * FTP Poller
     */
    public static final String FTP__PINTV                       = "bc.ftpget.pollingInterval"; //$NON-NLS-1$
    /**
     * The enabled key sits under bc.ftpget.poller but the interval key sits directly under
     * bc.ftpget. The group does not share one prefix, so copy each exact string.
     */
    public static final String FTP_POLLER_PROP                  = "bc.ftpget.poller.enabled"; //$NON-NLS-1$
    /**
     * The two timeout keys and the FTP hanging-simulation key have no typed accessor in this
     * interface. They are reached only through getPropertyValue and setPropertyValueByName.
     */
    public static final String FTP_TIMEOUT                      = "bc.ftpget.timeout"; //$NON-NLS-1$
    public static final String FTP_DISPATCHER_TIMEOUT           = "bc.ftpget.dispatcher.timeout"; //$NON-NLS-1$
    public static final String FTP_MAX_WORKERS                  = "bc.ftpget.workers"; //$NON-NLS-1$
    public static final String FTP_POLLER_HANGING_SIMULATION  = "bc.ftpget.hangingSimulation"; //$NON-NLS-1$
    
    /** SSHFTP */
    public static final String SSHFTP_CACHE_TUNNEL_MAXLIFE      = "bc.sshftp.cache.tunnel"; //$NON-NLS-1$
    
    /**
     * File Poller
     */
    public static final String FILE__PINTV                      = "bc.file.pollingInterval"; //$NON-NLS-1$
    /**
     * This group is split like the FTP one: bc.file.pollingInterval next to
     * bc.file.poller.enabled. Neither key has a typed accessor here.
     */
    public static final String FILE_POLLER_PROP                 = "bc.file.poller.enabled"; //$NON-NLS-1$

    /**
     * Alerter Poller
     */
    public static final String ALERTER__PINTV                   = "bc.alerter.pollingInterval"; //$NON-NLS-1$
    public static final String ALERTER_PROP                     = "bc.alerter.enabled"; //$NON-NLS-1$
    /**
     * The alerter email keys have no typed accessor. Read and write them by name.
     */
    public static final String ALERTER_EMAIL                    = "bc.alerter.email"; //$NON-NLS-1$
    public static final String ALERTER_EMAIL_FROM               = "bc.alerter.email.from"; //$NON-NLS-1$
    public static final String ALERTER_HANGING_SIMULATION       = "bc.alerter.hangingSimulation"; //$NON-NLS-1$

    /*
     * Audit Log
     */
    public static final String AUDIT_LOG_ASYNC                  = "bc.db.auditlog.async"; //$NON-NLS-1$
    public static final String AUDIT_LOG_STYLE                  = "bc.db.auditlog.style"; //$NON-NLS-1$
    
    /**
     * FTP
     */
    public static final String FTPCMD_PASSIVE                   = "bc.ftp.enablecmd.passive"; //$NON-NLS-1$
    
    /**
     * SmartRouting
     */
    public static final String SMARTROUTE_PUBLIC_ENABLED        = "bc.smartroute.public.enabled"; //$NON-NLS-1$

    /**
     * Large File Transfer Parameters
     */
    public static final String HONOR_LARGEFILE_THRESHOLD        = "bc.honorThreshold"; //$NON-NLS-1$

  	/**
  	 * SFWS Poller
  	 */ 
    public static final String SFWS_PINTV                       = "bc.sfws.poller.pollingInterval"; //$NON-NLS-1$
    /**
     * The SFWS poller keys have no typed accessor in this interface.
     */
    public static final String SFWS_PROP                        = "bc.sfws.poller.enabled"; //$NON-NLS-1$
    public static final String SFWS_HANGING_SIMULATION          = "bc.sfws.poller.hangingSimulation"; //$NON-NLS-1$
    
    /**
     * Deploy jobs
     */
    public static final String DEPLOY_MAXJOBS                   = "bc.deploy.jobs.enabled"; //$NON-NLS-1$
    
    /**
     * Jurisdiction Enforcement
     */
    public static final String UNLIMITED_JURISDICTION_ENFORCEMENT = "bc.jurisdiction.enforced"; //$NON-NLS-1$

    /**
     * This is the mailbox limit for the embedded SMTP server. getMaxSmtpMailboxes returns the
     * maximum as an int.
     */
    public static final String SMTP_MAX_MAILBOXES = "bc.smtp.maxmailboxes"; //$NON-NLS-1$
    
    /**
     * IP Filter data 
     */
    public static final String IP_FILTER_DATA = "bc.ipfilter.data"; //$NON-NLS-1$
    
    /**
     * Security
     */
    public static final String SECURITY_LEVEL           = "bc.securityLevel";           //$NON-NLS-1$
    public static final String OB_SECURE_SOCKETS_VENDOR = "bc.securityVendor.sockets";  //$NON-NLS-1$
    public static final String IB_SECURE_RESTRICT_VERSION = "bc.security.restrictVersion"; //$NON-NLS-1$
    public static final String IB_SECURE_ENABLE_SSLV2HELLO = "bc.security.sslv2hello.enabled"; //$NON-NLS-1$
    
    /**
     * keystore
     */
    public static final String KEYSTORE_MASTER_SECRET   = "_bc.keystore.secured";       	 //$NON-NLS-1$

    /**
     * File-based SFWS
     */
    public static final String FILEBASED_SFWS_ENABLE     = "bc.filebased.sfws.enabled";          //$NON-NLS-1$
    public static final String FILEBASED_SFWS_STORELOCATION = "bc.filebased.sfws.storelocation"; //$NON-NLS-1$
    /**
     * getSfwsThreshold returns a long, unlike the int returned by the other numeric getters here.
     * A threshold beyond the int range still fits.
     */
    public static final String FILEBASED_SFWS_THRESHOLD  = "bc.filebased.sfws.threshold"; 		//$NON-NLS-1$
    
    /**
     * Method resets all system properties to their default values
     */
    void resetProperties();
    /**
     * Returns Task Scheduler status
     */
    public abstract boolean isTaskSchedulerEnabled();

    /**
     * Returns Task Scheduler polling interval
     */
    public abstract int getTaskSchedulerPollingInterval();

    /**
     * Returns Task Scheduler hanging simulation
     */
    public abstract boolean isTaskSchedulerSimulateHang();

    /**
     * Returns Queue poller status
     */
    public abstract boolean isQueuePollerEnabled();

    /**
     * Returns Queue poller polling interval
     */
    public abstract int getQueuePollingInterval();

    /**
     * Returns Queue poller hanging simulation
     */
    public abstract boolean isQueuePollerSimulateHang();

    /**
     * Returns MDN poller status
     */
    public abstract boolean isMDNEnabled();

    /**
     * Returns MDN poller polling interval
     */
    public abstract int getMDNPollingInterval();

    /**
     * Returns MDN poller hanging simulation
     */
    public abstract boolean isMDNPollerSimulateHang();

    /**
     * Returns Tx Terminator status
     */
    public abstract boolean isTxTerminateEnabled();

    /**
     * Returns Tx Terminator polling interval
     */
    public abstract int getTxTerminatePollingInterval();

    /**
     * Returns Tx Terminator hanging simulation
     */
    public abstract boolean isTxTerminateSimulateHang();

    /**
     * Returns Resend Poller status
     */
    public abstract boolean isResendEnabled();

    /**
     * Returns Resend Poller polling interval
     */
    public abstract int getResendPollingInterval();

    /**
     * Returns Resend Poller hanging simulation
     */
    public abstract boolean isResendSimulateHang();

    /**
     * Returns resender's messages per poll
     */
    public abstract int getResendMessagesPerPoll();

    /**
     * Returns Hibernation Poller status
     */
    public abstract boolean isHibernationEnabled();

    /**
     * Returns Hibernation Poller polling interval
     */
    public abstract int getHibernationPollingInterval();

    /**
     * Returns Hibernation Poller hanging simulation
     */
    public abstract boolean isHibernationPollerSimulateHang();

    /**
     * Returns SF Poller status
     */
    public abstract boolean isSFPollerEnabled();

    /**
     * Returns SF Poller polling interval
     */
    public abstract int getSFPollerPollingInterval();

    /**
     * Returns SF Poller hanging simulation
     */
    public abstract boolean isSFPollerSimulateHang();

    /**
     * Returns Alerter Poller status
     */
    public abstract boolean isAlerterEnabled();

    /**
     * Returns Alerter Poller polling interval
     */
    public abstract int getAlerterPollingInterval();

    /**
     * Returns Alerter Poller hanging simulation
     */
    public abstract boolean isAlerterPollerSimulateHang();

    /**
     * Returns FTP Poller status
     */
    public abstract boolean isFtpPollerEnabled();
    
    /**
     * Returns FTP Passive status (bc.ftp.enablecmd.passive = true/false)
     */
    public abstract boolean isFtpCmdPassiveEnabled();

    /**
     * Returns FTP Poller polling interval
     */
    public abstract int getFtpPollingInterval();

    /**
     * Returns large file transfer threshold
     */
    public abstract int getMessageSizeThreshold();

    /**
     * Returns audit log compression status
     */
    public abstract boolean isAuditLogCompressed();

    /**
     * Returns audit log async status
     */
    public abstract boolean isAsyncAuditLog();

    /**
     * Returns server info associated with this server properties entity
     * 
     * @return IServerInfo
     */
    public abstract IServerInfo getServerInfo(); 

    /**
     * Returns server property value
     * 
     * @param propName
     */
    public abstract Object getPropertyValue(String propName);    

    /**
     * Sets server property value
     * 
     * @param propName
     * @param value
     */
    public abstract void setPropertyValueByName(String propName, Object value); 
    
    /**
     * Add a new property.
     * @param propName the name of the new property, must be unique and cannot start with bc.
     * @param dataType the data type of the new property
     * @param value the value for the new property
     * @param description the description of the new property, this will be displayed in the UI to the user
     */
    public abstract void addProperty(String propName, BCPropertyDataType dataType, Object value, String description);

    /**
     * This is used to remove a property with 'propName' from the serverproperties.
     * @param propName
     */
    public abstract void removePropertyByName(String propName);

    /**
     * Returns map of all server property values
     */
    public abstract Map getProperties();    

    /**
     * Returns status of the public smartrouting queue
     */
    boolean isPublicSmartRouteEnabled();

    /**
     * Returns SSHFTP 'tunnel cache max life'
     */
    int getSshTunnelMaxCachedLife();

    /**
     * Returns FTP Poller max #workers
     */
    int getFtpMaxWorkers();

    /**
     * Returns jurisdiction enforcement status
     */
    public abstract boolean isUnlimitedJurisdictionEnforced();

    /** 
     * Sets jurisdiction enforcement status
     */
    public abstract void setUnlimitedJurisdictionEnforced(boolean value);

    /**
     * Check to see if we have to honor threshhold specified for large file transfer even if the 
     * file services are local
	 */
	boolean isHonorLargeFileThreshold();

	/** 
	 * set to true, if we have to honor threshhold specified for large file transfer even if the 
	 * file services are local
	 * 
	 * @param value
	 */
	void setHonorLargeFileThreshold(boolean value);
	
	/**
	 * This is phrased as a disable flag, like bc.ssl.disableSessionCache, so true means the HTTPS
	 * session cache is off.
	 */
	boolean isDisableHttpsSessionCache();
	public abstract void setDisableHttpsSessionCache(boolean value);
	
	boolean isTunnelDmz();
	
	String getIpFilterData();
	
	public abstract void setIpFilterData(String ipFilterData);
	
	public abstract void setTunnelDmz(boolean value);

	/**
	 * Only a hint string is kept here. isMasterSecret reports whether any keystore has a master
	 * password.
	 */
	void setMasterSecretHint(String hint);
	String getMasterSecretHint();

        /**
         * Returns whether any keystore has a master password
         * @return true if master password exists
         */
        boolean isMasterSecret();

        /**
         * Returns maximum mailbox number allowed for the embedded SMTP server
         * @return maximum mailbox number
         */
        int getMaxSmtpMailboxes();

        /**
         * Obtain the IAccessMode for this serverProperties
         */
        IAccessMode getAccessMode();

	String getOutgoingSocketsVendor();
	public abstract void setOutgoingSocketsVendor(String value);

  String getSecurityLevel();
  public abstract void setSecurityLevel(String value);

  String getSecurityRestrictVersion();
  public abstract void setSecurityRestrictVersion(String value);

  boolean isSSLV2HelloEnabled();
  public abstract void setSSLV2HelloEnabled(boolean value);

/**
  SF expiry Poller simulate hang
 */
public abstract boolean isSFExpiryPollerSimulateHang();

/**
  Returns Jasper Poller polling interval
 */
public abstract int getJasperPollingInterval();

/**
  Returns Jasper Poller status
 */
public abstract boolean isJasperPollerEnabled();

/**
 * Returns the status of deploy jobs 
 */
public abstract boolean isMaxJobsDeploy();

/**
 * Returns File-based SFWS status
 */
boolean isSFWSFileBased();

/**
 * Returns SFWS store location
 */
String getSfwsStoreLocation();

/**
 * Returns numeric threshold at which a file-based message transport
 * use will occur, if enabled. 
 */
long getSfwsThreshold();
}
