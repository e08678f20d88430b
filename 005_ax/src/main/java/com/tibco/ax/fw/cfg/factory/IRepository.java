package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.common.StoreUpdateEventListener;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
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
 * Repository contract. Service to manage and query the asset repository.
 * The repository works within a context that carries a user auth context.
 * Management operations enlist config items in a pending transaction, which
 * may be flushed, applied or undone.
 */
public interface IRepository {
     /**
     * Test to see whether this repository is open.
     * @return true if open
     */
    public boolean isOpen();

    /**
     * Whether shadow credentials with an empty password are resolved automatically.
     * @return true if resolve shadow
     */
    public boolean isAutoResolveShadowCreds();

    /**
     * Whether the values of binding properties are resolved.
     */
    public boolean resolveBindingProps();
    
    /**
     * export the storage schema
     */
    public String exportStorageSchema();
    
    /**
     * operations used to manipulate the products that are installed in this repository.
     * 
     * @return IProductRegistry
     */
    public IProductRegistry getProductRegistry();
    
    /********************************************************************************
     * Items may be locked/unlocked
     ********************************************************************************/

    /**
     * Return a list of IN memory Config Items that are locked in the branch. 
     */
    public List queryListOfItemsLocked();

    /**
     * unlock all in memory Config Items that were locked
     */
    public void unlockItems();

    /**
     * unlock all in memory Config Items that were locked.
     * This override can force unlock regardless of ownership.
     */
    public void forceUnlockAllItems();
    
    /**
     * unlock a single in memory Config Item that was locked.
     * This override can force unlock regardless of ownership.
     */
    public void forceUnlockItem(IContextItem ci);
    
    /**
     * Apply the transaction.
     */
    public void apply();

    /**
     * Flush the transaction.
     */
    public void flush();

    /**
     * Flush or Apply the transaction.
     * @param flushOnly true if only to be flushed but not applied
     */
    public void apply( boolean flushOnly );
    
    /**
     * Undo the transaction.
     */
    public void undo();
    
    /**
     * Get a writer. 
     * @param categoryName name of the category.
     * @return writer.
     */
    public IConfigWriter getWriter( String categoryName );    
    
    /**
     * Get a reader. 
     * @param categoryName
     * @return reader.
     */
    public IConfigReader getReader( String categoryName );
    
    /**
     * Return a reader that does not enforce the UAC.
     * @return reader without authorisation check
     */
    public IConfigReader getAnonymousReader();
    
    /**
     * Get the grammar for this repository.
     * @return grammar.
     */
    public IConfigGrammar getGrammar();

    /**
     * Close this repository session.
     */
    public void close();
    
    /*********************************************************************
    * Store Readers
    *********************************************************************/
    /**
     * @return key store   
     */
    public IKeyStore getKeyStore();

    /**
     * @return operation store
     */
    public IOperationStore getOperationStore();
    
    /**
     * @return system store    
     */
    public ISystemStore getSystemStore();

    /**
     * @return processing profile store
     */
    public IPProfileStore getPProfileStore();

    /**
     * @return business object store
     */
    public IBOStore getBOStore();

    /**
     * @return custom store    
     */
    public ICustomStore getCustomStore();
    
    /**
     * @return common store    
     */
    public ICommonStore getCommonStore();

    /**
     * @return UAC store    
     */
    public IUACStore getUACStore();
    
    /**
     * @return UACLogger    
     */
    public UACLogger getUACLogger();

     /**
     * @return true if the repository supports modifications
     */
    public boolean isWritable();
    
     /**
     * @return true if the repository does not support modifications
     */
    public boolean isReadOnly();

    /**
     * Get user authorization context
     * @return ctx.
     */
     public IUserAuthContext getUAC();
    
   /**
     * Get configuration schema for this repository.
     * @return schema.
     */
    public IConfigSchema getSchema();
    
    /**
     * Set user authorization context and optionally verify credential
     * @param ctx user auth context.
     * @param verifyCred true if to verify credential
     */
    public void set( IUserAuthContext ctx, boolean verifyCred );
    

    /********************************************************************************
     * Repo management. manage repo as a whole or create repo
     ********************************************************************************/
    /**
     * Clear this config store. The result of this operation is a completely
     * empty repository.
     */
    public void clearAndReset();
    
    /**
     * Initialize this config store.
     */
    public void initInstallation(String name, String instanceGlobalName, BCPlatformType platform );

    /** 
     * Register the server info of a peer.
     */
    public void inizServerInfo( IServerInfo serverInfo );
    
    /* *************************************************************************
     *  interest in peer changes
     **************************************************************************** */
    public String getCookie();

    /**
     * Get changes made by peers and notify the interested listeners.
     * @param isVerbose
     */
    public void onPeerChanges( boolean isVerbose );
    
    /**
     * Notify the interested listeners about the given changes.
     * @param changes the changes
     * @param isVerbose
     */
    public void onPeerChanges( Map changes, boolean isVerbose );
       
    /**
     * Overload without the verbosity flag, next to the boolean and Map variants above, which take
     * it explicitly.
     */
    public void onPeerChanges();
    
    /*****************************************************************************************
     *  get underlying connection 
     ****************************************************************************************/
    public Object getConnectionObject();

    /******************************************************************************
     *  event listener
     ******************************************************************************/
 	/**
 	 * Add this listener so that it is notified about the updates
  	 * @param uel
 	 */
 	public void registerUpdateEventListener( StoreUpdateEventListener uel );
 	
 	/**
 	 * Counterpart of registerUpdateEventListener: the listener passed here stops being notified
 	 * about store updates.
 	 */
 	public void unregisterUpdateEventListener( StoreUpdateEventListener uel );
 	
  }
