/*
 * Adds nothing to WebRequest; gives DMZGateway its own request type built from the servlet
 * request, response and environment.
 */
package com.tibco.ax.fw.webengine.dmz;

import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.WebRequest;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DMZRequest extends WebRequest {

	public DMZRequest(HttpServletRequest request, HttpServletResponse response, AppEnv env) throws IOException {
		super(request, response, env);
	}
}
