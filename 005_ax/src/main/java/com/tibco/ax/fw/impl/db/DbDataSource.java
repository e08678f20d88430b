package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * A customized DB connection source class.
 * The class looks up the stores cached for the specified repository.
 *  
 */
public class DbDataSource extends SODataSource {
    
    public DbDataSource() {        
    }
    
    // always returns null; stores are obtained through getConnection(Object)
    @Override
    public SOStore getConnection() {
        return null;
    }
    
    /**
     * Obtains a db store specified by the given key.
     * 
     * @param key  The key that is used to get the store for the specified repository.
     * @return The store specified by the given key.
     */
    @Override
    public SOStore getConnection(Object key) {
        // A DbRepository key maps to its cookie and any other key to its toString(). A null key
        // leaves id null for the lookup.
        String id = null;
        
        if (key instanceof DbRepository) {
            DbRepository repo = (DbRepository) key;
            id = repo.getCookie();
        } else if (key != null) {
            id = key.toString();
        }        
        return (SOStore)this.getProperty(id);
    }   
  
    /**
     * Obtains a set of connections that are used for the specified repository.
     * 
     * @param repoID  The repository id.
     * @return The list of connections for the specified repository. 
     */
    @Override
    public List listAllConnections(String repoID) {
        List ret = null;
        
        // The lock on m_src keeps the key iteration consistent with other code synchronized on the
        // same map.
        synchronized (m_src) {
            // The result is always a new list, empty when nothing matches; never null.
            ret = new ArrayList();
            if (m_src.size() > 0) {                
                Iterator it = m_src.keySet().iterator();
                
                while (it.hasNext()) {
                    String key = (String) it.next();
                    // This is a prefix match, so repoID "r1" also collects entries for keys
                    // starting with "r10".
                    if (key.startsWith(repoID)) {
                        ret.add(m_src.get(key));
                    }
                }
            }
        }
        return ret;
    }
    
    // Nothing is actually done here
    @Override
    public void realize(Properties props) {    	
    }
}
