/*
 * Holds file attributes: three permission objects fixed at construction, owner and group names,
 * three timestamps, and a set of open modes. The open modes live in a map keyed by each mode's
 * string form, so setting, testing and removing all go through that key, and modes with equal
 * strings count as one.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.IAttr;
import com.tibco.ax.fw.runtime.transport.daemons.IPermission;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AttrImpl implements IAttr {
	private PermImpl ownerPerm;
	private PermImpl groupPerm;
	private PermImpl worldPerm;
	private String owner;
	private String group;
	private Date created;
	private Date accessed;
	private Date modified;
	private FileMode[] mode;
	/**
	 * Keyed by FileMode.toString(); getOpenMode returns the values in hash-map order, not in the
	 * order they were set.
	 */
	private Map<String, FileMode> modes = new HashMap<String, FileMode>();

	private static final long serialVersionUID = 6700278649387210639L;
	
	/**
	 * Leaves all three permissions null.
	 */
	public AttrImpl() {
		this(null,null,null);
	}
	
	public AttrImpl(PermImpl ownerPerm, PermImpl groupPerm, PermImpl worldPerm) {
		this.ownerPerm = ownerPerm;
		this.groupPerm = groupPerm;
		this.worldPerm = worldPerm;
	}

	public IPermission getOwnerPermission() {
		return ownerPerm;
	}

	public IPermission getGroupPermission() {
		return groupPerm;
	}

	public IPermission getWorldPermission() {
		return worldPerm;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGroup() {
		return group;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}

	public Date getCreated() {
		return created;
	}
	
	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getAccessed() {
		return accessed;
	}
	
	public void setAccessed(Date accessed) {
		this.accessed = accessed;
	}

	public Date getModified() {
		return modified;
	}

	public FileMode[] getOpenMode() {
		return modes.values().toArray(new FileMode[0]);
	}
	
	/**
	 * Looks up by the mode's string form, so a different FileMode object with the same text also
	 * matches.
	 */
	public boolean testOpenMode(FileMode mode) {
		return modes.get(mode.toString())!=null;
	}
	
	/**
	 * Replaces the whole set; for example, setting {A, B} and then calling removeOpenMode(A)
	 * leaves only B.
	 */
	public void setOpenMode(FileMode[] mode) {
		modes.clear();
		for(FileMode f : mode) modes.put(f.toString(), f);
	}
	
	public void removeOpenMode(FileMode mode) {
		modes.remove(mode.toString());
	}

	public void setModified(Date modified) {
		this.modified = modified;
	}

}
