/*
 * Extends DefaultContainer with a synchronized display method for a servlet request and response;
 * its body is empty, so it writes nothing.
 */
package com.tibco.ax.ebxml.admin;

import com.tibco.wfc.DefaultContainer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HelpComponent extends DefaultContainer {
	
	public synchronized void display (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	}

}
