/*
 * Declares an audit logger with append methods for deletions, value changes and context-item
 * operations, a getLogs call returning LogRecords, and apply, undo and debug hooks.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.model.MDynaObj;

import java.util.List;

public interface IUACLogger
{
	/**
	 * Operation names are plain lower-case strings; CREATE and DELETE hold the same text as the
	 * constants of the same names in IUACLogWriter, so values from either interface compare equal.
	 */
	public final static String ADD = "add";
	public final static String SET = "set";
	public final static String DEL = "del";
	public final static String DELALL = "delall";
	public final static String CREATE = "create";
	public final static String DELETE = "delete";
	public final static String SETVALUE = "setvalue";
	
	/**
	 * Context-item names are plain strings, so a comparison with equals must match their exact
	 * capitalisation, such as "KeyStoreItem".
	 */
	public final static String CONTEXT_ITEM_INSTALL_INFO = "InstallationInfo";
	public final static String CONTEXT_ITEM_ITEMCONSTRAINT = "ItemConstraint";
	public final static String CONTEXT_ITEM_UPLOADEDFILE = "UploadedFile";
	public final static String CONTEXT_ITEM_KEYSTOREITEM = "KeyStoreItem";
	
	public final static String CONTEXT_ITEM_SERVER_INFO = "ServerInfo";
	public final static String CONTEXT_ITEM_PLUGIN_INFO = "PluginInfo";
	public final static String CONTEXT_ITEM_GRAMMAR = "ProtocolGrammar";
	public final static String CONTEXT_ITEM_ROLE = "Role";
	public final static String CONTEXT_ITEM_INTFCOMPONENT = "InterfaceComponent";
	public final static String CONTEXT_ITEM_DOMAINTYPE = "DomainType";
	public final static String CONTEXT_ITEM_PCCODE = "PartnerClassificationCode";
	public final static String CONTEXT_ITEM_SCCODE = "SupplyChainCode";
	public final static String CONTEXT_ITEM_PARTICIPANT = "Participant";
	public final static String CONTEXT_ITEM_BIZAGREEMENT = "BizAgreement";
	public final static String CONTEXT_ITEM_SECURITYINFO = "SecurityInfo";
	public final static String CONTEXT_ITEM_MIGRATIONINFO = "MigrationInfo";
	public final static String CONTEXT_ITEM_USER = "User";
	public final static String CONTEXT_ITEM_GROUP = "Group";
	
	
	public void apply() ;
	public void appendLogForDel(MDynaObj owner, String targetOid, String propName);
	/**
	 * Old and new values are both typed Object, so a property of any type, including a null value,
	 * can be passed.
	 */
	public void appendLogForSetValue(MDynaObj target, Object oldValue, String propName, Object newValue);
	public void appendLogForContextItem(MDynaObj contextItem, String operation);
	public List<LogRecord> getLogs();
	public void undo(MDynaObj contextItem);
	public String getDisplayName(MDynaObj mo);
	
	public void debug(String msg);
	
}
