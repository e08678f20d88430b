/*
 * Wires DDTP handling into the application base: each servlet request is wrapped as a DDTPRequest,
 * and the listener built from the engine's work directory, trace and application properties is a
 * DDTPListener, which also serves as the tunnel provider.
 */
package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.webengine.app.AppBase;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;
import com.tibco.ax.fw.webengine.app.IWebRequest;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.fw.webengine.app.WebListener;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DDTPServer extends AppBase 
{

	protected IWebRequest createWebRequest(HttpServletRequest req, HttpServletResponse resp) 
		throws WebEngineException
	{
	    try
	    {
	        return new DDTPRequest(req, resp, engine.getEnvironment());
	    }
	    catch (Exception e) 
	    {
	        // Any construction failure, including the IOException the request constructor
	        // declares, reaches callers as a WebEngineException.
	        throw new WebEngineException(e);
	    }
	}

	protected WebListener createWebListener() throws WebEngineException
	{
		return new DDTPListener(engine.getEnvironment().getWorkDir(), 
								engine.getEnvironment().getTrace(), 
								engine.getAppProps(getAppName()));
	}	

		
	protected IAuthenticator createAuthenticator(IConfigInstance cfg) throws WebEngineException
	{
		return super.createAuthenticator(cfg);
	} 

	protected ITunnelProvider getTunnelProvider()
	{
		// The cast holds only while listener comes from createWebListener; any other listener type
		// would throw ClassCastException here.
		return (ITunnelProvider)listener;
	}
}
