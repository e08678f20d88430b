package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Entry used in composed VFS builder. This type of entry have a sub level to
 * indicate which part of name it is in,e.g subLevel 1 means this part of name
 * is the second one. The name of the entry in composed VFS builder indicate the
 * sequence of entry when travel up to parent.e.g subfolder2 under subfolder 1
 * under foler1, so its name is folder1/subfolder1/subfolder2. But these is also
 * a choice to use "subfolder2" as its name and usd subLevel to show it is in
 * second part of full name.
 * 
 * 
 */
public class ComposedEntry extends EntryImp {
	/**
	 * Zero-based index into the slash-separated parts of mFullName.
	 */
	private int mSubLevel;
	private String mFullName;

	public ComposedEntry(int subLevel, String fullName, IDirEntry entry,
			IEntry parent, IVFSBuilder vfs) throws VFSException {
		super(entry, parent, vfs);
		mSubLevel = subLevel;
		mFullName = fullName;
	}

	/**
	 * return the sublevel of entry
	 * 
	 * @return the sublevel of entry
	 */
	public int getSubLevel() {
		return mSubLevel;
	}

	/**
	 * 
	 * the entry in composed vfs can be composed with several names,
	 * andsubLevel is used to show which part it is in the full name.e.g when
	 * the full name is A/B/C, one entry that with name B can indicate it is the
	 * second one in A/B/C. get whether the given name can be a part of this
	 * full name of this entry.the given name can only be partial or full name
	 * of this full name. For example, the given name can be "A", or "A/B" if
	 * the full name of the entry is "A/B/C",while can't be "A/C","A/X","A/B/C/D"
	 * 
	 * @param pathElement
	 *            The given name
	 * @return ture if the given name can be a part of this entry,otherwiese
	 *         return false.
	 */
	public boolean asPartInPath(String pathElement) {

		// Without split composed paths, the inherited name match applies. With them, the given
		// name must match the full name part by part from the start.
		if (!mVFS.isComposedPathSplited())
			return super.asPartInPath(pathElement);
		String[] opNameElements = mFullName.split("/");
		String[] pathElements = pathElement.split("/");
		if (pathElements.length > opNameElements.length)
			return false;
		for (int i = 0; i < pathElements.length; i++) {
			if (!opNameElements[i].equals(pathElements[i]))
				return false;
		}
		return true;
	}


	/**
	 * @return the full name.
	 */
	public String getFullName() {
		return mFullName;
	}

	@Override
	/**
	 * 
	 * get the name of this entry, when composed Path segment is splited into sub level, 
	 * only the name from operation list to current level should be used, if it is not the last level of the full name.
	 */
	public String getName() throws VFSException {

		// The number of parts comes from the ENABLEPROTOCOL segment's handler. If that lookup
		// fails, the error is passed on to the caller.
		IPathSegment pathSegment = mVFS
				.getPathSegmentByName("ENABLEPROTOCOL");
		int numofParts = 1;
		try {
			numofParts = pathSegment.getPathSegmentHandler().getNumberofParts(
					getParentEntryByName("ENABLEPROTOCOL"));
		} catch (EntryNotFoundException e) {
			
			VFSException ex = new VFSException(
					"cannot look up ENABLEPROTOCOL entry: " + e.getMessage());
			ex.initCause(e);
			throw ex;
		} catch (VFSException e) {
			
			throw e;
		}
		
		// Full name "A/B/C" with three parts: sub level 0 gives "A" and 1 gives "A/B", since
		// ordinalIndexOf finds the first or second slash. Sub level 2 gives "A/B/C", and any
		// higher level throws.
		if (mSubLevel < numofParts - 1) {
			return mFullName.substring(0, StringUtils.ordinalIndexOf(
					mFullName, "/", mSubLevel + 1));
		} else if (mSubLevel == numofParts - 1) {
			return mFullName;
		} else
			throw new VFSException(
					"subLevel have exceed the total number of part "
							+ numofParts);
	}

	/**
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry#list(int)
	 */
	public IEntry[] list(int subLevel) throws VFSException,
			EntryNotFoundException {
		// On the last sub level this lists real children; otherwise it asks the parent for the
		// entries at the next sub level under this one. Lookup errors propagate here too.
		IPathSegment pathSegment = mVFS
				.getPathSegmentByName("ENABLEPROTOCOL");
		int numofParts = pathSegment.getPathSegmentHandler().getNumberofParts(
				getParentEntryByName("ENABLEPROTOCOL"));
		if (mSubLevel == numofParts - 1) {
			return super.list(0);
		} else
			return getParent().list(mSubLevel + 1, this);
	}
}
