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
 * Class to illustrate how to properly init the db repository. Note: this class
 * lacks restart capabilities. That is it should impl a sort of transaction
 * control mechanism to recover from faults. In other words, assumes that the
 * inizializations this class performs are atomic (if one fails all other are
 * undone).
 * 
 */
public class DbInit {

   private DbUtil m_u;

   /**
    * Constructs new instance given the storage util.
    * 
    * @param u the storage util.
    */
   public DbInit(DbUtil u) {
      m_u = u;
   }

   /**
    * Reinit the db: puts data objects to nil. Regardless initial data object
    * state, each subsequent session will start without data model entries.
    * 
    * @throws Exception on failure.
    */
   public void resetDB() throws Exception {

      // openForEdit runs before the try, so if it throws there is no session to close. Passing
      // null opens the session without a user auth context.
      DbRepository repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);

      try {
         DbStore store = repo.getStore();
         store.reset();
         // The reset reaches the persistent repository only through applyChanges(), so this call
         // must come before close() in the finally block.
         store.applyChanges();
      } finally {
         if (repo != null) {
            repo.close();
         }
      }
   }

   /**
    * Reinit the db for all installations: same as resetInstallation("").
    * 
    * @throws Exception on failure.
    */
   public void resetInstallation() throws Exception {
      resetInstallation("");
   }

   /**
    * Reinit the db: puts data objects to nil accordingly to given installation
    * name. Regardless the initial data object state, each subsequent session
    * will start without these data models.
    * 
    * @param installationName the installation name qualifier. Example:
    *           "apptrap". When "", all installations (apptrap in the example
    *           above) are considered.
    * @throws Exception on failure.
    */
   public void resetInstallation(String installationName) throws Exception {

      DbRepository repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);

      try {
         DbStore store = repo.getStore();
         // An empty name resets every installation, as resetInstallation() relies on.
         store.resetInstallation(installationName);
         store.applyChanges();
      } finally {
         if (repo != null) {
            repo.close();
         }
      }
   }

   /**
    * BC product update support: adds bc plugins defs.
    * 
    * @param prod the BC product info.
    * @param type the type of bc installation event.
    * @throws Exception on failure.
    */
   public void updateBC(BCProductInfo prod, BCInstallType type) throws Exception {

      // Declared null outside the try so the finally block closes the session only if openForEdit
      // succeeded.
      DbRepository repo = null;

      try {
         repo = (DbRepository) ConfigurationRepository.dft().openForEdit(null);
         updateBC(repo, prod, type);
      } finally {
         if (repo != null) {
            repo.close();
         }
      }
   }

   /**
    * BC product update support: adds GRM plugins defs.
    * 
    * @param prod the BC product info.
    * @param type the type of event
    * @throws Exception on failure.
    */
   public void updatePlugin(BCProductInfo prod, BCInstallType type) throws Exception {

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
    * BC product update support: adds bc plugins defs.
    * 
    * @param repo the repository
    * @param prod the BC product info.
    * @param type the type of bc installation event.
    * @throws Exception on failure.
    */
   public void updateBC(DbRepository repo, BCProductInfo prod, BCInstallType type) throws Exception {
      // Only records the entry. The caller owns the session and decides when to apply and close
      // it.
      repo.getProductRegistry().addBCEntry(prod, type);
   }

   /**
    * BC product update support: adds GRM plugins defs.
    * 
    * @param repo the repository
    * @param prod the BC product info.
    * @param type the type of event
    * @throws Exception on failure.
    */

   public void updatePlugin(DbRepository repo, BCProductInfo prod, BCInstallType type) throws Exception {
      repo.getProductRegistry().addPluginEntry(prod, type);

      // Each standard of the product gets its own operation plugin. An empty standards map adds
      // only the registry entry.
      Iterator it = prod.getStandards().values().iterator();

      while (it.hasNext()) {
         updateGRM(repo, (BCProductInfo.BCStdInfo) it.next());
      }
   }

   /**
    * Updates GRM plugins grammar.
    * 
    * @param repo the repository
    * @param std the plugin info.
    * @throws Exception on failure.
    */
   private void updateGRM(DbRepository repo, BCProductInfo.BCStdInfo std) throws Exception {

      // The result is discarded. getStore() runs the open-session check, so a closed session
      // throws RepositorySessionException before any plugin is added.
      repo.getStore();
      OmPluginInfo pi = (OmPluginInfo) repo.getOperationStore().addPlugin(std.getStandard());
      // A null resource still leaves the plugin added, just without a grammar read into it.
      InputStream inp = std.getResource();

      try {
         if (inp != null) {
            UtilFactory.dft().getGrammarReader().read(pi, inp);
         }
      } finally {
         // Runs even when the grammar read throws, so the resource stream is closed on every path.
         MiscUtil.safeClose(inp);
      }
   }

   /**
    * Returns true only when the metadata lists no BC_SERVER_INFO table, meaning the schema still
    * has to be created. Any exception is printed and yields false. The connection goes back
    * through closeDB in all cases.
    */
   private boolean maybeInitDDL() throws Exception {

      DBConnectionEntry ce = m_u.readDB();
      Connection c = ce.getConnection();
      DatabaseMetaData md = null;
      boolean init = false;

      try {
         if ((md = c.getMetaData()) != null) {
            ResultSet rs = md.getTables(null, null, "BC_SERVER_INFO", new String[] { "TABLE" });
            // An empty result set means the table is absent.
            init = !rs.next();
            rs.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         m_u.closeDB(ce);
      }

      return init;
   }

   /**
    * Inizializes DDL for the repository.
    * 
    * @throws Exception
    */
   public void initDDL() throws Exception {
      // Needs at least four entries, passed by position. DbRepository.getConnectionObject() passes
      // them to RepoSystemJdbc in the same order.
      String[] jdbc = m_u.getJdbcInfo();
      DDLUtil.loadDDL(jdbc[0], jdbc[1], jdbc[2], jdbc[3], m_u.getDDLResource());
   }
}
