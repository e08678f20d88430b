/*
 * Starts one interior server for all tests, set up so the partner's external LDAP entry is marked
 * secure and names a certificate taken from the fixture's PKCS12 key store. It also starts an
 * in-memory LDAPS directory that serves the key from that same store and holds the user alice.
 * Each HTTP test builds a SOAP envelope through call, with credentials from token or basic, posts
 * it to /SFWS and checks the returned status and body. The WSDL test skips HTTP and works on the
 * registry singleton directly. sServer and sLdap are set once in start and shared by every test.
 */
package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.impl.om.OmLdapInfo;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSRegistryFactory;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * SOAP calls that a partner posts to the interior server's /SFWS path, started by the
 * launcher, are dispatched by their action to the web service's handler and answered; the user is
 * checked by the WS-Security username token, by HTTP basic or against an LDAP directory (reached
 * over SSL, as its entry is secure and names the directory's certificate), a wrong
 * password is refused, and an action that no handler defines gets a SOAP fault.
 */
public class SoapDispatchAuthTest {
	/**
	 * Namespace of the request elements placed in the SOAP body.
	 */
	private static final String NS = "http://www.tibco.com/2008/AX/BC/StoreForwardService";
	/**
	 * Namespace of the wsse:Security header that token builds.
	 */
	private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	/**
	 * An empty list-operations request, used as the body by most tests.
	 */
	private static final String LIST = "<sf:SFRetrieveListOfOperationsRequest xmlns:sf='" + NS + "'/>";

	/**
	 * As a class rule, the folder exists before start runs and is removed after the last test.
	 */
	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();
	private static InteriorServerMain sServer;

	/**
	 * Listens with the same key whose certificate the server is given, so the SSL handshake
	 * matches the entry's certificate name.
	 */
	private static InMemoryDirectoryServer sLdap;

	@BeforeClass
	public static void start() throws Exception {
		// One PKCS12 store serves both sides: its certificate goes into the server's key store,
		// and its "dmz" key serves the LDAPS listener.
		File p12 = InteriorServerFixture.dmzKeyStore(sTmp.getRoot());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, "changeit".toCharArray());
		}
		// The encoded form of the "dmz" certificate, registered below under the name the LDAP
		// entry points at.
		byte[] cert = ks.getCertificate("dmz").getEncoded();
		// the partner's directory is secure and trusted by its certificate in the key store
		sServer = InteriorServerFixture.server(sTmp.getRoot(), null, new Properties(), r -> {
			r.getKeyStore().addCertificateCredential("ldapCert", new ByteArrayInputStream(cert));
			// Edits to the server info go through the object that lockForEdit returns.
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			// The entry's name combines "LDAP" with the EXTERNAL category.
			ILdapInfo ldap = si.getLdapInfoByName(OmServerInfo.combineLdapInfoName("LDAP", LdapCategory.EXTERNAL));
			// the flag as the store types it, text (setIsSecure's Boolean is not stored)
			((OmLdapInfo) ldap).setValue(OmLdapInfo.ISSECURE, "true");
			// Must match the credential name added to the key store above.
			ldap.setCertName("ldapCert");
		});
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// The listener takes the fixture's LDAP port; the null trust manager is enough because
		// this side only presents its key.
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPSConfig("ldaps", null, InteriorServerFixture.LDAP_PORT,
				new SSLUtil(new KeyStoreKeyManager(p12, "changeit".toCharArray(), "PKCS12", "dmz"), null)
						.createSSLServerSocketFactory(), null));
		sLdap = new InMemoryDirectoryServer(cfg);
		// Parents are added before children because an LDAP add needs the parent entry to exist:
		// the domain, then the people unit, then alice.
		sLdap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		sLdap.add("dn: " + InteriorServerFixture.LDAP_BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		sLdap.add("dn: uid=alice," + InteriorServerFixture.LDAP_BASE, "objectClass: top", "objectClass: inetOrgPerson",
				"uid: alice", "cn: Alice", "sn: Agent", "userPassword: ldapsecret");
		// Listening starts only after the entries exist, so no check runs against an empty
		// directory.
		sLdap.startListening();
	}

	@AfterClass
	public static void stop() {
		// True also closes any open client connections.
		sLdap.shutDown(true);
	}

	@Test
	public void usernameTokenUserIsChecked() throws Exception {
		// No Authorization header is sent, so the username token in the SOAP header is the only
		// credential.
		String[] reply = call("SFRetrieveListOfOperations", token(InteriorServerFixture.PARTNER_USER,
				InteriorServerFixture.PARTNER_PASSWORD), null, LIST);
		// The reply body is the failure message, so a failed assertion shows the fault text.
		assertEquals(reply[1], "200", reply[0]);
		assertTrue(reply[1], reply[1].contains("BC/1.0/Notify"));
		// The same user with a wrong password must get a SOAP fault on HTTP 500 rather than the
		// list.
		reply = call("SFRetrieveListOfOperations", token(InteriorServerFixture.PARTNER_USER, "wrong"), null, LIST);
		assertEquals(reply[1], "500", reply[0]);
		assertTrue(reply[1], reply[1].contains("Fault"));
	}

	/** A user named with its partner ("partner#user") is checked against the partner's LDAP directory, over SSL */
	@Test
	public void ldapUserIsChecked() throws Exception {
		// The "partner#user" form sends the check to that partner's LDAP directory instead of the
		// server's own users.
		String user = InteriorServerFixture.PARTNER + "#alice";
		String[] reply = call("SFRetrieveListOfOperations", token(user, "ldapsecret"), null, LIST);
		assertEquals(reply[1], "200", reply[0]);
		assertTrue(reply[1], reply[1].contains("BC/1.0/Notify"));
		reply = call("SFRetrieveListOfOperations", token(user, "wrong"), null, LIST);
		assertEquals(reply[1], "500", reply[0]);
		// The fault text shows that the directory itself refused the bind.
		assertTrue(reply[1], reply[1].contains("LDAP Authentication failed"));
	}

	/**
	 * A protocol's WSDLs are told apart by their namespace, and each operation is mapped by its own
	 * SOAP action, else its wsaw:Action, else the default action
	 */
	@Test
	public void registeredWsdlsMapTheirOperationsByNamespace() throws Exception {
		// Registrations persist in this singleton beyond this test.
		BCWSRegistryFactory registry = BCWSRegistryFactory.getInstance();
		// Both WSDLs share the protocol "X12" and the same operation names and differ only by
		// namespace.
		for (String tns : new String[] { "urn:one", "urn:two" }) {
			registry.registerWSDLMapping(new InputSource(new StringReader("<wsdl:definitions xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
					+ " xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:wsaw='http://www.w3.org/2006/05/addressing/wsdl'"
					+ " xmlns:tns='" + tns + "' targetNamespace='" + tns + "'><wsdl:message name='M'/><wsdl:portType name='PT'>"
					+ "<wsdl:operation name='A'><wsdl:input name='AReq' message='tns:M'/></wsdl:operation>"
					+ "<wsdl:operation name='B'><wsdl:input name='BReq' message='tns:M' wsaw:Action='" + tns + "/b'/></wsdl:operation>"
					+ "<wsdl:operation name='C'><wsdl:input name='CReq' message='tns:M'/></wsdl:operation></wsdl:portType>"
					+ "<wsdl:binding name='Bd' type='tns:PT'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/>"
					+ "<wsdl:operation name='A'><soap:operation soapAction='" + tns + "/a'/><wsdl:input name='AReq'/></wsdl:operation>"
					+ "<wsdl:operation name='B'><wsdl:input name='BReq'/></wsdl:operation>"
					+ "<wsdl:operation name='C'><wsdl:input name='CReq'/></wsdl:operation></wsdl:binding></wsdl:definitions>")),
					"X12", IBSFWSHandler.class.getName());
		}
		// Each namespace returns its own definition, which shows that the second registration did
		// not replace the first.
		assertEquals("urn:one", registry.getWSDLDefinition("urn:one", "X12", null).getTargetNamespace());
		assertEquals("urn:two", registry.getWSDLDefinition("urn:two", "X12", null).getTargetNamespace());
		// A maps by its soapAction "urn:one/a", B by its wsaw:Action "urn:one/b", and C by the
		// default built from namespace, port type, operation and input name: "urn:one/PT/C/CReq".
		for (String action : new String[] { "urn:one/a", "urn:one/b", "urn:one/PT/C/CReq" }) {
			assertTrue(action, registry.isActionDefined(action, "urn:one", "X12"));
		}
	}

	@Test
	public void basicUserWithAWrongPasswordIsRefused() throws Exception {
		// The empty headers string sends no username token, so only the basic credential with a
		// wrong password is offered.
		String[] reply = call("SFRetrieveListOfOperations", "", basic("wrong"), LIST);
		// Any status of 400 or more is accepted, as long as the operation list did not come back.
		assertTrue(reply[0] + reply[1], Integer.parseInt(reply[0]) >= 400 && !reply[1].contains("BC/1.0/Notify"));
	}

	@Test
	public void unknownActionGetsAFault() throws Exception {
		// The credential is valid, so the fault can only come from the action no handler defines.
		String[] reply = call("SFNoSuchOperation", "", basic(InteriorServerFixture.PARTNER_PASSWORD),
				"<sf:SFNoSuchOperationRequest xmlns:sf='" + NS + "'/>");
		assertEquals(reply[1], "500", reply[0]);
		assertTrue(reply[1], reply[1].contains("Fault"));
	}

	/**
	 * The values are inserted without XML escaping, so they must not contain markup characters.
	 */
	private static String token(String user, String password) {
		return "<wsse:Security xmlns:wsse='" + WSSE + "'><wsse:UsernameToken><wsse:Username>" + user
				+ "</wsse:Username><wsse:Password>" + password + "</wsse:Password></wsse:UsernameToken></wsse:Security>";
	}

	/**
	 * The user is always PARTNER_USER; for example, "u:p" would encode as "dTpw", giving "Basic
	 * dTpw".
	 */
	static String basic(String password) throws Exception {
		return "Basic " + Base64.getEncoder().encodeToString((InteriorServerFixture.PARTNER_USER + ":" + password).getBytes("UTF-8"));
	}

	/**
	 * A shortcut for the shared server with no operationID header.
	 */
	private static String[] call(String action, String headers, String authorization, String body) throws Exception {
		return call(sServer, action, headers, authorization, null, body);
	}

	/**
	 * A SOAP call from the partner to the host, the headers inside its BCSOAPHeaderInfo header
	 * 
	 * @param operationID the operation of the messages the call is about (BC/1.0/Notify when null)
	 * @return the HTTP status and the body of the reply
	 */
	static String[] call(InteriorServerMain server, String action, String headers, String authorization, String operationID,
			String body) throws Exception {
		// The query names the sender as fromTp, the partner, and the receiver as toTp, the host.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/SFWS?fromTp="
				+ InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		// The action travels as "/" + PROTOCOL + "/" + action, for example "/" + PROTOCOL +
		// "/SFRetrieveListOfOperations".
		c.setRequestProperty("SOAPAction", "/" + InteriorServerFixture.PROTOCOL + "/" + action);
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		}
		if (operationID != null) {
			c.setRequestProperty("operationID", operationID);
		}
		// The caller's headers string is placed after headerInfo inside BCSOAPHeaderInfo, and the
		// body is placed unescaped.
		String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Header>"
				+ "<abs:BCSOAPHeaderInfo xmlns:abs='http://www.tibco.com/2008/AX/BC/AbstractWebService'><abs:headerInfo>"
				+ "<abs:partnerInfo><abs:partnerName>" + InteriorServerFixture.HOST + "</abs:partnerName></abs:partnerInfo>"
				+ "</abs:headerInfo>" + headers + "</abs:BCSOAPHeaderInfo></soapenv:Header><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>";
		try (OutputStream out = c.getOutputStream()) {
			out.write(envelope.getBytes("UTF-8"));
		}
		// Reading the response code completes the request after the body stream is closed.
		int status = c.getResponseCode();
		// HttpURLConnection's getInputStream throws on error statuses, so replies of 400 or more
		// are read from the error stream.
		return new String[] { String.valueOf(status), new String(OutboundFlowTest.readAll(status < 400 ? c.getInputStream()
				: c.getErrorStream()), "UTF-8") };
	}
}
