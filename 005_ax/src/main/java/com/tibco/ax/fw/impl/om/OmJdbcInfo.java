package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * JDBC connection settings stored as a child of a server-info element. Each value is kept under
 * one of the key constants below.
 */
public class OmJdbcInfo extends OmStoreItem implements IJdbcInfo {

    public static final String MAXCONNS = "maxConns";
    public static final String JURL = "jdbcUrl";
    public static final String JDRIVER = "jdbcDriver";
    public static final String USERNAME  = "username";
    public static final String PASSWORD  = "password";
    public static final String MONIKER = "JdbcInfo";


    /**
     * @return the global moniker for this element
     */    
    public static String getGlobalMoniker() {
        return MONIKER;
    }
    
    /**
     * @return the descriptive name for this config store element
     */
    @Override
    protected String getMoniker() {
        return MONIKER;
    }
    
    /**
     * ctor for creating default object
     */
    public OmJdbcInfo() {
        super(getGlobalMoniker());
    }
        
    /**
     * ctor for loading existing object from store 
     * @param parent reference to parent
     * @param alias alias for the object
     * 
     */
    public OmJdbcInfo(OmServerInfo parent, String alias) {
        super(parent, getGlobalMoniker(), alias);
    }
        
    /**
     * @return the parent server info store element
     */
    public IServerInfo getServerInfo() {
        return (OmServerInfo)getParent();
    }

    /**
     * @return the value for JdbcDriver
     * @see IJdbcInfo#getJdbcDriver()
     */
    public String getJdbcDriver() {
        return getValueAsString(JDRIVER);
    }

    /**
     * @param driver the value for jdbcDriver
     * @see IJdbcInfo#setJdbcDriver(java.lang.String)
     */
    public void setJdbcDriver(String driver) {
        setValue(JDRIVER, driver);
    }

    /**
     * @return the value for Jdbc URL
     * @see IJdbcInfo#getJdbcUrl()
     */
    public String getJdbcUrl() {
        return getValueAsString(JURL);
    }

    /**
     * @param url the value for jdbcUrl
     * @see IJdbcInfo#setJdbcUrl(java.lang.String)
     */    
    public void setJdbcUrl(String url) {
        setValue(JURL, url);
    }

    
    public String getUsername() {
        return getValueAsString(USERNAME);
    }
    
    public void setUsername(String name) {
        setValue(USERNAME, name);
    }    

    /**
     * Cleartext password cache. It is filled on the first getPasswordAsString call and replaced by
     * setPassword. Being transient, it is never serialized.
     */
    private transient String m_pwd;
    
    /**
     * @return the cleartext password 
     */
    @Override
    public String getPasswordAsString() {
        // The decode step must match the encoding used in setPassword. When isMaster() holds, the
        // password is undone with ms(); otherwise decodeSecret is used.
        if (m_pwd == null)
            m_pwd = isMaster() ? 
                    MiscUtil.undoSecret(getPassword(), ms()) : 
                        MiscUtil.decodeSecret(getPassword());
        return m_pwd;
    }
    
    public void setPassword(String pwd) {
        
        // The stored value is always the encoded form. The isMaster() split here mirrors
        // getPasswordAsString, so a set followed by a get returns the same cleartext.
        setValue(PASSWORD, 
                isMaster() ? 
                        MiscUtil.doSecret(pwd, ms()) : 
                            MiscUtil.encodeClearText(pwd));
        m_pwd = pwd;
    }
    
    /**
     * Stores the value unchanged, so the caller must pass a password already in the stored
     * encoding.
     */
    public void setPasswordAsIs(String pwd) {
        setValue(PASSWORD, pwd);
        m_pwd = null;
    }
    
    /**
     * Returns the stored encoded value, not cleartext.
     */
    public String getPassword() {
        return getValueAsString(PASSWORD);
    }

    /**
     * @param max the maximum number of connections
     * @see IJdbcInfo#setMaxConnections(int)
     */
    public void setMaxConnections(int max) {
        setValue(MAXCONNS, new Integer(max));
    }

    /**
     * @return the maximum number of connections
     * @see IJdbcInfo#getMaxConnections()
     */
    public int getMaxConnections() {
        return getValueAsInt(MAXCONNS);
    }

    /**
     * @see OmStoreItem#onCreate()
     */
    @Override
    public void onCreate() {
        // A newly created item starts with a limit of 16 connections.
        setValue(MAXCONNS, new Integer(16)); 
    }

    @Override
    public Element exp(Element element, XDesc descr) throws B2BException {

        Element rootElem = getExportRoot(element, "Jdbc");

        rootElem.setAttribute("_id", getName());
        rootElem.setAttribute("desc", getDescription());
        rootElem.setAttribute(JURL, getJdbcUrl());
        rootElem.setAttribute(JDRIVER, getJdbcDriver());
        rootElem.setAttribute(USERNAME, getUsername());
        // Exports the password in the encoding that imp decodes with decodeSecret.
        rootElem.setAttribute(PASSWORD, isMaster() ?
                MiscUtil.encodeClearText(getPasswordAsString()) : getPassword());
        
        // With a null parent, the element is returned detached and the caller must attach it.
        if (element != null)
            element.appendChild(rootElem);
        
        return rootElem;
        
    }
    
    @Override
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        
        Map<String, Attr> atts = descr.getAttributes();
        // The descriptor must be a Boolean. A null descriptor fails on unboxing. Only new items
        // take the imported attributes; existing items are left unchanged.
        boolean isNew = (Boolean)descr.getDescriptor();
        
        if (isNew) {
            setJdbcDriver(atts.get(JDRIVER).getValue());
            setJdbcUrl(atts.get(JURL).getValue());   
            setUsername(atts.get(USERNAME).getValue());
            // The file value is decoded with decodeSecret and then re-encoded by setPassword using
            // this item's scheme. A missing attribute causes a NullPointerException.
            setPassword(MiscUtil.decodeSecret(atts.get(PASSWORD).getValue()));
       }
    }
}
