/*
 * Starts an interior server on an in-memory HSQLDB repository and posts one ebXML multipart
 * message to its HTTP listener. startServer runs in a fixed order: it writes the configuration
 * first (base component, ebXML plug-in, host and partner with DUNS ids, a valid agreement with a
 * binding), applies it and closes the repository, and only then starts the server. Both phases
 * name the same database URL, so what was applied is what the server reads. The test reads the
 * reply on success or error and checks for status 200 and an ebXML error list carrying the posted
 * message id.
 */
package com.tibco.ax.ebxml.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An ebXML message posted by a partner to the interior server's launcher, on a
 * repository with the ebXML plug-in installed by its installer and a host and a partner known by
 * their DUNS numbers, reaches the ebXML handler, which answers it in ebXML: the message context
 * carries the sender and recipient of the message header and its transport type, so the
 * service's authentication lets it through (it was refused with "Missing authentication
 * properties"). The server is never stopped: this class runs in a JVM of its own.
 */
public class EBXMLInboundTest {

	/**
	 * A mem: database exists only inside this JVM and is found by name, so the installers, the
	 * repository edit and the started server all share it through this one URL; hsqldb.tx=mvcc
	 * selects HSQLDB's multiversion transaction model.
	 */
	private static final String URL = "jdbc:hsqldb:mem:ebxmlin;hsqldb.write_delay=false;hsqldb.tx=mvcc";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static InteriorServerMain sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		String logs = sTmp.getRoot().getPath();
		Properties p = new Properties();
		Properties engine = new Properties();
		// Each driver, url, user and password pair is set twice: once under bc.repo.db.* for the
		// repository factory, and once under the gatewayProperties/server/ prefix for the engine
		// started at the end.
		for (String[] kv : new String[][] { { "driver", "org.hsqldb.jdbc.JDBCDriver" }, { "url", URL },
				{ "user", "SA" }, { "password", "" } }) {
			p.setProperty("bc.repo.db." + kv[0], kv[1]);
			engine.setProperty("gatewayProperties/server/bc.repo.db." + kv[0], kv[1]);
		}
		p.setProperty("bc.log.dir", logs);
		new ConfigStoreVersion();
		ConfigurationRepository.init(p);
		InstallBC.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", logs, "inst1", "AX.BC", 6, 2, 0, "v1",
				InstallBC.class.getClassLoader());
		InstallPlugin.init(true, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "", logs, "ebXML", 6, 2, 0, "v1",
				InstallBC.class.getClassLoader());
		// Changes made through this handle are stored only by apply below; close and finz then
		// release the repository before the server opens the database itself.
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IProtocolGrammar g = r.getOperationStore().getGrammarByName("ebXML");
		// These DUNS numbers must match the message: 123456789 is the eb:To party and 987654321
		// the eb:From party, which lets the handler resolve sender and recipient.
		IParticipant host = party(r, g, r.getPProfileStore().addHostProfile("Host1", true), "123456789");
		IParticipant partner = party(r, g, r.getPProfileStore().addPartnerProfile("Partner1"), "987654321");
		IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
		ba.setValid(true);
		IProtocolBinding binding = ba.addBinding(g);
		binding.setAllowAllOps(true);
		binding.getView(host).getInboundTransportByType(BCTransportType.HTTP);
		r.apply();
		r.close();
		ConfigurationRepository.finz();

		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/isMSH", "true");
		engine.setProperty("gatewayProperties/server/bc.shared.dir", logs);
		engine.setProperty(InteriorServerMain.PROP_HTTP_HOST, "localhost");
		// Port 0 lets the server bind any free port; the test reads the actual port back through
		// getHttpPort.
		engine.setProperty(InteriorServerMain.PROP_HTTP_PORT, "0");
		sServer = new InteriorServerMain();
		sServer.start(engine);
	}

	private static IParticipant party(IRepository r, IProtocolGrammar g, IParticipant p, String duns) {
		p.setActive(true);
		p.addEnabledProtocol(g).setActive(true);
		p.addDomainId(r.getPProfileStore().getDomainTypeCatalog().getDomainTypeByName("DUNS"), duns);
		return p;
	}

	@Test
	public void partnersMessageReachesTheEbxmlHandler() throws Exception {
		String soap = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:eb=\"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd\"><SOAP:Header>"
				+ "<eb:MessageHeader eb:version=\"2.0\" SOAP:mustUnderstand=\"1\">"
				+ "<eb:From><eb:PartyId type=\"DUNS\">987654321</eb:PartyId></eb:From>"
				+ "<eb:To><eb:PartyId type=\"DUNS\">123456789</eb:PartyId></eb:To><eb:CPAId>cpa-1</eb:CPAId>"
				+ "<eb:ConversationId>conv-1</eb:ConversationId><eb:Service>urn:services:Order</eb:Service>"
				+ "<eb:Action>Order</eb:Action><eb:MessageData><eb:MessageId>msg-1@partner</eb:MessageId>"
				+ "<eb:Timestamp>2026-01-01T00:00:00Z</eb:Timestamp></eb:MessageData></eb:MessageHeader>"
				+ "</SOAP:Header><SOAP:Body/></SOAP:Envelope>";
		// A single MIME part delimited by boundary b1, whose Content-ID matches the start
		// parameter of the Content-Type header set below.
		String body = "--b1\r\nContent-Type: text/xml; charset=\"UTF-8\"\r\nContent-ID: <soap@partner>\r\n\r\n" + soap
				+ "\r\n--b1--\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/ebXML")
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/related; type=\"text/xml\"; boundary=\"b1\"; start=\"<soap@partner>\"");
		c.setRequestProperty("SOAPAction", "ebXML");
		c.getOutputStream().write(body.getBytes("UTF-8"));
		int status = c.getResponseCode();
		// HttpURLConnection throws from getInputStream when the status is 400 or higher, so the
		// error stream is read in that case; the null check in the loop covers a reply with no
		// body.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; in != null && (b = in.read()) >= 0;) {
			out.write(b);
		}
		String reply = out.toString("UTF-8");
		// The reply is passed as the assertion message, so a failing status also shows what the
		// server sent back.
		assertEquals(reply, 200, status);
		// the handler's ebXML error list for the message: no operation of this service and action is configured
		assertTrue(reply, reply.contains("ErrorList") && reply.contains("msg-1@partner"));
	}
}
