package com.tibco.ax.fw.runtime.util.tibcobc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.EngineProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J33: a tibcobc:&lt;key&gt;?&lt;transport&gt; URL, as the host's HTTPS connection names its
 * certificate, is read from the repository the runtime runs on: the DMZ key comes back as a
 * PKCS#12 store locked with the transport's certificate password. A URL without a transport or
 * with an unknown key is refused.
 */
public class TibcobcHandlerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tibcobcUrlsReadFromRepository() throws Exception {
		BmhRuntime.sRunAlone(Job.class, tmp.getRoot());
	}

	/** The job, with the runtime running in a JVM of its own, as its singletons outlive it */
	public static class Job {
		static final String URL = "jdbc:hsqldb:mem:tibcobc;hsqldb.write_delay=false;hsqldb.tx=mvcc";

		@ClassRule
		public static TemporaryFolder sTmp = new TemporaryFolder();

		@BeforeClass
		public static void setUp() throws Exception {
			File dir = sTmp.getRoot();
			final Properties engine = new Properties();
			engine.setProperty("gatewayProperties/server/installationName", "inst1");
			engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
			engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
			engine.setProperty("gatewayProperties/server/bc.repo.db.url", URL);
			engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
			engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
			engine.setProperty(tibcobcURLConnection.PUBLIC_HTTPS_PASSWORD, "secret");
			Properties p = new Properties();
			for (String k : new String[] { "driver", "url", "user", "password" }) {
				p.setProperty("bc.repo.db." + k, engine.getProperty("gatewayProperties/server/bc.repo.db." + k));
			}
			p.setProperty("bc.log.dir", dir.getPath());
			new ConfigStoreVersion();
			ConfigurationRepository.init(p);
			InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", dir.getPath(), "inst1", "AX.BC", 6, 2, 0,
					"v1", InstallBC.class.getClassLoader());
			File p12 = new File(dir, "dmz.p12");
			Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
					"dmz", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(),
					"-storepass", "changeit", "-keypass", "changeit").start();
			assertEquals(0, kt.waitFor());
			IRepository r = ConfigurationRepository.dft().openForEdit(null);
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			try (InputStream in = new FileInputStream(p12)) {
				si.getDmzInfo().addKey("dmzkey", in, "changeit");
			}
			r.apply();
			r.close();
			ConfigurationRepository.finz();

			RuntimeBootstrap.sInit(new EngineProperties(engine, null));
		}

		@AfterClass
		public static void tearDown() {
			RuntimeBootstrap.sShutdown(null);
		}

		@Test
		public void dmzKeyIsReadAsPkcs12() throws Exception {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new URL(null, "tibcobc://dmzkey?https", new Handler()).openStream()) {
				ks.load(in, "secret".toCharArray());
			}
			assertTrue(ks.isKeyEntry(ks.aliases().nextElement()));
		}

		@Test
		public void urlWithoutTransportOrWithUnknownKeyIsRefused() throws Exception {
			for (String url : new String[] { "tibcobc://dmzkey", "tibcobc://nokey?https" }) {
				try {
					new URL(null, url, new Handler()).openStream().close();
					fail(url);
				} catch (IOException expected) {
				}
			}
		}
	}
}
