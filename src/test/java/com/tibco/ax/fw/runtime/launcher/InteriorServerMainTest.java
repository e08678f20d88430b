/*
 * Drives the interior server end to end from outside. A child JVM installs the repository into a
 * file HSQLDB in the temporary folder, and a second child JVM then runs the launcher against the
 * same database URL. The test reaches that server over HTTP and over the bus, and checks the
 * outcomes in the server's merged output log. The install must finish before the server starts,
 * since both use the one database.
 */
package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * On a repository installed by InstallBC, the interior server starts through the launcher
 * (GatewayBootstrap, so RuntimeBootstrap.sInit), takes an HTTP post through the gateway
 * activities and answers it, takes a request of the private process from the bus the same way,
 * answers a message relayed by the BMH, and stops. Both run as their own processes, as they end the JVM.
 */
public class InteriorServerMainTest {

	/**
	 * Gives each run a fresh folder for the database files, property files and logs, and deletes
	 * it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startsAnswersHttpAndStops() throws Exception {
		File dir = tmp.getRoot();
		// write_delay=false makes each commit reach the files at once, so what the install process
		// wrote is there when the server process opens the same URL.
		String url = "jdbc:hsqldb:file:" + new File(dir, "db/cs").getPath() + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";

		Properties bc = new Properties();
		bc.setProperty("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		bc.setProperty("bc.repo.db.url", url);
		bc.setProperty("bc.repo.db.user", "SA");
		bc.setProperty("bc.repo.db.password", "");
		bc.setProperty("bc.log.dir", new File(dir, "log").getPath());
		File bcProps = store(bc, new File(dir, "bc.properties"));
		Process install = java(dir, "install.log", "-DBC.properties=" + bcProps.getPath(),
				"com.tibco.ax.fw.cfg.factory.InstallBC", "inst1", "6", "2", "0");
		// waitFor only shows that the child ended within two minutes, so success is judged from
		// the line it logs.
		assertTrue(install.waitFor(120, TimeUnit.SECONDS));
		assertTrue(read(new File(dir, "install.log")).contains("BC Platform inited successfully"));

		int port, busPort;
		// Opening sockets on port 0 lets the system choose two free ports, and try-with-resources
		// closes them again so the server and the bus daemon setting can use them.
		try (ServerSocket s = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			port = s.getLocalPort();
			busPort = b.getLocalPort();
		}
		Properties engine = new Properties();
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/isMSH", "true");
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", url);
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty("launcher.http.host", "localhost");
		engine.setProperty("launcher.http.port", String.valueOf(port));
		// The bus daemon and service are set for both the launcher's intake and the MSH, so both
		// use the one daemon port the test also sends on.
		engine.setProperty(InteriorServerMain.PROP_BUS_DAEMON, "tcp:" + busPort);
		engine.setProperty(InteriorServerMain.PROP_BUS_SERVICE, "7500");
		engine.setProperty(RuntimeConstants.MSH_SERVICE, "7500");
		engine.setProperty(RuntimeConstants.MSH_DAEMON, "tcp:" + busPort);
		engine.setProperty(RuntimeConstants.PROP_MSHBMH_RELAY_SUFFIX, "RELAY");
		File engineProps = store(engine, new File(dir, "engine.properties"));
		// The only argument is the path of the engine property file; all output goes to
		// server.log.
		Process server = java(dir, "server.log", "com.tibco.ax.fw.runtime.launcher.InteriorServerMain", engineProps.getPath());
		try {
			int code = -1;
			// Each pass tries one POST, and a refused connection waits 500 ms, so the server gets
			// roughly a minute to start. Any HTTP status, even 500, ends the loop; if none ever
			// came, code stays -1 and the assertion below fails.
			for (int i = 0; i < 120 && code < 0; i++) {
				try {
					HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
					c.setRequestMethod("POST");
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "text/plain");
					try (OutputStream out = c.getOutputStream()) {
						out.write("hello".getBytes("UTF-8"));
					}
					code = c.getResponseCode();
				} catch (IOException notYet) {
					// Fails at once with the log as message if the child has exited, instead of
					// waiting out the remaining tries.
					assertTrue("server ended: " + read(new File(dir, "server.log")), server.isAlive());
					Thread.sleep(500);
				}
			}
			String log = read(new File(dir, "server.log"));
			assertTrue(log, log.contains("Gateway runtime initialized."));
			// a post that names no protocol reaches the message context, is refused there and goes to
			// the orphan error processor
			assertEquals(500, code);
			assertTrue(log, log.contains("Runtime extension for protocol '' not found"));
			assertTrue(log, log.contains("Orphan message error handler invoked"));

			// a request of the private process from the bus reaches the outbound message context
			TibrvRvdTransport bus = new TibrvRvdTransport("7500", null, "tcp:" + busPort);
			TibrvMsg request = new TibrvMsg();
			TibrvMsg data = new TibrvMsg();
			data.add("standardID", "X12");
			request.add("^data^", data);
			request.setSendSubject("AX.BC.inst1.X12.INITIATOR.REQUEST");
			bus.send(request);
			// Re-reads the log every 250 ms, for up to about ten seconds, until the line about the
			// private process appears; the assertion below checks the fuller message.
			for (int i = 0; i < 40 && !log.contains("private process AESchema"); i++) {
				Thread.sleep(250);
				log = read(new File(dir, "server.log"));
			}
			assertTrue(log, log.contains("Runtime extension for protocol 'X12' not found. Please check your private process"));

			// the MSH hands a message the BMH relays to its protocol's runtime extension and answers
			TibrvMsg relay = new TibrvMsg();
			relay.add("standardID", "BE");
			relay.add("msgType", "Relay");
			relay.add("data", RuntimeUtils.sGetBytesFromObject("advisory"), TibrvMsg.OPAQUE);
			relay.setSendSubject("AX.BC.inst1.RELAY");
			// Waits up to 20 seconds for the reply; the transport is destroyed before the check
			// because the answer is already in hand.
			TibrvMsg answer = bus.sendRequest(relay, 20);
			bus.destroy();
			assertEquals("200", answer.get("statusCode"));
		} finally {
			// Runs even when an assertion fails, so the server JVM is asked to end and given up to
			// 30 seconds.
			server.destroy();
			server.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static File store(Properties p, File f) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	private static Process java(File dir, String log, String... args) throws IOException {
		// Three slots for the java binary, -cp and the classpath come before the caller's
		// arguments, which may set system properties ahead of the main class.
		String[] cmd = new String[args.length + 3];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		// The child runs in the temporary folder, and merging stderr into stdout puts all its
		// output in the one log file the test reads.
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, log)).start();
	}

	private static String read(File f) throws IOException {
		// Reads the whole file on each call, so repeated reads see what the child has written
		// since.
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
