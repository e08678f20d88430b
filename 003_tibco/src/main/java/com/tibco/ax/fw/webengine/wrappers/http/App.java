/*
 * Reads the DMZ HTTP, HTTPS and HTTPSCA transports from the repository's system store. When at
 * least one of them has a positive port, it builds the application properties for the DMZ gateway
 * under the "/dmz" context. The constructor runs setup straight away, so getApplication only hands
 * back the result. That result stays null when every transport is disabled.
 */
package com.tibco.ax.fw.webengine.wrappers.http;

import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsCaTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.WebEngineException;

/**
 * Builds the properties of the DMZ gateway application for the embedded webengine
 *
 */
public class App implements RuntimeConstants
{
	private IRepository sConfigHandle=null;
	/**
	 * Null until setup finds a positive port for at least one transport.
	 */
	private AppProp app=null;
	/**
	 * Constructor.
	 * @param repo handle to configuration
	 * @throws WebEngineException if unable to create proper properties.
	 */
	public App(IRepository repo) throws WebEngineException
	{
		this.sConfigHandle=repo;
		setup();
	}
	
	/**
	 * Get the application
	 */
	public AppProp getApplication()
	{
		return app;
	}
	
	/**
	 * Setup the application, based on information from the repository
	 * @throws WebEngineException
	 */
	private void setup() throws WebEngineException
	{
		IHttpsCaTransport httpsca = (IHttpsCaTransport) sConfigHandle.getSystemStore().getServerInfo().getDmzInfo().getTransportByName("HTTPSCA");
		IHttpsTransport https = (IHttpsTransport) sConfigHandle.getSystemStore().getServerInfo().getDmzInfo().getTransportByName("HTTPS") ;
		IHttpTransport http = (IHttpTransport) sConfigHandle.getSystemStore().getServerInfo().getDmzInfo().getTransportByName("HTTP");
	    
		// A disabled transport counts as port 0. For an enabled transport, Integer.parseInt throws
		// NumberFormatException if the port text is not a number, and that exception leaves the
		// constructor.
		int httpPort=http.isEnabled()?Integer.parseInt(http.getPort()):0;
		int httpsPort=https.isEnabled()?Integer.parseInt(https.getPort()):0;
		int httpsCaPort = httpsca.isEnabled()?Integer.parseInt(httpsca.getPort()):0;
		
		// For example, HTTP disabled (0), HTTPS 8443 and HTTPSCA disabled (0) sum to 8443. The app
		// is then built with only a preferred secure port.
		if ( (httpPort+httpsPort+httpsCaPort) > 0)
		{
			AppProp cp = new AppProp(
					"/dmz", 
					"dmz", 
					"com.tibco.ax.fw.webengine.dmz.DMZGateway",
					null, 
					3);
			
			if (httpPort>0)
				cp.setPrefPlainPort(Integer.parseInt(http.getPort()));
			if (httpsPort>0)
				cp.setPrefSecurePort(Integer.parseInt(https.getPort()));
			if (httpsCaPort>0)
				cp.setPrefSecureCaPort(Integer.parseInt(httpsca.getPort()));
			
			cp.setMaxThread(64);
			cp.setBackLog(100);
			cp.setBindAll(true);
			
			this.app = cp;
		}
	}
}
