package com.tibco.ax.fw.model;

import com.tibco.ax.fw.xml5.XmlParserMiscUtil;

import java.io.Serializable;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ObjectCreationFactory;
import org.xml.sax.Attributes;

/**
 * Static model of a relationship between two types. Runtime instances
 * of the relationship are created as {@link MAssoc} objects.
 */ 
public class MAssociation implements MConsts, Serializable
{
  private static final long serialVersionUID = -2708543264810294168L;
  private boolean m_constraint;
	private String m_foreignType;
	private String m_id;
	private String m_assocType;
	private String m_local;
	private String m_foreign;
	private boolean m_cascadeDelete;
  private String m_audit;
	private String m_tip;
	
  public String getName()
  {
  	return m_id;
  }
  
	public MAssoc createInstance(MDynaObj obj)
	{
		return new MAssoc(obj,this);
	}

	/**
	 * Constructs a loose relation that is not attached to
	 * any (base) object yet. Useful in the context of cloning
	 * the state of another MAssoc object.
	 */
	public MAssoc createInstance()
	{
		return new MAssoc(this);
	}
	
	public MTypeID rtti()
	{
		return MPrimitive.createRelation().rtti();
	}
	
	/**
	 * Returns true, if the association will be one to one for the
	 * two entities.
	 */
	public boolean isOneToOne()
	{
		// This match is exact and case-sensitive, but OCF compares the type ignoring case. "O2M"
		// gets the cascade default yet is neither one-to-one nor one-to-many.
		return "o2o".equals(this.m_assocType);
	}

	/**
	 * Returns true, if the association will be one to many relationship
	 * from the first to the second.
	 */
	public boolean isOneToMany()
	{
		return "o2m".equals(this.m_assocType);
	}
	
	/**
	 * Returns true if the association will constrain creation of 'foreign'
	 * keys. This means, that if the relation is active and constrained,
	 * creating a foreign object will fail, if the object were associated.
	 */
	public boolean isConstraint()
	{
		return this.m_constraint;
	}
	
	/**
	 * Returns the local (source) property name. This is the
	 * property that identifies this object in the tuple identifying the relationship
	 * in many-to-any.
	 */
	public String getLProp()
	{
		return this.m_local;
	}
	
	/**
	 * Returns the foreign (target) property name. This is the property that identifies
	 * one of the possible remote entities in a X:Y pairing.
	 */
	public String getFProp()
	{
		return this.m_foreign;
	}
	
  /**
   * Returns the moniker of the second classifier
   */
  public String getMoniker()
  {
    return this.m_foreignType;
  }
  
  /**
   * Returns true, if cascaded deletes are enabled.
   */
  public boolean isCascadeDelete()
  {
    return this.m_cascadeDelete;
  }

  /**
   * Returns true or false.
   */
  public String getAudit()
  {
  	return this.m_audit;
  }
  
  /**
   * Returns the tip text set by the modeler
   */
	public String getTip() 
	{
		return m_tip;
	}
	
  private MAssociation configureFromModel(String name, String mon, String type, String lp, String fp,  boolean casDel, boolean constraint, String audit, String tip)
  {
    this.m_assocType = type;
    this.m_id = name;
    this.m_foreignType = mon;
    this.m_local = lp;
    this.m_foreign = fp;
    this.m_cascadeDelete = casDel;
    this.m_constraint = constraint;
    this.m_audit = audit;
    this.m_tip = tip;
    return this;
  }
  
  private MAssociation()
  {
  }
  
  public static class OCF implements ObjectCreationFactory
  {
		public Object createObject(Attributes atts) throws Exception
		{
	 		Map m = XmlParserMiscUtil.attributesToMap(atts);
	    String[] s =
	    {
	      (String)m.get("javaName"),
	      (String)m.get("moniker"),
	      (String)m.get("type"),
	      (String)m.get("lp"),
	      (String)m.get("fp"),
	      (String)m.get("cascadeDelete"),
	      null,
	      (String)m.get("audit"),
	      (String)m.get("tip"),
	    };
	   	// cascadeDelete defaults to true for o2m and false for o2o. Any other type stays null,
	   	// which Boolean.valueOf reads as false.
	   	if(s[5]==null) {
	   		if("o2m".equalsIgnoreCase(s[2])) s[5] = "true";
	   		if("o2o".equalsIgnoreCase(s[2])) s[5] = "false";
	   	}
  
	 		// constraint defaults to true. Any explicit value other than "true" (any case) gives
	 		// false.
	 		s[6] = (String)m.get("constraint");
	 		if(s[6] == null)
	 		  s[6] = "true";

	 		// audit defaults to the string "true". It is not parsed.
	 		if(s[7] == null)
	 		  s[7] = "true";
			
	  return new MAssociation().configureFromModel(
	  		s[0], s[1], s[2], s[3], s[4], Boolean.valueOf(s[5]).booleanValue(), Boolean.valueOf(s[6]).booleanValue(), s[7], s[8]
	  );
	}
	
	public Digester getDigester()
	{
		// No digester is kept; the setter ignores its argument.
		return null;
	}
	
	public void setDigester(Digester digester)
	{
	}
  }
}
