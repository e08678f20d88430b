/*
 * An entry for an operation name that records its sub-level. That sub-level feeds
 * getNumofPartInPath, and matching can compare by "/"-separated prefix instead of whole name.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

public class OperationEntry extends EntryImp
{
	private int mOperationLevel;
	private String mOpName;
	public OperationEntry(
		int operationLevel,
		String opName,
		IDirEntry e,
		IEntry parent,
		IVFSBuilder vfs) throws VFSException
	{
		super(e,parent,vfs);
		this.mOperationLevel = operationLevel;
	    mOpName = opName;
	}
	  /**
	   * Overrides the base value of 0, so each operation entry adds its sub-level to the path-part
	   * count.
	   */
	  public int getSubLevel()
	{
	  return this.mOperationLevel;

	}
	/**
	 * When composed paths are not split, the raw name can hold several "/" parts, and the path
	 * element must match its leading parts. For example, for name "a/b/c", "a/b" matches, while
	 * "a/x" and "a/b/c/d" do not.
	 */
	public boolean asPartInPath(String pathElement)
	{
		if (mVFS.isComposedPathSplited()) 
		{
			return super.asPartInPath(pathElement);
		}

		String[] opNameElements = this.mEntry.getName().split("/");
		String[] pathElements = pathElement.split("/");
		if ( pathElements.length > opNameElements.length)
		{
			return false;
		}
		else
		{
			for ( int i = 0; i < pathElements.length; i++)
			{
				if ( !opNameElements[i].equals(pathElements[i]))
					return false;
			}
			return true;
		}
	}

}
