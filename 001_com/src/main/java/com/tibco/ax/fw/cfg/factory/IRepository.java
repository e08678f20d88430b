package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.common.StoreUpdateEventListener;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.pprofiles.IJasperReportStore;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;
import com.tibco.ax.fw.impl.om.IBOStore;
import com.tibco.ax.fw.impl.om.ICustomStore;
import com.tibco.ax.fw.util.audit.UACLogger;

import java.util.List;
import java.util.Map;

/**
 * Configuration repository handle. DmzUtil opens one for edit, locks an item taken from
 * getSystemStore, changes it, and calls apply before the repository is shut down.
 */
public interface IRepository {
	// ----------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------

	boolean isOpen();

	boolean isAutoResolveShadowCreds();

	boolean resolveBindingProps();

	String exportStorageSchema();

	IProductRegistry getProductRegistry();

	List queryListOfItemsLocked();

	void unlockItems();

	void forceUnlockAllItems();

	void forceUnlockItem(IContextItem item);

	/**
	 * In DmzUtil this is the step that persists the edited server info. It has to come before
	 * ConfigurationRepository.finz in the finally block.
	 */
	void apply();

	void flush();

	/**
	 * Overload of apply() that takes an explicit validate flag.
	 */
	void apply(boolean validate);

	void undo();

	IConfigWriter getWriter(String bcName);

	IConfigReader getReader(String bcName);

	IConfigReader getAnonymousReader();

	IConfigGrammar getGrammar();

	/**
	 * installDmzCStore does not call this on the handle it opens. It releases the repository
	 * through ConfigurationRepository.finz instead.
	 */
	void close();

	IKeyStore getKeyStore();

	IOperationStore getOperationStore();

	ISystemStore getSystemStore();

	IPProfileStore getPProfileStore();

	IJasperReportStore getJasperReportStore();

	IBOStore getBOStore();

	ICustomStore getCustomStore();

	ICommonStore getCommonStore();

	/**
	 * @return Returns the uac store.
	 */
	IUACStore getUACStore();

	UACLogger getUACLogger();

	boolean isWritable();

	/**
	 * @return Returns the readonly flag.
	 */
	boolean isReadOnly();

	IUserAuthContext getUAC();

	IConfigSchema getSchema();

	void set(IUserAuthContext uac, boolean readOnly);

	/**
	 * Just clears the caches, removes all namespace entries; retains readonly
	 * mode, UAC, etc.
	 */
	void clearAndReset();

	/**
	 * Prepares for a deferred rebuild of this repo, to be done when
	 * {@link #clearAndReset() clearAndReset} is called later.
	 * 
	 * @param serverId
	 * @param appVersion
	 * @param bt
	 */
	void initInstallation(String serverId, String appVersion, BCPlatformType bt);

	/**
	 * @param serverInfo
	 */
	void inizServerInfo(IServerInfo serverInfo);

	String getCookie();

	/**
	 * Determines what bootstrap/reset sequence to run based on the uac's
	 * mightDiffer flag.
	 * 
	 * @param soloMode
	 */
	void onPeerChanges(boolean soloMode);

	/**
	 * @param changes
	 * @param soloMode
	 *            (soloMode is true if the change was initiated from this peer)
	 */
	void onPeerChanges(Map changes, boolean soloMode);

	void onPeerChanges();

	/**
	 * @return the open connection (it must have been opened by this thread)
	 */
	Object getConnectionObject();

	void registerUpdateEventListener(StoreUpdateEventListener listener);

	void unregisterUpdateEventListener(StoreUpdateEventListener listener);
}
