/*
 * Builds the AppProp settings for the ddtp web application, either from explicit ports and key
 * credentials or from a token, then answers IValueResolver queries from those stored settings.
 * Both constructor paths start from initProp defaults and then set ports, keys or trust, and
 * binding; a null binding address means bind to all interfaces.
 */
package com.tibco.ax.fw.webengine.wrappers.ddtp;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.IValueResolver;
import com.tibco.ax.fw.webengine.app.WebEngineException;

import java.security.cert.X509Certificate;

public class App implements IValueResolver {
	/**
	 * Set once by a constructor; each resolver method reads it.
	 */
	private AppProp app;
	public App(int plainPort, int securePort, int secureCaPort, 
			IPrivateKeyCredential key, IPrivateKeyCredential keyca) 
	throws WebEngineException {
		// Passes a null address, which setup turns into bind-all.
		this(null, plainPort, securePort, secureCaPort, key, keyca);
	}
	public App(String bindingAddress, int plainPort, int securePort, 
			int secureCaPort, IPrivateKeyCredential key, IPrivateKeyCredential keyca) 
	throws WebEngineException {
		setup(bindingAddress, plainPort, securePort, secureCaPort, key, keyca);
	}

	/**
	 * An unsecured token supplies its DTTP port as the plain port; a secured one supplies it as
	 * the secure CA port and trusts the peer certificates from the PEERCRT parameter, whose value
	 * must be an X509Certificate[] or the cast throws ClassCastException.
	 */
	public App(IToken token) throws Exception {
		AppProp cp = initProp();
		cp.setToken(token);
		if (!token.isSecured()) {
			cp.setPrefPlainPort(token.getDttpPort());
		} else {
			cp.setPrefSecureCaPort(token.getDttpPort());
			cp.setTrusted((X509Certificate[])token.getParam(ParamName.PEERCRT).getValue());
		}
		String sb = token.getSystemBindingAddress();
		String bindingAddress = null;
		if (sb != null) {
			bindingAddress = sb;
		}
		if (bindingAddress != null) {
			cp.setBindTo(bindingAddress);
		} else {
			cp.setBindAll(true);
		}
		this.app = cp;
	}

	public AppProp getApplication() {
		return app;
	}

	private void setup(String bindingAddress, int plainPort, int securePort, 
			int secureCaPort, IPrivateKeyCredential key, IPrivateKeyCredential keyca) 
	throws WebEngineException {
		AppProp cp = initProp();
		cp.setPrefPlainPort(plainPort);
		cp.setPrefSecurePort(securePort);
		cp.setPrefSecureCaPort(secureCaPort);
		cp.setKey(key);
		cp.setKeyCa(keyca);
		if (bindingAddress == null) {
			cp.setBindAll(true);
		} else {
			cp.setBindTo(bindingAddress);
		}
		this.app = cp;
	}

	/**
	 * Defaults shared by both paths: 32 threads, backlog 50, token credentials given priority.
	 */
	private AppProp initProp() throws WebEngineException {
		AppProp cp = new AppProp("/ddtp", "ddtp", 
				"com.tibco.ax.fw.webengine.ddtp.DDTPServer", null,
				3);
		cp.setMaxThread(32);
		cp.setBackLog(50);
		cp.setTokenCredPriority(true);
		return cp;
	}

	/**
	 * Here and in the other resolver methods the token argument is ignored; values come from the
	 * settings fixed at construction.
	 */
	@Override
	public int getPrefPlainPort(IToken token) {
		return app.getPrefPlainPort();
	}

	@Override
	public int getPrefSecurePort(IToken token) {
		return app.getPrefSecurePort();
	}

	@Override
	public int getPrefSecureCaPort(IToken token) {
		return app.getPrefSecureCaPort();
	}

	@Override
	public String getBindTo(IToken token) {
		return app.getBindTo();
	}

	@Override
	public boolean isBindAll(IToken token) {
		return app.isBindAll();
	}
}
