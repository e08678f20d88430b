// The palette's design model (EMF): com.tibco.bw.sharedresource.bc.model.bcsr.BcsrPackage: the model's classes and features, built at load time with Ecore.
package com.tibco.bw.sharedresource.bc.model.bcsr;

import com.tibco.bw.sharedresource.bc.model.bcsr.impl.BcsrModel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Literals resolve each class and feature of the model by name when they are initialized. The
 * string in each lookup must therefore match the model's name exactly, in the same case as the
 * strings the Impl getters and setters pass.
 */
public interface BcsrPackage extends EPackage {
    /**
     * eNAME, eNS_URI and eNS_PREFIX are compile-time constants, so reading them does not
     * initialize the interface or touch BcsrModel, while reading eINSTANCE does. Callers inline
     * these values, so changing one means recompiling its users.
     */
    String eNAME = "bcsr";
    /**
     * In EMF a package's namespace URI is what serialized models refer to, so a change here
     * affects any model text that names the old value.
     */
    String eNS_URI = "http://www.tibco.com/bw/sharedresource/bc/model/bcsr";
    String eNS_PREFIX = "bcsr";

    /**
     * Literals query the same BcsrModel.PACKAGE object, so eINSTANCE and the constants below
     * describe one package.
     */
    BcsrPackage eINSTANCE = BcsrModel.PACKAGE;

    /** The classes and features of the model. */
    interface Literals {
        /**
         * Interface fields are static and final and are set in textual order when Literals is
         * first used, so each EClass constant must stay above the features that read it. The
         * compiler rejects a feature line placed above its class constant as an illegal forward
         * reference.
         */
        EClass BC_CONNECTION = BcsrModel.PACKAGE.getClass("BCConnection");
        /**
         * EClass.getEStructuralFeature returns null for a name the class does not have. A
         * misspelled name here therefore gives a null constant with no error at load time, and the
         * first caller that uses it fails instead.
         */
        EStructuralFeature BC_CONNECTION__INSTALLATION_NAME = BC_CONNECTION.getEStructuralFeature("installationName");
        EStructuralFeature BC_CONNECTION__PROTOCOL = BC_CONNECTION.getEStructuralFeature("protocol");
        EStructuralFeature BC_CONNECTION__PP_TRANSPORT = BC_CONNECTION.getEStructuralFeature("ppTransport");
        EStructuralFeature BC_CONNECTION__SMART_ID = BC_CONNECTION.getEStructuralFeature("smartId");
        EStructuralFeature BC_CONNECTION__JDBC_TYPE = BC_CONNECTION.getEStructuralFeature("jdbcType");
        EStructuralFeature BC_CONNECTION__JDBC_DRIVER = BC_CONNECTION.getEStructuralFeature("jdbcDriver");
        EStructuralFeature BC_CONNECTION__JDBC_URL = BC_CONNECTION.getEStructuralFeature("jdbcUrl");
        EStructuralFeature BC_CONNECTION__JDBC_USERNAME = BC_CONNECTION.getEStructuralFeature("jdbcUsername");
        EStructuralFeature BC_CONNECTION__JDBC_PASSWORD = BC_CONNECTION.getEStructuralFeature("jdbcPassword");
        /**
         * The jms features run from here to the expected server host name, eleven in all, and
         * match the jms string getters of BCConnection one for one.
         */
        EStructuralFeature BC_CONNECTION__JMS_INSTALLATION_NAME = BC_CONNECTION.getEStructuralFeature("jmsInstallationName");
        EStructuralFeature BC_CONNECTION__JMS_INSTALLATION_PREFIX = BC_CONNECTION.getEStructuralFeature("jmsInstallationPrefix");
        EStructuralFeature BC_CONNECTION__JMS_JNDI_CONTEXT_FACTORY = BC_CONNECTION.getEStructuralFeature("jmsJndiContextFactory");
        EStructuralFeature BC_CONNECTION__JMS_JNDI_CONTEXT_URL = BC_CONNECTION.getEStructuralFeature("jmsJndiContextUrl");
        EStructuralFeature BC_CONNECTION__JMS_JNDI_USERNAME = BC_CONNECTION.getEStructuralFeature("jmsJndiUsername");
        EStructuralFeature BC_CONNECTION__JMS_JNDI_PASSWORD = BC_CONNECTION.getEStructuralFeature("jmsJndiPassword");
        EStructuralFeature BC_CONNECTION__JMS_JMS_USERNAME = BC_CONNECTION.getEStructuralFeature("jmsJmsUsername");
        EStructuralFeature BC_CONNECTION__JMS_JMS_PASSWORD = BC_CONNECTION.getEStructuralFeature("jmsJmsPassword");
        EStructuralFeature BC_CONNECTION__JMS_QUEUE_CONNECTION_FACTORY = BC_CONNECTION.getEStructuralFeature("jmsQueueConnectionFactory");
        EStructuralFeature BC_CONNECTION__JMS_TOPIC_CONNECTION_FACTORY = BC_CONNECTION.getEStructuralFeature("jmsTopicConnectionFactory");
        EStructuralFeature BC_CONNECTION__JMS_EXPECTED_JMS_SERVER_HOST_NAME = BC_CONNECTION.getEStructuralFeature("jmsExpectedJmsServerHostName");
        /**
         * The ten rv string features follow, ending with the local distributed queue name, in the
         * same order as the rv string getters of BCConnection.
         */
        EStructuralFeature BC_CONNECTION__RV_INSTALLATION_NAME = BC_CONNECTION.getEStructuralFeature("rvInstallationName");
        EStructuralFeature BC_CONNECTION__RV_SUBJECT_PREFIX = BC_CONNECTION.getEStructuralFeature("rvSubjectPrefix");
        EStructuralFeature BC_CONNECTION__RV_SERVICE = BC_CONNECTION.getEStructuralFeature("rvService");
        EStructuralFeature BC_CONNECTION__RV_NETWORK = BC_CONNECTION.getEStructuralFeature("rvNetwork");
        EStructuralFeature BC_CONNECTION__RV_DAEMON = BC_CONNECTION.getEStructuralFeature("rvDaemon");
        EStructuralFeature BC_CONNECTION__RV_QUALITY_SERVICE = BC_CONNECTION.getEStructuralFeature("rvQualityService");
        EStructuralFeature BC_CONNECTION__RV_LOCAL_CM_NAME = BC_CONNECTION.getEStructuralFeature("rvLocalCmName");
        EStructuralFeature BC_CONNECTION__RV_PREREGISTERED_BC_QUEUE_NAME = BC_CONNECTION.getEStructuralFeature("rvPreregisteredBCQueueName");
        EStructuralFeature BC_CONNECTION__RV_FILE_BASED_LEDGER = BC_CONNECTION.getEStructuralFeature("rvFileBasedLedger");
        EStructuralFeature BC_CONNECTION__RV_LOCAL_DISTRIBUTED_QUEUE_NAME = BC_CONNECTION.getEStructuralFeature("rvLocalDistributedQueueName");
        /**
         * Boolean features follow. Their Impl accessors box through Boolean on write and unbox on
         * read, so each of these features must hold a Boolean value whenever it is read.
         */
        EStructuralFeature BC_CONNECTION__USE_SMART_ID = BC_CONNECTION.getEStructuralFeature("useSmartId");
        /**
         * The name is updatePPTransport with PP in capitals, while the string feature above is
         * ppTransport in lower case. Lookups are case sensitive, so both spellings must be kept as
         * they are.
         */
        EStructuralFeature BC_CONNECTION__UPDATE_PP_TRANSPORT = BC_CONNECTION.getEStructuralFeature("updatePPTransport");
        EStructuralFeature BC_CONNECTION__JMS_SECURED = BC_CONNECTION.getEStructuralFeature("jmsSecured");
        EStructuralFeature BC_CONNECTION__JMS_STRONG_CIPHERS_ONLY = BC_CONNECTION.getEStructuralFeature("jmsStrongCiphersOnly");
        EStructuralFeature BC_CONNECTION__JMS_USE_TRACE = BC_CONNECTION.getEStructuralFeature("jmsUseTrace");
        EStructuralFeature BC_CONNECTION__JMS_VERIFY_JMS_SERVER = BC_CONNECTION.getEStructuralFeature("jmsVerifyJmsServer");
        EStructuralFeature BC_CONNECTION__JMS_RECONNECT = BC_CONNECTION.getEStructuralFeature("jmsReconnect");
        EStructuralFeature BC_CONNECTION__JMS_AUTO_CONFIRM = BC_CONNECTION.getEStructuralFeature("jmsAutoConfirm");
        EStructuralFeature BC_CONNECTION__JMS_AUTO_CREATE_DESTINATIONS = BC_CONNECTION.getEStructuralFeature("jmsAutoCreateDestinations");
        EStructuralFeature BC_CONNECTION__RV_AUTO_CONFIRM = BC_CONNECTION.getEStructuralFeature("rvAutoConfirm");
        EStructuralFeature BC_CONNECTION__RV_USE_PROCESS_BASED_LEDGER = BC_CONNECTION.getEStructuralFeature("rvUseProcessBasedLedger");
        EStructuralFeature BC_CONNECTION__RV_QUEUE_SETTINGS = BC_CONNECTION.getEStructuralFeature("rvQueueSettings");
        EStructuralFeature BC_CONNECTION__SUPPORTS_TID = BC_CONNECTION.getEStructuralFeature("supportsTid");
        /**
         * These seven features are read as Integer by the Impl getters; the constants run to the
         * rv worker weight.
         */
        EStructuralFeature BC_CONNECTION__JMS_RECONNECT_MAX_DURATION = BC_CONNECTION.getEStructuralFeature("jmsReconnectMaxDuration");
        EStructuralFeature BC_CONNECTION__RV_SCHEDULER_ACTIVATION = BC_CONNECTION.getEStructuralFeature("rvSchedulerActivation");
        EStructuralFeature BC_CONNECTION__RV_SCHEDULER_HEARTBEAT = BC_CONNECTION.getEStructuralFeature("rvSchedulerHeartbeat");
        EStructuralFeature BC_CONNECTION__RV_SCHEDULER_WEIGHT = BC_CONNECTION.getEStructuralFeature("rvSchedulerWeight");
        EStructuralFeature BC_CONNECTION__RV_WORKER_COMPLETE_TIME = BC_CONNECTION.getEStructuralFeature("rvWorkerCompleteTime");
        EStructuralFeature BC_CONNECTION__RV_WORKER_TASKS = BC_CONNECTION.getEStructuralFeature("rvWorkerTasks");
        EStructuralFeature BC_CONNECTION__RV_WORKER_WEIGHT = BC_CONNECTION.getEStructuralFeature("rvWorkerWeight");
        /**
         * The six list features close the connection class; unlike the single-valued ones, the
         * interface offers only getters for them.
         */
        EStructuralFeature BC_CONNECTION__PROTOCOLS = BC_CONNECTION.getEStructuralFeature("protocols");
        EStructuralFeature BC_CONNECTION__IMPORTED_OPERATIONS = BC_CONNECTION.getEStructuralFeature("importedOperations");
        EStructuralFeature BC_CONNECTION__AE_INFO_LIST = BC_CONNECTION.getEStructuralFeature("aeInfoList");
        EStructuralFeature BC_CONNECTION__SCHEMA_LIST = BC_CONNECTION.getEStructuralFeature("schemaList");
        EStructuralFeature BC_CONNECTION__OP_INFO_LIST = BC_CONNECTION.getEStructuralFeature("opInfoList");
        EStructuralFeature BC_CONNECTION__JMS_TRUSTED_JMS_SERVER_CERTIFICATES = BC_CONNECTION.getEStructuralFeature("jmsTrustedJmsServerCertificates");
        /**
         * The constant is BCAE_INFO with no underscore between BC and AE, while the looked-up
         * class name is BCAEInfo; the Java name and the model name follow separate spellings.
         */
        EClass BCAE_INFO = BcsrModel.PACKAGE.getClass("BCAEInfo");
        EStructuralFeature BCAE_INFO__NAME = BCAE_INFO.getEStructuralFeature("name");
        EStructuralFeature BCAE_INFO__AE_CLASS_NAME = BCAE_INFO.getEStructuralFeature("aeClassName");
        EStructuralFeature BCAE_INFO__BASE_TYPE = BCAE_INFO.getEStructuralFeature("baseType");
        EStructuralFeature BCAE_INFO__SUBJECT = BCAE_INFO.getEStructuralFeature("subject");
        EStructuralFeature BCAE_INFO__CLOSURE_FLD = BCAE_INFO.getEStructuralFeature("closureFld");
        /**
         * The model name is messageIDFld with ID in capitals, matching the Impl string; writing
         * messageIdFld would find no feature and leave this constant null.
         */
        EStructuralFeature BCAE_INFO__MESSAGE_ID_FLD = BCAE_INFO.getEStructuralFeature("messageIDFld");
        EStructuralFeature BCAE_INFO__OPERATION_ID_FLD = BCAE_INFO.getEStructuralFeature("operationIDFld");
        EStructuralFeature BCAE_INFO__PAY_LOAD_FLD = BCAE_INFO.getEStructuralFeature("payLoadFld");
        EStructuralFeature BCAE_INFO__PROTOCOL_ID_FLD = BCAE_INFO.getEStructuralFeature("protocolIDFld");
        EStructuralFeature BCAE_INFO__FROM_BC = BCAE_INFO.getEStructuralFeature("fromBC");
        EStructuralFeature BCAE_INFO__MISC_MSG = BCAE_INFO.getEStructuralFeature("miscMsg");
        /**
         * aeSchemaDetails is the only feature of BCAEInfo typed by another model class,
         * BCSchemaInfo; the rest are strings and booleans.
         */
        EStructuralFeature BCAE_INFO__AE_SCHEMA_DETAILS = BCAE_INFO.getEStructuralFeature("aeSchemaDetails");
        /**
         * BCCertificate and BCOperation each have a single feature.
         */
        EClass BC_CERTIFICATE = BcsrModel.PACKAGE.getClass("BCCertificate");
        EStructuralFeature BC_CERTIFICATE__DATA = BC_CERTIFICATE.getEStructuralFeature("data");
        EClass BC_OPERATION = BcsrModel.PACKAGE.getClass("BCOperation");
        EStructuralFeature BC_OPERATION__NAME = BC_OPERATION.getEStructuralFeature("name");
        /**
         * An operation info has a name, a notify flag and two lists of BCSchemaInfo, one for input
         * and one for output.
         */
        EClass BC_OPERATION_INFO = BcsrModel.PACKAGE.getClass("BCOperationInfo");
        EStructuralFeature BC_OPERATION_INFO__NAME = BC_OPERATION_INFO.getEStructuralFeature("name");
        EStructuralFeature BC_OPERATION_INFO__NOTIFY = BC_OPERATION_INFO.getEStructuralFeature("notify");
        EStructuralFeature BC_OPERATION_INFO__INPUT_SCHEMAS = BC_OPERATION_INFO.getEStructuralFeature("inputSchemas");
        EStructuralFeature BC_OPERATION_INFO__OUTPUT_SCHEMAS = BC_OPERATION_INFO.getEStructuralFeature("outputSchemas");
        /**
         * BCSchema keeps its content as a string beside two flags, compressed and parseSchema;
         * nothing here decides how those flags affect reading the content.
         */
        EClass BC_SCHEMA = BcsrModel.PACKAGE.getClass("BCSchema");
        EStructuralFeature BC_SCHEMA__NAME = BC_SCHEMA.getEStructuralFeature("name");
        EStructuralFeature BC_SCHEMA__CONTENT = BC_SCHEMA.getEStructuralFeature("content");
        EStructuralFeature BC_SCHEMA__COMPRESSED = BC_SCHEMA.getEStructuralFeature("compressed");
        EStructuralFeature BC_SCHEMA__PARSE_SCHEMA = BC_SCHEMA.getEStructuralFeature("parseSchema");
        /**
         * BCSchemaInfo is the last class. Its four string features are reached from BCAEInfo
         * through aeSchemaDetails and from BCOperationInfo through its two schema lists.
         */
        EClass BC_SCHEMA_INFO = BcsrModel.PACKAGE.getClass("BCSchemaInfo");
        EStructuralFeature BC_SCHEMA_INFO__SCHEMA_NAME = BC_SCHEMA_INFO.getEStructuralFeature("schemaName");
        EStructuralFeature BC_SCHEMA_INFO__ROOT_ELEMENT_NAME = BC_SCHEMA_INFO.getEStructuralFeature("rootElementName");
        EStructuralFeature BC_SCHEMA_INFO__SCHEMA_NAMESPACE = BC_SCHEMA_INFO.getEStructuralFeature("schemaNamespace");
        /**
         * validationType is held as a plain string, so any value passes through the model
         * unchecked.
         */
        EStructuralFeature BC_SCHEMA_INFO__VALIDATION_TYPE = BC_SCHEMA_INFO.getEStructuralFeature("validationType");
    }
}
