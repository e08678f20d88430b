package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.db.ddl.InstallRuntimeDDL;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerFactory;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the product installed into an embedded HSQLDB store and the runtime started on it
 * as the BMH component, its inter-component bus on a free local port. The runtime's singletons
 * outlive its shutdown, so each job runs in a JVM of its own.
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

	/**
	 * @param enabledProps server properties switched on before the pollers are made
	 * @return a transport on the runtime's inter-component bus, in the peer component's place
	 */
	public static TibrvRvdTransport sStart(String db, File dir, String... enabledProps) throws Exception {
		String runtimeUrl = sStartLogDb(dir);
		String url = "jdbc:hsqldb:mem:" + db + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";
		Properties p = InteriorServerFixture.install(url, dir);
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the runtime and audit logs on MariaDB, the back office bus on this test's bus
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
		IJdbcInfo j = si.getMonAndLog().getRuntime().getJdbcInfo();
		j.setJdbcDriver(MYSQL_DRIVER);
		j.setJdbcUrl(runtimeUrl);
		j.setUsername("root");
		j.setPassword("");
		((ITibrvTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV))
				.setDaemonPort(String.valueOf(port));
		r.apply();
		r.close();
		ConfigurationRepository.finz();
		final Properties engine = new Properties();
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/isBMH", "true");
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", url);
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty("gatewayProperties/transports/Intercomponent/bmh/miscmsg-ssuffix", "MISC");
		engine.setProperty("gatewayProperties/transports/Intercomponent/msh/service", "7601");
		engine.setProperty("gatewayProperties/transports/Intercomponent/msh/daemon", "tcp:" + port);
		RuntimeBootstrap.sInit(new EngineProperties(engine, "bmh"));
		for (String prop : enabledProps) {
			RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getBcProperties()
					.setPropertyValueByName(prop, Boolean.TRUE);
		}
		return new TibrvRvdTransport("7601", null, "tcp:" + port);
	}

	/** Runs the JUnit class in a JVM of its own and fails with its output when a test fails. */
	public static void sRunAlone(Class<?> tests, File dir) throws Exception {
		File out = new File(dir, "job.log");
		{
			Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
					+ "java", "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", tests.getName())
					.redirectErrorStream(true).redirectOutput(out).start();
			if (!p.waitFor(120, TimeUnit.SECONDS) || p.exitValue() != 0) {
				p.destroy();
				String log = new String(Files.readAllBytes(out.toPath()), "UTF-8");
				int at = log.indexOf("There w");
				throw new AssertionError(at < 0 ? log : log.substring(at));
			}
		}
	}

	public static void sStop(TibrvRvdTransport peer) {
		if (peer != null) {
			peer.destroy();
		}
		for (Poller p : PollerFactory.sFetchPollersToStop()) {
			p.cleanup();
		}
		RuntimeBootstrap.sShutdown(null);
		sStopLogDb();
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
