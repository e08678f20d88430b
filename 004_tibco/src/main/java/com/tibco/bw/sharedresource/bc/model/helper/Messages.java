// Stand-in for the palette's design model labels (com.tibco.bw.sharedresource.bc.model.helper.Messages): the texts of the connection editor.
package com.tibco.bw.sharedresource.bc.model.helper;

import java.text.MessageFormat;

/**
 * Holds the fixed English texts of the connection editor as compiled-in constants, and fills the
 * two one-placeholder messages through bind.
 */
public final class Messages {
    /**
     * Button labels for the trusted-certificate list and for the import, JMS test and update
     * actions.
     */
    public static final String BUTTON_LABEL_ADD_TRUSTED_JMS_SERVER_CERTFICATE = "Add trusted JMS server certificate";
    public static final String BUTTON_LABEL_DELETE_TRUSTED_JMS_SERVER_CERTFICATE = "Delete trusted JMS server certificate";
    public static final String BUTTON_LABEL_IMPORT = "Import";
    public static final String BUTTON_LABEL_JMS_TEST = "JMS test";
    public static final String BUTTON_LABEL_UPDATE = "Update";
    /**
     * Each tooltip repeats the text of its button label, but they are separate constants, so
     * changing one leaves the other as it is.
     */
    public static final String BUTTON_TOOLTIP_IMPORT = "Import";
    public static final String BUTTON_TOOLTIP_JMS_TEST = "JMS test";
    public static final String BUTTON_TOOLTIP_UPDATE = "Update";
    /**
     * Display names of the JDBC driver choices, with OTHER for a choice outside the named ones;
     * these are texts only, not driver class names or URLs.
     */
    public static final String DRIVERTYPE_DB2 = "DB2";
    public static final String DRIVERTYPE_MSSQL = "Microsoft SQL Server";
    public static final String DRIVERTYPE_MYSQL = "MySQL";
    public static final String DRIVERTYPE_ORACLE_OCI = "Oracle (OCI)";
    public static final String DRIVERTYPE_ORACLE_THIN = "Oracle (Thin)";
    public static final String DRIVERTYPE_OTHER = "Other";
    /**
     * Field labels match BCConnection features in BcsrModel by name. For example,
     * FIELD_LABEL_JDBC_URL goes with jdbcUrl and FIELD_LABEL_JMS_RECONNECT_MAX_DURATION with the
     * int jmsReconnectMaxDuration; the two imported-operations labels go with the
     * importedOperations list.
     */
    public static final String FIELD_LABEL_IMPORTED_OPERATIONS = "Imported operations";
    public static final String FIELD_LABEL_IMPORTED_OPERATIONS_NAME = "Imported operations name";
    public static final String FIELD_LABEL_INSTALLATION_NAME = "Installation name";
    public static final String FIELD_LABEL_JDBC_DRIVER = "JDBC driver";
    public static final String FIELD_LABEL_JDBC_PASSWORD = "JDBC password";
    public static final String FIELD_LABEL_JDBC_TYPE = "JDBC type";
    public static final String FIELD_LABEL_JDBC_URL = "JDBC URL";
    public static final String FIELD_LABEL_JDBC_USERNAME = "JDBC username";
    public static final String FIELD_LABEL_JMS_AUTO_CONFIRM = "JMS auto confirm";
    public static final String FIELD_LABEL_JMS_AUTO_CREATE_DESTINATIONS = "JMS auto create destinations";
    public static final String FIELD_LABEL_JMS_EXPECTED_JMS_SERVER_HOST_NAME = "JMS expected JMS server host name";
    public static final String FIELD_LABEL_JMS_INSTALLATION_NAME = "JMS installation name";
    public static final String FIELD_LABEL_JMS_INSTALLATION_PREFIX = "JMS installation prefix";
    public static final String FIELD_LABEL_JMS_JMS_PASSWORD = "JMS JMS password";
    public static final String FIELD_LABEL_JMS_JMS_USERNAME = "JMS JMS username";
    public static final String FIELD_LABEL_JMS_JNDI_CONTEXT_FACTORY = "JMS JNDI context factory";
    public static final String FIELD_LABEL_JMS_JNDI_CONTEXT_URL = "JMS JNDI context URL";
    public static final String FIELD_LABEL_JMS_JNDI_PASSWORD = "JMS JNDI password";
    public static final String FIELD_LABEL_JMS_JNDI_USERNAME = "JMS JNDI username";
    public static final String FIELD_LABEL_JMS_QUEUE_CONNECTION_FACTORY = "JMS queue connection factory";
    public static final String FIELD_LABEL_JMS_RECONNECT_MAX_DURATION = "JMS reconnect max duration";
    public static final String FIELD_LABEL_JMS_SECURED = "JMS secured";
    public static final String FIELD_LABEL_JMS_STRONG_CIPHERS_ONLY = "JMS strong ciphers only";
    public static final String FIELD_LABEL_JMS_TOPIC_CONNECTION_FACTORY = "JMS topic connection factory";
    /**
     * Matches by name the jmsTrustedJmsServerCertificates list, which holds contained
     * BCCertificate objects that each carry one data string.
     */
    public static final String FIELD_LABEL_JMS_TRUSTED_JMS_SERVER_CERTIFICATES = "JMS trusted JMS server certificates";
    public static final String FIELD_LABEL_JMS_TRUSTED_JMS_SERVER_CERTIFICATES_NAME = "JMS trusted JMS server certificates name";
    public static final String FIELD_LABEL_JMS_USE_TRACE = "JMS use trace";
    public static final String FIELD_LABEL_JMS_VERIFY_JMS_SERVER = "JMS verify JMS server";
    public static final String FIELD_LABEL_PP_TRANSPORT = "PP transport";
    public static final String FIELD_LABEL_PROTOCOL = "Protocol";
    /**
     * Rendezvous labels drop the prefix that their constant names carry. As a result,
     * FIELD_LABEL_RENDEZVOUS_INSTALLATION_NAME shows the same text as
     * FIELD_LABEL_INSTALLATION_NAME, and a screen showing both cannot tell them apart by text
     * alone.
     */
    public static final String FIELD_LABEL_RENDEZVOUS_AUTO_CONFIRM = "Auto confirm";
    public static final String FIELD_LABEL_RENDEZVOUS_CERTIFIED = "Certified";
    public static final String FIELD_LABEL_RENDEZVOUS_DAEMON = "Daemon";
    public static final String FIELD_LABEL_RENDEZVOUS_DISTRIBUTED_QUEUE = "Distributed queue";
    public static final String FIELD_LABEL_RENDEZVOUS_FILE_BASED_LEDGER = "File based ledger";
    public static final String FIELD_LABEL_RENDEZVOUS_INSTALLATION_NAME = "Installation name";
    public static final String FIELD_LABEL_RENDEZVOUS_LOCAL_CM_NAME = "Local CM name";
    public static final String FIELD_LABEL_RENDEZVOUS_LOCAL_DISTRIBUTED_QUEUE_NAME = "Local distributed queue name";
    public static final String FIELD_LABEL_RENDEZVOUS_NETWORK = "Network";
    /**
     * Three texts: one for each direction, and one for both directions together.
     */
    public static final String FIELD_LABEL_RENDEZVOUS_PP_TO_SERVER = "PP to server";
    public static final String FIELD_LABEL_RENDEZVOUS_PREREGISTERED_BC_QUEUE_NAME = "Preregistered BC queue name";
    public static final String FIELD_LABEL_RENDEZVOUS_QUALITY_SERVICE = "Quality service";
    public static final String FIELD_LABEL_RENDEZVOUS_QUEUE_SETTINGS = "Queue settings";
    /**
     * Scheduler and worker labels match by name the six int features rvScheduler* and rvWorker* of
     * BCConnection, which read as 0 until set.
     */
    public static final String FIELD_LABEL_RENDEZVOUS_SCHEDULER_ACTIVATION = "Scheduler activation";
    public static final String FIELD_LABEL_RENDEZVOUS_SCHEDULER_HEARTBEAT = "Scheduler heartbeat";
    public static final String FIELD_LABEL_RENDEZVOUS_SCHEDULER_WEIGHT = "Scheduler weight";
    public static final String FIELD_LABEL_RENDEZVOUS_SERVER_TO_PP = "Server to PP";
    public static final String FIELD_LABEL_RENDEZVOUS_SERVER_TO_PP_AND_PP_TO_SERVER = "Server to PP and PP to server";
    public static final String FIELD_LABEL_RENDEZVOUS_SERVICE = "Service";
    public static final String FIELD_LABEL_RENDEZVOUS_SUBJECT_PREFIX = "Subject prefix";
    public static final String FIELD_LABEL_RENDEZVOUS_USE_PROCESS_BASED_LEDGER = "Use process based ledger";
    public static final String FIELD_LABEL_RENDEZVOUS_WORKER_COMPLETE_TIME = "Worker complete time";
    public static final String FIELD_LABEL_RENDEZVOUS_WORKER_TASKS = "Worker tasks";
    public static final String FIELD_LABEL_RENDEZVOUS_WORKER_WEIGHT = "Worker weight";
    public static final String FIELD_LABEL_SELECTED_OPERATIONS = "Selected operations";
    /**
     * Pair by name with the string smartId and the boolean useSmartId features of BCConnection.
     */
    public static final String FIELD_LABEL_SMART_ID = "Smart ID";
    public static final String FIELD_LABEL_UPDATE_PP_TRANSPORT = "Update PP transport";
    public static final String FIELD_LABEL_USE_SMART_ID = "Use smart ID";
    /**
     * Texts for message dialogs: the TITLE constants are dialog titles, the ERROR and INFO
     * constants are body texts, and BUTTON_OK is the dialog button.
     */
    public static final String MESSAGE_DIALOG_BUTTON_OK = "OK";
    public static final String MESSAGE_DIALOG_ERROR_ALREADY_HAVE = "Already have";
    public static final String MESSAGE_DIALOG_ERROR_EXPLODE_SCHEMAS_ERROR = "Explode schemas error";
    public static final String MESSAGE_DIALOG_ERROR_FILE_ERROR_FORMAT = "File error format";
    public static final String MESSAGE_DIALOG_ERROR_FILE_NOT_EXIST = "File not exist";
    public static final String MESSAGE_DIALOG_ERROR_JMS_MISSING_CONTEXT_FACTORY = "JMS missing context factory";
    public static final String MESSAGE_DIALOG_ERROR_JMS_MISSING_CONTEXT_URL = "JMS missing context URL";
    /**
     * Carries a {0} placeholder, so it should be passed through bind with the installation name;
     * shown without bind, the placeholder appears literally.
     */
    public static final String MESSAGE_DIALOG_ERROR_NO_PROTOCOLS = "No protocols found for installation {0}";
    public static final String MESSAGE_DIALOG_ERROR_SAVE = "Save";
    public static final String MESSAGE_DIALOG_ERROR_SECURE_JMS_TRANSPORT_UNSUPPORTED = "Secure JMS transport unsupported";
    /**
     * The second text with {0}; for example, bind with "P1" gives "Select the operations to import
     * for protocol P1".
     */
    public static final String MESSAGE_DIALOG_INFO_SELECT_OPERATIONS_TO_IMPORT_FOR_PROTOCOL = "Select the operations to import for protocol {0}";
    public static final String MESSAGE_DIALOG_TITLE_ERROR = "Error";
    public static final String MESSAGE_DIALOG_TITLE_INFO = "Information";
    public static final String MESSAGE_DIALOG_TITLE_SELECT_OPERATIONS = "Select operations";
    /**
     * Progress step texts for the import action.
     */
    public static final String PROGRESS_IMPORT_CLEAN_UPDATE_STATUS = "Import clean update status";
    public static final String PROGRESS_IMPORT_CONNECT_TO_CONFIGSTORE = "Import connect to configstore";
    public static final String PROGRESS_IMPORT_FROM_CONFIGURATION_STORE = "Import from configuration store";
    public static final String PROGRESS_IMPORT_IMPORT_OPERATIONS = "Import import operations";
    public static final String PROGRESS_IMPORT_IMPORT_SCHEMAS = "Import import schemas";
    /**
     * Progress step texts for the update action, named after the values it fetches and the
     * configuration store it connects to.
     */
    public static final String PROGRESS_UPDATE_CONNECT_TO_CONFIGSTORE = "Update connect to configstore";
    public static final String PROGRESS_UPDATE_FETCH_INSTALLATION_NAME = "Update fetch installation name";
    public static final String PROGRESS_UPDATE_FETCH_PP_TRANSPORT = "Update fetch PP transport";
    public static final String PROGRESS_UPDATE_FETCH_PROTOCOLS = "Update fetch protocols";
    public static final String PROGRESS_UPDATE_FETCH_PROTOCOL_NAMES = "Update fetch protocol names";
    public static final String PROGRESS_UPDATE_UPDATING_FROM_CONFIGURATION_STORE = "Update updating from configuration store";

    /** The message with {0} replaced by the argument. */
    public static String bind(String message, String arg) {
        // MessageFormat replaces {0} with arg; for example,
        // bind(MESSAGE_DIALOG_ERROR_NO_PROTOCOLS, "ABC") gives "No protocols found for
        // installation ABC", and a null arg prints as "null". The text is parsed as a
        // MessageFormat pattern, so a single quote in it would start quoted text and other braces
        // would be read as placeholders. Texts without these characters come back unchanged.
        return MessageFormat.format(message, new Object[] {arg});
    }

    /**
     * Private, so the class serves only its constants and bind.
     */
    private Messages() {
    }
}
