/*
 * Base class for stored configuration objects built on MDynaObj. It enforces naming rules, falls
 * back from display name to name, and creates the last-modified timestamp lazily. The protected
 * seti, geti, addi, deli and related helpers all work through the named relation returned by
 * rel(foa), logging deletions to the UAC logger when a store session exists. A static master flag
 * and key-store helper, set by setMaster, are shared by every item and back ms(). Export and
 * import hooks default to empty or null so subclasses can override them.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCNameException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.model.MDuplicateException;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

abstract public class OmStoreItem extends MDynaObj implements IStoreItem
{
	private static final long serialVersionUID = -8977150659150866465L;
	/**
	 * Static, so one value is shared by every item; volatile so a setMaster call on one thread is
	 * seen by the others.
	 */
	private static transient volatile boolean bMaster;
	private static transient volatile OmKSHelper mKs;
	/**
	 * Only stored and returned by setThief and getThief.
	 */
	private Object m_stolenBy;
	/**
	 * Wall-clock milliseconds of the last markLMTS call; stays 0 until it is called, which
	 * calcLMTS treats as nothing elapsed.
	 */
	private long m_lmts;

	protected OmStoreItem(OmStoreItem parent, String qMoniker, String alias)
	{
		super(parent, qMoniker, alias);
	}

	protected OmStoreItem(String qMoniker, String alias)
	{
		super(qMoniker, alias);
	}

	protected OmStoreItem(String qMoniker)
	{
		super(qMoniker);
	}

	abstract protected String getMoniker();

	// IStoreItem

	public void setName(String alias)
	{
		// onNullName throws BCNameException, so a null or blank alias never reaches trim below.
		if (StringUtils.isBlank(alias)) onNullName();

		alias = alias.trim();
		// "Unnamed" in any letter case is rejected just as a blank name is.
		if ("Unnamed".equalsIgnoreCase(alias)) onNullName();
		setValue("nid", alias);
	}

	public String getRepositoryPath()
	{
		return "tibcobc://" + getOid();
	}

	public void onNameChange(MDynaObj item, String alias)
	{
		if (item == null) return;
		String assocID = item.getValueAsString("assocID");
		// An item without an assocID, or whose id matches no association, is not renamed anywhere.
		MAssoc assoc = StringUtils.isEmpty(assocID) 
			? null
			: (MAssoc) getAssocs().get(assocID);
		if (assoc != null)
		{
			assoc.renameItem(item, alias);
		}
	}

	public IStoreItem getContainer()
	{
		return (IStoreItem)getParent();
	}

	public String getDisplayName()
	{
		String s = getValueAsString("displayName");
		return StringUtils.isEmpty(s) ? getName() : s;
	}
	
	public void setDisplayName(String name)
	{
		setValue("displayName", name);
	}

	public String getOidAsString()
	{
		return getValueAsString("oid");
	}
    
	public String getDescription()
	{
		return getValueAsString("desc");
	}

	public void setDescription(String desc)
	{
		setValue("desc", desc);
	}

	public java.util.Date getLastModified() 
	{
		Date d = getValueAsDate("ts");
		if (d == null)
		{
			// The first call on an item with no timestamp stores the current time, so later calls
			// return that same date.
			setValue("ts", d = new Date());
		}

		return d;
	}
    
    public IStore getItemStore() 
    {
    	return (IStore)SODataSource.dft().getConnection(ss());
    }

	public String toXml()
	{
		return "";
	}

	public void fromXml(String xmlFragment)
	{
	}

	// IDynaObj
	public void setValue(String attrName, Object attrValue)
	{
		setValueByName(attrName, attrValue);
	}

	public String toString()
	{
		return getRepositoryPath();
	}

	// helper for subclasses
	protected void seti(String foa, IStoreItem value)
	{
		rel(foa).setItem((MDynaObj)value);
	}

	protected MDynaObj geti(String foa)
	{
		return geti(foa, true);
	}

	protected MDynaObj geti(String foa, boolean sync)
	{
		return rel(foa).getItem(sync);
	}

	protected MDynaObj geti(String foa, String alias)
	{
		return geti(foa, alias, true);
	}

	protected MDynaObj geti(String foa, String alias, boolean sync)
	{
		return rel(foa).getItemByName(alias, sync);
	}

	protected void deli(String foa, String alias)
	{
		// The deletion is logged before the item is removed, and only when a store session exists.
		if (ss() != null)
			ss().getUACLogger().appendLogForDel(this, foa, alias);
		rel(foa).removeItemByName(alias);
	}

	protected Map getItems(String foa)
	{
		return rel(foa).getItems();
	}

	protected void delItems(String foa)
	{
		if (ss() != null)
			ss().getUACLogger().appendLogForDel(this, foa, "");
		// An empty alias is logged because every item in the relation is removed.
		rel(foa).removeAll();
	}

	protected MDynaObj addi(String foa, String alias)
	{
		try
		{
			return rel(foa).addItem(alias);
		}
		catch (MDuplicateException e)
		{
			// A duplicate name surfaces as BCNameUsedException carrying the requested alias.
			throw new BCNameUsedException(alias);
		}
	}

	protected MDynaObj addi(String foa, MDynaObj item)
	{
		try
		{
			// A null item returns null without touching the relation.
			return item == null ? null : rel(foa).addItem(item);
		}
		catch (MDuplicateException e)
		{
			throw new BCNameUsedException(item.getName());
		}
	}

	@Override
	protected void onNullName()
	{
		throw new BCNameException();
	}

	protected void onPropertyJavaConstant(OmStoreItem jc)
	{
	}

	public void calcLMTS()
	{
		// refresh timestamp of config with time elapsed since last save/load
		long now = System.currentTimeMillis();
		Date d = getLastModified();
		long t = d.getTime();

		long diff = 0;
		if (m_lmts > 0) diff = now - m_lmts;
		// If the clock went backwards since markLMTS, a fixed 60 ms is added instead. Example: ts
		// 10:00:00, markLMTS, then calcLMTS 5000 ms later stores 10:00:05; with m_lmts still 0 the
		// timestamp stays unchanged.
		if (diff < 0) diff = 60;
		setPropertyValue("ts", new Date(t + diff));
	}
	
	public void markLMTS()
	{
		m_lmts = System.currentTimeMillis();
	}
	
	public void preSaveAssocs(SOStore ss)
	{
		
	}
	
	public void onAddCredential(OmKeyStoreItem k)
	{
	}
	
	public void onAddFile(OmUploadedFile f)
	{
	}
	
	public void undo() 
	{
		// The superclass undo runs only for persisted items, but associations are reset in every
		// case.
		if (isPersistent()) super.undo();
		resetAssocs();
        if (ss() != null)
        	ss().getUACLogger().undo(this);
	}
	
	public void setThief(Object thief)
	{
		m_stolenBy = thief;
	}
	
	public Object getThief()
	{
		return m_stolenBy;
	}
	
	public Element exp()
		throws B2BException
	{
		// Both shorter overloads end in exp(root, xd) with null filled in; this base version
		// returns null until a subclass overrides it.
		return exp(null);
	}
	
	public Element exp(Element root)
		throws B2BException
	{
		return exp(root, null);
	}
	
	public Element exp(Element root, XDesc xd)
		throws B2BException
	{
		return null;
	}
	
	public void imp(XMLStreamReader xsr, IDesc id)
		throws B2BException
	{
	}
	
	protected Element getImportRoot(XMLStreamReader xsr, String rootname)
		throws B2BException
	{
		return Utils.getImportRoot(xsr, rootname, false);
	}
	
	protected Element getImportRoot(XMLStreamReader xsr, String rootname, boolean strict)
		throws B2BException
	{
		return Utils.getImportRoot(xsr, rootname, strict);
	}

	// advances the reader to the end tag of the given element
	protected void closeCheck(XMLStreamReader xsr, Element ele)
	{
		if(ele == null)
		{
			return;
		}
		try
		{
	        while(true) 
	        {
	            // Stops at the first end tag whose local name equals the element's node name; any
	            // exception from nextTag, such as reaching non-whitespace text, ends the loop
	            // silently.
	            if((xsr.isEndElement() &&
	            		ele.getNodeName().equals(xsr.getLocalName())))
	            {
	                return;
	            }
	            xsr.nextTag();
	        }   
		} 
		catch(Exception ex) {};
	}

	protected Element getExportRoot(Element root, String rootname)
		throws B2BException
	{
		return Utils.getExportRoot(root, rootname);
	}

	protected static void setMaster(boolean v, IKeyStore ks)
	{
		bMaster = v;
		// The cast requires the key store to be an OmKSHelper; the value becomes visible to every
		// item through ms().
		mKs = (OmKSHelper)ks;
	}
	
	protected boolean isMaster()
	{
		return bMaster;
	}
	
	protected byte[] ms()
	{
		// Null until setMaster has been given a key store.
		return (mKs == null) ? null : mKs.ms();
	}
}
