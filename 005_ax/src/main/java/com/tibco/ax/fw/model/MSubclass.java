package com.tibco.ax.fw.model;

import com.tibco.ax.fw.xml5.XmlParserMiscUtil;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Holds one subclass key and its proxy moniker, read from XML; MProperty registers it under the
 * key.
 */
public class MSubclass implements MConsts, Serializable {

	private static final long serialVersionUID = 4704110113140251983L;

	public String getKey() {
		return m_key;
	}
	
	public String getProxyMoniker() {
		return m_pxy;
	}
	
	private MSubclass configureFromModel(String key, String pxy)	{
    	m_key = key;
    	m_pxy = pxy;
    	return this;
	}
	
	/**
	 * The constructor is private, so instances come only from OCF.
	 */
	private MSubclass() { }
	
	/**
	 * The Class OCF.
	 */
	public static class OCF implements ObjectCreationFactory {
	    /**
    	 * Creates the object.
    	 *
    	 * @param atts the atts
    	 * @return the object
    	 * @throws Exception the exception
    	 */
    	public Object createObject(final Attributes atts) throws Exception {
    		final Map attrMap = XmlParserMiscUtil.attributesToMap(atts);
    		String[] fields = new String[] {
    			(String)attrMap.get("key"),
    			(String)attrMap.get("proxy"),
    		};
        	// A missing key or proxy attribute is kept as null. A null key still registers in
        	// MProperty's HashMap.
        	return new MSubclass().configureFromModel(fields[0], fields[1]);
    	}
    	
	    /**
    	 * Gets the digester.
    	 *
    	 * @return the digester
    	 */
    	public Digester getDigester() { return null; }
    	
	    /**
    	 * Sets the digester.
    	 *
    	 * @param digester the new digester
    	 */
    	public void setDigester(Digester digester) {}
	}
	
	private String m_key, m_pxy;
}
