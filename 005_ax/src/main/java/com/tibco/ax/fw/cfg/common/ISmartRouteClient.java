/*
 * Adds to the routing table an edit, release, dispose and undo cycle with an isEdited query, an
 * int update time and an int constant, plus XML export to a DOM Element and import from a StAX
 * reader.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public interface ISmartRouteClient extends ISmartRouteBase {
	
	public static final int DEFAULT_POLL = 60;
	
	public void edit();
	
	public void release();
	
	public void dispose();
	
	public boolean isEdited();
	
	public void undo();
	
	public int getUpdateTime();
	
	public void setUpdateTime(int time);
	
	public Element exp(Element theElement, XDesc theDesc) throws B2BException;
	public Element imp(
			XMLStreamReader reader, IDesc desc) throws B2BException;
	

}
