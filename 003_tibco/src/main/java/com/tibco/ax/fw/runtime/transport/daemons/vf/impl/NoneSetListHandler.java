/*
 * A list handler for entries without sub-directories. Its list always returns null, not an empty
 * array, so callers must handle null.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

/**
 * List handler used for entry without anysub directory.
 */
public class NoneSetListHandler
	extends AbstractListHandler
{
	public NoneSetListHandler()
	{
		// Leaves the handler without a name.
		this(null);
	}
	public NoneSetListHandler(String name)
	{
		super(name);
	}

	public IEntry[] list(int pathSegmentLevel, IEntry entry,IVFSBuilder vfs)
			throws VFSException, EntryNotFoundException
	{
		return null;
	}

}
