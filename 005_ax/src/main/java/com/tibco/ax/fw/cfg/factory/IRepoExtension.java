package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.systems.IServerInfo;

/**
 * Hooks a repository uses for version checks, availability, startup of server info, lock
 * inspection and connection-pool flushing. A pool is named by the same jdbc name its mapping uses.
 */
public interface IRepoExtension 
{
	/**
	 * Check the repository version and throw an error
	 * on failures.
	 */
	void checkRepoVersion() throws RepositoryException;
	
	/**
	 * Is repository services accessible?
	 */
	boolean isRepoAvailable() throws RepositoryException;
	
	/**
	 * Finalization of the extension.
	 */
	void finz();
	
	/**
	 * Provide the banner for the repository.
	 * 
	 * @param repo
	 */
	String banner(IRepository repo);
	
	/**
	 * Has BC been installed?
	 */
	boolean isBCInstalled();
	
	/**
	 * Prepare the serverinfo for use.
	 * 
	 * @param si the server information
	 */
	void inizServerInfo(IServerInfo si);
	
	/**
	 * When a Jdbc mapping is changed, the corresponding connection 
	 * pool should be flushed. 
	 * 
	 * @param jdbcName the 'key'
	 */
	void invalidateConnectionPoolByName(String jdbcName);
	
	/**
	 * Flush all connection-pools.
  	 */
	void invalidateConnectionPools();
	
	/**
	 * Describe the currently locked items, for debugging.
	 */
	String dbgLockedItems();
	
	/**
	 * Unconditionally release all locks.
	 */
	void unlockAllItems();
}
