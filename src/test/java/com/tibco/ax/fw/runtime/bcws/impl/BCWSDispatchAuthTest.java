package com.tibco.ax.fw.runtime.bcws.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler;
import com.tibco.ax.fw.util.ldap.ConnectionPrefs;
import com.tibco.ax.fw.util.ldap.LDAPMgrFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J18: a SOAP action of the registered store-and-forward WSDL is dispatched to its handler, and
 * the user of a request is authenticated against an LDAP directory.
 */
public class BCWSDispatchAuthTest {

	private static final String TNS = "http://www.tibco.com/2008/AX/BC/StoreForwardService";
	private static final String PROTOCOL = "SFWSDispatch";
	private static InMemoryDirectoryServer sLdap;

	@BeforeClass
	public static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		sLdap = new InMemoryDirectoryServer(cfg);
		sLdap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
		sLdap.add("dn: ou=people,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: people");
		sLdap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: top", "objectClass: inetOrgPerson",
				"uid: alice", "cn: Alice", "sn: Partner", "userPassword: secret");
		sLdap.startListening();
	}

	@AfterClass
	public static void stopDirectory() {
		sLdap.shutDown(true);
	}

	@Test
	public void actionIsDispatchedToTheRegisteredHandler() throws Exception {
		BCWSRegistryFactory fact = BCWSRegistryFactory.getInstance();
		fact.registerWSDLMapping("com/tibco/ax/fw/runtime/sfws/resource", "com/tibco/ax/fw/runtime/sfws/resource/SFWService.wsdl",
				PROTOCOL, IBSFWSHandler.class.getName());
		assertTrue(fact.isActionDefined("/SFUpload", TNS, PROTOCOL));
		assertFalse(fact.isActionDefined("/SFNoSuchOperation", TNS, PROTOCOL));
		IBWSH handler = fact.getServiceHandler("/SFUpload", TNS, PROTOCOL, new Class[] { IBMSHService.class },
				new Object[] { null }, null);
		assertTrue(handler instanceof IBSFWSHandler);
	}

	/** The user of a username token, handed over by the WS-Security engine, is checked against LDAP. */
	@Test
	public void tokenUserIsCheckedAgainstLdap() throws Exception {
		LDAPUserPwdRetriever ok = retriever("alice", "secret");
		assertTrue(ok.authenticate());
		assertEquals("alice", ok.getHandler().getMsgUserAuthInformation().getUsername());
		try {
			retriever("alice", "wrong").authenticate();
			fail("a wrong password was accepted");
		} catch (BCWsException expected) {
		}
	}

	private static LDAPUserPwdRetriever retriever(String user, String password) {
		ConnectionPrefs prefs = new ConnectionPrefs("localhost", sLdap.getListenPort(), "ou=people,dc=example,dc=com", "uid",
				null, null, null, true, true);
		LDAPUserPwdRetriever retr = new LDAPUserPwdRetriever(LDAPMgrFactory.getInstance(prefs), new IBSFWSHandler(null));
		retr.setUsername(user);
		retr.setPassword(password);
		return retr;
	}
}
