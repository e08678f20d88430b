package com.tibco.ax.fw.model;

import com.tibco.ax.fw.xml5.XmlParserMiscUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * The Class MProperty.
 */
public class MProperty implements MConsts, Serializable {
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3300788921815092946L;

	/**
	 * Instantiates a new property.
	 * @param name the name
	 * @param owner the owner
	 * @param dataType the data type
	 */
	public MProperty(String name, MUserDefined owner, MType dataType) {
		// Fields not passed here keep their defaults: not mandatory, size 0, no column name, and
		// no subclasses.
		m_dt = dataType; m_id = name; m_owner = owner;
	}
	
	/**
	 * Gets the rtti.
	 * @return the rtti
	 */
	public MTypeID rtti() {
		// A property with no data type reports a null type id instead of throwing.
		return ( m_dt == null ? null : m_dt.rtti() );
	}
	
	/**
	 * Gets the name.
	 * @return the name
	 */
	public String getName() { return m_id; }
	
	/**
	 * Checks if is mandatory.
	 * @return true, if is mandatory
	 */
	public boolean isMandatory() { return m_reqd; }
	
	/**
	 * Gets the default value.
	 * @return the default value
	 */
	public Object getDefaultValue() { return null; }
	
	/**
	 * Gets the data type.
	 * @return the data type
	 */
	public MType getDataType() { return m_dt; }
	
	/**
	 * Gets the property of.
	 * @return the property of
	 */
	public MUserDefined getPropertyOf() { return m_owner; }
	
	/**
	 * Gets the audit.
	 * @return the audit
	 */
	public String getAudit() { return m_audit; }
	
	/**
	 * Gets the tip.
	 * @return the tip
	 */
	public String getTip() { return m_tip; }
	
	/**
	 * Sets the owner.
	 * @param owner the new owner
	 */
	public void setOwner(MUserDefined owner) {
		m_owner = owner;
	}
	
	/**
	 * Registers a subclass under its key.
	 * @param ms the subclass
	 */
	public void endOneElement(MSubclass ms) {
		// Subclasses are keyed by getKey(), so a later subclass with the same key replaces the
		// earlier one.
		m_subc.put(ms.getKey(), ms);
	}
	
	/**
	 * Gets the field name.
	 * @return the field name
	 */
	public String getFieldName() { return m_field; }
	
	/**
	 * Gets the size.
	 * @return the size
	 */
	public int getSize() { return m_size; }
	
	/**
	 * Gets the java equivalent.
	 * @return the java equivalent
	 */
	public Object getJavaEquivalent() {
		return ( m_dt == null ? null : m_dt.getJavaEquivalent() );
	}
	
	/**
	 * Gets the inherited from.
	 * @return the inherited from
	 */
	public MUserDefined getInheritedFrom() {
		return m_inheritedFrom;
	}
	
	/**
	 * Sets the inherited from.
	 * @param inheritedFrom the new inherited from
	 */
	public void setInheritedFrom(MUserDefined inheritedFrom) {
		m_inheritedFrom = inheritedFrom;
	}
	
	/**
	 * Checks if is polymorphic.
	 * @return true, if is polymorphic
	 */
	public boolean isPolymorphic() {
		// A property counts as polymorphic only after at least one subclass has been registered
		// through endOneElement.
		return (m_subc.size() > 0);
	}
	
	/**
	 * Gets the subclasses.
	 * @return the subclasses
	 */
	public Map getSubclasses() {
		// This is a read-only view over the live map, so later registrations still show through
		// it.
		return UnmodifiableMap.decorate(m_subc);
	}
	
	/**
	 * Clone.
	 * @param owner the owner
	 * @return the object
	 */
	public Object clone(MUserDefined owner) {
		// The copy shares the subclass map with this property, so registering a subclass on either
		// one affects both. The inherited-from link is not carried over and starts as null.
		MProperty c = new MProperty(this);
		c.setOwner(owner);
		return c;
	}
	
	/**
	 * Instantiates a new property.
	 * @param src the src
	 */
	private MProperty(MProperty src) {
		// The same map instance is shared, not copied.
		m_subc = src.m_subc;
		m_id = src.m_id;
		m_field = src.m_field;
		m_dt = src.m_dt;
		m_reqd = src.m_reqd;
		m_size = src.m_size;
		m_owner = src.m_owner;
		m_audit = src.m_audit;
		m_tip = src.m_tip;
	}
	
	/**
	 * Configure from model.
	 * @param name the name
	 * @param column the column
	 * @param type the type
	 * @param size the size
	 * @param mandatory the mandatory
	 * @param audit the audit
	 * @param tip the tip
	 * @return the MProperty
	 */
	private MProperty configureFromModel(String name, String column, String type, int size, boolean mandatory, String audit, String tip){
    	// The column comes from the "name" attribute and the property name from "javaName", so the
    	// two can differ.
    	m_field = column;
    	m_id = name;
    	// The type name is resolved through MType.fromString.
    	m_dt = MType.fromString(type);
    	m_reqd = mandatory;
    	m_size = size;
    	m_audit = audit;
    	m_tip = tip;
    	
    	return this;
    }
    
    /**
     * The Class OCF.
     */
    public static class OCF implements ObjectCreationFactory {
    	
	    /**
    	 * Creates the object.
    	 * @param atts the atts
    	 * @return the object
    	 * @throws Exception the exception
    	 */
    	public Object createObject(final Attributes atts) throws Exception {
    		final Map attrMap = XmlParserMiscUtil.attributesToMap(atts);
    		String[] fields = new String[] {
    			(String)attrMap.get("javaName"),
    			(String)attrMap.get("name"), 
    			(String)attrMap.get("type"), 
    			(String)attrMap.get("size"), 
    			(String)attrMap.get("required"), 
    			(String)attrMap.get("audit"),
    			null, //tip
    		};
    		// When no audit attribute is given, it defaults to "true".
    		if (fields[5]==null) fields[5] = "true";
    		fields[6] =	(String)attrMap.get("tip");
    		// A missing size becomes 0, and a non-numeric size throws NumberFormatException out of
    		// createObject. Mandatory is true only for "true" in any case; a missing or other
    		// value gives false.
    		MProperty mp = new MProperty().configureFromModel(fields[0], fields[1], fields[2], (fields[3]==null?0:Integer.valueOf(fields[3]).intValue()), Boolean.valueOf(fields[4]).booleanValue(), fields[5], fields[6]);
        	return mp;
	    }
    	
	    /**
    	 * Gets the digester.
    	 * @return the digester
    	 */
    	public Digester getDigester() { return null; }
    	
	    /**
    	 * Sets the digester.
    	 * @param digester the new digester
    	 */
    	public void setDigester(Digester digester) {}
    }
	
	/**
	 * Everything stays unset until configureFromModel fills it.
	 */
	public MProperty() {
	}

	/** The m_subc. */
	private Map m_subc = new HashMap();
	
	/** The m_id. */
	private String      m_id;
	
	/** The m_dt. */
	private MType	    m_dt;
	
	/** The m_owner. */
	private MUserDefined   m_owner;
	
	/** The m_inherited from. */
	private MUserDefined m_inheritedFrom;
	
	/** The m_reqd. */
	private boolean     m_reqd;
	
	/** The m_field. */
	private String      m_field;
	
	/** The m_size. */
	private int		    m_size;
	
	/** The m_audit. */
	private String	    m_audit;
	
	/** The m_tip. */
	private String		m_tip;
}
