package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2HostKeyVerifier;
import com.mindbright.ssh2.SSH2Preferences;
import com.mindbright.ssh2.SSH2Signature;
import com.mindbright.ssh2.SSH2Transport;
import com.mindbright.ssh2.SSH2TransportEventAdapter;
import com.tibco.ax.fw.cfg.common.SSHUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.security.PublicKey;

/**
 * SSH2TransportEventAdapter is used to be notified about key exchange events
 * and it is also used to get a hold of the host's public key. This is needed for doing
 * host identity verification on the client.
 * 
 */
class SshEventAdapter extends SSH2TransportEventAdapter implements SshConstants {
	
	private BCTrace trace;
	
	private PublicKey pubkey;
	private PublicKey peerPubkey;
	
	private boolean isRipper = false;
	
	private String advisory = null;
	
	private boolean isFatal = false;
	
	/**
	 * Ripper mode: the server's host key is captured for getPeerPublickKey and is never checked.
	 */
	SshEventAdapter () {
		this.trace = TracerFactory.getTracer();
		isRipper   = true;
	}
	
	/**
	 * Verifies the server's host key against peer. With a null peer every host is rejected.
	 */
	SshEventAdapter (PublicKey peer, BCTrace trace) {
		this.pubkey   = peer;		
		this.trace = trace;
	}

	/*
	 * Called to verify the host key the server presents. In ripper mode the
	 * key is only captured and accepted.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#kexAuthenticateHost(com.mindbright.ssh2.SSH2Transport, com.mindbright.ssh2.SSH2Signature)
	 */
	public boolean kexAuthenticateHost(SSH2Transport tp, SSH2Signature serverHostKey) {
		boolean ok = false;
					
		// If the key can't be read, peerPubkey stays null but the host is still accepted.
		if ( isRipper ) {
			try {
				peerPubkey = serverHostKey.getPublicKey();
			}
			catch(Exception ignore) {}
			ok = true;
		}
		else if ( pubkey != null ) {
			// A failure reading the presented key leaves pk null for the comparison.
			PublicKey pk = null;
			try {
				pk = serverHostKey.getPublicKey();
			}
			catch(Exception ignore) {}

			ok = SSH2HostKeyVerifier.comparePublicKeys(pubkey, pk);
			if ( !ok ) {
				if ( trace != null && trace.isError() ) {
					advisory = "Untrusted peer public key received.";
					trace.error(TRACERPRFX+advisory);
				}
			}
			else if ( trace != null && trace.isDebug() ) {
				trace.debug(TRACERPRFX+"Peer's public key identity verified successfully.");
			}
		}
		else {
			if ( trace != null && trace.isDebug() ) {
				advisory = "No peer public key is set to verify, must not trust peer blindly."; 
				trace.debug(TRACERPRFX+advisory);
			}
			// With no configured key the host is rejected rather than trusted.
			ok = false;
		}
		
		return ok;
	}
	
	/*
	 * This callback is executed when the version string is sent by the peer.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#gotPeerVersion(com.mindbright.ssh2.SSH2Transport, java.lang.String, int, int, java.lang.String)
	 */
	public void gotPeerVersion(SSH2Transport tp, String versionString, int major, int minor, String packageVersion) {
		if ( trace != null && trace.isDebug() ) {
			trace.debug(TRACERPRFX+"Peer version: " + versionString + " [" + major + "." + minor + " " + packageVersion + "]");
		}
	}
	
	/*
	 * Called if the connection breaks.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#fatalDisconnect(com.mindbright.ssh2.SSH2Transport, int, java.lang.String, java.lang.String)
	 */
	public void fatalDisconnect(SSH2Transport tp, int reason, String description, String languageTag) {
		// A failure in getSessionId is swallowed so the disconnect is still logged. sessid then
		// stays null.
		byte[] sessid = null;
		
		try {
			sessid = tp.getSessionId();
		}
		catch(Exception e) {}
		
		String msg = TRACERPRFX+"Ssh transport disconnected due to fatal errors: "+description+" ["+languageTag+"]. Peer session: "+SSHUtils.toString(sessid);
		
		if ( trace != null && trace.isError() ) {			
			trace.error(msg);
		}
		
		// All three disconnect callbacks set this, a normal disconnect included, and nothing
		// clears it.
		this.isFatal = true;
	}
	
	/*
	 * Called if the peer disconnects.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#peerDisconnect(com.mindbright.ssh2.SSH2Transport, int, java.lang.String, java.lang.String)
	 */
	public void peerDisconnect(SSH2Transport tp, int reason, String description, String languageTag) {
		byte[] sessid = null;
		
		try {
			sessid = tp.getSessionId();
		}
		catch(Exception e) {}
		
		String msg = TRACERPRFX+"Ssh transport disconnected due to peer: "+description+" ["+languageTag+"]. Peer session: "+SSHUtils.toString(sessid);
		
		if ( trace != null && trace.isError() ) {			
			trace.error(msg);
		}
		
		this.isFatal = true;
	}
	
	/*
	 * Called when we disconnect normally.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#normalDisconnect(com.mindbright.ssh2.SSH2Transport, java.lang.String, java.lang.String)
	 */
	public void normalDisconnect(SSH2Transport tp, String description, String languageTag) {
		byte[] sessid = null;
		
		try {
			sessid = tp.getSessionId();
		}
		catch(Exception e) {}
		
		String msg = TRACERPRFX+"Ssh transport disconnected due to application: "+description+" ["+languageTag+"]. Peer session: "+SSHUtils.toString(sessid);

		if ( trace != null && trace.isError() ) {			
			trace.error(msg);
		}
		
		this.isFatal = true;
	}
	
	/*
	 * This function simply prints the debug message when it is received.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#msgDebug(com.mindbright.ssh2.SSH2Transport, boolean, java.lang.String, java.lang.String)
	 */
	public void msgDebug(SSH2Transport tp, boolean alwaysDisplay, String message, String languageTag) {
		byte[] sessid = null;
		
		try {
			sessid = tp.getSessionId();
		}
		catch(Exception e) {}
		
		// Logged whenever a tracer exists, regardless of alwaysDisplay and without the isDebug
		// check used elsewhere.
		if ( trace != null ) {
			trace.debug(String.format("[SSHFTP] msgDebug: %s [%s]. Peer session: %s", message, languageTag, SSHUtils.toString(sessid)));
		}
	}

	/**
	 * To see connection timeout parameters of the SFTP server 
	 * we want the SFTP module to connect to...
	 * 
	 * @param tp
	 * @param ourPrefs
	 * @param peerPrefs
	 */
	public void kexAgreed(SSH2Transport tp, SSH2Preferences ourPrefs, SSH2Preferences peerPrefs) {		
		// Only the peer's preferences are logged, and ourPrefs is not read.
		if ( trace != null ) {
			trace.info(String.format("[SSHFTP] Peer's ConnectionTimeout: %s HelloTimeout: %s ProxyTimeout: %s KeyTimeout: %s SO_TCP_NODELAY: %s",
					peerPrefs.getPreference("connect-timeout"),
					peerPrefs.getPreference("hello-timeout"),
					peerPrefs.getPreference("proxy-timeout"),
					peerPrefs.getPreference("kex-timeout"),
					peerPrefs.getPreference("tcp-nodelay")
					));
		}
	}

	/**
	 * True after any disconnect, normal or not.
	 */
	public boolean isFatalError() {
		return this.isFatal;
	}
	
	/**
	 * Non-null only in ripper mode, after the key was read successfully.
	 */
	PublicKey getPeerPublickKey() {
		return peerPubkey;
	}
	
	/**
	 * Called when the key exchange during the handshake is complete.
	 * 
	 * @see com.mindbright.ssh2.SSH2TransportEventAdapter#kexComplete(com.mindbright.ssh2.SSH2Transport)
	 */
	public void kexComplete(SSH2Transport tp) {
		if ( trace != null && trace.isDebug() ) {
			trace.debug(TRACERPRFX+"Key exchange completed on peer transport session: " + SSHUtils.toString(tp.getSessionId()).toUpperCase());
		}
	}
	
	/**
	 * Turning this on after the two-argument constructor makes kexAuthenticateHost accept any host
	 * and ignore the configured key.
	 */
	void setRipper(boolean rip) {
		isRipper = rip;
	}
	
	boolean isRipper() {
		return isRipper;
	}
	
	String getAdvisory() {
		return advisory;
	}
}
