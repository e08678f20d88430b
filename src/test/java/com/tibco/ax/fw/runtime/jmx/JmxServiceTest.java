package com.tibco.ax.fw.runtime.jmx;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.EngineProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

import java.net.ServerSocket;
import java.util.Properties;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J31: with monitoring enabled and bound to an internal user of the repository, the runtime
 * starts its management server on the configured port; a JMX client (JMXRemoteClient, as the
 * gateway management connects) reads the interior's message totals from InteriorController.
 */
public class JmxServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void jmxClientReachesInteriorServer() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, with the runtime running in a JVM of its own, as its singletons outlive it */
	public static class Job {
		static final String URL = "jdbc:hsqldb:mem:jmx;hsqldb.write_delay=false;hsqldb.tx=mvcc";

		@ClassRule
		public static TemporaryFolder sTmp = new TemporaryFolder();

		private static int sPort;

		@BeforeClass
		public static void setUp() throws Exception {
			Properties p = new Properties();
			p.setProperty("bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
			p.setProperty("bc.repo.db.url", URL);
			p.setProperty("bc.repo.db.user", "SA");
			p.setProperty("bc.repo.db.password", "");
			p.setProperty("bc.log.dir", sTmp.getRoot().getPath());
			new ConfigStoreVersion();
			ConfigurationRepository.init(p);
			InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", sTmp.getRoot().getPath(), "inst1", "AX.BC", 6,
					2, 0, "v1", InstallBC.class.getClassLoader());
			IRepository r = ConfigurationRepository.dft().openForEdit(null);
			IUser admin = r.getUACStore().addInternalUser("jmxadmin");
			admin.setPassword("admin");
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			IServerProperties props = si.getBcProperties();
			props.setPropertyValueByName("bc.monitoring.administrator.user", admin.getOidAsString());
			r.apply();
			r.close();
			ConfigurationRepository.finz();

			try (ServerSocket s = new ServerSocket(0)) {
				sPort = s.getLocalPort();
			}
			final Properties engine = new Properties();
			engine.setProperty("gatewayProperties/server/installationName", "inst1");
			engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
			for (String k : new String[] { "driver", "url", "user", "password" }) {
				engine.setProperty("gatewayProperties/server/bc.repo.db." + k, p.getProperty("bc.repo.db." + k));
			}
			engine.setProperty("Application_Monitoring_Management_Enabled", "true");
			engine.setProperty("Application_Monitoring_Management_Port", String.valueOf(sPort));
			RuntimeBootstrap.sInit(new EngineProperties(engine, null));
		}

		@AfterClass
		public static void tearDown() {
			RuntimeBootstrap.sShutdown(null);
		}

		@Test
		public void clientReadsInteriorTotals() throws Exception {
			JmxServiceContext.getInstance().getInteriorController().addInboundReceived(2);
			JmxServiceContext.getInstance().getInteriorController().addInboundReceived(1);
			JMXRemoteClient client = new JMXRemoteClient(RuntimeBootstrap.sGetInstance().getConfigHandle());
			client.connect("localhost", String.valueOf(sPort));
			try {
				ObjectName interior = new ObjectName("BusinessConnect-inst1:name=InteriorController");
				assertEquals(3.0, ((Number) client.getAttributeValue(interior, "inboundReceived")).doubleValue(), 0);
			} finally {
				client.disconnect();
			}
		}
	}
}
