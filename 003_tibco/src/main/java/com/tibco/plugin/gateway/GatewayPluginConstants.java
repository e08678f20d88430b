/*
 * Holds the shared string and name constants for the gateway plugin activities. For each activity
 * there is a namespace, a schema type name, a root element name and a qualified name for its input
 * and output, plus the configuration field and data item names that activity uses. A debug switch
 * is read once from a system property, and the last constants give the message code, message
 * package and resource names. GatewayPluginUtil implements this interface to use the constants
 * unqualified. GatewayPluginException's static initializer registers GATEWAYPLUGIN_MSG_PACKAGE
 * under GATEWAYPLUGIN_MSG_CODE.
 */
package com.tibco.plugin.gateway;

import com.tibco.xml.data.primitive.ExpandedName;

/**
 *
 * This interface is intended to hold all global variable
 * names to be used within the plugin.
 * <p>
 */
public interface GatewayPluginConstants {
    // NAMESPACES
    // CreateService activity
    static final String NS_CREATESERVICE_INPUT = "www.tibco.com/plugin/gateway/CreateServiceActivityInput" ;
    /**
     * Schema type name for the input root. Keep it distinct from the element name on the next
     * line, because every activity uses a separate MType string.
     */
    static final String MTYPE_CREATESERVICE_INPUT_ROOT = "MTypeCreateServiceInputRoot" ;
    static final String ELM_CREATESERVICE_INPUT_ROOT = "CreateServiceInputRoot" ;
    /**
     * Built once, when the interface is initialized, from the namespace and root element strings
     * above. Editing either string changes this qualified name with it.
     */
    static final ExpandedName ELM_CREATESERVICE_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATESERVICE_INPUT, ELM_CREATESERVICE_INPUT_ROOT);
    static final String NS_CREATESERVICE_OUTPUT = "www.tibco.com/plugin/gateway/CreateServiceActivityOutput" ;
    static final String MTYPE_CREATESERVICE_OUTPUT_ROOT = "MTypeCreateServiceOutputRoot" ;
    static final String ELM_CREATESERVICE_OUTPUT_ROOT = "CreateServiceOutputRoot" ;
    static final ExpandedName ELM_CREATESERVICE_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATESERVICE_OUTPUT, ELM_CREATESERVICE_OUTPUT_ROOT);
    /**
     * Configuration field name. Its value "ServiceName" is the exact, case-sensitive key, not the
     * constant's name.
     */
    static final String FLD_CFG_CREATESERVICE_SERVICE_INFO = "ServiceName";
        

    // CreateMsgContext
    static final String NS_CREATEMSGCONTEXT_INPUT = "www.tibco.com/plugin/gateway/CreateMsgContextActivityInput" ;
    static final String MTYPE_CREATEMSGCONTEXT_INPUT_ROOT = "MTypeCreateMsgContextInputRoot" ;
    static final String ELM_CREATEMSGCONTEXT_INPUT_ROOT = "CreateMsgContextInputRoot" ;
    static final ExpandedName ELM_CREATEMSGCONTEXT_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATEMSGCONTEXT_INPUT, ELM_CREATEMSGCONTEXT_INPUT_ROOT);
    
    static final String NS_CREATEMSGCONTEXT_OUTPUT = "www.tibco.com/plugin/gateway/CreateMsgContextActivityOutput" ;
    static final String MTYPE_CREATEMSGCONTEXT_OUTPUT_ROOT = "MTypeCreateMsgContextOutputRoot" ;
    static final String ELM_CREATEMSGCONTEXT_OUTPUT_ROOT = "CreateMsgContextOutputRoot" ;
    static final ExpandedName ELM_CREATEMSGCONTEXT_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATEMSGCONTEXT_OUTPUT, ELM_CREATEMSGCONTEXT_OUTPUT_ROOT);	
    /**
     * Configuration key for this activity. Like every FLD_CFG value here, it is matched by its
     * exact string.
     */
    static final String FLD_CFG_CREATEMSGCONTEXT_NAME = "MsgContextName";


    // CreateTransport
    static final String NS_CREATETRANSPORT_INPUT = "www.tibco.com/plugin/gateway/CreateTransportInput" ;
    static final String MTYPE_CREATETRANSPORT_INPUT_ROOT = "MTypeCreateTransportInputRoot" ;
    static final String ELM_CREATETRANSPORT_INPUT_ROOT = "CreateTransportInputRoot" ;
    static final ExpandedName ELM_CREATETRANSPORT_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATETRANSPORT_INPUT, ELM_CREATETRANSPORT_INPUT_ROOT);
    
    static final String NS_CREATETRANSPORT_OUTPUT = "www.tibco.com/plugin/gateway/CreateTransportActivityOutput" ;
    static final String MTYPE_CREATETRANSPORT_OUTPUT_ROOT = "MTypeCreateTransportOutputRoot" ;
    static final String ELM_CREATETRANSPORT_OUTPUT_ROOT = "CreateTransportOutputRoot" ;
    static final ExpandedName ELM_CREATETRANSPORT_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_CREATETRANSPORT_OUTPUT, ELM_CREATETRANSPORT_OUTPUT_ROOT);
    static final String FLD_CFG_CREATETRANSPORT_NAME = "TransportName";

    
    // Invoke Operation activity
    static final String NS_INVOKEOP_INPUT = "www.tibco.com/plugin/gateway/InvokeOperationActivityInput" ;
    static final String MTYPE_INVOKEOP_INPUT_ROOT = "MTypeInvokeOperationInputRoot" ;
    static final String ELM_INVOKEOP_INPUT_ROOT = "InvokeOperationInputRoot" ;
    static final ExpandedName ELM_INVOKEOP_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_INVOKEOP_INPUT, ELM_INVOKEOP_INPUT_ROOT);
    
    static final String NS_INVOKEOP_OUTPUT = "www.tibco.com/plugin/gateway/InvokeOperationActivityOutput" ;
    static final String MTYPE_INVOKEOP_OUTPUT_ROOT = "MTypeInvokeOperationOutputRoot" ;
    static final String ELM_INVOKEOP_OUTPUT_ROOT = "InvokeOperationOutputRoot" ;
    static final ExpandedName ELM_INVOKEOP_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_INVOKEOP_OUTPUT, ELM_INVOKEOP_OUTPUT_ROOT);
    /**
     * The invoke activity has two configuration fields: this one and ServiceType on the next line.
     */
    static final String FLD_CFG_INVOKEOP_OP_INFO = "OperationName";
    static final String FLD_CFG_INVOKEOP_SERVICE_TYPE = "ServiceType";


    // Serializer Deserializer activity
    static final String NS_SERDESER_INPUT = "www.tibco.com/plugin/gateway/SerializerDeserializerActivityInput" ;
    static final String MTYPE_SERDESER_INPUT_ROOT = "MTypeSerializerDeserializerInputRoot" ;
    static final String ELM_SERDESER_INPUT_ROOT = "SerializerDeserializerInputRoot" ;
    static final ExpandedName ELM_SERDESER_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_SERDESER_INPUT, ELM_SERDESER_INPUT_ROOT);
		
    static final String NS_SERDESER_OUTPUT = "www.tibco.com/plugin/gateway/SerializerDeserializerActivityOutput" ;
    static final String MTYPE_SERDESER_OUTPUT_ROOT = "MTypeSerializerDeserializerOutputRoot" ;
    static final String ELM_SERDESER_OUTPUT_ROOT = "SerializerDeserializerOutputRoot" ;
    static final ExpandedName ELM_SERDESER_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_SERDESER_OUTPUT, ELM_SERDESER_OUTPUT_ROOT);
    /**
     * Value is lowercase "serialize", unlike the capitalised field names of most other activities.
     */
    static final String FLD_CFG_SERDESER_SERIALIZE = "serialize";
    

    // Poller Service activity
    static final String NS_POLLERSERVICE_INPUT = "www.tibco.com/plugin/gateway/PollerServiceActivityInput" ;
    static final String MTYPE_POLLERSERVICE_INPUT_ROOT = "MTypePollerServiceInputRoot" ;
    static final String ELM_POLLERSERVICE_INPUT_ROOT = "PollerServiceInputRoot" ;
    static final ExpandedName ELM_POLLERSERVICE_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_POLLERSERVICE_INPUT, ELM_POLLERSERVICE_INPUT_ROOT);
		
    static final String NS_POLLERSERVICE_OUTPUT = "www.tibco.com/plugin/gateway/PollerServiceActivityOutput" ;
    static final String MTYPE_POLLERSERVICE_OUTPUT_ROOT = "MTypePollerServiceOutputRoot" ;
    static final String ELM_POLLERSERVICE_OUTPUT_ROOT = "PollerServiceOutputRoot" ;
    static final ExpandedName ELM_POLLERSERVICE_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_POLLERSERVICE_OUTPUT, ELM_POLLERSERVICE_OUTPUT_ROOT);
    /**
     * The stored key is "operation", so code reading this field must use that value, whatever the
     * constant's name suggests.
     */
    static final String FLD_CFG_POLLERSERVICE_POLLER_METHOD = "operation";


    // Add Object to Process Context activity
    static final String NS_ADDOBJTOPC_INPUT = "www.tibco.com/plugin/gateway/AddObjectToPCActivityInput" ;
    static final String MTYPE_ADDOBJTOPC_INPUT_ROOT = "MTypeAddObjectToPCInputRoot" ;
    static final String ELM_ADDOBJTOPC_INPUT_ROOT = "AddObjectToPCInputRoot" ;
    /**
     * This activity gets only input constants here: no output namespace, root element or
     * configuration field follows.
     */
    static final ExpandedName ELM_ADDOBJTOPC_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_ADDOBJTOPC_INPUT, ELM_ADDOBJTOPC_INPUT_ROOT);
    
    // Orphan Error Processor Activity
	static final String NS_ORPHAN_INPUT = "www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityInput" ;
	static final String MTYPE_ORPHAN_INPUT_ROOT = "MTypeOrphanErrorProcessorInputRoot" ;
	static final String ELM_ORPHAN_INPUT_ROOT = "OrphanErrorProcessorInputRoot" ;
    static final ExpandedName ELM_ORPHAN_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_ORPHAN_INPUT, ELM_ORPHAN_INPUT_ROOT);
		
	static final String NS_ORPHAN_OUTPUT = "www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityOutput" ;
	static final String MTYPE_ORPHAN_OUTPUT_ROOT = "MTypeOrphanErrorProcessorOutputRoot" ;
	static final String ELM_ORPHAN_OUTPUT_ROOT = "OrphanErrorProcessorOutputRoot" ;
	static final ExpandedName ELM_ORPHAN_OUTPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_ORPHAN_OUTPUT, ELM_ORPHAN_OUTPUT_ROOT);
	static final String FLD_CFG_ORPHAN_ERRORCODE = "errorCode";
	static final String FLD_CFG_ORPHAN_ERRORMSG = "errorMsg";
	/**
	 * These three configuration keys are capitalised, while the two above are camel case starting
	 * lowercase; each must be used exactly as written.
	 */
	static final String FLD_CFG_ORPHAN_MSGDIR = "MsgDirection";
	static final String FLD_CFG_ORPHAN_SLOCATION = "ServiceLocation";
	static final String FLD_CFG_ORPHAN_OPLOCATION = "OpLocation";


    // FaultTolerance activity
	static final String NS_FAULTTOLERANCE_INPUT = "www.tibco.com/plugin/gateway/FaultToleranceActivityInput" ;
    static final String MTYPE_FAULTTOLERANCE_INPUT_ROOT = "MTypeFaultToleranceInputRoot" ;
    static final String ELM_FAULTTOLERANCE_INPUT_ROOT = "FaultToleranceInputRoot" ;
    static final ExpandedName ELM_FAULTTOLERANCE_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_FAULTTOLERANCE_INPUT, ELM_FAULTTOLERANCE_INPUT_ROOT);
    /**
     * The output root has only a local name and a namespace here; no ExpandedName constant is
     * built for it. Code needing the qualified name combines NS_FAULTTOLERANCE_OUTPUT with this
     * value.
     */
    static final String ELM_FAULTTOLERANCE_OUTPUT_ROOT = "FaultToleranceOutputRoot" ;
	static final String NS_FAULTTOLERANCE_OUTPUT = "www.tibco.com/plugin/gateway/FaultToleranceActivityOutput" ;
	static final String MTYPE_FAULTTOLERANCE_OUTPUT_ROOT = "MTypeFaultToleranceOutputRoot" ;
	static final String FLD_CFG_FAULTTOLERANCE_NAME = "Method";
    /**
     * Data item names. The wait can be given under two separate names, one in seconds and one in
     * milliseconds.
     */
    static final String DATA_EXPIRY_TIME = "expiryTime";
	static final String DATA_WAIT_SECONDS = "waitSeconds";
	static final String DATA_WAIT_MILLISECONDS = "waitMilliSeconds";
	
    // RvFaultTolerance activity
	static final String NS_RVFAULTTOLERANCE_INPUT = "www.tibco.com/plugin/gateway/RvFaultToleranceActivityInput" ;
    static final String MTYPE_RVFAULTTOLERANCE_INPUT_ROOT = "MTypeRvFaultToleranceInputRoot" ;
    static final String ELM_RVFAULTTOLERANCE_INPUT_ROOT = "RvFaultToleranceInputRoot" ;
    static final ExpandedName ELM_RVFAULTTOLERANCE_INPUT_ROOT_EXP_NAME = ExpandedName.makeName(NS_RVFAULTTOLERANCE_INPUT, ELM_RVFAULTTOLERANCE_INPUT_ROOT);
    /**
     * As with the other fault-tolerance section, no ExpandedName constant is built for this output
     * root.
     */
    static final String ELM_RVFAULTTOLERANCE_OUTPUT_ROOT = "RvFaultToleranceOutputRoot" ;
	static final String NS_RVFAULTTOLERANCE_OUTPUT = "www.tibco.com/plugin/gateway/RvFaultToleranceActivityOutput" ;
	static final String MTYPE_RVFAULTTOLERANCE_OUTPUT_ROOT = "MTypeRvFaultToleranceOutputRoot" ;
	static final String FLD_CFG_RVFAULTTOLERANCE_NAME = "Method";
	/**
	 * Data item names for the RvFaultTolerance activity. These are case-sensitive strings compared
	 * by exact value.
	 */
	static final String DATA_SERVICE = "service";
	static final String DATA_NETWORK = "network";
	static final String DATA_DAEMON = "daemon";
	static final String DATA_GROUP_NAME = "groupName";
	static final String DATA_WEIGHT = "weight";
	static final String DATA_HEARTBEAT_INTERVAL = "heartbeatInterval";
	static final String DATA_ACTIVATION_INTERVAL = "activationInterval";
	/**
	 * The two action strings this section defines. Both are lowercase.
	 */
	static final String ACTION_ACTIVATE = "activate";
	static final String ACTION_DEACTIVATE = "deactivate";
	
    static final String IBFILE_ENABLED = "ib-file-enabled";     

    // DEBUGGING PROPERTIES
    
    // Debugging default is false.
    static final boolean DEBUG_PROP_DEFAULT = false;
    
    // You can turn on/off the debug trace messages by using the property, and passing it to the java command.
    static final String DEBUG_PROP = "com.tibco.plugin.gateway.debug" ;
 
    /**
     * Evaluated once, when the interface is first initialized, so setting the property later has
     * no effect. The null check comes first so that equals is never called on a missing property.
     * Only the exact, case-sensitive value "true" turns tracing on, so "TRUE" or "yes" leave it
     * false.
     */
    static final boolean DUBUG_TRACING_ON = (System.getProperty(DEBUG_PROP) != null) && (System.getProperty(DEBUG_PROP).equals("true")) ; 

    // Debugging default is nothing.
    static final String TOKEN = "";	
    
    static final String DATA_DMZ_CLOSURE = "dmz-closure" ;
    static final String DATA_BMH_CLOSURE = "bmh-closure" ;
    /**
     * The value ends in "-closure", like the two names above it, even though the constant name
     * says ID.
     */
    static final String DATA_CONFIRMATION_ID = "confirmation-closure";
	static final String DATA_REPLY_CONFIRMATION_ID = "reply-confirmation-closure";
	
    /**
     * The explicit public is redundant, since interface fields are implicitly public, static and
     * final.
     */
    public static final String DATA_ERROR_CODE = "errorCode";
	public static final String DATA_ERROR_MSG = "errorMsg";
	
	public static final String CLUSTER_NAME = "clusterName" ;
	public static final String DATA_MSH_CLOSURE = "mshClosure" ;	    
    
    // Message code shared by gateway plugin for Trace messages.
    static final String GATEWAYPLUGIN_MSG_CODE = "GATEWAYPLUGIN" ;
    /**
     * Registered as a resource bundle under GATEWAYPLUGIN_MSG_CODE in GatewayPluginException's
     * static initializer, so these two constants must be changed together.
     */
    static final String GATEWAYPLUGIN_MSG_PACKAGE = "com.tibco.plugin.gateway.MessageCode" ;
    /**
     * Resource bundle name. It is separate from the message package above, which is registered
     * under the message code.
     */
    static final String GATEWAYPLUGIN_RESOURCE_BUNDLE = "com.tibco.plugin.gateway.Resources" ;
    /**
     * Resource type prefix for GatewayPluginUtil.getPropertyDisplayName, which builds the key as
     * type, dot, property, then ".property.display.name". For example, this type with
     * FLD_CFG_CREATESERVICE_SERVICE_INFO gives
     * "ae.activities.MsgFlowActivity.ServiceName.property.display.name".
     */
    static final String GATEWAYPLUGIN_RESOURCE_TYPE_INVOKEMSGFLOW = "ae.activities.MsgFlowActivity" ;
}
