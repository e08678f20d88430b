package com.tibco.ax.fw.webengine.ddtp;

import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.WebRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Behaves exactly as WebRequest. DDTPServer.createWebRequest builds one of these for each servlet
 * call.
 */
public class DDTPRequest extends WebRequest {

	/**
	 * @param req : an HTTP servlet request
	 * @param resp : A HTTP servlet response
	 * @param env : an application environment
	 * @throws IOException in case of any I/O error
	 */
	public DDTPRequest(HttpServletRequest req, 
					   HttpServletResponse resp, 
					   AppEnv env) 
		throws IOException 
	{
		super(req, resp, env);
	}

}
