// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BCConnection: the gateway connection shared resource.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import org.eclipse.emf.common.util.EList;
import com.tibco.neo.svar.svarmodel.SubstitutableObject;


/**
 * The other model interfaces here extend EObject, but the connection extends SubstitutableObject.
 * Its features fall into groups: plain connection values, jdbc, jms and rv strings, then flags,
 * integer settings and lists.
 */
public interface BCConnection extends SubstitutableObject {
    String getInstallationName();

    void setInstallationName(String value);

    /**
     * getProtocol holds one string, while getProtocols below holds a list of strings. The
     * interface keeps the two as separate features and does not relate them.
     */
    String getProtocol();

    void setProtocol(String value);

    String getPpTransport();

    void setPpTransport(String value);

    String getSmartId();

    void setSmartId(String value);

    /**
     * The jdbc values are five independent strings, and no method here checks that they fit
     * together.
     */
    String getJdbcType();

    void setJdbcType(String value);

    String getJdbcDriver();

    void setJdbcDriver(String value);

    String getJdbcUrl();

    void setJdbcUrl(String value);

    String getJdbcUsername();

    void setJdbcUsername(String value);

    String getJdbcPassword();

    void setJdbcPassword(String value);

    /**
     * The jms string features include two user name and password pairs, one named Jndi and one
     * named Jms. They are separate features, so setting one pair leaves the other unchanged.
     */
    String getJmsInstallationName();

    void setJmsInstallationName(String value);

    String getJmsInstallationPrefix();

    void setJmsInstallationPrefix(String value);

    String getJmsJndiContextFactory();

    void setJmsJndiContextFactory(String value);

    String getJmsJndiContextUrl();

    void setJmsJndiContextUrl(String value);

    String getJmsJndiUsername();

    void setJmsJndiUsername(String value);

    String getJmsJndiPassword();

    void setJmsJndiPassword(String value);

    String getJmsJmsUsername();

    void setJmsJmsUsername(String value);

    String getJmsJmsPassword();

    void setJmsJmsPassword(String value);

    String getJmsQueueConnectionFactory();

    void setJmsQueueConnectionFactory(String value);

    String getJmsTopicConnectionFactory();

    void setJmsTopicConnectionFactory(String value);

    String getJmsExpectedJmsServerHostName();

    void setJmsExpectedJmsServerHostName(String value);

    /**
     * The rv string features begin here and run to getRvLocalDistributedQueueName; the numeric rv
     * settings are the int features further down.
     */
    String getRvInstallationName();

    void setRvInstallationName(String value);

    String getRvSubjectPrefix();

    void setRvSubjectPrefix(String value);

    String getRvService();

    void setRvService(String value);

    String getRvNetwork();

    void setRvNetwork(String value);

    String getRvDaemon();

    void setRvDaemon(String value);

    String getRvQualityService();

    void setRvQualityService(String value);

    String getRvLocalCmName();

    void setRvLocalCmName(String value);

    String getRvPreregisteredBCQueueName();

    void setRvPreregisteredBCQueueName(String value);

    String getRvFileBasedLedger();

    void setRvFileBasedLedger(String value);

    String getRvLocalDistributedQueueName();

    void setRvLocalDistributedQueueName(String value);

    /**
     * Booleans are primitive in both getter and setter, so a caller cannot clear one of these
     * flags to an unset state, only set it true or false.
     */
    boolean isUseSmartId();

    void setUseSmartId(boolean value);

    boolean isUpdatePPTransport();

    void setUpdatePPTransport(boolean value);

    boolean isJmsSecured();

    void setJmsSecured(boolean value);

    boolean isJmsStrongCiphersOnly();

    void setJmsStrongCiphersOnly(boolean value);

    boolean isJmsUseTrace();

    void setJmsUseTrace(boolean value);

    boolean isJmsVerifyJmsServer();

    void setJmsVerifyJmsServer(boolean value);

    boolean isJmsReconnect();

    void setJmsReconnect(boolean value);

    boolean isJmsAutoConfirm();

    void setJmsAutoConfirm(boolean value);

    boolean isJmsAutoCreateDestinations();

    void setJmsAutoCreateDestinations(boolean value);

    boolean isRvAutoConfirm();

    void setRvAutoConfirm(boolean value);

    boolean isRvUseProcessBasedLedger();

    void setRvUseProcessBasedLedger(boolean value);

    boolean isRvQueueSettings();

    void setRvQueueSettings(boolean value);

    boolean isSupportsTid();

    void setSupportsTid(boolean value);

    /**
     * Integer settings are primitive ints with no range checks in the interface; any int,
     * including zero or a negative value, can be passed to a setter.
     */
    int getJmsReconnectMaxDuration();

    void setJmsReconnectMaxDuration(int value);

    int getRvSchedulerActivation();

    void setRvSchedulerActivation(int value);

    int getRvSchedulerHeartbeat();

    void setRvSchedulerHeartbeat(int value);

    int getRvSchedulerWeight();

    void setRvSchedulerWeight(int value);

    int getRvWorkerCompleteTime();

    void setRvWorkerCompleteTime(int value);

    int getRvWorkerTasks();

    void setRvWorkerTasks(int value);

    int getRvWorkerWeight();

    void setRvWorkerWeight(int value);

    /**
     * List features have getters only, so the interface gives no way to replace a list, only to
     * work with the EList the getter returns.
     */
    EList<String> getProtocols();

    /**
     * Imported operations carry only a name, while getOpInfoList holds BCOperationInfo entries
     * with input and output schemas. The two lists are kept apart, and nothing here matches one to
     * the other.
     */
    EList<BCOperation> getImportedOperations();

    EList<BCAEInfo> getAeInfoList();

    EList<BCSchema> getSchemaList();

    EList<BCOperationInfo> getOpInfoList();

    EList<BCCertificate> getJmsTrustedJmsServerCertificates();
}
