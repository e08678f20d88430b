package com.tibco.ax.jdbc.store.as;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * AsDataServer.main, run in a process of its own as the README starts it, defines one space
 * per model entity and seeds it from its data store; a JDBC client of the driver in this process
 * reads and writes the entity rows (space "BC_" + the entity's table) while it runs. The server
 * stops on enter, and a new run recovers the rows written before from the data store.
 * InstallBC's main installs a configuration repository on the grid it serves.
 */
public class AsDataServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One discovery port for both tests: the driver's members in this JVM share one metaspace. */
	private static String discovery;

	@BeforeClass
	public static void freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		discovery = "tcp://localhost:" + free.getLocalPort();
		free.close();
	}

	@Test(timeout = 120000)
	public void serverInItsOwnProcessServesAClientAndRecoversTheRows() throws Exception {
		File store = tmp.newFolder("store");

		Process server = start(discovery, store);
		try {
			Connection conn = DriverManager.getConnection("jdbc:bc:as:" + discovery);
			Statement st = conn.createStatement();
			assertEquals(1, st.executeUpdate("insert into bc_participant(objoid, objnid, display_name) values('p1', 'n1', 'Acme')"));
			stop(server);
			assertTrue(new File(store, "BusinessConnect_BC_PARTICIPANT.tuples").isFile());

			server = start(discovery, store);
			conn = DriverManager.getConnection("jdbc:bc:as:" + discovery);
			ResultSet rs = conn.createStatement().executeQuery("select display_name from bc_participant where objoid = 'p1'");
			assertTrue(rs.next());
			assertEquals("Acme", rs.getString(1));
			assertFalse(rs.next());
			stop(server);
		} finally {
			server.destroy();
		}
	}

	@Test(timeout = 240000)
	public void installBCInstallsARepositoryOnTheServedGrid() throws Exception {
		Properties p = new Properties();
		p.setProperty("bc.repo.db.driver", "com.tibco.ax.jdbc.driver.Driver");
		p.setProperty("bc.repo.db.url", "jdbc:bc:as:" + discovery);
		p.setProperty("bc.repo.db.user", "");
		p.setProperty("bc.repo.db.password", "");
		p.setProperty("bc.log.dir", tmp.newFolder("log").getPath());
		File props = tmp.newFile("bc.properties");
		FileOutputStream out = new FileOutputStream(props);
		p.store(out, null);
		out.close();

		Process server = start(discovery, tmp.newFolder("store"));
		try {
			File log = tmp.newFile("install.log");
			Process install = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-DBC.properties=" + props, "-cp", System.getProperty("java.class.path"), InstallBC.class.getName(),
					"inst1", "6", "2", "0").redirectErrorStream(true).redirectOutput(log).start();
			assertEquals(0, install.waitFor());
			String text = new String(Files.readAllBytes(log.toPath()));
			assertTrue(text, text.contains("BC Platform inited successfully"));

			// the configuration API opens it and writes to it
			ConfigurationRepository.init(p);
			IRepository r = ConfigurationRepository.dft().openForEdit(null);
			assertEquals("inst1", r.getSystemStore().getServerInfo().getName());
			r.getPProfileStore().addPartnerProfile("Partner1");
			r.apply();
			r.close();
			ConfigurationRepository.finz();
			ResultSet rs = DriverManager.getConnection(p.getProperty("bc.repo.db.url")).createStatement()
					.executeQuery("select objnid from bc_participant where objnid = 'Partner1'");
			assertTrue(rs.next());
			stop(server);
		} finally {
			server.destroy();
		}
	}

	/** Starts the server and waits until it tells that its spaces are recovered. */
	private static Process start(String discovery, File store) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), AsDataServer.class.getName(), discovery, store.getPath())
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.equals("Recovered BusinessConnect data into Active Space")) {
			System.out.println(line);
		}
		assertTrue("the data server ended before its spaces were recovered", line != null);
		return p;
	}

	private static void stop(Process server) throws Exception {
		server.getOutputStream().write('\n');
		server.getOutputStream().flush();
		assertEquals(0, server.waitFor());
	}
}
