package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

public interface IEntry {

	public abstract String getName() throws VFSException;

	/**
	 * Whether this entry stands for a directory.
	 * 
	 * @return <code>true</code> if this entry refers to a directory.
	 */
	public abstract boolean isDir();

	public abstract boolean asPartInPath(String path);

	public abstract String getAbsolutePath() throws EntryNotFoundException,
			VFSException;

	/**
	 * Delete this entry. Which means in correspondence files, this method needs
	 * to delete the files, and in dir, it has to traverse all sub entries.
	 * 
	 * @return <code>true</code> if this delete operation is done successfully.
	 */
	public abstract boolean delete();

	/**
	 * Whether this entry is writable.
	 * 
	 * @return <code>true</code> if this entry is writable.
	 */
	public abstract boolean isWritable();

	/**
	 * This method is used to obtain the corresponding <code>IDirEntry</code>
	 * for this entry.
	 * 
	 * @return the returned <code>IDirEntry</code>
	 */
	public abstract IDirEntry getRawEntry();

	/**
	 * Return the level of this entry.
	 * 
	 * @return the integer of the level
	 */
	public abstract int getLevel();

	public abstract IListHandler getEntryListHandler();

	public abstract IEntry getParentEntryAtLevel(int level)
			throws EntryNotFoundException;

	/**
	 * Obtain the parent entry.
	 * 
	 * @return the parent
	 */
	public abstract IEntry getParent();

	public abstract IEntry[] list(int level) throws VFSException,
			EntryNotFoundException;

	public abstract int getSubLevel();

	public abstract IEntry getParentEntryByName(String entry)
			throws EntryNotFoundException;

	public abstract String getFullName() throws VFSException;

	public abstract IEntry[] list(int sequenceNumber, IEntry parent)
			throws VFSException, EntryNotFoundException;

	public abstract int getNumofPartInPath();

	public abstract String genEntryNotFoundMessage(String fullName)
			throws EntryNotFoundException, VFSException;

}
