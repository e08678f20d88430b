package com.tibco.ax.fw.model;

import com.tibco.ax.fw.xml5.XmlParserMiscUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;

/**
 * This class represents a modeled index and seeds into a running instance
 * of the model. The index definition is typically used to define a constraint
 * mechanism on a per-class basis: no two instances can have the same indexed value.
 * It could also be used to tune a query listing.
 */
public class MCacheIndex implements MConsts, Serializable
{
	private static final long serialVersionUID = 6907062695142375858L;
	private MCacheIndex configureFromModel(
	  String name, String keys, boolean pwc)
	{
		this.m_pwc = pwc;
		this.m_id = name;
		// Keys are split on whitespace. Null or blank input gives no keys, and repeated keys
		// collapse to one. Only the key names matter; values stay null.
		String[] ks = StringUtils.split(keys);
		for(int i = 0; ks != null && i<ks.length; i++)
			this.m_keys.put(ks[i],null);
		return this;
	}
	
	/**
	 * Returns the prefixWithClass flag.
	 */
	public boolean prefixWithClass()
	{ 
		return this.m_pwc;
	}
	
	/**
	 * Returns the identifier of the index.
	 */
	public String getName()
	{
		return this.m_id;
	}
	
	/**
	 * Gets the collection of key-value contained in
	 * the index.
	 */
	public Map getKeys()
	{
		// Read-only view of the key names.
		return UnmodifiableMap.decorate(m_keys);
	}
	
	private MCacheIndex() {}
	
	public static class OCF implements ObjectCreationFactory
	{
		public Object createObject(Attributes atts) throws Exception
		{
	 		Map m = XmlParserMiscUtil.attributesToMap(atts);
	    String[] s =
	    {
	    	(String)m.get("name"),
	    	(String)m.get("keys"),
	    	(String)m.get("classPrefix"),
	    };
	    // A missing or empty classPrefix means true. Any value other than "true" (any case) means
	    // false.
	    if(StringUtils.isEmpty(s[2])) // default this is true
	    	s[2] = "true";
	    
	    return new MCacheIndex().configureFromModel(
	    	s[0], s[1], Boolean.valueOf(s[2]).booleanValue()
	  	);
	  }
	
		public Digester getDigester() {return null;}
		public void setDigester(Digester digester) {}
  }
	private Map m_keys = new HashMap();
	private String m_id;
	private boolean m_pwc = true;
}
