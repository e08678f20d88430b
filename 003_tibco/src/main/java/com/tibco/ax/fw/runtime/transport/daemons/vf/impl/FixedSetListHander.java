/*
 * Keeps an explicitly populated set of child entries keyed by name. list and getFile ignore the
 * level, entry and builder arguments and return null until the first add.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * List hander for fixed length folder.
 * it maintains a list of file objects.
 */
public class FixedSetListHander
	extends AbstractListHandler
{
	/**
	 * Stays null until the first add, which is why the readers return null rather than an empty
	 * result.
	 */
	private Map<String, IEntry> entries;

	public FixedSetListHander(String name)
	{
		super(name);
	}

	public IEntry[] list(int pathSegmentLevel, IEntry entry,IVFSBuilder vfs)
			throws VFSException, EntryNotFoundException
	{
		
		if (entries == null)
			return null;
		
		// Values come out in HashMap order, which is not defined.
		return entries.values().toArray(new IEntry[0]);
	}
	public IEntry getFile(String name, int level, IEntry entry, boolean attributesOnly, IVFSBuilder vfs)
	throws VFSException, EntryNotFoundException
	{
		if (entries == null)
			return null;
		return entries.get(name);
	}
	
	public void add(IEntry e) throws VFSException
	{
		if (entries == null)
		{
			synchronized(this)
			{
				entries = new HashMap<String, IEntry>();
			}
		}
		if (e == null)
		{
			throw new IllegalArgumentException("IEntry can't be set to null");
		}
		// An entry whose name is already present replaces the earlier one.
		entries.put(e.getName(), e);
	}

	public void remove(IEntry e) throws VFSException
	{
		if (entries == null)
			return;
		if (e == null)
		{
			throw new IllegalArgumentException("IEntry can't be set to null");
		}

		entries.remove(e.getName());
	}
}
