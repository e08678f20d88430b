/*
 * Wraps a raw IDirEntry as a node of the virtual file tree and records its parent and depth level.
 * The level selects the path segment whose list handler lists this node's children. Ancestors are
 * found by walking parent links, either to a level or to a segment name. The absolute path is
 * built from the same chain. Write permission is decided from the current VFS user against the
 * owner, group and world attributes.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IAttr;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

import java.util.Date;

public class EntryImp
	implements IEntry, IConstants
{

	protected IDirEntry mEntry;
	protected IVFSBuilder mVFS;
	/**
	 * Depth in the tree: 0 for a node without a parent, otherwise the parent's level plus one.
	 */
	protected int mLevel;
	protected IListHandler mListHandler;

	protected IEntry mParent;

	public EntryImp(IDirEntry entry, IEntry parent, IVFSBuilder vfs) throws VFSException
	{
		mEntry = entry;
		mVFS = vfs;
		mParent = parent;
		// The parent's level must already be final, so parents are wrapped before their children.
		mLevel = parent == null ? 0 : parent.getLevel() + 1;

		AttrImpl sfAttr = (AttrImpl) entry.getAttr();
		Date d = vfs.getSystemCreationDate(this);

		/* update the entry's creation time to the system's creation date
		 * if these entries are never accessed, we need to setup its 
		 * creation date here
		 */
		if (sfAttr.getAccessed() == null)
		{
			sfAttr.setAccessed(d);
		}

		if (sfAttr.getModified() == null)
		{
			sfAttr.setModified(d);
		}
		
		if (sfAttr.getCreated() == null)
		{
			sfAttr.setCreated(d);
		}
		// The segment is looked up by depth, so a node deeper than the configured segments fails
		// with VFSException.
		IPathSegment segment = vfs.getPathSegmentBySequenceNumber(mLevel);

		if (segment == null)
			throw new VFSException("failed to get List handler");

		if (segment.getListHandler() != null)
			mListHandler = segment.getListHandler();
		else
			throw new VFSException("failed to get List handler");
		if ( mListHandler == null)
			throw new VFSException("failed to create Entry, no list handler get");
	}

	public String getName() throws VFSException
	{
		return mEntry.getName();
	}

	public String getFullName() throws VFSException
	{
		return getName();
	}

	public IEntry getParent()
	{
		return mParent;
	}

	public boolean isDir()
	{
		return mEntry.isDir();
	}

	/**
	 * Delegates to this level's handler, but lists the children of innerEntry instead of this
	 * node.
	 */
	public IEntry[] list(int subLevel, IEntry innerEntry ) throws VFSException, EntryNotFoundException
	{

		IEntry[] ret = mListHandler.list(subLevel,innerEntry,mVFS);

		return ret;
	}
	public IEntry[] list(int subLevel ) throws VFSException, EntryNotFoundException
	{

		IEntry[] ret = mListHandler.list(subLevel,this,mVFS);

		return ret;
	}
	public boolean asPartInPath(String pathElement)
	{

		return mEntry.getName().equals(pathElement);
	}

	public IDirEntry getRawEntry()
	{
		return mEntry;
	}
	/**
	 * Starts with this name and prepends each ancestor's name, with a "/" before every non-root
	 * ancestor. For example, a root named "/" with child "a" and grandchild "b" gives "b", then
	 * "a/b", then "/a/b". Every ancestor's raw entry must be a DirImpl.
	 */
	public String getAbsolutePath() throws EntryNotFoundException, VFSException
	{

		StringBuffer buf = new StringBuffer();

		// name of this entry
		buf.append(getName());

		IEntry parent = getParent();
		while (parent != null)
		{
			if (!((DirImpl)parent.getRawEntry()).isRoot())
				buf.insert(0, "/");
			buf.insert(0, parent.getName());
			parent = parent.getParent();
		}

		return buf.toString();
	}

	/**
	 * The first matching class decides: owner, then group membership, then world. A group or world
	 * WRITE is therefore ignored for the owner.
	 */
	public boolean isWritable()
	{

		IVFSUser user = mVFS.getUser();
		IAttr attr = mEntry.getAttr();

		if (user.getUser().equals(attr.getOwner()))
		{
			return attr.getOwnerPermission().isWrite();
		}
		else if (user.belongs(attr.getGroup()))
		{
			return attr.getGroupPermission().isWrite();
		}
		else
		{
			return attr.getWorldPermission().isWrite();
		}
	}
	public boolean delete()
	{
		return false;
	}
	public int getLevel()
	{
		return mLevel;
	}
	public IListHandler getEntryListHandler()
	{
		return mListHandler;
	}
	/**
	 * Climbs while the current level is above the requested one. For example, from level 5 a
	 * request for level 3 returns the level-3 ancestor. A level at or above this node's own level
	 * returns this node.
	 */
	public IEntry getParentEntryAtLevel(int level) throws EntryNotFoundException
	{
		IEntry ret = this;
		if ( level < 0)
			throw new IllegalArgumentException("Level in Virtual File System should be greater then zero");
		while ( ret != null)
		{
			if ( ret.getLevel() > level)
				ret = ret.getParent();
			else break;

		}
		if ( ret == null)
			throw new EntryNotFoundException("can't find path segment level at " + level + " in the path");
		return ret;

	}
	/**
	 * Checks this node first, then each ancestor, comparing the name of the segment at that node's
	 * level.
	 */
	public IEntry getParentEntryByName(String pathSegmentName) throws EntryNotFoundException
	{
		IPathSegment pathSeg;
		IEntry ret = this;
		while ( ret != null)
		{
			pathSeg = mVFS.getPathSegmentBySequenceNumber(ret.getLevel());
			if ( pathSeg.getName().equals(pathSegmentName))
				break;
			ret = ret.getParent();
		}
		if ( ret == null)
			throw new EntryNotFoundException("can't find path segment name " + pathSegmentName + " in the path");
		return ret;
	}
	public int getSubLevel()
	{
		return 0;
	}
	/**
	 * Each non-root node adds its sub-level plus one. For example, a child of the root at
	 * sub-level 0 counts 1, and its child at sub-level 2 counts 1 + 2 + 1 = 4. The root is
	 * recognised by identity.
	 */
	public int getNumofPartInPath()
	{
		if ( this == mVFS.getRoot())
			return 0;
		return mParent.getNumofPartInPath() + this.getSubLevel()+1;
	}
	/**
	 * generate the error message for an entry that can't be found or created
	 * @param name file to be list
	 * @return error message
	 * @throws EntryNotFoundException
	 * @throws VFSException
	 */
	public String genEntryNotFoundMessage(String name) throws EntryNotFoundException, VFSException
	{
		StringBuffer buf = new StringBuffer();
		buf.append("Can't find or create ");
		buf.append(name);
		buf.append(" for ");
		buf.append(this.getAbsolutePath());
		// No "/" is added after the root's path, which avoids a doubled separator there.
		buf.append( this == mVFS.getRoot() ? "":"/");
		buf.append(name);
		return buf.toString();
	}

}
