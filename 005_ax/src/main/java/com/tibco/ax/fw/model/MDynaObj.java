/*
 * A runtime object of a model type whose property values and association instances live in two
 * maps keyed by names taken from its MUserDefined type. iniz seeds those maps: every property name
 * becomes a key, with only the oid given a value, and each association of the type gets an
 * instance owned by this object. Writes pass through setPropertyValue, which coerces values to the
 * property's declared data type; setValueByName also logs the change to the bound session's UAC
 * logger and marks the object modified. The flags for new, modified, locked, delete and loading
 * are changed by lock/unlock, the load and save hooks, undo, subsume and clone. The session
 * binding is transient, and the parent is resolved lazily from ownerOid.
 */
package com.tibco.ax.fw.model;

import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class MDynaObj implements Serializable, MConsts
{
	private static final long serialVersionUID = 3772034152560885881L;

	protected boolean m_uacReadChecked = false; 
	
	/**
	 * The type is resolved first. setParent then binds this object to the parent's session, so the
	 * later nid write through setValueByName is logged under that session and marks the object
	 * modified.
	 */
	public MDynaObj(MDynaObj parent, String qMoniker, String alias) {
		this(qMoniker);
		setParent(parent);
		setValueByName("nid", alias);
	}

	public MDynaObj(String qMoniker, String alias) {
		this(null, qMoniker, alias);
	}
	
	public MDynaObj(String qMoniker)
	{
		// MModel.dft() returns null until one of the MModel.realize methods has run, so this
		// constructor needs the model to be realized first.
		iniz(MModel.dft().getTypeByName(qMoniker));		
	}
	
	protected MDynaObj(MUserDefined ud)
	{
		iniz(ud);
	}
	
	/**
	 * Leaves m_type null; bind(MUserDefined) initializes it later, and only while it is still
	 * null.
	 */
	protected MDynaObj() 
	{ 
	}

	public MUserDefined getType()
	{
		return m_type;
	}

	/**
	 * @return Map of property names and values
	 */
	public Map getPropertyValues()
	{
		// This is a read-only view of the live map, so later writes show through it.
		return UnmodifiableMap.decorate(m_vals);
	}
	
	/**
	 * @return Map of association names and association instances
	 */
	public Map getAssocs()
	{
		return UnmodifiableMap.decorate(m_assocs);
	}
	
	
	//--------------------- Fields ------------------------
	
	public String getOid()
	{
		return getValueAsString("oid");
	}
	
	
	public String getOwnerOid()
	{
		return getValueAsString("ownerOid");
	}
	
	public String getName()
	{
		return getValueAsString("nid");
	}

	public Object getValue(String attr)
	{
		return safeGet(attr);
	}

	public String getValueAsString(String attr)
	{
		return MUtil.safeGetString(safeGet(attr));
	}

	public Date getValueAsDate(String attr)
	{
		return MUtil.safeGetDate(safeGet(attr));
	}

	public int getValueAsInt(String attr)
	{
		return MUtil.safeGetInt(safeGet(attr));
	}
	
	public long getValueAsLong(String attr)
	{
		return MUtil.safeGetLong(safeGet(attr));
	}
	
	public boolean getValueAsBoolean(String attr)
	{
		return MUtil.safeGetBool(safeGet(attr));
	}
	
	public byte[] getValueAsBytes(String attr)
	{
		return MUtil.safeGetBytes(safeGet(attr));
	}
	
	public InputStream getValueAsStream(String attr)
	{
		return MUtil.safeGetStream(safeGet(attr));
	}
	
	/**
	 * for architecture use to initialize values from store
	 * @param data for keys are attribute names
	 */
	public void initFromStore(Map data)
	{
		// Only names already present as properties are read from data. Extra keys in data are
		// ignored and absent keys set the property to null. Nothing is logged and the modified
		// flag is left unchanged.
		Iterator it = m_vals.keySet().iterator();
		Object n;
		while(it.hasNext())
		{
			setPropertyValue((String)(n = it.next()), data.get(n));
		}
	}	

	public void setValueByName(String attr, Object data)
	{
		// The old value is taken before the write so the logger receives both values; nothing is
		// logged or flagged when setPropertyValue reports no change.
		Object oldvalue = m_vals.get(attr);
		
		if (setPropertyValue(attr, data)) {
			// log SetValue activities			
			if (ss() != null)
				ss().getUACLogger().appendLogForSetValue(this, data, attr, oldvalue);

			setModified(true);
		}
	}
	
	public MAssoc rel(String name)
	{
		// Returns null for any name that is not one of the type's associations.
		return (MAssoc)m_assocs.get(name);
	}
	
	//------------------  end fields, start internals ------------------------
	
	protected void iniz(MUserDefined type)
	{
		// Clearing first means re-initializing with another type leaves no property or association
		// names from the old type.
		m_assocs.clear();
		m_vals.clear();
		m_type = type;
		iniz();
	}
	
	private void iniz()
	{
		Object nm;
		Iterator it = m_type.getProperties().keySet().iterator();
		while(it.hasNext())
		{
			Object o = nm = it.next();
			// Every property name is added as a key even when its value is null; initFromStore,
			// reset, subsume and toDetailedString iterate these keys. Only "oid" gets a value, a
			// new oid built from the type name.
			m_vals.put(nm, "oid".equals(o) ? initOID() : null);
		}
		
		MAssociation association;
		it = m_type.getAssociations().values().iterator();
		while(it.hasNext())
		{
			association = (MAssociation)it.next();
			m_assocs.put(association.getName(), association.createInstance(this));
		}
	}
	
	private String initOID()
	{
		return MUtil.newOid(m_type.getName());		
	}
	
	//----------------- lifecycle ---------------------
	
	public void markForDelete(boolean del)
	{
		m_die = del;
	}
	
	public boolean markedDelete()
	{
		return m_die;
	}
	
	//----------------- Object ---------------------
	
	@Override
	public String toString()
	{
		return toDetailedString();
	}
	
	public String toDetailedString()
	{
		StringBuffer buf = StringUtil.sb(512);
		Object nm, val;
		Iterator it;
		
		buf.append("[").append(m_type.getName()).append("]\n")
		   .append("{\n");
		
		it = m_vals.keySet().iterator();
		while(it.hasNext())
		{
			val = m_vals.get(nm = it.next());			
			// Properties come out in HashMap order. Associations are printed as placeholders
			// without their contents.
			buf.append(nm).append("=").append(MiscUtil.nullToNull(val)).append("\n");
		}

		it = m_type.getAssociations().keySet().iterator();
		while(it.hasNext())
		{
			buf.append(it.next()).append("= {...}\n");
		}
		
		return buf.append("}\n").toString();		
	}
	
	public void unlock()
	{
		// After clearing the flag, the session's UAC logger is asked to undo the changes it
		// recorded for this object; an unbound object keeps its changes.
		m_locked = false;

		// undo all modifications of object if unlock is cancelled.		
		if (ss() != null)
			ss().getUACLogger().undo(this);
	}
	
	public void lock()
	{
		m_locked = true;		
	}	
	
	public void rename(String newName)
	{
		// The default onNullName throws. The parent is notified before nid is written, so
		// onNameChange still sees the old name through getName().
		if (StringUtils.isBlank(newName)) onNullName();
		newName = newName.trim();
		
		MDynaObj p = getParent();
		if (p != null) p.onNameChange(this, newName);

		setValueByName("nid", newName);
	}
	
	public boolean isPersistent()
	{
		return !isNew();
	}
	
	public boolean isReadOnly()
	{
		// Persisted objects are read-only unless a locked context is found on the parent chain.
		return !isNew() && !isLocked();
	}

	public boolean isLocked() 
	{
		// walk up the parents to the nearest locked context
		MDynaObj dn = this;
		// The walk stops at the first object, starting with this one, whose type is a context and
		// which is new or locked. Example: a saved, unlocked object under a new context parent
		// moves up one step, finds the parent new, and returns true. If the walk passes the top of
		// the chain, the result is false.
		while (dn != null && !(dn.getType().isContext() && dn._islocked()))
			dn = dn.getParent();
			
		return (dn != null && dn.getType().isContext() ? dn._islocked() : false); 
	}

	public boolean getLocked()
	{
		return m_locked;
	}
	
	private boolean _islocked()
	{
		// New objects count as locked, so a context stays editable until it is saved.
		return isNew() || m_locked;
	}
	
	public void setNew(boolean fresh)
	{
		m_new = fresh;
	}
	
	public boolean isNew()
	{
		return m_new;
	}
		
	public boolean isModified()
	{
		return m_modified;
	}

	public void setModified(boolean modified)
	{
		m_modified = modified;
	}
	
	public MDynaObj getParent()
	{
		// UAC checks are switched off while the owner is looked up, so resolving the parent does
		// not depend on the user's read rights. The finally block switches them back on even if
		// the lookup throws.
		IUserAuthContext uac = (ss() == null) ? null : ((IRepository)ss()).getUAC();
		if (uac != null)
		{
			uac.switchOffUACCheck();
		}
		
		try
		{
			// The owner is cached after the first lookup. An empty ownerOid leaves m_owner null,
			// so the lookup runs again on the next call.
			if (m_owner == null)
			{
				String ooid = getOwnerOid();
				m_owner = StringUtils.isEmpty(ooid) 
						  ? null 
						  : SODataSource.dft().getConnection(m_ss).findObjectByOid(ooid);  
			}
		}
		finally
		{
			if (uac != null)
			{
				uac.switchOnUACCheck();
			}
		}
		
		return m_owner;
	}
	
	public void setParent(MDynaObj par)
	{
		// Binding happens before the ownerOid write so that write is logged under the parent's
		// session; a null parent unbinds this object and clears ownerOid.
		bind(par == null ? null : par.ss());
		m_owner = par;
		setValueByName("ownerOid", par == null ? null : par.getOid());
	}
	
	// **********************************************************************
	//		LifeCycle
	//
	public void onCreate()
	{
		// hook
	}
	
	public void onLoad()
	{
		// hook
	}

	public void beginOnLoad()
	{
		m_loading = true;
	}

	public void endOnLoad()
	{
		// Each completed load takes a fresh instance id. The id is transient, so a deserialized
		// object reads 0 until it is loaded again.
		m_instId = nextInstanceId();
		m_loading = false;
	}
	
	public boolean isOnLoad()
	{
		return m_loading;
	}
	
    public void preSave(SOStore store)
    {
    	// hook
    }

    public void postSave(SOStore store)
    {
        // After a save the object is neither new nor modified, so isReadOnly turns true unless a
        // locked context lies above it.
        m_modified = false;
        m_new = false;
    }
	
	//-----------------------------------------------
	//		binding
	//-----------------------------------------------	
	
	public boolean isBound()
	{
		return m_ss != null;
	}
	
	public boolean isTransient()
	{
		return m_transient;
	}
	
	public void setTransient(boolean transientFlag)
	{
		m_transient = transientFlag;
	}
	
	public SOSession ss()
	{
		return m_ss;
	}

	public void bind(SOSession session)
	{
		m_ss = session;
	}

	//-----------------------------------------------
	//			internal
	//-----------------------------------------------
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality and hash depend only on the oid, so changing the oid of an object held in a
		// hashed collection changes its hash.
		return ObjectUtils.equals(getOid(), MUtil.safeGetOid(obj));
	}
	
	@Override
	public int hashCode()
	{
		return ObjectUtils.hashCode(getOid());
	}
	
	private Object safeGet(String attr)
	{
		return m_vals.get(attr);
	}

	//------------------------protected ----------------------
    
	protected void onNullName() {throw new MException("name cannot be empty");}
	protected void onNameChange(MDynaObj child, String newName) {}	
	
	public void preSaveAssocs(SOStore store)
	{
        // hook
	}
	
	protected void bind(MUserDefined ud)
	{
		// A second call with a different type is ignored once a type is set.
		if (m_type == null)
		{
			iniz(ud);
		}
	}
	
    public boolean setPropertyValue(String attr, Object obj)
    {
        return setPropertyValue(attr, obj, false);
    }
    private boolean setPropertyValue(String attr, Object obj, boolean clone)
    {
        // An unchanged value returns false, so setValueByName neither logs it nor marks the object
        // modified. The byte[] check below catches arrays that differ by reference but are equal
        // by content.
        if (ObjectUtils.equals(m_vals.get(attr), obj)) return false;
        
        // byte[] values are compared by content
        Object old = m_vals.get(attr);
        if (old instanceof byte[] && obj instanceof byte[] && Arrays.equals((byte[])old, (byte[])obj))
        	return false;


        // The property's data type decides the Java class it accepts, and a value of any other
        // class is stored as null rather than rejected. Example: Integer 5 written to a STRING
        // property stores null. An unknown attribute, or a data type with no branch below, ends in
        // the "Bad type" MException.
        MProperty prop = m_type.getPropertyByName(attr);
        MTypeID id = prop == null ? null : prop.getDataType().rtti();
        
        if (MTypeID.BOOL == id) 
		{			
			// Copies are made only when clone is true, on the clone path, so the copy shares no
			// mutable Date or byte[] with its source.
			if (!(obj instanceof Boolean)) obj = null;
			else if (clone) {Boolean b =(Boolean)obj; obj = new Boolean(b.booleanValue());}
		}
		else if (MTypeID.DATETIME == id)
		{
			if (!(obj instanceof Date)) obj = null;
			else if (clone) {Date d = (Date)obj; obj = new Date(d.getTime());}
		}
		else if (MTypeID.DOUBLE == id)
		{
			if (!(obj instanceof Double)) obj = null;
			else if (clone) {Double d = (Double)obj; obj = new Double(d.doubleValue());}
		}
		else if (MTypeID.FLOAT == id)
		{
			if (!(obj instanceof Float)) obj = null;
			else if (clone) {Float f = (Float)obj; obj = new Float(f.floatValue());}
		}					
		else if (MTypeID.INTEGER == id)
		{
			if (!(obj instanceof Integer)) obj = null;
			else if (clone) {Integer n = (Integer)obj; obj = new Integer(n.intValue());}
		}
		else if (MTypeID.LONG == id)
		{
			if (!(obj instanceof Long)) obj = null;
			else if (clone) {Long l = (Long)obj; obj = new Long(l.longValue());}
		}		
		else if (MTypeID.OID == id || MTypeID.STRING == id) 
		{ 
			if (!(obj instanceof String)) obj = null;
			else if (clone) {String s = (String)obj; obj = new String(s);}
		}
		else if (MTypeID.BLOB == id)
		{
			if (!(obj instanceof byte[])) obj = null;
			else if (clone) {byte[] b = (byte[])obj; obj = ArrayUtils.clone(b);}
		}
		else throw new MException("Bad type: " + id);
		
		m_vals.put(attr, obj);
		return true;
	}
	
	//---------------------- use with caution!!! -------------------------
		
	/**
	 * Clears all property values (except the oid) and undoes all associations.
	 * Objects that are not new are then recalibrated with the store.
	 */
	public void undo()
	{
		// reset keeps the oid, nulls every other property and undoes the associations. Persisted
		// objects are then refilled from the store, while new ones stay empty.
		reset();
		if (!isNew()) recalibrateWithStore();
	}
	 
	private void recalibrateWithStore()
	{
		// If no store connection is returned, the object stays reset.
		SOStore store = SODataSource.dft().getConnection(ss());
		if (store != null) store.recalibrate(this);
	}
	
	/**
	 * you'd better know what you're doing.
	 * Property values of this are overwritten with the values of other.
	 * 
	 * This only works on objects of the same MType.
	 * 
	 * other is dropped.
	 * this is marked unmodified and not to be deleted.
	 * 
	 * @param other (it) will be reset
	 */
	public void subsume(MDynaObj other)
	{		
		if (other == null) return;		
		
		// Every property name of this object, the oid included, is copied from other; names
		// missing in other become null. other is then dropped, which clears its maps and unbinds
		// it, so isDead reports true for it.
		Map m = other.m_vals;
		List l = new ArrayList(m_vals.keySet());
		
		Object nm;
		for(int i=0; i<l.size(); i++)
		{
			m_vals.put(nm = l.get(i), m.get(nm));
		}
		
		postSubsume(other);
		
		m_modified = false;
		m_die = false;
		
		other.dropDead();
	}
	
	protected void postSubsume(MDynaObj other)
	{
	}
	
	/*
	 * clears all property values except the oid, then undoes the assocs.
	 */
	protected void reset()
	{
		// The names are copied before the map is cleared so they survive. The oid is saved and put
		// back afterwards.
		List l = new ArrayList(m_vals.keySet());
		Object oid = m_vals.get("oid");
		
		m_vals.clear();
		
		for(int i=0; i<l.size(); i++)
		{
			m_vals.put(l.get(i), null);
		}
		
		m_vals.put("oid", oid);
		resetAssocs();
	}
	
	/**
	 * this iterates over assocs, and calls undoAssoc() on each one
	 */
	protected void resetAssocs()
	{
		Iterator it = m_assocs.values().iterator();
		while(it.hasNext()) undoAssoc((MAssoc)it.next());
	}

	/**
	 * default implementation calls assoc.undo()
	 * @param assoc
	 */
	protected void undoAssoc(MAssoc assoc)
	{
		assoc.undo();
	}
	
	public void dropDead()
	{
		m_assocs.clear();
		m_vals.clear();
		m_ss = null;		
	}
	
	public boolean isDead()
	{
		// dropDead makes both conditions true: no session and a blank oid.
		return ss() == null || StringUtils.isBlank(getOid());
	}
	
	/**
	 * properties have same value (except the oid).
	 * associations are copied.
	 * clazz is set in new.
	 * 
	 * @return New object to be saved
	 */
	@Override
	public Object clone()
	{   
		// note prop clazz is set in new
		MDynaObj cpy = MModel.dft().createInstance(m_type, getValueAsString("clazz"));
		cpy.onCloneSetName(this);
		cpy.bind(m_ss);
		cpy.copyProps(m_vals);
		
		Object nm;
		Iterator it = m_type.getAssociations().keySet().iterator();
		while(it.hasNext())
		{
			nm = (MAssoc)m_assocs.get((it.next()));
			if (nm != null) cpy.copyAssoc((MAssoc)nm);
		}			
		
		cpy.onClone();
		return cpy;	
	}
	
	protected void copyProps(Map srcPropValues)
	{
		Iterator it = m_type.getProperties().keySet().iterator();
		Object nm;
		
		while(it.hasNext())
		{
			if ("oid".equals(nm = it.next())) continue;
			onCloneOneProp((String)nm, srcPropValues.get(nm));
		}		
	}
	
	protected void onCloneOneProp(String prop, Object value)
	{
		setPropertyValue(prop, value, true);
	}

	
	protected void onClone()
	{
		// hook
		;
	}
	
	protected void onCloneSetName(MDynaObj src)
	{
		setPropertyValue("nid", src == null ? "" : src.getName());		
	}
	
	protected void copyAssoc(MAssoc src)
	{
		// When no association of this object matches the source ID, nothing is copied.
		MAssoc des = (MAssoc)m_assocs.get(src == null ? "" : src.getID());
		if (des != null) des.copy(src);
	}


	
	//---------------------- fields -------------------------
	
	protected MUserDefined m_type;
	protected MDynaObj m_owner;
	protected boolean m_modified = false;
	protected boolean m_new = true;
	protected boolean m_die;
	protected boolean m_loading;
	protected boolean m_locked;
	protected boolean m_transient;
	/**
	 * Transient, so a deserialized object is unbound and reports isDead until it is bound again.
	 */
	protected transient SOSession m_ss;
	protected Map m_assocs = new HashMap();
	/**
	 * The keys are fixed by iniz; later writes only replace values, apart from clear, reset and
	 * dropDead.
	 */
	protected Map m_vals = new HashMap();
	protected transient long m_instId;

	private static long s_nextId;
    /**
     * Synchronized because the counter is shared by all instances. Example: after Long.MAX_VALUE
     * the increment turns negative and the counter restarts at 1, so an id of 0 can only mean the
     * object was never loaded.
     */
    private synchronized static long nextInstanceId()
    {
        // wraps around to 1 on overflow
        return ++s_nextId < 0 ? (s_nextId = 1) : s_nextId;
    }
	
	public long getInstanceId()
	{
		return m_instId;
	}
	
	
	/**
	 * @param checked whether reads of this object have been UAC checked
	 */
	public void setUACReadChecked(boolean checked)
	{
		m_uacReadChecked = checked;
	}
	
	/**
	 * @see #setUACReadChecked(boolean)
	 * @return whether reads of this object have been UAC checked
	 */
	public boolean isUACReadChecked()
	{
		return m_uacReadChecked;
	}
}
