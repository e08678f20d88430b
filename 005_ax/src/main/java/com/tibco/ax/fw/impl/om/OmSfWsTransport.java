/*
 * Configures the SFWS transport channel, keeping host, port, credential references and TLS options
 * as properties in the inherited store. The protected constructors let subclasses pass their own
 * channel id, while the public ones use CID. getAuthenticationIdentity and getHostIdentity both
 * return the single inherited key slot, so setting either identity changes what both getters
 * report. The channel can be routed only on the public side and offers no routing attributes.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ISfWsTransport;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

import org.apache.commons.lang.StringUtils;

public class OmSfWsTransport extends OmChannelInfo implements ISfWsTransport {

	public static final String CID = BCTransportType.SFWS.toString();

	public OmSfWsTransport() {
		this(CID);
	}

	protected OmSfWsTransport(String cid) {
		super(cid);
	}

	public OmSfWsTransport(OmStoreItem store, String name) {
		this(store, name, CID);
	}

	protected OmSfWsTransport(OmStoreItem store, String name, String cid) {
		super(store, name, cid);
	}

	public BCTransportType getFlavor() {
		return BCTransportType.SFWS;
	}

	public boolean isRoutable(boolean forPublic) {
		// The argument is returned unchanged, so routing is allowed only when the public side is
		// asked about.
		return forPublic; // routable only for the public side
	}

	public IRADescriptor[] getRoutingAttributeNames() {

		// The empty array means the descriptor list is built with no attributes.
		String[] sAttrs = new String[] {};
		return buildDescriptors(BCTransportType.SFWS, sAttrs);
	}

	public String getHost() {

		String s = asString("host");
		// Both a missing and an empty host become "localhost".
		if (StringUtils.isEmpty(s))
			s = "localhost";
		return s;
	}

	public void setHost(String s) {
		setProperty("host", s);
	}

	public String getPort() {
		// Unlike the host, the port has no fallback and can be null.
		return asString("port");
	}

	public void setPort(String s) {
		setProperty("port", s);
	}

	public ICertificateCredential getRemoteServerIdentity() {
		return (ICertificateCredential) getCert();
	}

	public void setRemoteServerIdentity(ICertificateCredential cert) {
		// The cast requires the credential to be an OmKeyStoreItem, and the credential object is
		// also stored as a property under the SSL server name.
		setCert((OmKeyStoreItem) cert);
		setProperty("SSLServerCredentialName", cert);
	}

	public IPrivateKeyCredential getAuthenticationIdentity() {
		return (IPrivateKeyCredential) getKey();
	}

	public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
		// Both this setter and setHostIdentity write the same key slot, so the later call wins for
		// both getters.
		setKey((OmKeyStoreItem) cred);
		setProperty("authenticationCredentialName", cred);
	}

	public IPrivateKeyCredential getHostIdentity() {
		return (IPrivateKeyCredential) getKey();
	}

	public void setHostIdentity(IPrivateKeyCredential cred) {
		setKey((OmKeyStoreItem) cred);
		setProperty("hostHttpsServerIdentityId", cred);
	}

	public boolean getRequiredClientAuthentication() {
		// Client authentication is never required on this channel.
		return false;
	}

	public boolean isSessionCacheDisabled() {
		return asBool("disableSessionCache");
	}

	public void setSessionCacheDisabled(boolean disabled) {
		// Stored as the text "true" or "false", which asBool reads back.
		setProperty("disableSessionCache", Boolean
				.toString(disabled));
	}

	public void setCipherGrade(BCHttpsCiphersConstant grade) {
		// A null grade throws NullPointerException before anything is stored.
		setProperty("cipherGrade", grade.toString());
	}

	public BCHttpsCiphersConstant getCipherGrade() {
		String s = asString("cipherGrade");
		return BCHttpsCiphersConstant.fromString(s);
	}

	public String getSubject() {
		return asString("SmtpSubject");
	}

	public void setSubject(String subj) {
		setProperty("SmtpSubject", subj);
	}

}
