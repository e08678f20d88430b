package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmActionType;
import com.tibco.ax.fw.impl.om.OmActionTypes;
import com.tibco.ax.fw.impl.om.OmHostBindingDefs;
import com.tibco.ax.fw.impl.om.OmNodeType;
import com.tibco.ax.fw.impl.om.OmNodeTypes;
import com.tibco.ax.fw.impl.om.OmProcBindingDefs;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmProtocolSettings;
import com.tibco.ax.fw.impl.om.OmTransactionType;
import com.tibco.ax.fw.impl.om.OmTransactionTypes;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This is the implementation of the IGrammar interface.
 *
 */
public class GrammarHelperImpl implements IGrammar {

  /* Connection with the repository method is called. */
  private RepositoryConnection repositoryConnection;

  /**
   * Constructor
   *
   * @param connection connection with repository
   */
  public GrammarHelperImpl(RepositoryConnection connection) {
    // The repository is fetched through the connection again on every call rather than cached
    // here.
    this.repositoryConnection = connection;
  }

  /**
   * Create a protocol Grammar.
   *
   * @param pluginName      the plugin name
   * @param grammarName     the grammar name
   * @param grammarContent  the base64 encoded grammar content
   * @throws ConfigException if error occurs during operation
   */
  public void createProtocolGrammar(String pluginName, String grammarName, String grammarContent)
    throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);

    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    InputStream inp = null;

    try {
      // The grammar arrives as base64 text and is decoded into raw bytes before saving. The
      // repository never sees the encoded string.
      byte[] bytes = Base64.decode(grammarContent);
      inp = new ByteArrayInputStream(bytes);
      // The new grammar is marked activated before its content is saved, and it is cast to the
      // concrete OmProtocolGrammar class.
      OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar(grammarName);
      gm.setActivated(true);
      gm.saveOrUpdateGrammar(inp, false);
    } finally {
      // inp is still null only when the decode threw before the stream was built.
      if (inp != null) {
        MiscUtil.safeClose(inp);
      }
    }

    // This is reached only when the decode and the save both succeed, and only after the stream is
    // closed. An exception from either one leaves the repository unapplied.
    repositoryConnection.getRepository().apply();
  }

  /**
   * Create a Protocol setting.
   *
   * @param pluginName  the plugin name
   * @param grammarName  the grammar name
   * @param prop  the property definition
   * @throws ConfigException if error occurs during operation
   */
  public void createProtocolSetting(String pluginName, String grammarName, PropertyDefinition prop)
    throws ConfigException {
    // Lookups go from plugin to grammar. A missing level throws a ConfigException that names it,
    // before any lock or change is made.
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    // The grammar is locked through lockForEdit and the returned object replaces the one found by
    // name. Every later read and edit in this method goes through that returned instance. The same
    // lookup, lock and edit order repeats in each create method below.
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    ((OmProtocolSettings)ipg.getProtocolSettingsMeta()).getPLD().addProperty(getOmPropertyDefinition(prop));
    ((OmProtocolSettings)ipg.getProtocolSettingsMeta()).getPLD().getItem().setModified(true);


    repositoryConnection.getRepository().apply();
  }

  /**
   * Create a Host Protocol Property.
   *
   * @param pluginName       the plugin name
   * @param grammarName      the grammar name
   * @param prop             the property definition
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createHostProtocolProperty(String pluginName, String grammarName, PropertyDefinition prop) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }

    ((OmHostBindingDefs)ipg.getHostBindingsMeta()).getPLD().addProperty(getOmPropertyDefinition(prop));
    ((OmHostBindingDefs)ipg.getHostBindingsMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }

  /**
   * Create a Partner Protocol property.
   *
   * @param pluginName       the plugin name
   * @param grammarName      the grammar name
   * @param prop             the property definition
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createPartnerProtocolProperty(String pluginName, String grammarName, PropertyDefinition prop) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);

    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    ((OmProcBindingDefs)ipg.getPartnerBindingsMeta()).getPLD().addProperty(getOmPropertyDefinition(prop));
    ((OmProcBindingDefs)ipg.getPartnerBindingsMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Create a Operation Node defintiion.
   *
   * @param pluginName      the plugin name
   * @param grammarName     the grammar name
   * @param nodeName        the node name
   * @param nodeDisplayName node the node display name
   * @param level           the node level
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationNodeDefinition(String pluginName, String grammarName, String nodeName, String nodeDisplayName, int level) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);

    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }
    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    // Each new node gets three descriptors. "_element" labels it "Node", in the same way
    // transactions and actions are labelled "Transaction" and "Action" below. level is stored as
    // an int.
    OmNodeType nodeType = (OmNodeType)((OmNodeTypes) ipg.getNodeTypesMeta()).addDefinition(nodeName, true);

    nodeType.addDesc("_element", "Node");
    nodeType.addDesc("level", level);
    nodeType.addDesc("displayName", nodeDisplayName);

    ((OmNodeTypes)ipg.getNodeTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }

  /**
   * Create a Operation Node Property.
   *
   * @param pluginName       the plugin name
   * @param grammarName      the grammar name
   * @param nodeName         the node name
   * @param prop             the property definition
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationNodeProperty(String pluginName, String grammarName, String nodeName, PropertyDefinition prop) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);

    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);

    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    // The node is looked up on the locked grammar. An unknown name throws before the property is
    // added, so nothing is applied.
    OmNodeType nodeType = (OmNodeType)ipg.getNodeTypesMeta().getNodeTypeByName(nodeName);

    if (nodeType==null) {
      throw new ConfigException("Node " + nodeName + " does not exist");
    }

    // The property is added to the node's own property list. The node types item is the one
    // flagged modified.
    nodeType.getPLD().addProperty(getOmPropertyDefinition(prop));

    ((OmNodeTypes)ipg.getNodeTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Create a Operation Transaction Definition.
   *
   * @param pluginName            the plugin name
   * @param grammarName           the grammar name
   * @param transactionName       the transaction name
   * @param transactionDisplayName      the transaction display name
   * @param isSync                the transaction sync or not
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationTransactionDefinition(String pluginName, String grammarName, String transactionName, String transactionDisplayName, boolean isSync) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }

    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    OmTransactionType trType = (OmTransactionType)((OmTransactionTypes)ipg.getTransactionTypesMeta()).addDefinition(transactionName, true);

    trType.addDesc("_element", "Transaction");
    trType.addDesc("displayName", transactionDisplayName);
    // isSync is stored as a boolean. Compare direction in
    // createOperationTransactionActionDefinition, which is stored as text.
    trType.addDesc("isSync", isSync);

    // add an empty "actions" child element to the new transaction
    try {
      AttributesImpl attributes = new AttributesImpl();
      // Only the local name "_id" and the value "actions" are set. The namespace URI, qualified
      // name and type are left empty.
      attributes.addAttribute("", "_id", "", "", "actions");
      // The element is opened and closed with nothing between, so it has no children.
      trType.startElement("", "LOXSI", "", attributes);
      trType.endElement("", "LOXSI", "");
    } catch (SAXException e) {
    }

    ((OmTransactionTypes) ipg.getTransactionTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Create a Operation Transaction Property.
   *
   * @param pluginName            the plugin name
   * @param grammarName           the grammar name
   * @param transactionName       the transaction name
   * @param prop                  the property definition
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationTransactionProperty(String pluginName, String grammarName, String transactionName, PropertyDefinition prop) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }
    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    // The transaction must already exist on the locked grammar. A missing one throws before any
    // property is added.
    OmTransactionType trType = (OmTransactionType)ipg.getTransactionTypesMeta().getTransactionByName(transactionName);

    if (trType==null) {
      throw new ConfigException("Transaction " + transactionName + " does not exist");
    }

    trType.getPLD().addProperty(getOmPropertyDefinition(prop));

    ((OmTransactionTypes) ipg.getTransactionTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Create a Operation Transaction Action Definition.
   *
   * @param pluginName        the plugin name
   * @param grammarName       the grammar name
   * @param transactionName   the transaction name
   * @param actionName        the name of the action
   * @param actionDisplayName the display name of the action
   * @param direction         the direction of the action
   *
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationTransactionActionDefinition(String pluginName, String grammarName, String transactionName, String actionName, String actionDisplayName, int direction) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }
    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    OmTransactionType trType = (OmTransactionType)ipg.getTransactionTypesMeta().getTransactionByName(transactionName);
    if (trType == null) {
      throw new ConfigException("Transaction " + transactionName + " does not exist");
    }

    // New actions are added to the transaction's list, which is cast to OmActionTypes. The flag
    // that is set afterwards is on the transaction types item, not on the action list.
    OmActionTypes actions = (OmActionTypes)trType.getList();
    OmActionType actionType = (OmActionType)actions.addDefinition(actionName, true);
    actionType.addDesc("_element", "Action");
    // direction is stored as a string, so 2 is saved as "2", while the node level is stored as an
    // int.
    actionType.addDesc("direction", String.valueOf(direction));
    actionType.addDesc("displayName", actionDisplayName);

    ((OmTransactionTypes) ipg.getTransactionTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Creata a Operation Transaction Action Property.
   *
   * @param pluginName      the plugin name
   * @param grammarName     the grammar name
   * @param transactionName the transaction name
   * @param actionName      the action name
   * @param prop            the property definition
   * @throws ConfigException if error occurs during operation
   */
  public void createOperationTransactionActionProperty(String pluginName, String grammarName, String transactionName, String actionName, PropertyDefinition prop) throws ConfigException {
    IPluginInfo pi = repositoryConnection.getRepository().getOperationStore().getPluginByName(pluginName);
    if (pi==null) {
      throw new ConfigException("Plugin " + pluginName + " does not exist");
    }
    IProtocolGrammar ipg = pi.getGrammarByName(grammarName);
    if (ipg==null) {
      throw new ConfigException("Grammar " + grammarName + " does not exist");
    }
    ipg = (IProtocolGrammar)repositoryConnection.getRepository().getOperationStore().lockForEdit(ipg);

    OmTransactionType trType = (OmTransactionType)ipg.getTransactionTypesMeta().getTransactionByName(transactionName);
    if (trType==null) {
      throw new ConfigException("Transaction " + transactionName + " does not exist");
    }

    // The action is found on the transaction, not on the grammar. This means an unknown
    // transaction and an unknown action each report their own error.
    OmActionType actionType = (OmActionType)trType.getActionByName(actionName);
    if (actionType==null) {
      throw new ConfigException("Action " + actionName + " does not exist");
    }

    actionType.getPLD().addProperty(getOmPropertyDefinition(prop));

    ((OmTransactionTypes) ipg.getTransactionTypesMeta()).getItem().setModified(true);

    repositoryConnection.getRepository().apply();
  }


  /**
   * Get the OM Property Definition from the property definition passed in.
   *
   * @param prop the property definition
   * @return the translated operation mangaerment property definition
   */
  private OmPropertyDefinition getOmPropertyDefinition(PropertyDefinition prop) {
    // prop is dereferenced directly, so a null argument raises a NullPointerException. Only the
    // name, the type, the default value and the display name are copied. The type string is parsed
    // with BCPropertyDataType.fromString.
    String propName = prop.getName();
    BCPropertyDataType type = BCPropertyDataType.fromString(prop.getType());

    OmPropertyDefinition propertyDefinition = new OmPropertyDefinition(propName, type);
    propertyDefinition.setDefaultValue(prop.getDefaultValue());
    propertyDefinition.setDisplayName(prop.getDisplayName());

    return propertyDefinition;
  }
}
