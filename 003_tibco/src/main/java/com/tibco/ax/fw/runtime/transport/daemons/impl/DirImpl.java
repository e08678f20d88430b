/*
 * Directory entry holding an array of child entries. A directory built without a parent becomes
 * the root, and children passed in without a parent are adopted. The update methods rebuild that
 * array without null slots.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;

import java.util.List;
import java.util.Vector;

public class DirImpl extends DirEntryImpl implements IDir {
	private boolean isRoot = false;
	private DirEntryImpl[] files;
	
	private static final long serialVersionUID = 6567879503840541242L;

	public DirImpl(String name, DirImpl parent, AttrImpl attr) throws DaemonException {
		this(name,parent,attr,null);
	}
	
	/**
	 * Children that already have a parent keep it; null slots stay in the array until an update.
	 */
	public DirImpl(String name, DirImpl parent, AttrImpl attr, DirEntryImpl[] files) throws DaemonException {
		super(name,parent,attr,true);
		if(parent == null) setRoot(true);
		this.files = files;
		if(files == null) return;
		for(DirEntryImpl f : files) {
			if(f!=null && f.getParent()==null) f.setParent(this);
		}
	}
	
	/**
	 * Returns the internal array itself, so changes made through it show up in this directory.
	 */
	public IDirEntry[] getFiles() {
		return files;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	/**
	 * Compacts the current children; for example, {a, null, b} becomes {a, b}.
	 */
	public void updateFiles() {
		List<DirEntryImpl> list = new Vector<DirEntryImpl>();
		for(DirEntryImpl f : files) {
			if(f!=null) list.add(f);
		}
		files = list.toArray(new DirEntryImpl[list.size()]);
	}
	
	/**
	 * Replaces the children with the non-null entries given, without setting their parent.
	 */
	public void updateFiles(DirEntryImpl[] dirEntries) {
		List<DirEntryImpl> list = new Vector<DirEntryImpl>();
		for(DirEntryImpl f : dirEntries) {
			if(f!=null) list.add(f);
		}
		files = list.toArray(new DirEntryImpl[list.size()]);
	}

}
