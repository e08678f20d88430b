/*
 * Path-segment handler that gives every parent entry a fixed split of three parts, never hides a
 * part, and returns null as the shown name for every part.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

public class EZCommPathSegmentHandler implements IPathSegmentHandler, IConstants {
	private IRepository mRepo;

	public EZCommPathSegmentHandler() throws VFSException {

	}

	@Override
	public int getNumberofParts(IEntry parentEntry) {
		// parentEntry is not consulted, so every entry gets the same count of three.
		return 3;
	}

	// should return true if the file name is in the list
	@Override
	public boolean isHiden(String partName, IEntry parentEntry,
			IVFSBuilder vfs) throws VFSException {
		return false;
	}

	@Override
	public String getShownName(String partName, int level)
			throws VFSException {
		return null;
	}

}
