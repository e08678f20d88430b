package com.tibco.ax.fw.webengine.wrappers.http;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.WebEngineException;

/**
 * Builds the properties of the DMZ gateway application for the embedded webengine
 *
 */
public class IdleApp
{
	private AppProp app=null;
	
	/**
	 * Constructor.
	 * @param plainPort plain port, ignored if not positive
	 * @param securePort secure port, ignored if not positive
	 * @param secureCaPort secure client-auth port, ignored if not positive
	 * @param key private key credential of the application
	 * @throws WebEngineException if unable to create proper properties.
	 */
	public IdleApp(
			int plainPort, 
			int securePort,
			int secureCaPort,
			IPrivateKeyCredential key) 
	throws WebEngineException
	{
		this.setup(plainPort, securePort, secureCaPort, key);
	}
	
	/**
	 * Get the application
	 */
	public AppProp getApplication()
	{
		return app;
	}
	
	/**
	 * Setup the application, based on the given ports and key
	 * @throws WebEngineException
	 */
	private void setup(
			int plainPort, 
			int securePort, 
			int secureCaPort,
			IPrivateKeyCredential key
			) 
	throws WebEngineException
	{
		// A negative port is clamped to 0 and counts as unused. For example, plainPort -1 becomes
		// 0.
		int httpPort=Math.max(0, plainPort);
		int httpsPort=Math.max(0, securePort);
		int httpsCaPort = Math.max(0, secureCaPort);
		
		// If no port is positive, app stays null and getApplication returns null.
		if ( (httpPort+httpsPort+httpsCaPort) > 0)
		{
			AppProp cp = new AppProp(
					"/dmz", 
					"dmz", 
					"com.tibco.ax.fw.webengine.dmz.DMZGateway",
					null, 
					3);
			
			if (httpPort>0)
				cp.setPrefPlainPort(httpPort);
			// securePort equals httpsPort here because it is known to be positive.
			if (httpsPort>0)
				cp.setPrefSecurePort(securePort);
			if (httpsCaPort>0)
				cp.setPrefSecureCaPort(secureCaPort);
			
			cp.setMaxThread(64);
			cp.setBackLog(100);
			// The key is stored as given, including null.
			cp.setKey(key);
			this.app = cp;
		}
	}
}
