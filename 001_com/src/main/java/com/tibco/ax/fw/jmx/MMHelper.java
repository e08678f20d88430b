/*
 * Static entry points that build management models from XML with a server Config, register them,
 * look up a registered control, and open a JMX client connection from a ClientCfg. prepareModel
 * differs from addModel only by the extra true flag passed to ModelBuilder.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.jmx.model.MgmtServer;
import com.tibco.ax.fw.jmx.model.ModelBuilder;
import com.tibco.ax.fw.jmx.transport.RMICSF;

import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Management Model Access Helper 
 */
public class MMHelper {
	private static final String JNDI_SF = "com.sun.jndi.rmi.factory.socket";
	private static boolean forcePlain = false;
	static {
		// Read once at class load; Boolean.getBoolean is true only when system property
		// bc.jmx.tempForcePlain equals true, ignoring case, and then any keys are ignored.
		forcePlain = Boolean.getBoolean("bc.jmx.tempForcePlain");
	}
	
	public static IModel prepareModel(InputStream xmlModel, Config cfg) throws MgmtException {
		return new ModelBuilder(xmlModel,true, cfg);
	}
	
	public static IModel addModel(InputStream xmlModel, Config cfg) throws MgmtException {
		return new ModelBuilder(xmlModel, cfg);
	}
	
	public static void registerModel(IModel model) throws MgmtException {
		model.register();
	}
	
	public static IControlModel lookupControl(String controlName) throws MgmtException {
		return	MgmtServer.getInstance().getModel(controlName);
	}
	
	public static javax.management.remote.JMXConnector getJmxClientConnection(ClientCfg cfg) throws MgmtException {
		try {
			Map env = new HashMap();
			env.put(JMXConnector.CREDENTIALS, cfg.getPwdCreds());
		    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://"+cfg.getHost()+":"+cfg.getPort()+"/jndi/rmi://"+cfg.getHost()+":"+cfg.getPort()+"/jmxrmi");
		    IPrivateKeyCredential[] keys = cfg.getKeys();
		    // Without keys (none generated gives empty slots) the connection uses the default
		    // sockets and sends only user and password.
		    if (keys != null && keys[0] != null && !forcePlain) {
		    	// The certificate chain comes from keys[0] while keys[1] goes to the factory, so a
		    	// non-null keys[0] needs at least two entries.
		    	X509Certificate[] cs = keys[0].getVerificationCertChain();
		    	RMICSF csf = new RMICSF(cs, keys[1], cfg.getCryproVendor());
		    	csf.setTimeout(cfg.getConnectionTimeout());
		    	env.put(JNDI_SF, csf);
		    }
		    return JMXConnectorFactory.connect(url, env);
		} catch (MgmtException me) {
			throw me;
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(), e);
		}
	}
	
}
