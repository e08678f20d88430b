/*
 * Adds a WS-Security UsernameToken with a password digest to a SOAP document, checks such a token
 * on an incoming document, and reads the username out of one. The three stream methods each take
 * available() as the input size and rewind with reset(). They then parse either with the DOOM
 * builder or with XMLUtils.newDocument, depending on EBMS3Util.fileSizeThresHold. The role string
 * names the actor whose Security header is written or read.
 */
package com.tibco.ax.ebms3.security;

import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.util.EBMS3Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory;
import org.apache.axis2.util.DefaultEntityResolver;
import org.apache.axis2.util.XMLUtils;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecUsernameToken;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EBMS3UserNameToken {

	private String user;

	private String password;

	public EBMS3UserNameToken() {
		user = "";
		password = "";
	}

	public EBMS3UserNameToken(String usr) {
		this.user = usr;
		password = "";
	}

	public EBMS3UserNameToken(String usr, String pwd) {
		this.user = usr;
		this.password = pwd;
	}

	public void setUser(String usr) {
		this.user = usr;
	}

	public void setPasssword(String pwd) {
		this.password = pwd;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public OutputStream addUsernameToken(InputStream in, String user, String pass, String role) throws EBMS3SignatureException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			WSSecUsernameToken addUsernameToken = new WSSecUsernameToken();
			// With the digest password type, WSS4J adds Nonce and Created values and sends a
			// Base64 SHA-1 digest over nonce, created time and password instead of the plain
			// password.
			addUsernameToken.setUserInfo(user, pass);
			addUsernameToken
					.setPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");
			
			Document doc = null;
			// The size is read before reset() rewinds the stream to its mark, so the stream must
			// support reset; a ByteArrayInputStream rewinds to its start. Otherwise the
			// IOException is wrapped like any other failure.
			int size=in.available();
			in.reset();
			if( size > EBMS3Util.fileSizeThresHold ){
				// Large inputs are parsed with the DOOM builder and a restricted entity resolver
				DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver(new DefaultEntityResolver());
				db.setErrorHandler(new XMLUtils.ParserErrorHandler());
				doc = db.parse( in );
			}else
				doc = XMLUtils.newDocument(in);
			
			WSSecHeader secHeader = new WSSecHeader();
			secHeader.setActor(role);
			// The Security header for this actor must be in the document before build() can place
			// the token inside it.
			secHeader.insertSecurityHeader(doc);
			Document docWithToken = addUsernameToken.build(doc, secHeader);
			// The document is written in canonical form with comments kept; the caller receives
			// the filled ByteArrayOutputStream typed as OutputStream.
			org.apache.xml.security.utils.XMLUtils.outputDOMc14nWithComments(docWithToken, baos);
			doc = null;
			docWithToken = null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new EBMS3SignatureException(e);

		}

		return baos;
	}

	public boolean authUsernameToken(InputStream in, String role) throws EBMS3ParseException {

		try {
			WSSecurityEngine wssecurityEngine = new WSSecurityEngine();
			List<WSSecurityEngineResult> wssResult = new ArrayList<WSSecurityEngineResult>();

			Document doc = null;
			int size=in.available();
			in.reset();
			if( size > EBMS3Util.fileSizeThresHold ){
				// Large inputs are parsed with the DOOM builder and a restricted entity resolver
				DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver(new DefaultEntityResolver());
				db.setErrorHandler(new XMLUtils.ParserErrorHandler());
				doc = db.parse( in );
			}else
				doc = XMLUtils.newDocument(in);


			// EBMS3PWCBHandler supplies the expected password for the user. A token that fails the
			// check makes WSS4J throw, which surfaces as EBMS3ParseException rather than a false
			// result.
			wssResult = wssecurityEngine.processSecurityHeader(doc, role, new EBMS3PWCBHandler(), null);
			// The result is false only when processing ends without any UsernameToken result, such
			// as a null result list or a header holding only other tokens.
			boolean hasToken = false;
			if (wssResult != null) {
				for (WSSecurityEngineResult r : wssResult) {
					Integer action = (Integer) r.get(WSSecurityEngineResult.TAG_ACTION);
					if (action != null && action.intValue() == WSConstants.UT) {
						hasToken = true;
					}
				}
			}
			if (!hasToken) {
				return false;
			}

			doc = null;
		} catch (Exception e) {
			e.printStackTrace();
			throw new EBMS3ParseException(e);
		}
		return true;

	}

	/**
	 * Returns the text of the wsse Username under a UsernameToken that is a direct child of the
	 * Security header for role. It returns null when there is no header, token or text, or when
	 * anything throws. With several tokens, the last one wins. The token is matched by local name
	 * only.
	 */
	public static String getWSSUserName(InputStream in, String role) {
		String uName = null;
		try {

			Document doc = null;
			int size=in.available();
			in.reset();
			if( size > EBMS3Util.fileSizeThresHold ){
				// Large inputs are parsed with the DOOM builder and a restricted entity resolver
				DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
				DocumentBuilder db = dbf.newDocumentBuilder();
				db.setEntityResolver(new DefaultEntityResolver());
				db.setErrorHandler(new XMLUtils.ParserErrorHandler());
				doc = db.parse( in );
			}else
				doc = XMLUtils.newDocument(in);

			Element elemSecHeader = WSSecurityUtil.getSecurityHeader(doc,	role);
			if(elemSecHeader==null)return uName;
			NodeList list = elemSecHeader.getChildNodes();
			final int len = list.getLength();
			for (int i = 0; i < len; i++) {

				Node elem = list.item(i);

				if (elem.getNodeType() == 1) {

					String el = elem.getLocalName();
					if (el.equals("UsernameToken")) {

						Element elementUsername = WSSecurityUtil
								.getDirectChildElement((Element) elem,	"Username",
										"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
						uName = nodeString(elementUsername);

					}
				}
			}
			doc = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uName;
	}
	
	/**
	 * Only a first child that is a Text node counts, so a Username starting with a comment yields
	 * null, and text split over several nodes yields just its first part.
	 */
	private static Text getFirstNode(Element e) {
        Node node = e.getFirstChild();
        return (node != null && node instanceof Text) ? (Text) node : null;
    }
	
	 private static String nodeString(Element e) {
		    String string = null;
		    if (e != null) {
		      Text node = getFirstNode(e);
		      if (node != null) {
		        string = node.getData();
		      }
		    }
		    return string;
	  }

}
