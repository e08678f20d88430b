/*
 * Runs the installer tools in separate JVMs against a file-based HSQLDB repository, then inspects
 * what they left. A properties file in a temporary folder points the tools and the test at the
 * same database URL. run launches a tool's main with the arguments 6 2 0 and returns its exit
 * code, which is always 0 or 1. After InstallBC and InstallPlugin, the test checks the tables and
 * version row over JDBC, opens the repository to find both grammars and shuts the database down.
 * It then confirms that a second install is refused, and upgrades freshly written tables and tests
 * them.
 */
package com.tibco.ax.ebxml.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * InstallPlugin's main, run as the README runs it on a file HSQLDB repository that InstallBC
 * made, installs the ebXML plug-in (either name) with its grammars and its runtime tables; an
 * install that fails exits non-zero.
 */
public class InstallPluginTest {

	/**
	 * The folder is shared by both tests, so each test makes its own subfolder to keep its
	 * database apart.
	 */
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@Test
	public void ebMS3InstallsThePluginAndItsTablesOnce() throws Exception {
		File dir = sTmp.newFolder("ebms3");
		// write_delay=false flushes each commit to disk at once; the test relies on this because
		// the tools write from other JVMs.
		String url = "jdbc:hsqldb:file:" + new File(dir, "db/cs").getPath() + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";
		File props = new File(dir, "bc.properties");
		Files.write(props.toPath(), ("bc.repo.db.driver=org.hsqldb.jdbc.JDBCDriver\nbc.repo.db.url=" + url
				+ "\nbc.repo.db.user=SA\nbc.repo.db.password=\nbc.log.dir=" + new File(dir, "log").getPath() + "\n")
				.getBytes("UTF-8"));
		// InstallBC, given the name inst1, must create the repository before a plug-in can be
		// installed into it.
		assertEquals(0, run(props, InstallBC.class.getName(), "inst1"));
		assertEquals(0, run(props, InstallPlugin.class.getName(), "ebMS3"));
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			ResultSet rs = c.createStatement().executeQuery(
					"SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('EBXML_VERSION',"
							+ " 'EBXML_MSG_STATUS', 'EBXML_CONVERSATION_QUEUE', 'EBXML_MESSAGE_QUEUE', 'EBXML_MESSAGE_QUEUE_BIN')");
			rs.next();
			// All five runtime tables must exist, and after a single install EBXML_VERSION holds
			// exactly one row.
			assertEquals(5, rs.getInt(1));
			rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM EBXML_VERSION");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(props)) {
			p.load(in);
		}
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		IRepository r = ConfigurationRepository.dft().open(null);
		assertNotNull(r.getOperationStore().getGrammarByName("ebXML"));
		assertNotNull(r.getOperationStore().getGrammarByName("ebMS3"));
		r.close();
		ConfigurationRepository.finz();
		// SHUTDOWN closes the file database and releases the lock this JVM holds on it, so the
		// next tool's JVM can open the same files.
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			c.createStatement().execute("SHUTDOWN");
		}
		// the plug-in is there already: ebXML, under its own name, is refused
		assertEquals(1, run(props, InstallPlugin.class.getName(), "ebXML"));
		// runtime tables of 6.0.0, as installDDL writes them, are brought to the plug-in's 6.0.1
		RepoSystemJdbc jdbc = new RepoSystemJdbc("org.hsqldb.jdbc.JDBCDriver", url, "SA", "");
		ClassLoader ldr = InstallPluginTest.class.getClassLoader();
		new AdminPlugin().installDDL(30, true, jdbc, ldr);
		// Only the major and patch versions are set, to 6 and 1; the minor version is left unset.
		BCProductInfo ebxml = new BCProductInfo("BC-ebXML");
		ebxml.setMajorVersion(6);
		ebxml.setPatchVersion(1);
		InstallRuntimeDDL.updateEBXMLDDLs(ebxml, true, jdbc, ldr);
		// testEBXMLDDL checks the upgraded tables through the driver and URL directly, not through
		// the repository.
		assertTrue(InstallRuntimeDDL.testEBXMLDDL(jdbc.getJdbcDriver(), url, "SA", ""));
	}

	@Test
	public void installWithoutProductFails() throws Exception {
		File dir = sTmp.newFolder("empty");
		File props = new File(dir, "bc.properties");
		Files.write(props.toPath(), ("bc.repo.db.driver=org.hsqldb.jdbc.JDBCDriver\nbc.repo.db.url=jdbc:hsqldb:file:"
				+ new File(dir, "db/cs").getPath() + "\nbc.repo.db.user=SA\nbc.repo.db.password=\nbc.log.dir="
				+ dir.getPath() + "\n").getBytes("UTF-8"));
		// No InstallBC ran on this database, so it holds no product, and installing the plug-in
		// must exit with 1.
		assertEquals(1, run(props, InstallPlugin.class.getName(), "ebXML"));
	}

	/** The tool's main in a JVM of its own, for version 6.2.0 */
	private static int run(File props, String main, String name) throws Exception {
		// Each run writes its output to its own file under the shared folder; the file becomes the
		// assertion message, so a failing run shows its log.
		File log = File.createTempFile("tool", ".log", sTmp.getRoot());
		// The child uses this JVM's java binary and classpath and receives the properties path as
		// -DBC.properties; the name and the version numbers 6, 2 and 0 follow the main class as
		// program arguments.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-DBC.properties=" + props.getPath(), main, name, "6", "2", "0")
				.redirectErrorStream(true).redirectOutput(log).start();
		int rc = p.waitFor();
		// Any exit code other than 0 or 1 fails here with the log attached.
		assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8"), rc == 0 || rc == 1);
		return rc;
	}
}
