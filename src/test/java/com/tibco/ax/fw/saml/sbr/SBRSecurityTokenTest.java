package com.tibco.ax.fw.saml.sbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * The interior server, started through its launcher on a repository with the ebXML plug-in
 * installed by its installer, runs the plug-in's message order poller, which loads the SBR SDK
 * from the plug-in's SDK directory and starts a refresh task for the host that has automatic
 * token update on. The SBR channel's SAML token for the host, asked of the sign-in service (its stand-in issues
 * the assertion of the local file the endpoint setting names, with a 30-minute lifetime), signed
 * for with the host's AUSkey credential, stored in the repository and read back by the token
 * client; the refresh task asks again only once the token is due. The runtime keeps its state in
 * statics and the server is never stopped: this class runs in a JVM of its own.
 */
/** The server's token is looked for before the test's own task asks for one */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SBRSecurityTokenTest {
	private static final String URL = "jdbc:hsqldb:mem:sbrsaml;hsqldb.write_delay=false;hsqldb.tx=mvcc";
	private static final String HOST = "Host1";
	private static final String HOST2 = "Host2";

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

		// the SDK's stand-in lies on the class path; the poller wants a jar in the SDK directory
		File sdk = sTmp.newFolder("sdk");
		new JarOutputStream(new FileOutputStream(new File(sdk, "sdk.jar"))).close();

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
		engine.setProperty("gatewayProperties/server/isBMH", "true");
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", sTmp.getRoot().getPath(), "inst1", "AX.BC",
				6, 2, 0, "v1", InstallBC.class.getClassLoader());
		InstallPlugin.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", sTmp.getRoot().getPath(), "ebMS3", 6, 2,
				0, "v1", InstallBC.class.getClassLoader());
		// the plug-in's ebMS3 protocol enabled on the host with its SAML settings, and the SDK's jars
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IPluginInfo pi = r.getOperationStore().getPluginByName("ebXML");
		pi = (IPluginInfo) r.getOperationStore().lockForEdit(pi);
		pi.getProtocolProperties().setPropertyValueByName("ebms3.ato.sbr.sdk.classpath", sdk.getPath());
		IProtocolGrammar g = pi.getGrammarByName("ebMS3");
		// the second host updates its token by the test's own task, not the server's
		for (String name : new String[] { HOST, HOST2 }) {
			IParticipant host = r.getPProfileStore().addHostProfile(name, HOST.equals(name));
			host.setActive(true);
			IEnabledProtocol ebms3 = host.addEnabledProtocol(g);
			ebms3.setActive(true);
			ebms3.getPropertyByName("SAML.atoSBRAutoUpdateSecurityToken").setValue(Boolean.valueOf(HOST.equals(name)));
			ebms3.getPropertyByName("SAML.atoSBRConfigFilesLocation").setValue(auskey.getPath());
			ebms3.getPropertyByName("SAML.atoSBRAuxKeystorePassword").setValue("changeit");
			ebms3.getPropertyByName("SAML.atoSBRAuxkeyCredentialAlias").setValue("abn-1");
			ebms3.getPropertyByName("SAML.atoSBRTokenManagerFilesLocation").setValue(stm.getPath());
			ebms3.getPropertyByName("SAML.atoSBRAppliesTo").setValue("https://sbr.invalid/services");
		}
		r.apply();
		r.close();
		ConfigurationRepository.finz();

		// the server's message order poller starts one refresh task a host, which gets a token at once
		new InteriorServerMain().start(engine);
		sTask = new BCSTMUpdateTimerTask(HOST2);
	}

	private static BCSTMUpdateTimerTask sTask;

	@Test
	public void serverObtainsTokenAndItIsReadBack() throws Exception {
		// the token the server's task stored
		for (int i = 0; i < 100 && RuntimeBootstrap.sGetInstance().getConfigHandle().getCommonStore()
				.getUploadedFileCatalog().getUploadedFileByName(HOST + "STSSecurityToken") == null; i++) {
			Thread.sleep(200);
			peerUpdate();
		}
		ISTMClient client = STMClientCachedFactory.getClientImpl(HOST);
		assertEquals("_sbr-assertion-1", client.getAssertionId());
		assertTrue(client.getAssertionAsSring(), client.getAssertionAsSring().contains("ABN 51824753556"));
		// the proof key has the key size asked for, 256 bits
		assertEquals(32, Base64.getDecoder().decode(client.getProofTokenAsString()).length);
		assertSame(client, STMClientCachedFactory.getClientImpl(HOST));
	}

	@Test
	public void tokenIsRenewedOnlyWhenDue() throws Exception {
		ISTMClient client = new BCSimpleSTMClient(HOST2);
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
