/*
 * Holds the settings of an SSH file-transfer channel as named properties in the inherited property
 * store. Typed getters and setters convert enums, booleans and numbers to and from stored strings
 * or boxed values. Credentials and the uploaded scripts file are kept both in inherited slots and
 * as properties, and the password is cached in a transient field in front of its property. An
 * inner connector runs a short SSH handshake, directly or through a SOCKS proxy, only to capture
 * the server's host key. exp writes the whole configuration as attributes of an XML element.
 */
package com.tibco.ax.fw.impl.om;

import com.maverick.ssh.HostKeyVerification;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;
import com.sshtools.net.SocksProxyTransport;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSSHFTPAuthConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPCipherConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPComprConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPDigestConstant;
import com.tibco.ax.fw.cfg.common.BCScriptEngineConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.MiscUtil;

import java.net.URL;
import java.net.UnknownHostException;

import org.w3c.dom.Element;

public class OmSshFtpTransport extends OmChannelInfo implements ISshFtpTransport {

	/**
	 * Type id that the public constructors hand to the base class; the protected constructors let
	 * subclasses supply their own id while reusing this property layout.
	 */
	public static final String CID = BCTransportType.SSHFTP.toString(); //$NON-NLS-1$

	/**
	 * Cache of the password property: getPassword fills it on first use and setPassword replaces
	 * it. Because it is transient it is not serialized, so a restored object re-reads the property
	 * on its first call.
	 */
	private transient String m_pwd;

	public OmSshFtpTransport() {
		this(CID);
	}

	protected OmSshFtpTransport(String cid) {
		super(cid);
	}

	public OmSshFtpTransport(OmStoreItem store, String alias) {
		this(store, alias, CID);
	}

	protected OmSshFtpTransport(OmStoreItem store, String alias, String cid) {
		super(store, alias, cid);
	}

	@Override
	public BCTransportType getFlavor() {
		return BCTransportType.SSHFTP;
	}

	@Override
	public boolean isRoutable(boolean forPublic) {
		// The result simply mirrors the flag: true for public routing and false otherwise.
		return forPublic;
	}

	@Override
	public IRADescriptor[] getRoutingAttributeNames() {
		// Routing attribute names offered for this transport; buildDescriptors turns each one into
		// a descriptor tagged with the SSHFTP type.
		String[] names = {
				"public.routing.sshftp.message.size", //$NON-NLS-1$
				"public.routing.sshftp.message.filename", //$NON-NLS-1$
				"public.routing.sshftp.message.sendertp", //$NON-NLS-1$
				"public.routing.sshftp.message.receivertp", //$NON-NLS-1$
				"public.routing.sshftp.protocol" //$NON-NLS-1$
		};
		return buildDescriptors(BCTransportType.SSHFTP, names);
	}

	@Override
	public void setAuthenticationMode(BCSSHFTPAuthConstant mode) {
		setProperty("authMode", mode.toString());
	}

	@Override
	public BCSSHFTPAuthConstant getAuthenticationMode() {
		// The setter stores the enum's string form and this getter parses it back with fromString;
		// cipher, digest, compression, transfer mode, mask option and scripts engine make the same
		// round trip under their own keys.
		return BCSSHFTPAuthConstant.fromString(asString("authMode"));
	}

	@Override
	public ISshPublicKeyCredential getRemoteServerIdentity() {
		return (ISshPublicKeyCredential) getCert();
	}

	@Override
	public void setRemoteServerIdentity(ISshPublicKeyCredential cred) {
		// The cast requires the credential to be an OmKeyStoreItem. The key goes into the
		// certificate slot that getRemoteServerIdentity reads, and into a property whose name
		// matches the attribute that exp writes.
		setCert((OmKeyStoreItem) cred);
		setProperty("SSHServerCredentialName", cred);
	}

	@Override
	public ISshPrivateKeyCredential getAuthenticationIdentity() {
		return (ISshPrivateKeyCredential) getKey();
	}

	@Override
	public void setAuthenticationIdentity(ISshPrivateKeyCredential cred) {
		// Stored the same two ways as the server identity: the key slot backs
		// getAuthenticationIdentity and the property mirrors it.
		setKey((OmKeyStoreItem) cred);
		setProperty("authenticationCredentialName", cred);
	}

	@Override
	public void setPreferredCipher(BCSSHFTPCipherConstant cipher) {
		setProperty("cipher", cipher.toString());
	}

	@Override
	public BCSSHFTPCipherConstant getPreferredCipher() {
		return BCSSHFTPCipherConstant.fromString(asString("cipher"));
	}

	@Override
	public void setPreferredDigest(BCSSHFTPDigestConstant digest) {
		setProperty("digest", digest.toString());
	}

	@Override
	public BCSSHFTPDigestConstant getPreferredDigest() {
		return BCSSHFTPDigestConstant.fromString(asString("digest"));
	}

	@Override
	public void setPreferredCompression(BCSSHFTPComprConstant compression) {
		setProperty("compression", compression.toString()); // $NON-NLS-1$ 
	}

	@Override
	public BCSSHFTPComprConstant getPreferredCompression() {
		return BCSSHFTPComprConstant.fromString(asString("compression")); // $NON-NLS-1$
	}

	@Override
	public String getSubject(IParticipant party) {
		String name = (party == null) ? "peer" : party.getName();

		try {
			URL url = new URL(getUrl().replaceFirst(getProtocolPrefix(), "http://")); // $NON-NLS-1$
			int port = url.getPort();
			port = port < 0 ? 22 : port;

			return name + '-' + url.getHost() + (port == 22 ? "" : "-" + port); // $NON-NLS-1$ // $NON-NLS-2$
		} catch (Exception e) {
		}

		return name;
	}

	@Override
	public String getComment(IParticipant peer) {
		String name = (peer == null) ? "peer" : peer.getName();
		// Yields name@host, for example peer@srv when no participant is given; getDomainName falls
		// back to no_domain when the URL cannot be parsed.
		return name + '@' + getDomainName();
	}

	private String getDomainName() {
		try {
			URL url = new URL(getUrl().replaceFirst(getProtocolPrefix(), "http://")); // $NON-NLS-1$
			return url.getHost();
		} catch (Exception e) {
		}
		return "no_domain"; //$NON-NLS-1$
	}

	@Override
	public boolean isConfiguredForGET() {
		// The flow direction picks the operation: inbound means fetching from the server and
		// outbound means sending. If the flow is neither, both checks return false.
		return BCFlowDirection.INBOUND == getFlow();
	}

	@Override
	public boolean isConfiguredForPUT() {
		return BCFlowDirection.OUTBOUND == getFlow();
	}

	@Override
	public String getUsername() {
		return asString("username");
	}

	@Override
	public void setUsername(String user) {
		setProperty("username", user);
	}

	@Override
	public String getPassword() {
		try {
			// The property is read only while the cache is null, so a null stored value is read
			// again on the next call.
			if (m_pwd == null) {
				m_pwd = asString("password"); 
			}
			return m_pwd;
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	@Override
	public void setPassword(String pwd) {

		try {
			// The property receives a blank in place of null, while the cache keeps the argument
			// itself; a failure in either step surfaces as BCSecurityException.
			setProperty("password", MiscUtil.nullToBlank(pwd)); 
			m_pwd = pwd;
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	@Override
	public IUploadedFile getScriptsFile() {
		return getFile();
	}

	@Override
	public void setScriptsFile(IUploadedFile f) {
		// Requires an OmUploadedFile. getScriptsFile returns this same inherited file slot, which
		// exp also writes as _file.
		setFile((OmUploadedFile) f);
		setProperty("SshFtpScriptsFile", f);
	}

	@Override
	public BCFtpConstant getTransferMode() {
		return BCFtpConstant.fromString(asString("SshFtpTransferMode")); // $NON-NLS-1$
	}

	@Override
	public void setTransferMode(BCFtpConstant mode) {
		setProperty("SshFtpTransferMode", MiscUtil.nullToBlank(mode)); // $NON-NLS-1$
	}

	@Override
	public BCIOMaskOption getMaskOption() {
		return BCIOMaskOption.fromString(asString("maskOption")); // $NON-NLS-1$
	}

	@Override
	public void setMaskOption(BCIOMaskOption option) {
		setProperty("maskOption", MiscUtil.nullToBlank(option)); // $NON-NLS-1$
	}

	@Override
	public String getMaskProperties() {
		return asString("SshFtpMaskProperties"); // $NON-NLS-1$
	}

	@Override
	public void setMaskProperties(String mask) {
		setProperty("SshFtpMaskProperties", mask); // $NON-NLS-1$
	}

	@Override
	public boolean getDeleteRemoteFile() {
		// Boolean options are stored as true/false strings and read back through asBool.
		return asBool("FtpGetIfFileDeleteOk"); // $NON-NLS-1$
	}

	@Override
	public void setDeleteRemoteFile(boolean del) {
		setProperty("FtpGetIfFileDeleteOk", Boolean.toString(del)); // $NON-NLS-1$
	}

	@Override
	public boolean getTcpNoDelay() {
		return asBool("tcpNoDelay");
	}

	@Override
	public void setTcpNoDelay(boolean tcpNoDelay) {
		setProperty("tcpNoDelay", Boolean.toString(tcpNoDelay));// $NON-NLS-1$
	}

	@Override
	public int getStartTime() {
		// Times and retry settings are stored as boxed Integer values under these keys; the
		// polling interval uses a Long.
		return asInt("StartTime"); // $NON-NLS-1$
	}

	@Override
	public void setStartTime(int timeInSeconds) {
		setProperty("StartTime", new Integer(timeInSeconds)); // $NON-NLS-1$
	}

	@Override
	public int getEndTime() {
		return asInt("EndTime"); // $NON-NLS-1$
	}

	@Override
	public void setEndTime(int timeInSeconds) {
		setProperty("EndTime", new Integer(timeInSeconds)); // $NON-NLS-1$
	}

	@Override
	public long getPollingInterval() {
		return asLong("FtpGetPollingInterval"); // $NON-NLS-1$
	}

	@Override
	public void setRetryCount(int tries) {
		setProperty("retryCount", new Integer(tries)); // $NON-NLS-1$
	}

	@Override
	public int getRetryCount() {
		return asInt("retryCount"); // $NON-NLS-1$
	}

	@Override
	public void setRetryInterval(int secs) {
		setProperty("retryInterval", new Integer(secs)); // $NON-NLS-1$
	}

	@Override
	public int getRetryInterval() {
		return asInt("retryInterval"); // $NON-NLS-1$
	}

	@Override
	public void setPollingInterval(long intervalInSeconds) {
		setProperty("FtpGetPollingInterval", new Long(intervalInSeconds)); // $NON-NLS-1$
	}

	protected SshPublicKey getPeerPublicKey() {
		// All the work happens in the SshConnector constructor, which connects and closes before
		// it returns. An unknown host and every other failure are rethrown as BCRuntimeException,
		// with Unknown error used when the cause has no message.
		try {
			SshConnector conn = new SshConnector();
			return conn.getPublicKey();
		} catch (UnknownHostException uhe) {
			throw new BCRuntimeException("Error during retrieving peer's public key: Host unknown: " //$NON-NLS-1$
					+ uhe.getMessage(), uhe);
		} catch (Exception e) {
			String msg = e.getMessage();
			msg = msg == null ? "Unknown error" : msg; //$NON-NLS-1$
			throw new BCRuntimeException("Error during retrieving peer's public key: " + msg, e); //$NON-NLS-1$
		}

	}

	/**
	 * Connect to the SSHFTP peer and retrieve the public key fetched from the host
	 *
	 */
	private class SshConnector {
		/**
		 * Set by the host key verifier during connect; once it is non-null, the constructor
		 * ignores any later connect failure.
		 */
		private SshPublicKey pk;

		private SshConnector() throws Exception {

			String dest = getUrl();
			// A null or empty URL is rejected before any parsing.
			if (dest == null || dest.length() <= 0) {
				throw new B2BRuntimeException("SSHFTP destination URL is empty."); //$NON-NLS-1$
			}

			dest = dest.replaceFirst(getProtocolPrefix(), "http://"); //$NON-NLS-1$
			URL destUrl;
			destUrl = new URL(dest);

			String peer = destUrl.getHost();
			int rawPort = destUrl.getPort();
			int port = rawPort >= 0 ? rawPort : 22;

			// A blank host is refused before any socket is opened.
			if (peer == null || "".equals(peer.trim())) { //$NON-NLS-1$
				throw new Exception("SSHFTP peer hostname is empty."); //$NON-NLS-1$
			}

			// The transport is opened outside the try, so a connection failure propagates directly
			// and there is no transport to close.
			SshTransport sshTransport = createSshTransport(peer, port);

			try {
				com.maverick.ssh.SshConnector sshConnector = com.maverick.ssh.SshConnector.createInstance();
				// SSH2 context of the connector
				Ssh2Context ssh2Context = (Ssh2Context) sshConnector.getContext(2);
				// Set preferred public key algorithm order, rsa-sha2-256 first
				ssh2Context.setPreferredPublicKey("rsa-sha2-256"); //$NON-NLS-1$
				// Positions 1 to 3 rank rsa-sha2-512, ssh-rsa and ssh-dss after the head entry,
				// which steers which host key type the server presents and so which key is
				// captured.
				ssh2Context.setPublicKeyPreferredPosition("rsa-sha2-512", 1); //$NON-NLS-1$
				ssh2Context.setPublicKeyPreferredPosition("ssh-rsa", 2); //$NON-NLS-1$
				ssh2Context.setPublicKeyPreferredPosition("ssh-dss", 3); // $NON-NLS-1$
				// Set hostKey verifier. Use it to fetch this peer's public key
				ssh2Context.setHostKeyVerification(new HostKeyVerification() {
					@Override
					public boolean verifyHost(String host, SshPublicKey sshPublicKey) throws SshException {
						// Records the presented key and accepts it so the handshake continues; the
						// key is not compared with any stored key here.
						pk = sshPublicKey;
						return true;
					}
				});

				// The empty username is enough because only the key exchange matters. Once pk is
				// set, any exception from the rest of the attempt is swallowed; only a failure
				// before the key was captured is rethrown.
				sshConnector.connect(sshTransport, ""); //$NON-NLS-1$
			} catch (Exception e) {
				if (pk == null) {
					throw e; //A real error; else just break
				}
			} finally {
				try {
					// Closing in finally ends the session whether connect succeeded, failed or
					// broke off after the key exchange; errors from close are ignored.
					sshTransport.close();
				} catch (Exception e) {
				}
			}
		}

		protected SshPublicKey getPublicKey() {
			return pk;
		}

		private SshTransport createSshTransport(String peer, int port) throws Exception {
			SshTransport sshTransport = null;

			IProxyInfo proxy = getPreferredProxy();

			// A proxy is used only when one is configured with a non-blank host; otherwise a
			// direct socket is opened.
			if (proxy != null && proxy.getHost() != null && !"".equals(proxy.getHost().trim())) { //$NON-NLS-1$

				// handle sftp over proxy
				String phost = proxy.getHost();
				int pport = proxy.getPortAsInt();
				String puser = proxy.getUsername();
				String ppwd = proxy.getPasswordAsString();

				// SOCKS4 passes only the username and SOCKS5 also passes the password; any other
				// proxy flavor is refused with BCRuntimeException.
				if (proxy.getProxyFlavor() == BCProxyType.SOCKS4) {
					sshTransport = SocksProxyTransport.connectViaSocks4Proxy(peer, port, phost, pport, puser);
				} else if (proxy.getProxyFlavor() == BCProxyType.SOCKS5) {
					sshTransport = SocksProxyTransport.connectViaSocks5Proxy(peer, port, phost, pport, puser, ppwd);
				} else {
					throw new BCRuntimeException("Unsupported proxy type: " + proxy.getProxyFlavor().toString()); //$NON-NLS-1$
				}

			} else {

				SocketTransport sTrans = new SocketTransport(peer, port);
				// Read timeout on the direct socket so an unresponsive server cannot block the key
				// fetch forever; proxied transports get no timeout set here.
				sTrans.setSoTimeout(30000); // 30 seconds
				sshTransport = sTrans;
			}

			return sshTransport;
		}

	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		// Enums and numbers are written via toString, booleans as true/false and credentials by
		// name only. The auth mode, cipher, digest, compression and scripts engine are
		// dereferenced without a null check, so they must be set before export.
		Element rootElem = getExportRoot(element, "SshFtpTransport");

		rootElem.setAttribute("authMode", getAuthenticationMode().toString());
		rootElem.setAttribute("username", getUsername());
		// The password is written through encodeClearText rather than in the form held in the
		// cache.
		rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword()));

		ICredential cred = getRemoteServerIdentity();
		if (cred != null)
			rootElem.setAttribute("SSHServerCredentialName", cred.getName());

		cred = getAuthenticationIdentity();
		if (cred != null)
			rootElem.setAttribute("authenticationCredentialName", cred.getName());

		rootElem.setAttribute("cipher", getPreferredCipher().toString());
		rootElem.setAttribute("digest", getPreferredDigest().toString());
		rootElem.setAttribute("compression", getPreferredCompression().toString());

		BCIOMaskOption maskOption = getMaskOption();
		if (maskOption != null)
			rootElem.setAttribute("maskOption", maskOption.toString());
		rootElem.setAttribute("SshFtpMaskProperties", getMaskProperties());

		OmUploadedFile uploaded = getFile();
		if (uploaded != null) {
			// The uploaded file is referenced by GUID and registered in the descriptor's file map
			// under that GUID. The scripts file read below is the same slot, written by name.
			rootElem.setAttribute("_file", uploaded.getGUID());
			descr.getFiles().put(uploaded.getGUID(), uploaded);
		}

		uploaded = (OmUploadedFile) getScriptsFile();
		if (uploaded != null)
			rootElem.setAttribute("FtpScriptsFile", uploaded.getName());

		// The int values are widened to long only for string conversion; the resulting text is the
		// same.
		rootElem.setAttribute("StartTime", Long.toString(getStartTime()));
		rootElem.setAttribute("EndTime", Long.toString(getEndTime()));
		rootElem.setAttribute("FtpGetPollingInterval", Long.toString(getPollingInterval()));
		rootElem.setAttribute("FtpGetIfFileDeleteOk", (getDeleteRemoteFile()) ? "true" : "false");
		rootElem.setAttribute("IncludeFileFullPath", (getFullFilePath()) ? "true" : "false");
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval()));
		rootElem.setAttribute("requirePgpProcessing", (isRequirePgpProcessing()) ? "true" : "false");
		rootElem.setAttribute("pgpInboundPolicy", getPgpInboundPolicy());
		rootElem.setAttribute("sign", (getPgpSign()) ? "true" : "false");
		rootElem.setAttribute("encrypt", (getPgpEnc()) ? "true" : "false");
		rootElem.setAttribute("compress", (getPgpCompress()) ? "true" : "false");
		rootElem.setAttribute("compressionAlgorithm", getPgpCompressionAlgo());
		rootElem.setAttribute("asciiArmour", (getPgpAsciiArmor()) ? "true" : "false");
		rootElem.setAttribute("FtpScriptsEngine", getScriptsEngine().toString());
		rootElem.setAttribute("tcpNoDelay", (getTcpNoDelay()) ? "true" : "false");

		// Base-class attributes are added after the transport ones. The element is attached only
		// when a parent is given, and it is returned either way.
		defaultExport(rootElem, descr);

		if (element != null)
			element.appendChild(rootElem);

		return rootElem;
	}

	@Override
	public boolean getPgpSign() {
		return asBool("sign");
	}

	@Override
	public void setPgpSign(boolean signed) {
		// The PGP flags are stored as booleans directly and read back through asBool.
		setProperty("sign", signed);
	}

	@Override
	public boolean getPgpEnc() {
		return asBool("encrypt");
	}

	@Override
	public void setPgpEnc(boolean encrypted) {
		setProperty("encrypt", encrypted);
	}

	@Override
	public boolean getPgpCompress() {
		return asBool("compress");
	}

	@Override
	public void setPgpCompress(boolean compressed) {
		setProperty("compress", compressed);
	}

	@Override
	public String getPgpCompressionAlgo() {
		return asString("compressionAlgorithm");
	}

	@Override
	public void setPgpCompressionAlgo(String compressionAlgorithm) {
		setProperty("compressionAlgorithm", compressionAlgorithm);
	}

	@Override
	public boolean getPgpAsciiArmor() {
		return asBool("asciiArmour");
	}

	@Override
	public void setPgpAsciiArmor(boolean asciiArmour) {
		setProperty("asciiArmour", asciiArmour);
	}

	@Override
	public boolean isRequirePgpProcessing() {
		return asBool("requirePgpProcessing");
	}

	@Override
	public void setRequirePgpProcessing(boolean requirePgpProcessing) {
		setProperty("requirePgpProcessing", requirePgpProcessing);
	}

	@Override
	public String getPgpInboundPolicy() {
		return asString("pgpInboundPolicy");
	}

	@Override
	public void setPgpInboundPolicy(String policy) {
		setProperty("pgpInboundPolicy", policy);

	}

	@Override
	public boolean getFullFilePath() {
		return asBool("IncludeFileFullPath");
	}

	@Override
	public void setFullFilePath(boolean included) {
		setProperty("IncludeFileFullPath", included);
	}

	@Override
	public BCScriptEngineConstant getScriptsEngine() {
		return BCScriptEngineConstant.fromString(asString("FtpScriptsEngine"));
	}

	@Override
	public void setScriptsEngine(BCScriptEngineConstant engine) {
		setProperty("FtpScriptsEngine", MiscUtil.nullToBlank(engine));
	}
}
