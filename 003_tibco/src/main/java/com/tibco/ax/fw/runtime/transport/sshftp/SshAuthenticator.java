/*
 * Builds the SSH2 authentication modules for a client login from a configured scheme and reports
 * each outcome through the tracer. The full constructor checks the credentials and registers a
 * public-key module, a password module or both. The one-argument form registers only a password
 * module under the user "none" and stays silent when methods run out. getMethods maps the scheme
 * to a comma-separated method list. peerMethods compares that list with the server's list for
 * debug logging, and noMoreMethods throws unless silent.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.ssh2.SSH2AuthPassword;
import com.mindbright.ssh2.SSH2AuthPublicKey;
import com.mindbright.ssh2.SSH2Authenticator;
import com.mindbright.ssh2.SSH2Exception;
import com.mindbright.ssh2.SSH2ListUtil;
import com.mindbright.ssh2.SSH2Signature;
import com.tibco.ax.fw.cfg.common.BCSSHFTPAuthConstant;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.LinkedList;
import java.util.List;

/**
 * SSH2Authenticator is responsible for storing the authentication information
 * and provide it to the Ssh2Transport when it requests it.
 * 
 */
class SshAuthenticator extends SSH2Authenticator implements SshConstants {

	private static final String AUTH_PUBLICKEY = "publickey";
	private static final String AUTH_PASSWORD = "password";
	/**
	 * Gives "publickey,password", the comma-separated form that SSH2ListUtil.isInList searches
	 * when the scheme is PWD_PUBLICKEY.
	 */
	private static final String AUTH_PWDPUBLICKEY = AUTH_PUBLICKEY + "," + AUTH_PASSWORD;

	private BCSSHFTPAuthConstant mScheme;

	private ISshPrivateKeyCredential mPrivKey;

	/**
	 * When true, noMoreMethods returns quietly instead of throwing SshAuthException.
	 */
	private boolean silent = false;
	
	private BCTrace trace;
	
	/**
	 * Last server method list seen by peerMethods, so an identical list sent again is not traced
	 * twice.
	 */
	private String peerprefs = null;
	
	private String advisory = null;
	
	SshAuthenticator () {
		this(null);
	}
	
	SshAuthenticator (BCSSHFTPAuthConstant scheme) {
		mScheme  = scheme;
		trace = TracerFactory.getTracer();
		setUsername("none");
		addModule(new SSH2AuthPassword("none"));
		silent = true; // We use only 1 module at this point, don't raise exceptions.
	}
	
	SshAuthenticator (String username, String password, ISshPrivateKeyCredential privkey, BCSSHFTPAuthConstant mode, BCTrace trace) {
		setUsername(username);
		mScheme  = mode;
		mPrivKey = privkey;
		this.trace = trace;
		
		// The signature is set up from the key's algorithm, public key and private key before the
		// module is added, and any SSH2Exception is rethrown as SshAuthException.
		if (mScheme == BCSSHFTPAuthConstant.PUBLICKEY || mScheme == BCSSHFTPAuthConstant.PWD_PUBLICKEY) {
			if ( mPrivKey == null ) {
				throw new SshAuthException(TRACERPRFX+"Missing private key.");
			}
		
			SSH2Signature sig;
			
			try {
				sig = SSH2Signature.getInstance(mPrivKey.getAlgorithm());
				sig.setPublicKey(mPrivKey.getPublicKey().getJCEPublicKey());
				sig.initSign(mPrivKey.getPrivateKey().getJCEPrivateKey());
			} 
			catch(SSH2Exception ex) {
				throw new SshAuthException(TRACERPRFX+"Error during preparing signature: " + ex.getMessage());
			}
			
			addModule(new SSH2AuthPublicKey(sig, false));
		}
		
		// With PWD_PUBLICKEY both blocks run, so both the public-key and password modules are
		// registered, and a null password still fails construction.
		if (mScheme == BCSSHFTPAuthConstant.PWD || mScheme == BCSSHFTPAuthConstant.PWD_PUBLICKEY) {
			if ( password == null ) {
				throw new SshAuthException(TRACERPRFX+"Missing passsword.");
			}
			
			addModule(new SSH2AuthPassword(password));
		}
	}
	
	/*
	 * Called when the authentication succeeded.
	 * 
	 * @see com.mindbright.ssh2.SSH2Authenticator#authSuccess(String)
	 */
	public void authSuccess(String method) {
		if ( trace != null && trace.isDebug() ) {
			trace.debug(TRACERPRFX+"Authentication succeeded with method: " + method + ".");
		}
	}
	
	public void authFailure(String method, boolean partial) {
		if ( trace != null && trace.isError() ) {
			// The extra note is added only when partial is true, meaning the server accepted this
			// method but wants more.
			trace.error(TRACERPRFX+"Authentication failed with method: " + method + ". " + ((!partial) ? "" : "Additional methods are required to complete the authentication."));
		}
	}
	
	public void moduleFailure(String method, SSH2Exception e) {
		if ( trace != null  && trace.isError() ) {
			trace.error(TRACERPRFX+"Module failed with method: " + method + ": " + e.getMessage());
		}
	}
	
	public void noMoreMethods() {
		// The one-argument constructor sets silent, so running out of methods there does not
		// throw.
		if (!silent) {
			throw new SshAuthException(TRACERPRFX+"Authentication methods have been exhausted: " + getMethods());
		}
	}
	
	public String getMethods() {
		if ( mScheme == BCSSHFTPAuthConstant.PWD) {
			return AUTH_PASSWORD;
		}
		if ( mScheme == BCSSHFTPAuthConstant.PUBLICKEY) {
			return AUTH_PUBLICKEY;
		}
		if ( mScheme == BCSSHFTPAuthConstant.PWD_PUBLICKEY) {
			return AUTH_PWDPUBLICKEY;
		}
		
		// A null or unmatched scheme, as with the no-argument constructor, yields "", so
		// peerMethods finds no mutual method.
		return "";
	}
	
	public void peerMethods(String methods) {
		List<String> mutual = new LinkedList<String> ();
		String ours = getMethods();
		String[] slist = SSH2ListUtil.arrayFromList(methods);
		
		// For example, if the server sends "publickey,password,keyboard-interactive" and the
		// scheme is PWD, mutual becomes [password].
		for ( int i = 0; i < slist.length; i++ ) {
			if ( SSH2ListUtil.isInList(ours, slist[i]) ) {
				mutual.add(slist[i]);
			}
		}
		
		if ( trace != null && trace.isDebug() ) {
			boolean log = true;
			if ( peerprefs != null ) {
				log = !peerprefs.equals(methods);
			}
			peerprefs = methods;
			if ( log ) {
				String msg = (mutual.size() == 0) ? ("no mutually supported methods exist.") : ("agreeing on: " + mutual + ".");
				trace.debug(TRACERPRFX+"Peer reports authentication method preference: " + methods + ", " + msg);
			}
		}
	}

	String getAdvisory() {
		return advisory;
	}
}
