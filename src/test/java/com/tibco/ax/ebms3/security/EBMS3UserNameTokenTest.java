/*
 * Checks the username-token round trip. addUsernameToken adds a token for a user and password,
 * under actor "ebms", to a SOAP 1.2 pull request. getWSSUserName reads the user back from the
 * resulting bytes, and a WS-Security engine checks the token's digest against the stored password.
 * A Latin-1 request must come out as UTF-8 text with its non-ASCII content intact, and a request
 * with no token must fail authUsernameToken.
 */
package com.tibco.ax.ebms3.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.axis2.util.XMLUtils;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.junit.Test;

/**
 * The username token that the outbound side adds to an ebMS3 pull request, read back by the
 * inbound side for its user; its password digest is one the WS-Security engine, set up as
 * WSSHeaderProcessor sets it up (replay caches off), accepts.
 */
public class EBMS3UserNameTokenTest {

	/**
	 * A minimal SOAP 1.2 envelope with an empty header and body, shared by the first and last
	 * tests.
	 */
	private static final String PULL = "<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\">"
			+ "<S12:Header/><S12:Body/></S12:Envelope>";

	@Test
	public void tokenIsReadBackAndItsDigestAccepted() throws Exception {
		// The cast holds only while addUsernameToken returns a ByteArrayOutputStream; any other
		// stream type throws ClassCastException here.
		byte[] signed = ((ByteArrayOutputStream) new EBMS3UserNameToken().addUsernameToken(
				new ByteArrayInputStream(PULL.getBytes("UTF-8")), "alice", "secret", "ebms")).toByteArray();
		assertEquals("alice", EBMS3UserNameToken.getWSSUserName(new ByteArrayInputStream(signed), "ebms"));

		List<WSSecurityEngineResult> results = process(signed, "secret");
		// The first result's action tag is an Integer and must equal WSConstants.UT, showing the
		// header held a username token that the engine processed.
		assertEquals(WSConstants.UT, ((Integer) results.get(0).get(WSSecurityEngineResult.TAG_ACTION)).intValue());
	}

	@Test
	public void tokenIsAddedToALatin1PullRequestWithoutGarblingIt() throws Exception {
		String pull = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
				+ "<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\"><S12:Header/>"
				+ "<S12:Body><note>Gr\u00fc\u00dfe</note></S12:Body></S12:Envelope>";
		byte[] signed = ((ByteArrayOutputStream) new EBMS3UserNameToken().addUsernameToken(
				new ByteArrayInputStream(pull.getBytes("ISO-8859-1")), "alice", "secret", "ebms")).toByteArray();
		// Decoding as UTF-8 only finds the note text if the token step wrote the document in
		// UTF-8; Latin-1 bytes copied through unchanged would decode wrongly and fail the check.
		String text = new String(signed, "UTF-8");
		assertTrue(text, text.contains("<note>Gr\u00fc\u00dfe</note>"));
	}

	@Test
	public void pullRequestWithoutTokenIsNotAuthenticated() throws Exception {
		assertFalse(new EBMS3UserNameToken().authUsernameToken(new ByteArrayInputStream(PULL.getBytes("UTF-8")), "ebms"));
	}

	private static List<WSSecurityEngineResult> process(byte[] msg, final String storedPassword) throws Exception {
		RequestData data = new RequestData();
		// With both caches off, the engine keeps no nonce or timestamp state between calls to
		// process.
		data.setEnableTimestampReplayCache(false);
		data.setEnableNonceReplayCache(false);
		// Every password callback gets the stored password, from which the engine derives the
		// digest to compare with the token's.
		data.setCallbackHandler(new CallbackHandler() {
			public void handle(Callback[] callbacks) {
				for (Callback cb : callbacks) {
					((WSPasswordCallback) cb).setPassword(storedPassword);
				}
			}
		});
		// The actor "ebms" must match the one given to addUsernameToken, so that the engine
		// processes that security header.
		return new WSSecurityEngine().processSecurityHeader(XMLUtils.newDocument(new ByteArrayInputStream(msg)), "ebms", data);
	}
}
