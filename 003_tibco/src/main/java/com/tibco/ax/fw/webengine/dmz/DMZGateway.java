/*
 * Web application for the DMZ. It builds DMZRequest objects and a DMZListener from the engine
 * environment, uses no authenticator, lets AppBase handle GET and passes each POST to the
 * listener's getData.
 */
package com.tibco.ax.fw.webengine.dmz;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.webengine.app.AppBase;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.IConnectionNotifier;
import com.tibco.ax.fw.webengine.app.IWebRequest;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.fw.webengine.app.WebListener;
import com.tibco.ax.fw.webengine.app.WebRequest;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DMZGateway extends AppBase implements IConnectionNotifier  {
	
	public DMZGateway() {
	}
	
	public void setCustomObject(Object customObject) throws Exception{
			super.setCustomObject(customObject);
	}

	protected IWebRequest createWebRequest(HttpServletRequest request, HttpServletResponse response) throws WebEngineException {
		try {
			// Any failure while building the request is wrapped in WebEngineException.
			return new DMZRequest(request, response, engine.getEnvironment());
		} catch (Exception ex) {
			throw new WebEngineException(ex);
		}
	}

	protected WebListener createWebListener() throws WebEngineException {
		// The listener gets the engine's work directory, trace and the properties stored under
		// this application's name.
		return new DMZListener (engine.getEnvironment().getWorkDir(), engine.getEnvironment().getTrace(), engine.getAppProps(getAppName()));
	}
	
	protected IAuthenticator createAuthenticator(IConfigInstance config) throws WebEngineException{
		// Returning null means this application supplies no authenticator.
		return null;
	}
	
	protected void evalGet(WebRequest request) throws Exception {
		super.evalGet(request);
	}

	protected void evalPost(WebRequest request) throws Exception {
		// POST bodies skip AppBase's handling and go straight to the listener.
		listener.getData(request);
	}

	public void onTerminate() {
	}
}
