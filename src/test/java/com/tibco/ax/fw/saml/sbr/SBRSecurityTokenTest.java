package com.tibco.ax.fw.saml.sbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J53: the SBR channel's SAML token for a host, asked of the sign-in service (its stand-in issues
 * the assertion of the local file the endpoint setting names, with a 30-minute lifetime), signed
 * for with the host's AUSkey credential, stored in the repository and read back by the token
 * client; the refresh task asks again only once the token is due. The runtime keeps its state in
 * statics: this class runs in a JVM of its own.
 */
public class SBRSecurityTokenTest {
	private static final String URL = "jdbc:hsqldb:mem:sbrsaml;hsqldb.write_delay=false;hsqldb.tx=mvcc";
	private static final String HOST = "Host1";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
		File auskey = sTmp.newFolder("auskey");
		File keystore = new File(auskey, "KeyStore.xml");
		keytool("-genkeypair", "-alias", "abn-1", "-keyalg", "RSA", "-dname", "CN=ABN 51824753556", "-validity",
				"3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass",
				"changeit");
		Properties prefs = new Properties();
		prefs.setProperty("keystore", "KeyStore.xml");
		try (OutputStream out = new FileOutputStream(new File(auskey, "preferences.xml"))) {
			prefs.storeToXML(out, null);
		}
		File stm = sTmp.newFolder("stm");
		String assertion = SBRSecurityTokenTest.class.getResource("assertion.xml").toURI().toString();
		Files.write(new File(stm, "sts.properties").toPath(),
				("au.gov.abr.securitytokenmanager.VANguardSTSClient.vg_endpoint=" + assertion
						+ "\nau.gov.abr.securitytokenmanager.VANguardSTSClient.ttl=30"
						+ "\nau.gov.abr.securitytokenmanager.VANguardSTSClient.key_size=256\n").getBytes("UTF-8"));
		Files.write(new File(stm, "securitytokenmanager.properties").toPath(),
				"au.gov.abr.securitytokenmanager.minutes_before_expires=5\n".getBytes("UTF-8"));
		keytool("-exportcert", "-alias", "abn-1", "-keystore", keystore.getPath(), "-storepass", "changeit", "-file",
				new File(stm, "sts.p7b").getPath());

		final Properties engine = new Properties();
		Properties p = new Properties();
		for (String[] kv : new String[][] { { "driver", "org.hsqldb.jdbc.JDBCDriver" }, { "url", URL },
				{ "user", "SA" }, { "password", "" } }) {
			p.setProperty("bc.repo.db." + kv[0], kv[1]);
			engine.setProperty("gatewayProperties/server/bc.repo.db." + kv[0], kv[1]);
		}
		p.setProperty("bc.log.dir", sTmp.getRoot().getPath());
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", sTmp.getRoot().getPath(), "inst1", "AX.BC",
				6, 2, 0, "v1", InstallBC.class.getClassLoader());
		// the ebXML plug-in's ebMS3 protocol, enabled on the host with its SAML settings
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IPluginInfo pi = r.getOperationStore().addPlugin("ebXML");
		pi.setActivated(true);
		IProtocolGrammar g = pi.addGrammar("ebMS3");
		g.setActivated(true);
		try (InputStream in = RuntimeBootstrap.class.getClassLoader()
				.getResourceAsStream("com/tibco/ax/ebms3/resource/ebMS3.grm.xml")) {
			g.saveOrUpdateGrammar(in, false);
		}
		IParticipant host = r.getPProfileStore().addHostProfile(HOST, true);
		host.setActive(true);
		IEnabledProtocol ebms3 = host.addEnabledProtocol(g);
		ebms3.setActive(true);
		ebms3.getPropertyByName("SAML.atoSBRAutoUpdateSecurityToken").setValue(Boolean.TRUE);
		ebms3.getPropertyByName("SAML.atoSBRConfigFilesLocation").setValue(auskey.getPath());
		ebms3.getPropertyByName("SAML.atoSBRAuxKeystorePassword").setValue("changeit");
		ebms3.getPropertyByName("SAML.atoSBRAuxkeyCredentialAlias").setValue("abn-1");
		ebms3.getPropertyByName("SAML.atoSBRTokenManagerFilesLocation").setValue(stm.getPath());
		ebms3.getPropertyByName("SAML.atoSBRAppliesTo").setValue("https://sbr.invalid/services");
		r.apply();
		r.close();
		ConfigurationRepository.finz();

		RuntimeBootstrap.sInit(new EngineDataInterface() {
			public String getInstanceName() {
				return null;
			}

			public String getProperty(String name) {
				return engine.getProperty(name);
			}

			public String getProperty(String instance, String name) {
				return null;
			}

			public int getInteger(String name, int defaultValue) {
				return defaultValue;
			}
		});
		// as the message order poller makes it; the SDK's stand-in lies on the class path
		SBRClassLoader.getInstance(new URL[0], Thread.currentThread().getContextClassLoader());
		// one refresh task a host, as the poller starts it; it keeps the token file checked out
		sTask = new BCSTMUpdateTimerTask(HOST);
	}

	private static BCSTMUpdateTimerTask sTask;

	@AfterClass
	public static void tearDown() {
		RuntimeBootstrap.sShutdown(null);
	}

	@Test
	public void tokenIsObtainedAndReadBack() throws Exception {
		sTask.getAndSaveToken();

		ISTMClient client = STMClientCachedFactory.getClientImpl(HOST);
		assertEquals("_sbr-assertion-1", client.getAssertionId());
		assertTrue(client.getAssertionAsSring(), client.getAssertionAsSring().contains("ABN 51824753556"));
		// the proof key has the key size asked for, 256 bits
		assertEquals(32, Base64.getDecoder().decode(client.getProofTokenAsString()).length);
		assertSame(client, STMClientCachedFactory.getClientImpl(HOST));
	}

	@Test
	public void tokenIsRenewedOnlyWhenDue() throws Exception {
		ISTMClient client = new BCSimpleSTMClient(HOST);
		sTask.run();
		peerUpdate();
		String first = client.getProofTokenAsString();
		sTask.run();
		peerUpdate();
		assertEquals(first, client.getProofTokenAsString());
		// the stand-in's tokens live 30 minutes: with that lead time the token is due at once
		sTask.setPrematureExpires(30);
		sTask.run();
		peerUpdate();
		assertNotEquals(first, client.getProofTokenAsString());
	}

	/** What the store's peer update tells the runtime's repository after the task applied the token */
	private static void peerUpdate() {
		RuntimeBootstrap.sGetInstance().getConfigHandle().onPeerChanges();
	}

	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process kt = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(readAll(kt.getInputStream()), "UTF-8");
		assertEquals(out, 0, kt.waitFor());
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
