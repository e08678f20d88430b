package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.util.cfgix.VersionReport;

import java.util.List;
import java.util.Map;

/**
 * Callbacks that let a controller take part in property migration. The need* methods decide, per
 * protocol, binding view, operation or action and reported version, whether migration is enabled
 * for those properties. The process* methods then receive each property definition and value
 * together with its protocol, protocol version and handler class. They add any text for the user
 * to the messages list. Values that come from third-party plugin property definitions are routed
 * on to processPluginProperty. getInterfaceHandler returning any non-null id, even an empty one,
 * triggers content validation within the framework.
 */
public interface IMigrationController {

	/**
	 * Returns interface handler id or <code>null</code> if none applies. This
	 * would validate the content type of the property. If a non-null value,
	 * including empty value, is returned, validation will be attempted within
	 * the framework. Leave unimplemented when the usage occurs directly within
	 * the bnd.
	 * 
	 * @param interfaceType
	 * @param protocol
	 * @param version
	 */
	String getInterfaceHandler(String interfaceType, String protocol, String version);

	/**
	 * Handle unknown plugin property delivery.
	 * 
	 * @param plugin
	 * @param pd
	 * @param binding
	 * @param protocol
	 * @param value
	 * @param type
	 * @param messages
	 * @param protocolVersions
	 */
	boolean processPluginProperty(IPluginInfo plugin, IPropertyDefinition pd, String binding, String protocol, String value, BCPropertyDataType type, List<String> messages, Map<String, VersionReport> protocolVersions) throws SmartMigrationException;
	
	/**
	 * Return <code>true</code> to enable migration of protocol properties
	 * for the specified protocol.
	 * 
	 * @param protocol
	 * @param protocolVersion
	 */
	boolean needProtocolPropertyMigration(String protocol, VersionReport protocolVersion);

	/**
	 * Return <code>true</code> to enable migration of binding properties
	 * for the specified binding and protocol.
	 * 
	 * @param binding
	 * @param protocolVersion
	 */
	boolean needBindingViewPropertyMigration(String binding, VersionReport protocolVersion);

	/**
	 * Return <code>true</code> to enable migration of operation override
	 * properties for the specified operation and protocol.
	 * 
	 * @param operation
	 * @param protocolVersion
	 */
	boolean needOperationOverridePropertyMigration(String operation, VersionReport protocolVersion);

	/**
	 * Return <code>true</code> to enable migration of action override
	 * properties for the specified action and protocol.
	 * 
	 * @param action
	 * @param protocolVersion
	 */
	boolean needActionOverridePropertyMigration(String action, VersionReport protocolVersion);

	/**
	 * Handle protocol configuration property delivery from a protocol definition in a
	 * protocol namespace. Implementations that deliver values from third-party plugin
	 * property definitions should call IMigrationController.processPluginProperty().
	 * 
	 * @param definition
	 * @param value
	 * @param protocolName
	 * @param protocolVersion
	 * @param handlerClass
	 * @param messages
	 */
	boolean processProtocolProperty(String definition, IPropertyValue value, String protocolName, String protocolVersion, final String handlerClass, List<String> messages);

	/**
	 * Handle binding configuration property delivery from a binding view in a
	 * protocol namespace. Implementations that deliver values from third-party plugin
	 * property definitions should call IMigrationController.processPluginProperty().
	 * 
	 * @param definition
	 * @param value
	 * @param protocolName
	 * @param protocolVersion
	 * @param handlerClass
	 * @param messages
	 */
	boolean processBindingViewProperty(String definition, IPropertyValue value, String protocolName, String protocolVersion, final String handlerClass, List<String> messages);

	/**
	 * Handle operation override configuration property delivery from an operation
	 * override in a protocol namespace. Implementations that deliver values from
	 * third-party plugin property definitions should call
	 * IMigrationController.processPluginProperty().
	 * 
	 * @param definition
	 * @param value
	 * @param protocolName
	 * @param protocolVersion
	 * @param handlerClass
	 * @param messages
	 */
	boolean processOperationOverrideProperty(String definition, IPropertyValue value, String protocolName, String protocolVersion, final String handlerClass, List<String> messages);

	/**
	 * Handle action override configuration property delivery from a binding view in
	 * a protocol namespace. Implementations that deliver values from third-party
	 * plugin property definitions should call
	 * IMigrationController.processPluginProperty().
	 * 
	 * @param definition
	 * @param value
	 * @param protocolName
	 * @param protocolVersion
	 * @param handlerClass
	 * @param messages
	 */
	boolean processActionOverrideProperty(String definition, IPropertyValue value, String protocolName, String protocolVersion, final String handlerClass, List<String> messages);
}
