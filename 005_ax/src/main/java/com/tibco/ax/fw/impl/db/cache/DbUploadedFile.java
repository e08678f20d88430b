/*
 * Extends the LRU store cache for uploaded files with a second index by guid, updated alongside
 * the parent on load, on delete-lock and on flush. getOne tries the parent's lookup first and
 * falls back to the guid given in the first selector.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DbUploadedFile extends DbLRUCache
{
	@Override
	protected MUserDefined ud()
	{
		return MModel.dft().getTypeByName(CID);
	}
	
	public DbUploadedFile(DbStore store)
	{
		super(store, 256);
	}
	
	public void onLoad(OmStoreItem i)
	{
		super.onLoad(i);
		if(i != null)
		{
			// m_guids keeps at most as many entries as the LRU cache, dropping the least recently used.
			m_guids.put(i.getValueAsString("guid"), i);
		}
	}

	public void onLock(OmStoreItem i)
	{
		super.onLock(i);
		if(i != null && i.markedDelete())
		{
			m_guids.remove(i.getValueAsString("guid"));
		}
	}
	
	public void flush()
	{
		super.flush();
		m_guids.clear();
	}
	
	/**
	 * The guid index is consulted only when the parent finds nothing and the selector carries a
	 * non-empty guid.
	 */
	public OmStoreItem getOne(QSelect c)
	{
		OmStoreItem om = super.getOne(c);
		if(om != null) return om;

		QSelector sel = c.first();		
		if(sel != null)
		{
			String guid = (String) sel.getValue("guid");
			if(StringUtils.isNotEmpty(guid))
			{
				om = (OmStoreItem) m_guids.get(guid);
			}
		}
		return om;
	}

    public static final String CID = OmUploadedFile.getGlobalMoniker();
    /**
     * With access order set to true, each get moves an entry to the end; removeEldestEntry runs
     * after every put, so the 257th distinct guid evicts the least recently touched one.
     */
    private Map m_guids = new LinkedHashMap(16, 0.75f, true)
    {
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            return size() > 256;
        }
    };
}
