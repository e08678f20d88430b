/*
 * Installs, updates and removes the ebXML plugin's configuration in a repository, and sets up or
 * exports its runtime database tables through InstallRuntimeDDL. install and update both register
 * a product entry built by _newPI. They then load the ebXML and ebMS3 grammars, schemas,
 * interfaces and properties from classpath resources through the supplied class loader. After that
 * they call repo.apply(), and only then run the DDL step against the repository's own JDBC
 * connection. DDL failures in install and update are printed and swallowed, whereas installDDL and
 * exportDDL rethrow them wrapped in BCObjectModelException.
 */
package com.tibco.ax.ebxml.admin;

import com.tibco.ax.ebxml.BCEBXMLVersion;
import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.factory.BCPluginInstaller;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.InputStream;

public class AdminPlugin implements BCPluginInstaller {

	public AdminPlugin()
	{
		// ensure that the version class is referenced by the generated binary
		new BCEBXMLVersion();
	}

	/**
	 * Removes the operation-store plugin registered under the name ebXML; this method does not
	 * touch the product registry or the database tables.
	 */
	public void uninstall(IRepository repo, BCProductInfo p, ClassLoader ldr) {
		repo.getOperationStore().removePluginByName("ebXML");
	}

	public void install(IRepository repo, BCProductInfo p, ClassLoader ldr) {
		// The registry entry copies the caller's version numbers but carries this plugin's build
		// constant.
		BCProductInfo pd = _newPI(p);
		repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);

		IOperationStore os = repo.getOperationStore();

		// The new plugin is keyed by that entry's moniker and is activated, as is each grammar
		// added below.
		IPluginInfo pi = os.addPlugin(pd.getPluginMoniker());
		pi.setActivated(true);

		IProtocolGrammar g = pi.addGrammar("ebXML");
		g.setActivated(true);
		// Each grammar gets its definition stored before its schema, and both are read from
		// resources through ldr.
		InputStream inp = MiscUtil.resource2Stream("com/tibco/ax/ebxml/resource/ebXML.grm.xml", ldr);
		g.saveOrUpdateGrammar(inp, false);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebxml/resource/ebXML.aeSchema.xsd", ldr);
		g.saveAeSchema(inp);
		
		
		g = pi.addGrammar("ebMS3");
		g.setActivated(true);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.grm.xml", ldr);
		g.saveOrUpdateGrammar(inp, false);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.aeSchema.xsd", ldr);
		g.saveAeSchema(inp);
		
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.ints.xml", ldr);
		// The ebMS3 interface definitions are read into the plugin under the ebMS3 grammar name.
		UtilFactory.dft().getInterfaceReader().read(pi, "ebMS3", inp);

		String pn = "com/tibco/ax/ebxml/resource/ebXML.props.xml";
		inp = MiscUtil.resource2Stream(pn, ldr);
		// The description is set to the resource path of the properties file, not to text read
		// from it.
		pi.setDescription(pn);
		pi.saveOrUpdateProperties(inp, false);

		// install exp interfaces, if the resource is present
		String exp = "com/tibco/ax/ebxml/resource/ebxml.org.exp";
		InputStream expStream = MiscUtil.resource2Stream(exp,ldr);
		if (expStream != null)
			UtilFactory.dft().getInterfaceReader().read(pi, "ebXML", expStream);
		
		// Configuration changes are applied before the DDL step, so the database work runs only
		// after they are in the repository.
		repo.apply();
		
		// Create the DDL's for the Database
		
		try {
			
			// The cast assumes the repository connection is JDBC-based; a ClassCastException lands
			// in the catch below like any DDL error.
			IJdbcInfo jdbc = (IJdbcInfo) repo.getConnectionObject();
			
			// The DDL product version is fixed at 6.0.1 with overwrite on, independent of the
			// version in p.
			BCProductInfo ebxmlProd = new BCProductInfo("BC-ebXML");
			ebxmlProd.setMajorVersion(6);
			ebxmlProd.setMinorVersion(0);
			ebxmlProd.setPatchVersion(1);			
			ebxmlProd.setOverwrite(true);

			// Install or upgrade the runtime DDL				
			InstallRuntimeDDL.initEBXMLDDLs(ebxmlProd, jdbc.getJdbcDriver(), jdbc.getJdbcUrl(), jdbc.getUsername(), jdbc.getPasswordAsString(), ldr);

			} catch (Exception e) {
				// Errors are only printed, so install returns normally even when the tables were
				// not created.
				e.printStackTrace();
		}
	}
	
	
	/**
	 * Installs the runtime JDBC tables when the category is 0 or 30.
	 * 
	 * @param category
	 * @param overWrite
	 * @param jdbc
	 * @throws BCObjectModelException
	 * 
	 */
	public void installDDL(int category, boolean overWrite, RepoSystemJdbc jdbc, ClassLoader loader) {
		
		// Any other category returns without touching the database.
		if ( (category == 0) || (category == 30) ) {
			try {
				// The caller's overWrite value is replaced, so the tables are always initialised
				// with overwrite on.
				overWrite = true;
				InstallRuntimeDDL.initEBXMLDDLs(overWrite, jdbc.getJdbcDriver(), jdbc.getJdbcUrl(), jdbc.getUsername(), 
						jdbc.getPasswordAsString(), loader);				
			} catch (Exception e) {
				e.printStackTrace();
				// BCObjectModelException is thrown without a throws clause here or in exportDDL,
				// so it must be unchecked.
				throw new BCObjectModelException (e);
			}						
		}
		
	}
	
	/**
	 * Exports the runtime JDBC tables.
	 * 
	 * @param category
	 * @param jdbc
	 * @throws BCObjectModelException
	 */
	public InputStream exportDDL(int category, RepoSystemJdbc jdbc, ClassLoader loader) {
		try {
			InputStream result = null; 
			// Returns the stream produced by InstallRuntimeDDL.exportDDL for this connection, or
			// rethrows any failure wrapped.
			result = InstallRuntimeDDL.exportDDL(jdbc.getJdbcDriver(), jdbc.getJdbcUrl(), jdbc.getUsername(),
						jdbc.getPasswordAsString(), loader, 0);
			return result;
		} catch ( Exception e) {
			e.printStackTrace();				
			throw new BCObjectModelException( e );
		}
		
	}	
	
	/**
	 * Unlike install, update fetches the existing plugin and grammars and locks each for editing.
	 * It rewrites them with the update flag true, then unlocks all three after repo.apply().
	 */
	public void update(IRepository repo, BCProductInfo p, ClassLoader ldr) {
		BCProductInfo pd = _newPI(p);
		repo.getProductRegistry().addPluginEntry(pd, BCInstallType.INSTALL);

		IOperationStore os = repo.getOperationStore();

		IPluginInfo pi = os.getPluginByName(pd.getPluginMoniker());
		// Edits go through the object returned by lockForEdit, which replaces the fetched
		// reference.
		pi = (IPluginInfo)os.lockForEdit(pi);

		String pn = "com/tibco/ax/ebxml/resource/ebXML.props.xml";
		InputStream inp = MiscUtil.resource2Stream(pn, ldr);
		pi.setDescription(pn);
		pi.saveOrUpdateProperties(inp, true);

		IProtocolGrammar g = pi.getGrammarByName("ebXML");
		g = (IProtocolGrammar)os.lockForEdit(g);
		
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebxml/resource/ebXML.grm.xml", ldr);
		g.saveOrUpdateGrammar(inp, true);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebxml/resource/ebXML.aeSchema.xsd", ldr);
		g.saveAeSchema(inp);
		
		// g is reused for ebMS3, so the locked ebXML grammar is kept here to be unlocked later.
		IProtocolGrammar ebxmlGrammar = g;
		g = pi.getGrammarByName("ebMS3");
		g = (IProtocolGrammar)os.lockForEdit(g);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.grm.xml", ldr);
		g.saveOrUpdateGrammar(inp, true);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.aeSchema.xsd", ldr);
		g.saveAeSchema(inp);
		inp = MiscUtil.resource2Stream("com/tibco/ax/ebms3/resource/ebMS3.ints.xml", ldr);
		UtilFactory.dft().getInterfaceReader().read(pi, "ebMS3", inp);

		repo.apply();
		os.unlock(pi);
		os.unlock(ebxmlGrammar);
		os.unlock(g);
		
		// Create the DDL's for the Database
		
		try {
			
			IJdbcInfo jdbc = (IJdbcInfo) repo.getConnectionObject();
			
			// The connection details are copied into a RepoSystemJdbc, which is the form
			// updateEBXMLDDLs takes.
			RepoSystemJdbc j = new RepoSystemJdbc(jdbc.getJdbcDriver(), jdbc.getJdbcUrl(), jdbc.getUsername(), jdbc.getPasswordAsString());
				
			BCProductInfo ebxmlProd = new BCProductInfo("BC-ebXML");
			ebxmlProd.setMajorVersion(6);
			ebxmlProd.setMinorVersion(0);
			ebxmlProd.setPatchVersion(1);			
			ebxmlProd.setOverwrite(true);

				// Install or upgrade the runtime DDL				
				InstallRuntimeDDL.updateEBXMLDDLs(ebxmlProd, true, j, ldr);
			} catch (Exception e) {
				e.printStackTrace();
		}
		
		return;
	}

	/**
	 * Builds a BC-ebXML descriptor carrying p's major, minor, patch and overwrite values plus
	 * BCEBXMLVersion.build. For example, p at 6.1.0 gives version 6.1.0 with build V19.
	 */
	private BCProductInfo _newPI(BCProductInfo p) {		
		BCProductInfo pd = new BCProductInfo("BC-ebXML");
		pd.setMajorVersion(p.getMajor());
		pd.setMinorVersion(p.getMinor());
		pd.setPatchVersion(p.getPatch());
		pd.setBuild(BCEBXMLVersion.build);
		pd.setOverwrite(p.getOverwrite());
		return pd;
	}
}
