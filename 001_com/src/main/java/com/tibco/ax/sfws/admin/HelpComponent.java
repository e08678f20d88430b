/*
 * Container component whose synchronized display method writes nothing to the response, so it
 * handles only one request at a time per instance.
 */
package com.tibco.ax.sfws.admin;

import com.tibco.wfc.DefaultContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpComponent extends DefaultContainer {
	
	public HelpComponent() {
		super();
	}
	
	public synchronized void display( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException {
		//currently, do nothing in this component.
	}
}
