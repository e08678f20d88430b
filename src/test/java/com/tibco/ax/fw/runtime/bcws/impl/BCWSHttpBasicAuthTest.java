package com.tibco.ax.fw.runtime.bcws.impl;

import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J18: a web-service request with HTTP basic credentials is authenticated as the runtime joins
 * it: the transport's Authorization header gives user and password, BCWSAuthenticator checks them
 * through the service's web-service handler against the external users of the configuration
 * store. The runtime's statics: this class runs in a JVM of its own.
 */
public class BCWSHttpBasicAuthTest {
	private static final String URL = "jdbc:hsqldb:mem:bcwsbasic;hsqldb.write_delay=false;hsqldb.tx=mvcc";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() throws Exception {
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
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IParticipant partner = r.getPProfileStore().addPartnerProfile("Partner1");
		partner.setActive(true);
		r.getUACStore().addExternalUser("partnerUser", partner).setPassword("secret");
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
	}

	@AfterClass
	public static void tearDown() {
		RuntimeBootstrap.sShutdown(null);
	}

	@Test
	public void basicCredentialsOfAStoreUserAreChecked() throws Exception {
		Extension ext = new Extension();
		ext.check(service("partnerUser", "secret"));
		try {
			ext.check(service("partnerUser", "wrong"));
			fail("a wrong password was accepted");
		} catch (AuthenticationException expected) {
		}
	}

	/** The runtime's authentication of a new inbound service, as ServiceFactory runs it */
	static class Extension extends RuntimeExtension {
		void check(AbstractService svc) throws AuthenticationException {
			authenticate(svc, true, TracerFactory.dft());
		}
	}

	/**
	 * An inbound web-service request over HTTP from the receiver, its SOAP action's handler in
	 * the place of the one BCWSRegistryFactory dispatches to (BCWSDispatchAuthTest)
	 */
	private static IBMSHService service(String user, String password) {
		String soap = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Body/>"
				+ "</soapenv:Envelope>";
		String auth = Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		XiNode raw = XiFactoryFactory.newInstance().createDocument().appendElement(ExpandedName.makeName("HTTPReceiver"));
		XiNode td = raw.appendElement(ExpandedName.makeName("TransportData"));
		XiChild.appendString(td, ExpandedName.makeName("RequestURI"), "%2FSFWS");
		XiChild.appendString(td, ExpandedName.makeName("Command"), "%2FSFWS");
		XiChild.appendString(td, ExpandedName.makeName("HTTPVersion"), "HTTP%2F1.1");
		XiChild.appendString(td, ExpandedName.makeName("Header"), "POST /SFWS HTTP/1.1\r\nHost: localhost\r\n"
				+ "Content-Type: text/xml\r\nSOAPAction: \"/SFWS/SFUpload\"\r\nAuthorization: Basic " + auth + "\r\n");
		BCTrace trace = TracerFactory.dft();
		IBMessageContext ctx = new IBMessageContext(TransportFactory.sCreateInboundTransport("SFWS", raw,
				new BufferPoint(soap.getBytes()), trace));
		return new IBMSHService(ctx, trace) {
			protected IBWSH fetchProtocolWSHandler(BCTrace trace) {
				return new IBSFWSHandler(this);
			}
		};
	}
}
