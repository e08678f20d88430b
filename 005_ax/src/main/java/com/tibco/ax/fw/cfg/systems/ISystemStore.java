/*
 * Declares a configuration store, itself an IStore, for system-level settings: the migration info
 * catalog, one server info record with add, update, get and remove, the smart route and public
 * smart route clients, and the master secret. Setting or resetting the secret takes a char array
 * and may throw AXSecurityException.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog;
import com.tibco.security.AXSecurityException;

public interface ISystemStore extends IStore {
	
	public IMigrationInfoCatalog getMigrationInfoCatalog();
	
	public IServerInfo addServerInfo(String server);
	
	public IServerInfo updateServerInfo();
	
	public ISmartRouteClient addSmartRouteClient(String RVService);
	
	public IPublicSmartRouteClient addPublicSmartRouteClient(String RVCMService);
	
	/**
	 * Takes no server name, like getServerInfo and updateServerInfo, so all three refer to the
	 * same server info record.
	 */
	public void removeServerInfo();
	
	public IServerInfo getServerInfo();
	
	public void setMasterSecret(char[] secret) throws AXSecurityException;
	
	public void resetMasterSecret(char[] secret) throws AXSecurityException;
	
	public ISmartRouteClient getSmartRouteClient();
	
	public IPublicSmartRouteClient getPublicSmartRouteClient();
}
