/*
 * Contract for the object that lists and resolves the children of a VFS entry. list returns the
 * children under a parent at a level. getFile resolves one child, either by name or by raw
 * directory entry, and takes a create flag. newFile turns an existing file or a path into an entry
 * under a parent.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

public interface IListHandler {

	public abstract IEntry[] list(int level, IEntry parent, IVFSBuilder vfs) throws VFSException, EntryNotFoundException;

	public abstract IEntry getFile(String entryName, int level,
			IEntry parent, boolean create, IVFSBuilder vfs) throws VFSException, EntryNotFoundException;

	public abstract IEntry newFile(IFile file, IEntry parent,
			IVFSBuilder vfs) throws VFSException;

	public abstract IEntry newFile(String path, IEntry parent,
			IVFSBuilder vfs) throws VFSException;

	public abstract String getName();

	public abstract IEntry getFile(IDirEntry dirEntry, int level,
			IEntry parent, boolean create, IVFSBuilder vfs)
			throws VFSException, EntryNotFoundException;

}
