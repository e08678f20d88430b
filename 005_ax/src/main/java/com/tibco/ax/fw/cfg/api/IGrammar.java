package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

/**
 * This is an interface for grammar.
 *
 */
public interface IGrammar {

  /**
   * Create a Protocol Grammar.
   *
   * @param pluginName the name of the plugin
   * @param grammarName the name of the grammar to be created
   * @param grammarContent the base64 encoded grammar content
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("protocolgrammar")
  @RequiredArgs({"pluginName","grammarName","grammarContent"})
  @MethodArgsDefine(types={String.class, String.class, String.class}, names={"pluginName", "grammarName", "grammarContent"})
  void createProtocolGrammar(String pluginName, String grammarName, String grammarContent) throws ConfigException;

  /**
   * Create a Protocol Setting.
   *
   * @param pluginName  the name of the plugin
   * @param grammarName the name of the grammar
   * @param prop        the property containing protocol setting config
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("protocolsetting")
  @RequiredArgs({"pluginName","grammarName","prop"})
  @MethodArgsDefine(types={String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "prop"})
  void createProtocolSetting(String pluginName, String grammarName, PropertyDefinition prop) throws ConfigException;

  /**
   * Create a Host Protocol Property.
   *
   * @param pluginName       the name of the plugin
   * @param grammarName      the name of the grammar
   * @param prop             the property for host protocolbinding
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("hostprotocolproperty")
  @RequiredArgs({"pluginName","grammarName","prop"})
  @MethodArgsDefine(types={String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "prop"})
  void createHostProtocolProperty(String pluginName, String grammarName, PropertyDefinition prop) throws ConfigException;

  /**
   * Create a Partner Protocol Property.
   *
   * @param pluginName       the name of the plugin
   * @param grammarName      the name of the grammar
   * @param prop             the property for partner protocolbinding
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("partnerprotocolproperty")
  @RequiredArgs({"pluginName","grammarName","prop"})
  @MethodArgsDefine(types={String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "prop"})
  void createPartnerProtocolProperty(String pluginName, String grammarName, PropertyDefinition prop) throws ConfigException;

  /**
   * Create a Operation Node definition.
   *
   * @param pluginName      the name of the plugin
   * @param grammarName     the name of the grammar
   * @param nodeName        the name of the node
   * @param nodeDisplayName node the display name of the node
   * @param level           the level of the node
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationnodedefinition")
  @RequiredArgs({"pluginName","grammarName","nodeName","nodeDisplayName","level"})
  @MethodArgsDefine(types={String.class, String.class, String.class, String.class, int.class}, names={"pluginName", "grammarName", "nodeName", "nodeDisplayName", "level"})
  void createOperationNodeDefinition(String pluginName, String grammarName, String nodeName, String nodeDisplayName, int level) throws ConfigException;

  /**
   * Create a Operation Node Property.
   *
   * @param pluginName  the name of the plugin
   * @param grammarName the name of the grammar
   * @param nodeName    the name of the node
   * @param prop        the property containing node config
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationnodeproperty")
  @RequiredArgs({"pluginName","grammarName","nodeName","prop"})
  @MethodArgsDefine(types={String.class, String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "nodeName", "prop"})
  void createOperationNodeProperty(String pluginName, String grammarName, String nodeName, PropertyDefinition prop) throws ConfigException;

  /**
   * Create a Operation transaction definition.
   *
   * @param pluginName            the name of the plugin
   * @param grammarName           the name of the grammar
   * @param transactionName       the name of the transaction
   * @param transactionDisplayName      the display name of the transaction
   * @param isSync                the transaction type
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationtransactiondefinition")
  @RequiredArgs({"pluginName","grammarName","transactionName","transactionDisplayName","isSync"})
  @MethodArgsDefine(types={String.class, String.class, String.class, String.class, boolean.class}, names={"pluginName", "grammarName", "transactionName", "transactionDisplayName", "isSync"})
  void createOperationTransactionDefinition(String pluginName, String grammarName, String transactionName, String transactionDisplayName, boolean isSync) throws ConfigException;

  /**
   * Create a Operation Transaction Property.
   *
   * @param pluginName            the name of the plugin
   * @param grammarName           the name of the grammar
   * @param transactionName       the name of the transaction
   * @param prop                  the property containing transaction config
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationtransactionproperty")
  @RequiredArgs({"pluginName","grammarName","transactionName","prop"})
  @MethodArgsDefine(types={String.class, String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "transactionName", "prop"})
  void createOperationTransactionProperty(String pluginName, String grammarName, String transactionName, PropertyDefinition prop) throws ConfigException;

  /**
   * Create a Operation Transaction Action Definition.
   *
   * @param pluginName        the name of the plugin
   * @param grammarName       the name of the grammar
   * @param transactionName   the name of the transaction
   * @param actionName        the name of the action
   * @param actionDisplayName the display name of the action
   * @param direction         the direction of the action
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationtransactionactiondefinition")
  @RequiredArgs({"pluginName","grammarName","transactionName","actionName","actionDisplayName","direction"})
  @MethodArgsDefine(types={String.class, String.class, String.class, String.class, String.class, int.class}, names={"pluginName", "grammarName", "transactionName", "actionName", "actionDisplayName", "direction"})
  void createOperationTransactionActionDefinition(String pluginName, String grammarName, String transactionName, String actionName, String actionDisplayName, int direction) throws ConfigException;

  /**
   * Create a Operation Transaction Action Property.
   *
   * @param pluginName      the name of the plugin
   * @param grammarName     the name of the grammar
   * @param transactionName the name of the transaction
   * @param actionName      the name of the action
   * @param prop            the property containing action config
   *
   * @throws ConfigException if error occurs during operation
   */
  @RestResource("operationtransactionactionproperty")
  @RequiredArgs({"pluginName","grammarName","transactionName","actionName","prop"})
  @MethodArgsDefine(types={String.class, String.class, String.class, String.class, PropertyDefinition.class}, names={"pluginName", "grammarName", "transactionName", "actionName", "prop"})
  void createOperationTransactionActionProperty(String pluginName, String grammarName, String transactionName, String actionName, PropertyDefinition prop) throws ConfigException;
}
