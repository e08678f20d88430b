package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.db.ddl.InstallRuntimeDDL;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the runtime logs on a MariaDB server of the test's own, and the interior server
 * started by its launcher on a repository installed there with a protocol plug-in. The runtime's
 * singletons outlive its shutdown, so each job runs in a JVM of its own.
 */
public class BmhRuntime {
	static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

	private static Process sLogDb;

	/**
	 * Starts a MariaDB server (from the OS packages that .ci/run installs) with the runtime, audit
	 * and NR tables that InstallRuntimeDDL makes: the log stores number their binaries through
	 * the database's sequence procedures, which the code has for MySQL, not for HSQLDB.
	 * 
	 * @return the log database's URL
	 */
	public static String sStartLogDb(File dir) throws Exception {
		File data = new File(dir, "logdb");
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		if (new ProcessBuilder("mariadb-install-db", "--no-defaults", "--datadir=" + data,
				"--auth-root-authentication-method=normal", "--skip-test-db", "--user=root").redirectErrorStream(true)
				.redirectOutput(new File(dir, "logdb-install.log")).start().waitFor() != 0) {
			throw new IllegalStateException("mariadb-install-db failed");
		}
		sLogDb = new ProcessBuilder("mariadbd", "--no-defaults", "--datadir=" + data, "--socket="
				+ new File(dir, "logdb.sock"), "--port=" + port, "--bind-address=127.0.0.1", "--user=root",
				"--pid-file=" + new File(dir, "logdb.pid")).redirectErrorStream(true)
				.redirectOutput(new File(dir, "logdb.log")).start();
		final Process db = sLogDb;
		Runtime.getRuntime().addShutdownHook(new Thread(db::destroy));
		String url = "jdbc:mysql://127.0.0.1:" + port + "/";
		for (int i = 0;; i++) {
			try (Connection c = DriverManager.getConnection(url, "root", ""); Statement s = c.createStatement()) {
				s.execute("CREATE DATABASE bclog");
				break;
			} catch (SQLException notYet) {
				if (i == 120) throw notYet;
				Thread.sleep(250);
			}
		}
		InstallRuntimeDDL.initBCDDLs(true, MYSQL_DRIVER, url + "bclog", "root", "", BmhRuntime.class.getClassLoader());
		return url + "bclog";
	}

	/**
	 * The interior server started by its launcher, as MSH and BMH, on a repository that the
	 * program's installers put with the plug-in on the MariaDB database (its logs there too),
	 * set up by design after the install; the private process's bus and the launcher's HTTP on the
	 * ports given.
	 */
	public static void sStartServer(File dir, String db, String plugin, Callable<?> design, int icBus, int http,
			int bus) throws Exception {
		Properties p = new Properties();
		String[][] repo = { { "driver", MYSQL_DRIVER }, { "url", db }, { "user", "root" }, { "password", "" } };
		Properties engine = new Properties();
		for (String[] kv : repo) {
			p.setProperty("bc.repo.db." + kv[0], kv[1]);
			engine.setProperty("gatewayProperties/server/bc.repo.db." + kv[0], kv[1]);
		}
		p.setProperty("bc.log.dir", dir.getPath());
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		InstallBC.init(true, MYSQL_DRIVER, db, "root", "", dir.getPath(), "inst1", "AX.BC", 6, 2, 0, "v1",
				InstallBC.class.getClassLoader());
		InstallPlugin.init(true, MYSQL_DRIVER, db, "root", "", dir.getPath(), plugin, 6, 2, 0, "v1",
				InstallBC.class.getClassLoader());
		design.call();
		ConfigurationRepository.finz();

		String[][] props = { { "installationName", "inst1" }, { "prefix", "AX.BC" }, { "isMSH", "true" },
				{ "isBMH", "true" }, { "bc.shared.dir", dir.getPath() } };
		for (String[] kv : props) {
			engine.setProperty("gatewayProperties/server/" + kv[0], kv[1]);
		}
		String ic = "gatewayProperties/transports/Intercomponent/";
		String[][] buses = { { "msh/service", "" + icBus }, { "msh/daemon", "tcp:" + icBus },
				{ "dmzmsh/message-ssuffix", "DMZMSH" }, { "mshbmh/obmessage-ssuffix", "BMHMSH" },
				{ "mshbmh/ibmessage-ssuffix", "MSHBMH" }, { "bmh/relay-ssuffix", "RELAY" },
				{ "bmh/miscmsg-ssuffix", "MISC" } };
		for (String[] kv : buses) {
			engine.setProperty(ic + kv[0], kv[1]);
		}
		engine.setProperty(InteriorServerMain.PROP_HTTP_HOST, "localhost");
		engine.setProperty(InteriorServerMain.PROP_HTTP_PORT, "" + http);
		engine.setProperty(InteriorServerMain.PROP_BUS_SERVICE, "" + bus);
		engine.setProperty(InteriorServerMain.PROP_BUS_DAEMON, "tcp:" + bus);
		new InteriorServerMain().start(engine);
	}

	public static void sStopLogDb() {
		if (sLogDb != null) {
			sLogDb.destroy();
			try {
				sLogDb.waitFor(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
	}
}
