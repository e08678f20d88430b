/*
 * Builds a configuration store in a file-based HSQLDB database and adds the EZComm plugin and its
 * grammar. It then closes everything so that a separate JVM can open the same files. The export
 * tool runs in that child JVM, and the test checks its exit code and the schema it writes. A WSDL
 * parser then reads the output so the SOAP action of each binding operation can be checked. A
 * second run, with an output path in a folder that does not exist, must exit with 1.
 */
package com.tibco.ax.fw.runtime.sfws.wsdlexport;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SFWSWSDLExport's main, run as the README gives it (the repository settings and the tool's
 * arguments alone) for a protocol of an installed store, writes the store-and-forward WSDL with
 * the protocol's SOAP actions and the abstract schema beside it; a standard WSDL parser reads it.
 */
public class SFWSWSDLExportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheProtocolsWsdl() throws Exception {
		File dir = tmp.getRoot();
		// write_delay=false makes each commit reach the files at once, so the child JVM sees every
		// change.
		String url = "jdbc:hsqldb:file:" + new File(dir, "cs") + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";
		Properties p = InteriorServerFixture.install(url, dir);
		ConfigurationRepository.finz();
		ConfigurationRepository.init(p);
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IProtocolGrammar g = r.getOperationStore().addPlugin("EZComm").addGrammar("EZComm");
		g.saveOrUpdateGrammar(MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml",
				getClass().getClassLoader()), false);
		r.apply();
		r.close();
		ConfigurationRepository.finz();
		// SHUTDOWN closes the database and frees its lock. Without it, the child JVM could not
		// open the same files.
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			c.createStatement().execute("SHUTDOWN");
		}

		File out = new File(dir, "tool.out");
		// The child runs with the test's own class path and takes the repository settings as
		// system properties. Its working folder is dir, so the output ezcomm becomes
		// dir/ezcomm.wsdl. Its output and errors are merged into tool.out, which then serves as
		// the message of the exit-code check.
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbc.repo.db.driver=org.hsqldb.jdbc.JDBCDriver",
				"-Dbc.repo.db.url=" + url, "-Dbc.repo.db.user=SA", "-Dbc.repo.db.password=", "-cp", System.getProperty("java.class.path"),
				SFWSWSDLExport.class.getName(), "-protocol", "EZComm", "-output", "ezcomm", "-user", "admin", "-pw", "admin",
				"-templateOnly", "true").directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// waitFor returns false if the tool is still running after 120 seconds.
		assertTrue(tool.waitFor(120, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(out.toPath()), "UTF-8"), 0, tool.exitValue());
		assertTrue(new File(dir, "BCWS-Abstract-1.0.xsd").isFile());

		Definition wsdl = WSDLFactory.newInstance().newWSDLReader().readWSDL(new File(dir, "ezcomm.wsdl").getPath());
		List<?> ops = wsdl.getBinding(new QName(wsdl.getTargetNamespace(), "SFServiceBinding")).getBindingOperations();
		assertEquals(10, ops.size());
		for (Object o : ops) {
			BindingOperation bop = (BindingOperation) o;
			// The first extension element of each operation is taken as its SOAP operation, so an
			// operation named X must carry the action /EZComm/X.
			assertEquals("/EZComm/" + bop.getName(), ((SOAPOperation) bop.getExtensibilityElements().get(0)).getSoapActionURI());
		}

		// an output in a folder that does not exist fails the tool
		tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbc.repo.db.driver=org.hsqldb.jdbc.JDBCDriver",
				"-Dbc.repo.db.url=" + url, "-Dbc.repo.db.user=SA", "-Dbc.repo.db.password=", "-cp", System.getProperty("java.class.path"),
				SFWSWSDLExport.class.getName(), "-protocol", "EZComm", "-output", "missing/ezcomm", "-user", "admin", "-pw", "admin",
				"-templateOnly", "true").directory(dir).redirectErrorStream(true).redirectOutput(out).start();
		// Redirecting to tool.out again overwrites it, so the file holds only this run's output.
		assertTrue(tool.waitFor(120, TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(out.toPath()), "UTF-8"), 1, tool.exitValue());
	}
}
