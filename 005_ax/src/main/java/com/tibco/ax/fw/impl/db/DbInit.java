package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Iterator;

/**
 * This class is used to perform a series of repository and server initiation.
 *
 */
public class DbInit {
    
      private DbUtil m_u;
  
  /**
   * Constructs a <code>DbInit</code> object using the specified db connection utility object.
   * 
   * @param u  The DbUtil object  
   */
  public DbInit(DbUtil u) {
        m_u = u;      
    }
  
  /**
   * Resets Repository configuration without affecting the interface and grammar information defined earlier.
   */
  public void resetDB()
      throws Exception {
        
      // Opened before the try block, so if openForEdit throws there is nothing to close.
      DbRepository repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
    
        try {
            DbStore store = repo.getStore();        
            // The reset is followed by applyChanges before close, and close runs in every case.
            store.reset();
            store.applyChanges();
        } finally {
            if (repo != null) {
                repo.close();
            }            
        }
    }      
    
  /**
    * Clears all identity and credential information related to a registered installation
    * without affecting the standards and supplemental data loaded earlier.
   */
  public void resetInstallation()
      throws Exception {      
      resetInstallation("");
  }
  
  /**
   * Clears all identity and credential information related to a registered installation
   * without affecting the standards and supplemental data loaded earlier.
   *  
   * @param  installationName  The name of registered installation to delete.
   */
  public void resetInstallation(String installationName)
      throws Exception {
        
      DbRepository repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);            
        
        try {
            DbStore store = repo.getStore();                    
            store.resetInstallation(installationName);
            store.applyChanges();
        } finally {
            if (repo != null) {
                repo.close();
            }
        }        
    }
    
  /**
   * Registers the installation of the given product configuration.
   * 
   * @param prod The product configuration.
   */
  public void updateBC(BCProductInfo prod, BCInstallType type)
        throws Exception {
        
      DbRepository repo = null;
        
        try {
            // Opened inside the try block, so repo stays null, and close is skipped, if opening
            // throws.
            repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
            updateBC(repo, prod, type);            
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }  
  
  /**
    * Registers the installation of the given plugin configuration.
   * 
   * @param prod The product configuration.
   */
  public void updatePlugin(BCProductInfo prod, BCInstallType type)
      throws Exception {
        
      DbRepository repo = null;
        
        try {
            repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
            updatePlugin(repo, prod, type);
        } finally {
            if (repo != null) {
                repo.close();
            }
        }
    }  
    
  /**
   * Registers the installation of the given core platform configuration.
   * 
   * @param prod  The product configuration.
   * @param repo  The db repository used.
   */
  public void updateBC(DbRepository repo, BCProductInfo prod, BCInstallType type)
      throws Exception {
        
      // Neither opens nor closes the repository; the caller owns it.
      repo.getProductRegistry().addBCEntry(prod, type);        
  }  
  
  /**
   * Registers the installation of the given plugin configuration.
   * 
   * @param prod  The product configuration.
   * @param repo  The db repository used.
   */
  public void updatePlugin(DbRepository repo, BCProductInfo prod, BCInstallType type)
      throws Exception {
        
      // The plugin entry is registered first, then one plugin is added for every standard the
      // product lists.
      repo.getProductRegistry().addPluginEntry(prod, type);        
        
        // Loading inbuilt grammars associated with this plugins
        Iterator it = prod.getStandards().values().iterator();
        
        while (it.hasNext()) {            
            updateGRM(repo, (BCProductInfo.BCStdInfo) it.next());
        }
    }
    
    // loading one Grammar
  private void updateGRM(DbRepository repo, BCProductInfo.BCStdInfo std)
      throws Exception {

      repo.getStore();
      OmPluginInfo pi = (OmPluginInfo) repo.getOperationStore().addPlugin(std.getStandard());
      InputStream inp = std.getResource();
        
        try  {
            // A standard without a resource still gets its plugin added, just with no grammar read
            // into it. The stream is closed either way.
            if (inp != null) {
                UtilFactory.dft().getGrammarReader().read(pi, inp);
            }
        } finally {
            MiscUtil.safeClose(inp);        
        }        
    }
    
    /**
     * Checks whether the host's DB contains the table for server info.
     * 
     * @return True if the DB needs to be initialized; otherwise false. 
     */
    private boolean maybeInitDDL()
        throws Exception {
        
        // Returns true only when the lookup finds no BC_SERVER_INFO table. Any error is printed
        // and yields false, the same as "already initialised".
        DBConnectionEntry ce = m_u.readDB();
        Connection c = ce.getConnection();
        DatabaseMetaData md = null;
        boolean init = false;
        
        try {
            if ((md = c.getMetaData()) != null) {
                ResultSet rs = md.getTables(null, null, "BC_SERVER_INFO", new String[] { "TABLE" });

                // next() is false when the table query returned no rows, which means the DDL has
                // not yet been loaded.
                init = !rs.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection entry is handed back even when the metadata lookup fails.
            m_u.closeDB(ce);
        }
        return init;
    }
    
    // Creates needed tables based on the table definition file
    public void initDDL() 
        throws Exception
    {        
        // The array must hold at least four entries, passed by position, so their order must match
        // loadDDL's parameters.
        String[] jdbc = m_u.getJdbcInfo();
        
        DDLUtil.loadDDL(jdbc[0], jdbc[1], jdbc[2], jdbc[3], m_u.getDDLResource());        
    }    
}
