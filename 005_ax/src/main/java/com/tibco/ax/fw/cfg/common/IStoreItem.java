/*
 * Declares a persistent configuration item. It has a repository path, its owning store and
 * container, identity, an editable display name and description, a String keyed value map, rename
 * and undo, and an XML round trip through DOM export and StAX import.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public interface IStoreItem {
	public String getRepositoryPath();
	public boolean isPersistent();
	public boolean isReadOnly();
	public IStore getItemStore();
	public IStoreItem getContainer();
	public String getDisplayName();
	public void setDisplayName(String newValue);
	public String getName();
	public String getOidAsString();
	public String getDescription();
	public void setDescription(String newValue);
	public Date getLastModified();
	public void rename(String newValue);
	public void setValue(String key, Object value);
	public Object getValue(String key);
	public String toDetailedString();
	public void undo();
	/**
	 * The three export overloads take nothing, a parent Element, or a node with an XDesc, and each
	 * throws B2BException.
	 */
	public Element exp() throws B2BException;
	public Element exp(Element parent) throws B2BException;
	public Element exp(Element node, XDesc desc) throws B2BException;
	
	/**
	 * Import returns void, so what it reads is applied to this item or elsewhere, not handed back
	 * to the caller.
	 */
	public void imp(XMLStreamReader reader, IDesc desc) throws B2BException;
}
