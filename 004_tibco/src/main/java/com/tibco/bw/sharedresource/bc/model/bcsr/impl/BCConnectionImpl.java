// Stand-in for the palette's design model (EMF): implementation of BCConnection: its values live in the features of its Ecore class.
package com.tibco.bw.sharedresource.bc.model.bcsr.impl;

import com.tibco.bw.sharedresource.bc.model.bcsr.*;

import org.eclipse.emf.common.util.EList;

/**
 * Each accessor maps to one feature of the BCConnection class by name string. The getters cast the
 * stored value back to the interface's type, so the type of value kept in the feature decides
 * whether a getter succeeds.
 */
public class BCConnectionImpl extends BcsrObject implements BCConnection {
    /**
     * This returns a raw EList for the feature substitutionBindings, which has no constant among
     * the BCConnection features in BcsrPackage.Literals. The caller gets elements with no type
     * checking.
     */
    public EList getSubstitutionBindings() {
        return (EList) get("substitutionBindings");
    }

    /**
     * Like the other Impl constructors it is package-private, and the Ecore class is looked up by
     * the name BCConnection on every construction.
     */
    BCConnectionImpl() {
        super(BcsrModel.PACKAGE.getClass("BCConnection"));
    }

    public String getInstallationName() {
        return (String) get("installationName");
    }

    public void setInstallationName(String value) {
        set("installationName", value);
    }

    public String getProtocol() {
        // protocol holds a single string; the protocols list at getProtocols is read and written
        // under a different feature name.
        return (String) get("protocol");
    }

    public void setProtocol(String value) {
        set("protocol", value);
    }

    public String getPpTransport() {
        // This name string is ppTransport in lower case, while the flag further down uses
        // updatePPTransport. Each string must keep its own case to reach its feature.
        return (String) get("ppTransport");
    }

    public void setPpTransport(String value) {
        set("ppTransport", value);
    }

    public String getSmartId() {
        // smartId is a string, and useSmartId further down is a separate Boolean feature; this
        // class sets each one without touching the other.
        return (String) get("smartId");
    }

    public void setSmartId(String value) {
        set("smartId", value);
    }

    public String getJdbcType() {
        return (String) get("jdbcType");
    }

    public void setJdbcType(String value) {
        set("jdbcType", value);
    }

    public String getJdbcDriver() {
        return (String) get("jdbcDriver");
    }

    public void setJdbcDriver(String value) {
        set("jdbcDriver", value);
    }

    public String getJdbcUrl() {
        return (String) get("jdbcUrl");
    }

    public void setJdbcUrl(String value) {
        set("jdbcUrl", value);
    }

    public String getJdbcUsername() {
        return (String) get("jdbcUsername");
    }

    public void setJdbcUsername(String value) {
        set("jdbcUsername", value);
    }

    public String getJdbcPassword() {
        return (String) get("jdbcPassword");
    }

    public void setJdbcPassword(String value) {
        set("jdbcPassword", value);
    }

    public String getJmsInstallationName() {
        return (String) get("jmsInstallationName");
    }

    public void setJmsInstallationName(String value) {
        set("jmsInstallationName", value);
    }

    public String getJmsInstallationPrefix() {
        return (String) get("jmsInstallationPrefix");
    }

    public void setJmsInstallationPrefix(String value) {
        set("jmsInstallationPrefix", value);
    }

    public String getJmsJndiContextFactory() {
        return (String) get("jmsJndiContextFactory");
    }

    public void setJmsJndiContextFactory(String value) {
        set("jmsJndiContextFactory", value);
    }

    public String getJmsJndiContextUrl() {
        return (String) get("jmsJndiContextUrl");
    }

    public void setJmsJndiContextUrl(String value) {
        set("jmsJndiContextUrl", value);
    }

    /**
     * The Jndi user name and the Jms user name further down are separate features. Code that
     * copies credentials must read the one it needs through its exact getter.
     */
    public String getJmsJndiUsername() {
        return (String) get("jmsJndiUsername");
    }

    public void setJmsJndiUsername(String value) {
        set("jmsJndiUsername", value);
    }

    public String getJmsJndiPassword() {
        return (String) get("jmsJndiPassword");
    }

    public void setJmsJndiPassword(String value) {
        set("jmsJndiPassword", value);
    }

    public String getJmsJmsUsername() {
        return (String) get("jmsJmsUsername");
    }

    public void setJmsJmsUsername(String value) {
        set("jmsJmsUsername", value);
    }

    public String getJmsJmsPassword() {
        return (String) get("jmsJmsPassword");
    }

    public void setJmsJmsPassword(String value) {
        set("jmsJmsPassword", value);
    }

    public String getJmsQueueConnectionFactory() {
        return (String) get("jmsQueueConnectionFactory");
    }

    public void setJmsQueueConnectionFactory(String value) {
        set("jmsQueueConnectionFactory", value);
    }

    public String getJmsTopicConnectionFactory() {
        return (String) get("jmsTopicConnectionFactory");
    }

    public void setJmsTopicConnectionFactory(String value) {
        set("jmsTopicConnectionFactory", value);
    }

    public String getJmsExpectedJmsServerHostName() {
        return (String) get("jmsExpectedJmsServerHostName");
    }

    public void setJmsExpectedJmsServerHostName(String value) {
        set("jmsExpectedJmsServerHostName", value);
    }

    public String getRvInstallationName() {
        // The rv string features start here. Like the other string getters, a stored null comes
        // back as null, because casting null to String succeeds.
        return (String) get("rvInstallationName");
    }

    public void setRvInstallationName(String value) {
        set("rvInstallationName", value);
    }

    public String getRvSubjectPrefix() {
        return (String) get("rvSubjectPrefix");
    }

    public void setRvSubjectPrefix(String value) {
        set("rvSubjectPrefix", value);
    }

    public String getRvService() {
        return (String) get("rvService");
    }

    public void setRvService(String value) {
        set("rvService", value);
    }

    public String getRvNetwork() {
        return (String) get("rvNetwork");
    }

    public void setRvNetwork(String value) {
        set("rvNetwork", value);
    }

    public String getRvDaemon() {
        return (String) get("rvDaemon");
    }

    public void setRvDaemon(String value) {
        set("rvDaemon", value);
    }

    public String getRvQualityService() {
        return (String) get("rvQualityService");
    }

    public void setRvQualityService(String value) {
        set("rvQualityService", value);
    }

    public String getRvLocalCmName() {
        return (String) get("rvLocalCmName");
    }

    public void setRvLocalCmName(String value) {
        set("rvLocalCmName", value);
    }

    public String getRvPreregisteredBCQueueName() {
        return (String) get("rvPreregisteredBCQueueName");
    }

    public void setRvPreregisteredBCQueueName(String value) {
        set("rvPreregisteredBCQueueName", value);
    }

    public String getRvFileBasedLedger() {
        return (String) get("rvFileBasedLedger");
    }

    public void setRvFileBasedLedger(String value) {
        set("rvFileBasedLedger", value);
    }

    public String getRvLocalDistributedQueueName() {
        return (String) get("rvLocalDistributedQueueName");
    }

    public void setRvLocalDistributedQueueName(String value) {
        set("rvLocalDistributedQueueName", value);
    }

    public boolean isUseSmartId() {
        // Boolean getters unbox the stored value, so a feature holding null throws
        // NullPointerException and one holding another type throws ClassCastException. The setters
        // here always store a Boolean, so only values put in by other routes can hit these cases.
        return ((Boolean) get("useSmartId")).booleanValue();
    }

    public void setUseSmartId(boolean value) {
        set("useSmartId", Boolean.valueOf(value));
    }

    public boolean isUpdatePPTransport() {
        // updatePPTransport is a Boolean feature independent of the ppTransport string, so
        // flipping it leaves the stored transport unchanged.
        return ((Boolean) get("updatePPTransport")).booleanValue();
    }

    public void setUpdatePPTransport(boolean value) {
        set("updatePPTransport", Boolean.valueOf(value));
    }

    public boolean isJmsSecured() {
        // The jms flags from here to jmsAutoCreateDestinations are read only as stored, and this
        // class makes none depend on another. For example, jmsStrongCiphersOnly can be true while
        // jmsSecured is false.
        return ((Boolean) get("jmsSecured")).booleanValue();
    }

    public void setJmsSecured(boolean value) {
        set("jmsSecured", Boolean.valueOf(value));
    }

    public boolean isJmsStrongCiphersOnly() {
        return ((Boolean) get("jmsStrongCiphersOnly")).booleanValue();
    }

    public void setJmsStrongCiphersOnly(boolean value) {
        set("jmsStrongCiphersOnly", Boolean.valueOf(value));
    }

    public boolean isJmsUseTrace() {
        return ((Boolean) get("jmsUseTrace")).booleanValue();
    }

    public void setJmsUseTrace(boolean value) {
        set("jmsUseTrace", Boolean.valueOf(value));
    }

    public boolean isJmsVerifyJmsServer() {
        return ((Boolean) get("jmsVerifyJmsServer")).booleanValue();
    }

    public void setJmsVerifyJmsServer(boolean value) {
        set("jmsVerifyJmsServer", Boolean.valueOf(value));
    }

    public boolean isJmsReconnect() {
        return ((Boolean) get("jmsReconnect")).booleanValue();
    }

    public void setJmsReconnect(boolean value) {
        set("jmsReconnect", Boolean.valueOf(value));
    }

    public boolean isJmsAutoConfirm() {
        return ((Boolean) get("jmsAutoConfirm")).booleanValue();
    }

    public void setJmsAutoConfirm(boolean value) {
        set("jmsAutoConfirm", Boolean.valueOf(value));
    }

    public boolean isJmsAutoCreateDestinations() {
        return ((Boolean) get("jmsAutoCreateDestinations")).booleanValue();
    }

    public void setJmsAutoCreateDestinations(boolean value) {
        set("jmsAutoCreateDestinations", Boolean.valueOf(value));
    }

    public boolean isRvAutoConfirm() {
        // rvAutoConfirm and jmsAutoConfirm are separate features; changing the jms one has no
        // effect on this value.
        return ((Boolean) get("rvAutoConfirm")).booleanValue();
    }

    public void setRvAutoConfirm(boolean value) {
        set("rvAutoConfirm", Boolean.valueOf(value));
    }

    public boolean isRvUseProcessBasedLedger() {
        return ((Boolean) get("rvUseProcessBasedLedger")).booleanValue();
    }

    public void setRvUseProcessBasedLedger(boolean value) {
        set("rvUseProcessBasedLedger", Boolean.valueOf(value));
    }

    public boolean isRvQueueSettings() {
        // rvQueueSettings is a single Boolean feature, read through the same unboxing as the other
        // flags.
        return ((Boolean) get("rvQueueSettings")).booleanValue();
    }

    public void setRvQueueSettings(boolean value) {
        set("rvQueueSettings", Boolean.valueOf(value));
    }

    public boolean isSupportsTid() {
        // supportsTid is the last of the thirteen Boolean features and follows the same null rule
        // as the others.
        return ((Boolean) get("supportsTid")).booleanValue();
    }

    public void setSupportsTid(boolean value) {
        set("supportsTid", Boolean.valueOf(value));
    }

    public int getJmsReconnectMaxDuration() {
        // Integer getters unbox too. A feature holding null throws NullPointerException, and a
        // value stored as Long or String throws ClassCastException, because the cast is to Integer
        // exactly.
        return ((Integer) get("jmsReconnectMaxDuration")).intValue();
    }

    /**
     * Integer.valueOf boxes the int and returns cached instances for values from -128 to 127.
     * Setting 100 twice stores the same object, while setting 1000 may give a new one each time.
     */
    public void setJmsReconnectMaxDuration(int value) {
        set("jmsReconnectMaxDuration", Integer.valueOf(value));
    }

    public int getRvSchedulerActivation() {
        // No range check happens on these rv integers; setting zero or a negative number stores it
        // as given, and the getter returns it unchanged.
        return ((Integer) get("rvSchedulerActivation")).intValue();
    }

    public void setRvSchedulerActivation(int value) {
        set("rvSchedulerActivation", Integer.valueOf(value));
    }

    public int getRvSchedulerHeartbeat() {
        return ((Integer) get("rvSchedulerHeartbeat")).intValue();
    }

    public void setRvSchedulerHeartbeat(int value) {
        set("rvSchedulerHeartbeat", Integer.valueOf(value));
    }

    public int getRvSchedulerWeight() {
        return ((Integer) get("rvSchedulerWeight")).intValue();
    }

    public void setRvSchedulerWeight(int value) {
        set("rvSchedulerWeight", Integer.valueOf(value));
    }

    public int getRvWorkerCompleteTime() {
        return ((Integer) get("rvWorkerCompleteTime")).intValue();
    }

    public void setRvWorkerCompleteTime(int value) {
        set("rvWorkerCompleteTime", Integer.valueOf(value));
    }

    public int getRvWorkerTasks() {
        return ((Integer) get("rvWorkerTasks")).intValue();
    }

    public void setRvWorkerTasks(int value) {
        set("rvWorkerTasks", Integer.valueOf(value));
    }

    public int getRvWorkerWeight() {
        return ((Integer) get("rvWorkerWeight")).intValue();
    }

    public void setRvWorkerWeight(int value) {
        set("rvWorkerWeight", Integer.valueOf(value));
    }

    public EList<String> getProtocols() {
        // The cast to EList<String> is unchecked, so it does not verify element types; an element
        // of another type would fail only where it is read as a String.
        return (EList<String>) get("protocols");
    }

    public EList<BCOperation> getImportedOperations() {
        // Imported operations and the opInfoList at getOpInfoList come from different feature
        // names, and this class keeps no link between their entries.
        return (EList<BCOperation>) get("importedOperations");
    }

    public EList<BCAEInfo> getAeInfoList() {
        // aeInfoList holds BCAEInfo objects, each of which may point to a BCSchemaInfo through
        // aeSchemaDetails.
        return (EList<BCAEInfo>) get("aeInfoList");
    }

    public EList<BCSchema> getSchemaList() {
        // schemaList holds BCSchema entries whose content is a string; the compressed flag on each
        // entry is stored beside it and not applied by this class.
        return (EList<BCSchema>) get("schemaList");
    }

    public EList<BCOperationInfo> getOpInfoList() {
        return (EList<BCOperationInfo>) get("opInfoList");
    }

    public EList<BCCertificate> getJmsTrustedJmsServerCertificates() {
        // The certificate list is the last feature. Like the other list getters, it casts without
        // checking element types and returns the list object that get yields for the feature.
        return (EList<BCCertificate>) get("jmsTrustedJmsServerCertificates");
    }
}
