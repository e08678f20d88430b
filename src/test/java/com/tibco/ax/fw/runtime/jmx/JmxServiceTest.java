package com.tibco.ax.fw.runtime.jmx;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

import java.util.Properties;

import javax.management.ObjectName;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * With monitoring enabled in the engine properties and bound to an internal user of the
 * repository, the interior server started by the launcher runs its management server on the
 * configured port; a JMX client (JMXRemoteClient, as the gateway management connects) reads from
 * InteriorController the number of the partner's posts the server took.
 */
public class JmxServiceTest {
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@Test
	public void jmxClientReadsThePostsTheServerTook() throws Exception {
		int port = InteriorServerFixture.freePort();
		Properties engine = new Properties();
		engine.setProperty("Application_Monitoring_Management_Enabled", "true");
		engine.setProperty("Application_Monitoring_Management_Port", String.valueOf(port));
		InteriorServerFixture.server(sTmp.getRoot(), null, engine, r -> {
			// an administrator of the user's own choosing, not the built-in jmxadmin/admin
			IUser admin = r.getUACStore().addInternalUser("monitor");
			admin.setPassword("monitorsecret");
			((IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo())).getBcProperties()
					.setPropertyValueByName("bc.monitoring.administrator.user", admin.getOidAsString());
		});
		for (int i = 0; i < 2; i++) {
			assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER,
					InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
		}
		JMXRemoteClient client = new JMXRemoteClient(ConfigurationRepository.dft().open(null));
		client.connect("localhost", String.valueOf(port));
		try {
			ObjectName interior = new ObjectName("BusinessConnect-inst1:name=InteriorController");
			assertEquals(2.0, ((Number) client.getAttributeValue(interior, "inboundReceived")).doubleValue(), 0);
		} finally {
			client.disconnect();
		}
	}
}
