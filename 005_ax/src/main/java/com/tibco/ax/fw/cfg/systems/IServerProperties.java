/*
 * Declares the server-wide property set of one IServerInfo: string constants naming each property
 * key, typed accessors whose names mirror those keys, and generic name-based property-bag
 * operations. Most keys follow a "bc.<component>" pattern, and each polled component comes with an
 * enabled flag, a polling interval and a hang-simulation flag, matched by boolean and int
 * accessors. Setters are declared only for some values, such as jurisdiction enforcement, the
 * large-file threshold switch, HTTPS session cache, DMZ tunnel, IP filter data, sockets vendor,
 * security level and restrict version.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;

import java.util.Map;

/**
 * This interface defines server property keys and accessors.
 */
public interface IServerProperties {

    /**
     * The TASK_SCHDER, QUEUE_POLLER, MDN, TX_TERM, TX_RESEND, HIBERNATION, STORE_FORWARD, FTP,
     * ALERTER and SFWS groups each have three keys ending in pollingInterval, enabled and
     * hangingSimulation, though the constant names vary, as with MDN__PINTV beside
     * MDN_POLLER_PROP.
     */
    public static final String TASK_SCHDER_PINTV =
            "bc.task.scheduler.pollingInterval";
    public static final String TASK_SCHDER_PROP =
            "bc.task.scheduler.enabled";
    public static final String TASK_SCHDER_HANGING_SIMULATION =
            "bc.task.scheduler.hangingSimulation";
    public static final String QUEUE_POLLER_PINTV =
            "bc.queue.poller.pollingInterval";
    public static final String QUEUE_POLLER_PROP =
            "bc.queue.poller.enabled";
    public static final String QUEUE_POLLER_HANGING_SIMULATION =
            "bc.queue.poller.hangingSimulation";
    public static final String MDN__PINTV =
            "bc.mdn.poller.pollingInterval";
    public static final String MDN_POLLER_PROP =
            "bc.mdn.poller.enabled";
    public static final String MDN_POLLER_HANGING_SIMULATION =
            "bc.mdn.poller.hangingSimulation";
    public static final String TX_TERM__PINTV =
            "bc.tx.terminator.pollingInterval";
    public static final String TX_TERM_PROP =
            "bc.tx.terminator.enabled";
    public static final String TX_TERM_HANGING_SIMULATION =
            "bc.tx.terminator.hangingSimulation";
    public static final String TX_RESEND__PINTV =
            "bc.tx.resend.pollingInterval";
    public static final String TX_RESEND_PROP =
            "bc.tx.resend.enabled";
    /**
     * Beyond its trio, resend also has a per-poll message count key, paired by name with
     * getResendMessagesPerPoll, which returns an int.
     */
    public static final String TX_RESEND_MSGPERPOLL =
            "bc.tx.resend.messagesPerPoll";
    public static final String TX_RESEND_HANGING_SIMULATION =
            "bc.tx.resend.hangingSimulation";
    public static final String HIBERNATION__PINTV =
            "bc.hibernation.pollingInterval";
    public static final String HIBERNATION_PROP =
            "bc.hibernation.enabled";
    public static final String HIBERNATION_HANGING_SIMULATION =
            "bc.hibernation.hangingSimulation";
    public static final String STORE_FORWARD__PINTV =
            "bc.sf.pollingInterval";
    public static final String STORE_FORWARD_PROP =
            "bc.sf.enabled";
    public static final String STORE_FORWARD_HANGING_SIMULATION =
            "bc.sf.hangingSimulation";
    /**
     * Standalone switches outside any polling trio, paired by name with isDisableHttpsSessionCache
     * and isTunnelDmz and their setters.
     */
    public static final String HTTPS_DISABLE_SESSIONCACHE =
            "bc.ssl.disableSessionCache";
    public static final String HTTP_TUNNEL_DMZ = "bc.http.dmztunnel";
    /**
     * The ftpget group has the usual trio plus a timeout, a dispatcher timeout and a worker count;
     * getFtpMaxWorkers matches the worker count by name and returns an int.
     */
    public static final String FTP__PINTV = "bc.ftpget.pollingInterval";
    public static final String FTP_POLLER_PROP = "bc.ftpget.poller.enabled";
    public static final String FTP_TIMEOUT = "bc.ftpget.timeout";
    public static final String FTP_DISPATCHER_TIMEOUT =
            "bc.ftpget.dispatcher.timeout";
    public static final String FTP_MAX_WORKERS = "bc.ftpget.workers";
    public static final String FTP_POLLER_HANGING_SIMULATION =
            "bc.ftpget.hangingSimulation";
    /**
     * Paired by name with getSshTunnelMaxCachedLife, which returns an int.
     */
    public static final String SSHFTP_CACHE_TUNNEL_MAXLIFE =
            "bc.sshftp.cache.tunnel";
    // file poller
    public static final String FILE__PINTV =
            "bc.file.pollingInterval";
    /**
     * The file poller group has only interval and enabled keys; unlike the groups above it has no
     * hangingSimulation key.
     */
    public static final String FILE_POLLER_PROP = "bc.file.poller.enabled";
    public static final String ALERTER__PINTV = "bc.alerter.pollingInterval";
    public static final String ALERTER_PROP = "bc.alerter.enabled";
    /**
     * Two alerter keys hold mail addresses rather than poll settings: one for the recipient and
     * one for the From address.
     */
    public static final String ALERTER_EMAIL = "bc.alerter.email";
    public static final String ALERTER_EMAIL_FROM =
            "bc.alerter.email.from";
    public static final String ALERTER_HANGING_SIMULATION =
            "bc.alerter.hangingSimulation";
    /**
     * Two audit-log keys, paired by name with isAsyncAuditLog and isAuditLogCompressed.
     */
    public static final String AUDIT_LOG_ASYNC = "bc.db.auditlog.async";
    public static final String AUDIT_LOG_STYLE = "bc.db.auditlog.style";
    public static final String FTPCMD_PASSIVE =
            "bc.ftp.enablecmd.passive";
    public static final String SMARTROUTE_PUBLIC_ENABLED =
            "bc.smartroute.public.enabled";
    // large file threshold for payload stores
    public static final String HONOR_LARGEFILE_THRESHOLD =
            "bc.honorThreshold";
    public static final String SFWS_PINTV = "bc.sfws.poller.pollingInterval";
    public static final String SFWS_PROP = "bc.sfws.poller.enabled";
    public static final String SFWS_HANGING_SIMULATION =
            "bc.sfws.poller.hangingSimulation";
    public static final String UNLIMITED_JURISDICTION_ENFORCEMENT =
            "bc.jurisdiction.enforced";

    /**
     * Paired by name with getMaxSmtpMailboxes, which returns an int.
     */
    public static final String SMTP_MAX_MAILBOXES = "bc.smtp.maxmailboxes";

    /**
     * IP expression filters
     */
    public static final String IP_FILTER_DATA = "bc.ipfilter.data";

    /**
     * Persisting of current access mode as security level.
     */
    public static final String SECURITY_LEVEL = "bc.securityLevel";

    /**
     * Outbound secure sockets vendor.
     */
    public static final String OB_SECURE_SOCKETS_VENDOR =
            "bc.securityVendor.sockets";

    /**
     * Restricted secure protocol version.
     */
    public static final String IB_SECURE_RESTRICT_VERSION =
            "bc.security.restrictVersion";

    /**
     * Unlike every other key here, this one starts with an underscore instead of "bc."; by name it
     * goes with the master-secret methods below.
     */
    public static final String KEYSTORE_MASTER_SECRET =
            "_bc.keystore.secured";

    public void resetProperties();

    /**
     * Each polled component gets an enabled check, an int polling interval and a simulate-hang
     * check, in the same order as its key trio above.
     */
    public boolean isTaskSchedulerEnabled();

    public int getTaskSchedulerPollingInterval();

    public boolean isTaskSchedulerSimulateHang();

    public boolean isQueuePollerEnabled();

    public int getQueuePollingInterval();

    public boolean isQueuePollerSimulateHang();

    public boolean isMDNEnabled();

    public int getMDNPollingInterval();

    public boolean isMDNPollerSimulateHang();

    public boolean isTxTerminateEnabled();

    public int getTxTerminatePollingInterval();

    public boolean isTxTerminateSimulateHang();

    public boolean isResendEnabled();

    public int getResendPollingInterval();

    public boolean isResendSimulateHang();

    public int getResendMessagesPerPoll();

    public boolean isHibernationEnabled();

    public int getHibernationPollingInterval();

    public boolean isHibernationPollerSimulateHang();

    public boolean isSFPollerEnabled();

    public int getSFPollerPollingInterval();

    public boolean isSFPollerSimulateHang();

    public boolean isAlerterEnabled();

    public int getAlerterPollingInterval();

    public boolean isAlerterPollerSimulateHang();

    public boolean isFtpPollerEnabled();

    public boolean isFtpCmdPassiveEnabled();

    public int getFtpPollingInterval();

    // large file threshold value for payload stores
    public int getMessageSizeThreshold();

    public boolean isAuditLogCompressed();

    public boolean isAsyncAuditLog();

    public IServerInfo getServerInfo();

    /**
     * getPropertyValue returns Object, so callers must cast it; addProperty takes a
     * BCPropertyDataType and a description along with the value. These bag methods repeat those of
     * IDeploymentProperties, but neither interface extends the other, so a change to one leaves
     * the other as it is.
     */
    public Object getPropertyValue(String pname);

    public void setPropertyValueByName(String pName, Object pValue);

    public void addProperty(String name,
            BCPropertyDataType type,
            Object value,
            String desc);

    public void removePropertyByName(String name);

    public Map getProperties();

    public boolean isPublicSmartRouteEnabled();

    public int getSshTunnelMaxCachedLife();

    public int getFtpMaxWorkers();

    public boolean isUnlimitedJurisdictionEnforced();

    public void setUnlimitedJurisdictionEnforced(boolean enforced);

    /**
     * A boolean switch with its setter, kept apart from the int that getMessageSizeThreshold
     * returns.
     */
    public boolean isHonorLargeFileThreshold();

    public void setHonorLargeFileThreshold(boolean honor);

    // //////////////////////////////////////
    // https no-session-cache mode
    // //////////////////////////////////////
    public boolean isDisableHttpsSessionCache();

    public void setDisableHttpsSessionCache(boolean noScache);

    // in tunnel mode [y/n]
    public boolean isTunnelDmz();

    /**
     * Returns the IP filter data expressions.
     */
    public String getIpFilterData();

    public void setIpFilterData(String data);

    public void setTunnelDmz(boolean tunnelthron);

    /**
     * Master secret hint support
     * 
     * @param newHint
     * @see #getMasterSecretHint()
     */
    void setMasterSecretHint(String newHint);

    /**
     * Master secret hint support
     * 
     * @return The hint.
     */
    String getMasterSecretHint();

    /**
     * Declared without a modifier, like the two hint methods above; interface methods are
     * implicitly public and abstract, so implementers must still declare it public.
     */
    boolean isMasterSecret();

    /**
     * Maximum number of mailboxes for SMTP.
     */
    public int getMaxSmtpMailboxes();

    /**
     * Access mode
     */
    public IAccessMode getAccessMode();

    /**
     * Outbound secure sockets vendor.
     */
    public String getOutgoingSocketsVendor();

    /**
     * Paired by name with OB_SECURE_SOCKETS_VENDOR, the same as the getter above.
     */
    public void setOutgoingSocketsVendor(String obSS);

    /**
     * Security level.
     */
    public String getSecurityLevel();

    /**
     * Sets the security level.
     */
    public void setSecurityLevel(String sl);

    /**
     * Returns the restricted secure protocol version.
     */
    public String getSecurityRestrictVersion();

    /**
     * @param version
     *            corresponds to bc.security.restrictVersion
     * @see #getSecurityRestrictVersion()
     */
    public void setSecurityRestrictVersion(String version);

    /**
     * A further boolean simulate-hang check, named for an SF expiry poller and separate from
     * isSFPollerSimulateHang.
     */
    public boolean isSFExpiryPollerSimulateHang();
}
