package com.tibco.ax.fw.runtime.util.tibcobc;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Inside the interior server started by its launcher, a plain tibcobc:&lt;key&gt;?&lt;transport&gt;
 * URL, as the host's HTTPS connection names its certificate, is read from the repository the
 * server runs on: the DMZ key comes back as a PKCS#12 store locked with the transport's
 * certificate password. A URL without a transport or with an unknown key is refused.
 */
public class TibcobcHandlerTest {
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = sTmp.getRoot();
		File p12 = InteriorServerFixture.dmzKeyStore(dir);
		Properties launcher = new Properties();
		launcher.setProperty(tibcobcURLConnection.PUBLIC_HTTPS_PASSWORD, "secret");
		InteriorServerFixture.server(sTmp.newFolder("server"), null, launcher, r -> {
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			try (InputStream in = new FileInputStream(p12)) {
				si.getDmzInfo().addKey("dmzkey", in, "changeit");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void dmzKeyIsReadAsPkcs12() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new URL("tibcobc://dmzkey?https").openStream()) {
			ks.load(in, "secret".toCharArray());
		}
		assertTrue(ks.isKeyEntry(ks.aliases().nextElement()));
	}

	@Test
	public void urlWithoutTransportOrWithUnknownKeyIsRefused() throws Exception {
		for (String url : new String[] { "tibcobc://dmzkey", "tibcobc://nokey?https" }) {
			URL u = new URL(url);
			try {
				u.openStream().close();
				fail(url);
			} catch (IOException expected) {
			}
		}
	}
}
