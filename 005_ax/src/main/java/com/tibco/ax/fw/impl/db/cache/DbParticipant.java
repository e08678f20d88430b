/*
 * LRU cache of up to 1000 participants that also keeps name-keyed maps split by category. Partners
 * go in one map and hosts in the other. Both maps are filled on load and emptied on flush, and a
 * participant's entry is removed when it is locked with a deletion mark.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.impl.db.DbStore;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;

import java.util.HashMap;
import java.util.Map;

public class DbParticipant extends DbLRUCache
{
	public DbParticipant(DbStore store) 
	{
		super(store, 1000);
	}

	public static final String CID = OmParticipant.getGlobalMoniker();

	@Override
	protected MUserDefined ud() {
		return MModel.dft().getTypeByName(CID);
	}
	
	public void flush()
	{
		super.flush();
		m_hs.clear();
		m_ps.clear();
	}

	public void onLoad(OmStoreItem i)
	{
		super.onLoad(i);
		//by type (name)
		if(i != null)
		{
			String t = i.getValueAsString("category");
			String n = i.getName();
			// The category string is parsed and compared by identity. Participants of any other
			// category go in neither map.
			if(BCParticipantCategory.PARTNER == BCParticipantCategory.fromString(t))
			{
				m_ps.put(n, i);
			}
			else if(BCParticipantCategory.HOST == BCParticipantCategory.fromString(t))
			{
				m_hs.put(n, i);
			}
		}
	}
	
	public void onLock(OmStoreItem i)
	{
		super.onLock(i);
		//by type(name)
		if(i != null)
		{
			// The base class has already cleared the shared maps; here only the category map is
			// updated, and only for deletions.
			if (i.markedDelete()) {
				String t = i.getValueAsString("category");
				String n = i.getName();
				if(BCParticipantCategory.PARTNER == BCParticipantCategory.fromString(t))
				{
					m_ps.remove(n);
				}
				else if(BCParticipantCategory.HOST == BCParticipantCategory.fromString(t))
				{
					m_hs.remove(n);
				}
			}
		}
	}

	private Map m_hs = new HashMap();
	private Map m_ps = new HashMap();
	private OmStoreItem m_dh = null;
}
