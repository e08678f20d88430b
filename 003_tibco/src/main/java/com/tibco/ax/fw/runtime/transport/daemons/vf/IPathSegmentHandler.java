package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

public interface IPathSegmentHandler {

	/**
	 * This method is used to get the splitted parts number for a PathSegment.
	 * 
	 * @param parentEntry
	 * @return
	 * @throws VFSException
	 */
	public abstract int getNumberofParts(IEntry parentEntry)
			throws VFSException;

	/**
	 * this method should return true if the file in the list.
	 * 
	 * @param partName
	 * @param parentEntry
	 * @param vfs
	 * @return
	 * @throws VFSException
	 * @throws EntryNotFoundException
	 */
	public abstract boolean isHiden(String partName, IEntry parentEntry,
			IVFSBuilder vfs) throws VFSException, EntryNotFoundException;

	/**
	 * This method is used to return the real name that should be shown in the
	 * directory.
	 * 
	 * @param partName
	 * @param subLevel
	 * 
	 * @return
	 * @throws VFSException
	 */
	public abstract String getShownName(String partName, int subLevel)
			throws VFSException;

}
