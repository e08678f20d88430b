package com.tibco.ax.fw.impl.om;

import com.mindbright.net.ProxyAuthenticator;
import com.mindbright.net.SocksProxySocket;
import com.mindbright.nio.NetworkConnection;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2SimpleClient;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;
import com.mindbright.util.Crypto;
import com.mindbright.util.Log;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSSHFTPAuthConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPCipherConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPComprConstant;
import com.tibco.ax.fw.cfg.common.BCSSHFTPDigestConstant;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.PublicKey;

import org.w3c.dom.Element;

public class OmSshFtpTransport extends OmChannelInfo implements ISshFtpTransport 
{
	/**
	 * Channel id used by the constructors that take none, taken from the SSHFTP transport type
	 * name.
	 */
	public static final String CID = BCTransportType.SSHFTP.toString();

	/**
	 * Password cache; transient so it is not serialized, and refilled from the "password" property
	 * by getPassword whenever it is null.
	 */
	private transient String m_pwd;
    
    public OmSshFtpTransport () {
        this (CID);
    }

    protected OmSshFtpTransport (String cid) {
        super (cid);
    }

    public OmSshFtpTransport (OmStoreItem p, String alias) {
    	this (p, alias, CID);
    }

    protected OmSshFtpTransport (OmStoreItem p, String alias, String cid) {
    	super (p, alias, cid);
    }

    public BCTransportType getFlavor () {
        return BCTransportType.SSHFTP;
    }

    /**
     * Returns its argument, so the channel is routable on the public side and never on the private
     * one.
     */
    public boolean isRoutable (boolean forPublic) {
        return forPublic;
    }

    public IRADescriptor[] getRoutingAttributeNames () {
        // Five routing attribute names handed to buildDescriptors, in this order, under the SSHFTP
        // transport type.
        String[] l = {
            "public.routing.sshftp.message.size",
            "public.routing.sshftp.message.filename",
            "public.routing.sshftp.message.sendertp",
            "public.routing.sshftp.message.receivertp",
            "public.routing.sshftp.protocol",
        };
        return buildDescriptors (BCTransportType.SSHFTP, l);
    }

    /**
     * mode must not be null, since toString is called on it before storing; the cipher, digest and
     * compression setters below follow the same rule.
     */
    public void setAuthenticationMode (BCSSHFTPAuthConstant mode) {
        setProperty ("authMode", mode.toString ());
    }
    
    public BCSSHFTPAuthConstant getAuthenticationMode () {
        return BCSSHFTPAuthConstant.fromString(asString ("authMode"));
    }

    public ISshPublicKeyCredential getRemoteServerIdentity () {
        return (ISshPublicKeyCredential)getCert ();
    }

    /**
     * The credential is set into the cert slot, which getRemoteServerIdentity reads back, and is
     * also stored as a property; it must be an OmKeyStoreItem or the cast throws
     * ClassCastException.
     */
    public void setRemoteServerIdentity (ISshPublicKeyCredential cred) {
        setCert ((OmKeyStoreItem) cred);
        setProperty ("SSHServerCredentialName", cred);
    }

    public ISshPrivateKeyCredential getAuthenticationIdentity () {
        return (ISshPrivateKeyCredential)getKey ();
    }

    /**
     * Same pattern as the server identity, but through the key slot that getAuthenticationIdentity
     * reads back.
     */
    public void setAuthenticationIdentity (ISshPrivateKeyCredential cred) {
        setKey ((OmKeyStoreItem) cred);
        setProperty ("authenticationCredentialName", cred);
    }

    public void setPreferredCipher (BCSSHFTPCipherConstant cipher) {
        setProperty ("cipher", cipher.toString ());
    }

    public BCSSHFTPCipherConstant getPreferredCipher () {
        return BCSSHFTPCipherConstant.fromString(asString ("cipher"));
    }

    public void setPreferredDigest (BCSSHFTPDigestConstant digest) {
        setProperty ("digest", digest.toString ());
    }

    public BCSSHFTPDigestConstant getPreferredDigest () {
        return BCSSHFTPDigestConstant.fromString(asString ("digest"));
    }

    public void setPreferredCompression (BCSSHFTPComprConstant compr) {
        setProperty ("compression", compr.toString ());
    }

    public BCSSHFTPComprConstant getPreferredCompression () {
        return BCSSHFTPComprConstant.fromString(asString ("compression"));
    }
    
    /**
     * Builds a label of the form name-host[-port]. For a null party and a URL with host h1 and
     * port 2222 it gives "peer-h1-2222", while port 22 or no port gives "peer-h1". Any parse
     * failure, including a null URL, falls back to the bare name.
     */
    public String getSubject (IParticipant party) {
        String name = (party == null) ? "peer" : party.getName (); 
        try {
            URL url = new URL (getUrl ().replaceFirst (getProtocolPrefix (), "http://"));
            int port = url.getPort ();
            // getPort returns -1 when the URL has no port, so 22 is assumed.
            port = (port < 0) ? 22 : port;
            return name + "-" + url.getHost () + ((port == 22) ? "" : "-" + port);
        } catch (Exception e) {
            return name;
        }
    }

    /**
     * Gives name@host, e.g. "peer@h1" for a null peer; the host part becomes "no_domain" when the
     * URL cannot be parsed.
     */
    public String getComment (IParticipant peer) {
        String name = (peer == null) ? "peer" : peer.getName ();
        return name + '@' + getDomainName ();
    }

    private String getDomainName () {
        try {
            URL url = new URL (getUrl ().replaceFirst (getProtocolPrefix (), "http://"));
            return url.getHost ();
        } catch (Exception e) {
            return "no_domain";
        }
    }

    /**
     * Only an INBOUND flow counts as GET and only OUTBOUND as PUT; any other flow value makes both
     * methods false.
     */
    public boolean isConfiguredForGET () {
        return BCFlowDirection.INBOUND == getFlow ();
    }

    public boolean isConfiguredForPUT () {
        return BCFlowDirection.OUTBOUND == getFlow ();
    }

    public String getUsername () {
        return asString ("username");
    }
    
    public void setUsername (String user) {
        setProperty ("username", user);
    }

    /**
     * Loads the password lazily on the first call and serves the cache afterwards; any failure
     * while reading the property is rethrown as BCSecurityException.
     */
    public String getPassword () {
        try {
        	if (m_pwd == null)
        		m_pwd = asString ("password");
            return m_pwd;
        } catch (Exception e) {
        	throw new BCSecurityException (e);
        }
    }

    /**
     * The property is stored through nullToBlank while the cache keeps pwd as given, so after
     * setPassword(null) the cache stays null and the next getPassword reloads the stored value
     * from the property.
     */
    public void setPassword (String pwd) {
        try {
            setProperty ("password", MiscUtil.nullToBlank (pwd));
            m_pwd = pwd;
        } catch (Exception e) {
        	throw new BCSecurityException (e);
        }
    }

    public IUploadedFile getScriptsFile () {
        return getFile ();
    }

    /**
     * Uses the single file slot behind getFile, so the scripts file and the file exported as _file
     * are the same object; the cast requires an OmUploadedFile.
     */
    public void setScriptsFile (IUploadedFile f) {
        setFile ((OmUploadedFile) f);
        setProperty ("SshFtpScriptsFile", f);
    }

    public BCFtpConstant getTransferMode () {
        return BCFtpConstant.fromString(asString ("SshFtpTransferMode"));
    }

    public void setTransferMode (BCFtpConstant m) {
        setProperty ("SshFtpTransferMode", MiscUtil.nullToBlank (m));
    }

    public BCIOMaskOption getMaskOption () {
        return BCIOMaskOption.fromString(asString ("maskOption"));
    }

    public void setMaskOption (BCIOMaskOption o) {
        setProperty ("maskOption", MiscUtil.nullToBlank (o));
    }

    public String getMaskProperties () {
        return asString ("SshFtpMaskProperties");
    }

    public void setMaskProperties (String mask) {
        setProperty ("SshFtpMaskProperties", mask);
    }

    public boolean getDeleteRemoteFile () {
        return asBool ("FtpGetIfFileDeleteOk");
    }

    public void setDeleteRemoteFile (boolean del) {
        setProperty ("FtpGetIfFileDeleteOk", Boolean.toString (del));
    }

    public int getStartTime () {
        return asInt ("StartTime");
    }

    public void setStartTime (int timeInSeconds) {
		setProperty ("StartTime",  new Integer (timeInSeconds));
    }
    
    public int getEndTime () {
        return asInt ("EndTime");
    }

    public void setEndTime (int timeInSeconds) {
		setProperty ("EndTime",  new Integer (timeInSeconds));
    }
    
    public long getPollingInterval () {
        return asLong ("FtpGetPollingInterval");
    }

    public void setRetryCount(int tries) {
    	setProperty("retryCount",  new Integer(tries));
	}
    
    public int getRetryCount() {
        return asInt("retryCount");
    }

    public void setRetryInterval(int secs) {
    	setProperty("retryInterval",  new Integer(secs));
	}
    
    public int getRetryInterval() {
        return asInt("retryInterval");
    }

    public void setPollingInterval (long intervalInSeconds) {
        setProperty ("FtpGetPollingInterval", new Long (intervalInSeconds));  
    }


    /**
     * Connects to the peer just long enough to capture its host key. An unknown host and every
     * other failure are both rethrown as BCRuntimeException, with "Unknown error" used when the
     * exception carries no message.
     */
    protected PublicKey getPeerPublicKey () {
        try {
        	SshConnector conn = new SshConnector ();
        	return conn.getPublicKey();
        }
        catch (UnknownHostException uhe) {
    		throw new BCRuntimeException ("Error during retrieving peer's public key: Host unknown: " + uhe.getMessage(), uhe);
    	}
    	catch(Exception e) {
    		String msg = e.getMessage();
    		msg = (msg == null) ? "Unknown error" : msg;
    		throw new BCRuntimeException ("Error during retrieving peer's public key: " + msg, e);
    	}
    }

    /**
     * Transport event listener that records the server host key, or the reason it could not be
     * read, for SshConnector to inspect after the handshake ends.
     */
    private class SshEA extends SSH2TransportEventAdapter {
    	private PublicKey peerPubkey;
    	private String error;

    	/**
    	 * Returns false on every path, so host authentication always fails and the transport stops
    	 * right after key exchange, before any login is attempted; whatever key was read stays in
    	 * peerPubkey.
    	 */
    	public boolean kexAuthenticateHost(SSH2Transport tp, SSH2Signature serverHostKey) {
    		try {
    			try {
    				peerPubkey = serverHostKey.getPublicKey();

    				// Stop the SSH session as soon as the public key is received
    				return false;
    			}
    			catch (Exception e) {
    				// A missing message is replaced so that a non-null error always marks a
    				// key-read failure for SshConnector.
    				String err = e.getMessage();
    				error = (err == null) ? "Unable to access public key" : err;
    			}
    		}
    		catch(Throwable e) {
    			// do nothing
    		}

    		return false;
    	}

    	protected PublicKey getPublicKey() {
    		return peerPubkey;
    	}

    	protected String getError() {
    		return error;
    	}
    }

    /**
     * Does the whole probe in its constructor: check the URL, open the connection, run the
     * handshake, close the connection and keep the captured key in pk.
     */
    private class SshConnector {
    	private PublicKey pk;

    	private SshConnector() throws Exception {
    		String dest = getUrl();
    		if (dest == null || dest.length() <= 0)
    			throw new B2BRuntimeException("SSHFTP destination URL is empty.");

    		// Same prefix swap as getSubject, so java.net.URL can pull out host and port, with the
    		// port defaulting to 22.
    		dest = dest.replaceFirst(getProtocolPrefix(), "http://");
    		URL du = new URL(dest);

    		String peer = du.getHost();
    		int p = du.getPort();
    		int port = (p >= 0) ? p : 22;

    		// A URL that parses but has a blank host is rejected here, before any connection is
    		// opened.
    		if (peer == null || "".equals(peer.trim()))
    			throw new Exception("SSHFTP peer hostname is empty.");

    		SshEA ea = new SshEA();
    		NetworkConnection nc = createNetworkConnection(peer, port);

    		try {
    			// The transport is given the SshEA listener, so the handshake reaches
    			// kexAuthenticateHost.
    			SSH2Transport t = new SSH2Transport(nc, new SSH2Preferences(), ea, Crypto.getSecureRandomAndPad());
    			// Transport log output goes to an in-memory buffer that is never read.
    			t.setLog(new Log(new ByteArrayOutputStream(), 2));
    			// The client is built only to drive the handshake, with empty credentials; because
    			// SshEA rejects the host, this is expected to end in the exception handled below.
    			new SSH2SimpleClient(t, "", "", 10000L);
    		} catch (Exception e) {
    			// A recorded key-read error takes precedence over the original exception and is
    			// rethrown with its own message.
    			if (ea.getError() != null)
    				throw new Exception(ea.getError());

    			// it is considered that public key received and processing error was due
    			// to forced NC closing
    			if (ea.getPublicKey() == null)
    				throw e;
    		} finally {

    			try {
    				// The connection is closed whether the probe succeeds or fails, and close
    				// errors are ignored so they do not replace the result or the exception
    				// already thrown.
    				nc.close();
    			} catch (Exception e) {
    				// ignore
    			}
    		}

    		// Null only when the handshake ended without an exception and without capturing a key.
    		pk = ea.getPublicKey();
    	}

    	protected PublicKey getPublicKey() {
    		return pk;
    	}

    	/**
    	 * Opens the raw connection: directly when no proxy is set or its host is blank, otherwise
    	 * through SOCKS4 with only the user name, or SOCKS5 with a ProxyAuth that exists only when
    	 * a user name is set. Any other proxy flavor throws BCRuntimeException.
    	 */
    	private NetworkConnection createNetworkConnection(String peer, int port) throws Exception {
    		NetworkConnection nc = null;

    		IProxyInfo proxy = getPreferredProxy();
    		if (proxy == null || proxy.getHost() == null || "".equals(proxy.getHost().trim()))
    			nc = NetworkConnection.open(peer, port);
    		else {
    			ProxyAuth pauth = null;
    			String phost = proxy.getHost();
    			int pport = proxy.getPortAsInt();
    			String puser = proxy.getUsername();
    			String ppwd = proxy.getPasswordAsString();

    			if (puser != null)
    				pauth = new ProxyAuth(puser, ppwd);

    			if (proxy.getProxyFlavor() == BCProxyType.SOCKS4)
    				nc = SocksProxySocket.getSocks4Proxy(peer, port, phost, pport, puser);
    			else if (proxy.getProxyFlavor() == BCProxyType.SOCKS5)
    				nc = SocksProxySocket.getSocks5Proxy(peer, port, phost, pport, pauth);
    			else
    				throw new BCRuntimeException("Unsupported proxy type: " + proxy.getProxyFlavor().toString());
    		}

    		// The same timeout is applied to direct and proxied connections.
    		nc.setSoTimeout(30000);
    		return nc;
    	}

    	/**
    	 * Answers the proxy's username and password prompts with fixed values and notes which of
    	 * the two have been asked for.
    	 */
    	private class ProxyAuth implements ProxyAuthenticator {
    		private String user, pwd;
    		private boolean userserved = false, pwdserved = false;

    		ProxyAuth(String u, String p) {
    			user = u;
    			pwd = p;
    		}

    		public String getProxyUsername(String type, String challenge) throws IOException {
    			userserved = true;
    			return user;
    		}

    		public String getProxyPassword(String type, String challenge) throws IOException {
    			pwdserved = true;
    			return pwd;
    		}

    		boolean isCredsServed() {
    			return userserved && pwdserved;
    		}
    	}
    }

    /**
     * Writes the channel properties as attributes of a new SshFtpTransport export element, then
     * adds the shared attributes through defaultExport. The result is appended to element only
     * when element is non-null and is returned either way.
     */
    public Element exp (Element element, XDesc descr) throws B2BException {
    	Element rootElem = getExportRoot(element, "SshFtpTransport");
    	rootElem.setAttribute("authMode", getAuthenticationMode ().toString ());
    	rootElem.setAttribute("username", getUsername ());
    	// The password is passed through MiscUtil.encodeClearText before it is written.
    	rootElem.setAttribute("password", MiscUtil.encodeClearText(getPassword ()));

    	// Credentials are exported by name only, and only when set.
    	ICredential cred = getRemoteServerIdentity ();
    	if (cred != null)
    		rootElem.setAttribute("SSHServerCredentialName", cred.getName ());

    	cred = getAuthenticationIdentity ();
    	if (cred != null)
    		rootElem.setAttribute("authenticationCredentialName", cred.getName ());

    	rootElem.setAttribute("cipher", getPreferredCipher ().toString ());
    	rootElem.setAttribute("digest", getPreferredDigest ().toString ());
    	rootElem.setAttribute("compression", getPreferredCompression ().toString ());

    	BCIOMaskOption mo = getMaskOption ();
    	if (mo != null)
    		rootElem.setAttribute("maskOption", mo.toString ());

    	rootElem.setAttribute("SshFtpMaskProperties", getMaskProperties ());

    	// The uploaded file is referenced by GUID and also put into the descriptor's file map
    	// under that GUID, so the descriptor carries the file along with the element.
    	OmUploadedFile ul = getFile ();
    	if (ul != null)  {
    		rootElem.setAttribute("_file", ul.getGUID ());
    		descr.getFiles().put(ul.getGUID(), ul);
    	}

    	// Reads the same slot as getFile above, here exported by name under FtpScriptsFile.
    	ul = (OmUploadedFile) getScriptsFile ();
    	if (ul != null)
    		rootElem.setAttribute("FtpScriptsFile", ul.getName ());

    	// Int values are widened and written with Long.toString, and booleans are spelled out as
    	// true or false.
    	rootElem.setAttribute("StartTime", Long.toString(getStartTime ()));
    	rootElem.setAttribute("EndTime", Long.toString(getEndTime ()));
    	rootElem.setAttribute("FtpGetPollingInterval", Long.toString(getPollingInterval ()));
    	rootElem.setAttribute("FtpGetIfFileDeleteOk", getDeleteRemoteFile() ? "true" : "false");
		rootElem.setAttribute("IncludeFileFullPath", getFullFilePath() ? "true" : "false");
		rootElem.setAttribute("retryCount", Long.toString(getRetryCount ()));
		rootElem.setAttribute("retryInterval", Long.toString(getRetryInterval ()));

		// PGP options are written under the same keys as the properties they are read from.
		rootElem.setAttribute("requirePgpProcessing", isRequirePgpProcessing() ? "true" : "false");
		rootElem.setAttribute("pgpInboundPolicy", getPgpInboundPolicy());
    	rootElem.setAttribute("sign", getPgpSign () ? "true" : "false");
    	rootElem.setAttribute("encrypt", getPgpEnc () ? "true" : "false");
    	rootElem.setAttribute("compress", getPgpCompress () ? "true" : "false");
    	rootElem.setAttribute("compressionAlgorithm", getPgpCompressionAlgo ());
    	rootElem.setAttribute("asciiArmour", getPgpAsciiArmor ()
    			? "true" : "false");

    	defaultExport(rootElem, descr);

    	if (element != null)
    		element.appendChild(rootElem);

    	return rootElem;
    }

	/**
	 * The PGP flags below are stored as booleans and read back with asBool; exp uses the same keys
	 * for their attributes.
	 */
	public boolean getPgpSign() {
		return asBool("sign");
	}

	public void setPgpSign(boolean signed) {
		setProperty("sign", signed);		
	}

	public boolean getPgpEnc() {
		return asBool("encrypt");
	}

	public void setPgpEnc(boolean encrypted) {
		setProperty("encrypt", encrypted);		
	}

	public boolean getPgpCompress() {
		return asBool("compress");
	}

	public void setPgpCompress(boolean compressed) {
		setProperty("compress", compressed);
	}

	public String getPgpCompressionAlgo() {
		return asString("compressionAlgorithm");
	}

	public void setPgpCompressionAlgo(String compressionAlgorithm) {
		setProperty("compressionAlgorithm", compressionAlgorithm);
	}

	public boolean getPgpAsciiArmor() {
		return asBool("asciiArmour");
	}

	public void setPgpAsciiArmor(boolean asciiArmour) {
		setProperty("asciiArmour", asciiArmour);		
	}

	public boolean isRequirePgpProcessing() {
		return asBool("requirePgpProcessing"); 
	}
	public void setRequirePgpProcessing(boolean requirePgpProcessing) {
		setProperty("requirePgpProcessing", requirePgpProcessing);
	}
	public String getPgpInboundPolicy() {
		return asString("pgpInboundPolicy");
	}
	public void setPgpInboundPolicy(String str) {
		setProperty("pgpInboundPolicy", str);
	}
	/**
	 * Read by exp to fill the IncludeFileFullPath attribute.
	 */
	public boolean getFullFilePath() {
		return asBool("IncludeFileFullPath");
	}
	public void setFullFilePath(boolean included) {
		setProperty("IncludeFileFullPath", included);
	}

}
