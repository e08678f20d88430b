package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

/**
 * Base list handler that refuses every lookup and creation. Subclasses override only the
 * operations they support, and the name is fixed at construction.
 */
public abstract class AbstractListHandler implements IListHandler,IConstants {
	private String mName;
	public AbstractListHandler(String name) {
		mName = name;
	}
	/**
	 * Default implementation of abstract method in IListHandler.
	 */
	public IEntry getFile(String path, int subLevel, IEntry parentEntry, boolean attributesOnly, IVFSBuilder vfs) throws VFSException, EntryNotFoundException {
		throw new VFSException("get File not support");
	}
	
	/**
	 * Default implementation of abstract method in IListHandler.
	 */
	public IEntry getFile(IDirEntry entry, int currentSubLevel, IEntry parentEntry, boolean attributesOnly, IVFSBuilder vfs) throws VFSException, EntryNotFoundException {
		// Delegates by the entry's name, so a subclass that overrides only the String form also
		// serves this one.
		return getFile(entry.getName(), currentSubLevel, parentEntry, attributesOnly, vfs);
	}
	
	/**
	 * Default implementation of abstract method in IListHandler.
	 */
	public IEntry newFile(IFile file, IEntry parentEntry, IVFSBuilder vfs) throws VFSException {
		// Both newFile forms refuse unless overridden, even when the parent is writable.
		throw new VFSException("new File not support");
	}
	
	/**
	 * Default implementation of abstract method in IListHandler.
	 */
	public IEntry newFile(String name, IEntry parentEntry, IVFSBuilder vfs) throws VFSException {
		throw new VFSException("new File not support");
	}
	/**
	 * Get the name of this list handler.
	 */
	public String getName() {
		return mName;
	}
}
