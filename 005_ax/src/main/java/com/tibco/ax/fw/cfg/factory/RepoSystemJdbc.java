/*
 * Presents a fixed set of JDBC connection values as a read-only, non-persistent item named
 * "system". The constructor stores the driver, URL, user and password, and the getters return
 * them. The setters, rename, undo and imp ignore their input, and the export methods return null.
 * The optional server info supplies both the container and the item store.
 */
package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.JDBCParams;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

public class RepoSystemJdbc implements IJdbcInfo
{

	public RepoSystemJdbc( IServerInfo si, String driver, String url, String uid, String pwd )
	{
		m_jdbc.driver = driver;
		m_jdbc.url = url;
		m_jdbc.uid = uid;
		m_jdbc.pwd = pwd;
		m_si = si;
	}
	/**
	 * Builds an instance with no server info, so getServerInfo, getItemStore and getContainer
	 * return null.
	 */
	public RepoSystemJdbc(String driver, String url, String uid, String pwd)
	{
		this(null, driver, url, uid, pwd );
	}

	@Override
	public IServerInfo getServerInfo()
	{
		return m_si;
	}

	@Override
	public String getJdbcDriver()
	{
		return m_jdbc.driver;
	}
	/**
	 * Values are fixed at construction; this and the other setters leave them unchanged.
	 */
	@Override
	public void setJdbcDriver(String value)
	{
	}
	@Override
	public String getJdbcUrl() 
	{
		return m_jdbc.url;		
	}
	@Override
	public void setJdbcUrl(String value) 
	{
	}
	@Override
	public String getUsername() {
		return m_jdbc.uid;
	}
	@Override
	public void setUsername(String newName) {}
	@Override
	public String getPasswordAsString() 
	{
		return m_jdbc.pwd;
	}
	@Override
	public void setPassword(String value) {}
	@Override
	public int getMaxConnections() 
	{
		// Returns -1 no matter what is passed to setMaxConnections.
		return -1;
	}
	@Override
	public void setMaxConnections(int value) {}
	@Override
	public String getRepositoryPath() 
	{
		return null;
	}

	@Override
	public boolean isPersistent()
	{
		return false;
	}
	@Override
	public boolean isReadOnly()
	{
		return true;
	}
	@Override
	public IStore getItemStore()
	{
		return m_si == null ? null : m_si.getItemStore();
	}
	@Override
	public IStoreItem getContainer()
	{
		return m_si;
	}
	@Override
	public String getDisplayName()
	{
		return "";
	}
	@Override
	public void setDisplayName(String value)
	{
		
	}
	@Override
	public String getName() 
	{
		return "system";
	}
	@Override
	public String getOidAsString() 
	{
		return null;
	}
	@Override
	public String getDescription() 
	{
		return "internal transient system object";
	}
	@Override
	public void setDescription(String value)
	{
	}
	@Override
	public Date getLastModified() 
	{
		return null;
	}
	@Override
	public void rename(String value) 
	{
	}
	@Override
	public void setValue(String name, Object val)
	{
		
	}
	@Override
	public Object getValue(String name)
	{
		return null;
	}
	@Override
	public String toDetailedString() 
	{
		return getDescription();
	}
	@Override
	public void undo() {}
	@Override
	public Element exp() throws B2BException {
		return null;
	}
	@Override
	public Element exp(Element doc) throws B2BException {
		return null;
	}
	@Override
	public Element exp(Element doc, XDesc formater) throws B2BException {
		return null;
	}
	@Override
	public void imp(XMLStreamReader xReader, IDesc formater) throws B2BException {}
	
	/**
	 * Initialised at declaration, which Java runs before the constructor body, so the constructor
	 * can write into its fields directly.
	 */
	private JDBCParams m_jdbc = new JDBCParams();
	private IServerInfo m_si;
}
