/*
 * Holds the plugin's message codes as String constants of the form BW-BCPLUGIN- plus six digits.
 * The codes are grouped into numeric blocks named for missing configuration, invalid input and
 * activity runtime, repository, DOM building from AE grammar and messages, BC communication,
 * schema, transport, unexpected conditions, repository directory, empty fields, plugin version and
 * migration, and JMS transport. Callers hand a code to B2BException, as ProtocolInfo does with
 * UNEXPECTED_ERROR. The class keeps no state and has no methods.
 */
package com.tibco.plugin.ax.bc;

/**
 * Each field is a compile-time constant String, so the Java compiler copies its value into every
 * class that reads it. A changed value reaches those classes only once they are recompiled, while
 * a renamed field breaks them at compile time instead.
 */
public class MessageCode {

    /**
     * Block 1000xx, named for missing configuration and metadata, runs 100001 to 100017 without
     * gaps, so the next free code here is 100018. Values must stay unique across all blocks,
     * because two constants sharing a value could not be told apart by anything that compares
     * codes.
     */
    public static final String MISSING_SHARED_CONFIG_DATA                   = "BW-BCPLUGIN-100001";
    public static final String MISSING_CONFIG_DATA                          = "BW-BCPLUGIN-100002";
    public static final String MISSING_PROTOCOLINFO_DATA                    = "BW-BCPLUGIN-100003";
    public static final String MISSING_OPERATIONINFO_DATA                   = "BW-BCPLUGIN-100004";
    public static final String MISSING_AEINFO_DATA                          = "BW-BCPLUGIN-100005";
    public static final String MISSING_SMELEMENT_DATA                       = "BW-BCPLUGIN-100006";
    public static final String MISSING_AECLASSINFO_DATA                     = "BW-BCPLUGIN-100007";
    public static final String MISSING_AECLASS_FIELD                      = "BW-BCPLUGIN-100008";
    public static final String MISSING_SCHEMAINFO_ERROR                     = "BW-BCPLUGIN-100009";
    public static final String MISSING_HEADER_SMELEMENT_ERROR               = "BW-BCPLUGIN-100010";
    public static final String MISSING_BODY_SMELEMENT_ERROR                 = "BW-BCPLUGIN-100011";
    public static final String MISSING_AESCHEMAINFO_ERROR                   = "BW-BCPLUGIN-100012";
    public static final String MISSING_PLUGIN_ERROR                         = "BW-BCPLUGIN-100013";
    public static final String MISSING_GRAMMAR_ERROR                        = "BW-BCPLUGIN-100014";
    public static final String MISSING_COMMUNITY_ERROR                      = "BW-BCPLUGIN-100015";
    public static final String BASEOPERATION_NOT_SUPPORTED                  = "BW-BCPLUGIN-100016";
    public static final String MISSING_JDBC_DRIVER                          = "BW-BCPLUGIN-100017";

    /**
     * Block 1001xx runs 100101 to 100105 as one sequence. The activity runtime heading below
     * splits it by name only, so the next free code here is 100106.
     */
    public static final String INVALID_INPUTFIELD_DATA                      = "BW-BCPLUGIN-100101";
    public static final String UNMATCHED_AECLASSINFO_ERROR                  = "BW-BCPLUGIN-100102";

    // activity runtime
    public static final String INVALID_EVAL_PARAMS                          = "BW-BCPLUGIN-100103";
    public static final String POST_EVAL_ERROR                              = "BW-BCPLUGIN-100104";
    public static final String SYNC_REPLYCB_ERROR                           = "BW-BCPLUGIN-100105";

    /**
     * Repo related.
     */
    public static final String REPO_GETOBJECT_ERROR                         = "BW-BCPLUGIN-100201";
    /**
     * Repository codes run 100201 to 100207. MISSING_REPODIR_DATA does not sit here beside
     * BAD_REPODIR_ERROR but has its own block 1008xx further down.
     */
    public static final String REPO_STOREFILE_ERROR                         = "BW-BCPLUGIN-100202";
    public static final String REPO_READFILE_ERROR                          = "BW-BCPLUGIN-100203";
    public static final String REPO_CONNECTION_ERROR                        = "BW-BCPLUGIN-100204";
    public static final String REPO_CREATEFOLDER_ERROR                      = "BW-BCPLUGIN-100205";
    public static final String REPO_EXPLODE_SCHEMAS_ERROR                   = "BW-BCPLUGIN-100206";
    public static final String BAD_REPODIR_ERROR                            = "BW-BCPLUGIN-100207";

    /**
     * Construct DOM from AE Grammar and Message related
     */
    public static final String MALFORMED_INBOUND_AEMSG                      = "BW-BCPLUGIN-100301";
    /**
     * The DOM block uses 100301 to 100303.
     */
    public static final String PROPERTY_SET_ERROR                           = "BW-BCPLUGIN-100302";
    public static final String PROPERTY_GET_ERROR                           = "BW-BCPLUGIN-100303";

    /**
     * BC communication
     */
    public static final String BCCLIENT_GETPROTOCOL_ERROR                   = "BW-BCPLUGIN-100401";
    /**
     * BC communication uses 100401 and 100402.
     */
    public static final String BCCLIENT_PROTOCOL_ERROR                      = "BW-BCPLUGIN-100402";

    /**
     * Schema related.
     */
    public static final String SCHEMA_UNJAR_ERROR                           = "BW-BCPLUGIN-100501";
    /**
     * Schema codes use 100501 to 100503.
     */
    public static final String SCHEMA_PARSE_ERROR                           = "BW-BCPLUGIN-100502";
    public static final String SMELEMENT_CONSTRUCT_ERROR                    = "BW-BCPLUGIN-100503";

    /**
     * Transport related.
     */
    public static final String RVTRANSPORT_ERROR                            = "BW-BCPLUGIN-100601";
    /**
     * Block 1006xx pairs a transport code and a message code for RV and for JMS. The detailed JMS
     * codes live apart in block 1050xx, so check both blocks before adding a JMS code.
     */
    public static final String RVMSG_ERROR                                  = "BW-BCPLUGIN-100602";
    public static final String JMSTRANSPORT_ERROR                           = "BW-BCPLUGIN-100603";
    public static final String JMSMSG_ERROR                                 = "BW-BCPLUGIN-100604";

   /**
    * Block 1007xx holds the general codes. Every catch block in ProtocolInfo that wraps an
    * exception uses UNEXPECTED_ERROR, so changing its value changes the code all of those failures
    * carry.
    */
   public static final String UNEXPECTED_DATA_TYPE                         = "BW-BCPLUGIN-100701";
   public static final String UNEXPECTED_ERROR                             = "BW-BCPLUGIN-100702";

   /**
    * Blocks 1008xx and 1009xx each start at their first number: one repository directory code,
    * then two codes for empty fields.
    */
   public static final String MISSING_REPODIR_DATA                         = "BW-BCPLUGIN-100801";
   public static final String EMPTY_SHAREDCONFIG_FIELD                     = "BW-BCPLUGIN-100901";

   public static final String EMPTY_B2BOPERATION_FIELD                     = "BW-BCPLUGIN-100902";


   /**
    * Block 1010xx covers plugin version and migration, 101001 to 101004.
    */
   public static final String WRONG_PLUGIN_VERSION                          = "BW-BCPLUGIN-101001";
   public static final String MIGRATION_FAILED                              = "BW-BCPLUGIN-101002";
   public static final String RESOURCE_MIGRATION_FAILED                     = "BW-BCPLUGIN-101003";
   public static final String PLUGIN_VERSION_NOT_FOUND = "BW-BCPLUGIN-101004";
   /**
    * JMS transport related.
    */
   public static final String JMS_NOTOPIC_AND_QUEUE                         = "BW-BCPLUGIN-105001";
   /**
    * The JMS block runs 105001 to 105020 without gaps; blocks 1011xx through 1049xx are not used
    * in this class.
    */
   public static final String JMS_ERROR_JNDI_ENV                            = "BW-BCPLUGIN-105002";
   public static final String JMS_UNKNOWN_TEST_ERROR                        = "BW-BCPLUGIN-105003";
   public static final String JMS_DEST_MANUALLY                             = "BW-BCPLUGIN-105004";
   public static final String JMS_ERROR_CREATING                            = "BW-BCPLUGIN-105005";
   public static final String JMS_PROCESSOR_NOT_INITED                      = "BW-BCPLUGIN-105006";
   public static final String JMS_MISSING_CTX_FACTORY                       = "BW-BCPLUGIN-105007";
   public static final String JMS_MISSING_CTX_URL                           = "BW-BCPLUGIN-105008";
   public static final String JMS_LOOKUP_FAILED                             = "BW-BCPLUGIN-105009";
   public static final String JMS_JNDI_CONNECT_FAILED                       = "BW-BCPLUGIN-105010";
   public static final String JMS_LOGIN_FAILED                              = "BW-BCPLUGIN-105011";
   public static final String JMS_CONNECTION_FAILED                         = "BW-BCPLUGIN-105012";
   public static final String JMS_INVALID_CLIENTID                          = "BW-BCPLUGIN-105013";
   public static final String JMS_SETTING_CLIENTID_FAILED                   = "BW-BCPLUGIN-105014";
   public static final String JMS_ESTABLISHED_WITH                          = "BW-BCPLUGIN-105015";
   public static final String JMS_INCORRECT_CLIENTID                        = "BW-BCPLUGIN-105016";
   public static final String JMS_CONNECTION_CANNOT_CREATE                  = "BW-BCPLUGIN-105017";
   public static final String JMS_CONN_FAILED_STOP                          = "BW-BCPLUGIN-105018";
   public static final String JMS_QUEUE_CANNOT_CREATE                       = "BW-BCPLUGIN-105019";
   public static final String JMS_TOPIC_CANNOT_CREATE                       = "BW-BCPLUGIN-105020";
}
