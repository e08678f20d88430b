package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.ax.fw.util.flock.FLockFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.hsqldb.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two interior servers on one repository run the host's fault tolerance process
 * (FaultToleranceActivity: sAcquireLock, then sRenewLock) over the runtime lock, here with file
 * locks (bc.flock.enable) in the shared directory. The first holds the lock and answers; the
 * second waits until the first stops, then takes over. Both run as their own processes, as they
 * end the JVM. A non-blocking request for the held lock, as the fault tolerance makes it, is
 * refused at once.
 */
public class InteriorServerFailoverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void secondServerTakesOverWhenFirstStops() throws Exception {
		File dir = tmp.getRoot();
		Server db = new Server();
		db.setDatabasePath(0, "file:" + new File(dir, "db/cs").getPath());
		db.setDatabaseName(0, "cs");
		db.setPort(freePort());
		db.setSilent(true);
		db.setLogWriter(null);
		db.setNoSystemExit(true);
		db.start();
		Process a = null, b = null;
		try {
			String url = "jdbc:hsqldb:hsql://localhost:" + db.getPort() + "/cs";
			Properties p = InteriorServerFixture.install(url, dir);
			ConfigurationRepository.finz();

			int portA = freePort(), portB = freePort(), bus = freePort();
			a = launcher(dir, "a", url, portA, bus);
			assertTrue(read(new File(dir, "a.log")), answers(portA, a));
			b = launcher(dir, "b", url, portB, bus);
			for (int i = 0; i < 120 && !read(new File(dir, "b.log")).contains("Gateway runtime initialized."); i++) {
				Thread.sleep(250);
			}
			Thread.sleep(1000);
			assertEquals("second server works while the first holds the lock", -1, post(portB));
			ConfigurationRepository.init(p);
			DbAccessFactory.init(ConfigurationRepository.dft().open(null));
			FLockFactory.setLockDir(dir);
			Future<ILock> held = Executors.newSingleThreadExecutor().submit(
					() -> new DBLock().requestLock("BC_MSH-BMH_FT_LOCK", 5000, false));
			assertNull(held.get(10, TimeUnit.SECONDS));

			a.destroy();
			assertTrue(a.waitFor(30, TimeUnit.SECONDS));
			assertTrue(read(new File(dir, "b.log")), answers(portB, b));
			assertTrue(read(new File(dir, "b.log")).contains("Successfully acquired lock"));
			// the runtime, audit and NR logs are on the served repository, not on its file
			for (String log : new String[] { "a.log", "b.log" }) {
				assertFalse(read(new File(dir, log)), read(new File(dir, log)).contains("lock acquisition failure"));
			}
		} finally {
			for (Process proc : new Process[] { a, b }) {
				if (proc != null) {
					proc.destroy();
					proc.waitFor(30, TimeUnit.SECONDS);
				}
			}
			db.shutdown();
		}
	}

	private Process launcher(File dir, String name, String url, int port, int bus) throws IOException {
		Properties engine = new Properties();
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/isMSH", "true");
		engine.setProperty("gatewayProperties/server/bc.shared.dir", dir.getPath());
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", url);
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty(InteriorServerMain.PROP_HTTP_PORT, String.valueOf(port));
		engine.setProperty(RuntimeConstants.MSH_DAEMON, "tcp:" + bus);
		engine.setProperty(InteriorServerMain.PROP_FT_EXPIRY, "5");
		engine.setProperty(InteriorServerMain.PROP_FT_WAIT, "1");
		File props = new File(dir, name + ".properties");
		try (OutputStream out = new FileOutputStream(props)) {
			engine.store(out, null);
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		return new ProcessBuilder(java, "-Dbc.flock.enable=true", "-cp", System.getProperty("java.class.path"),
				InteriorServerMain.class.getName(), props.getPath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".log")).start();
	}

	/** @return whether the server answered a post within a minute while it ran */
	private static boolean answers(int port, Process server) throws Exception {
		for (int i = 0; i < 240 && server.isAlive(); i++) {
			if (post(port) > 0) {
				return true;
			}
			Thread.sleep(250);
		}
		return false;
	}

	/** @return the HTTP status of a post, or -1 when nothing listens */
	private static int post(int port) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write("hello".getBytes("UTF-8"));
		} catch (IOException notListening) {
			return -1;
		}
		return c.getResponseCode();
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}
