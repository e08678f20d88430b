/*
 * Permission set of five booleans fixed at construction from a list of flags; the no-argument form
 * grants everything.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.IPermFlag;
import com.tibco.ax.fw.runtime.transport.daemons.IPermission;

public class PermImpl implements IPermission {
	private boolean isCreate = false;
	private boolean isRead = false;
	private boolean isWrite = false;
	private boolean isExecute = false;
	private boolean isDelete = false;
	
	private static final long serialVersionUID = -5392138604720075734L;
	
	public PermImpl() {
		this(new IPermFlag[] { IPermFlag.ALL });
	}
	
	/**
	 * Flags are OR-ed together in order. ALL sets all five and stops; NONE clears create, read,
	 * write and delete and stops, so later flags are ignored. For example, {READ, WRITE} gives
	 * read and write only, and an empty array grants nothing.
	 */
	public PermImpl(IPermFlag[] flags) {
		for(IPermFlag f : flags) {
			if(f == IPermFlag.NONE) {
				isCreate = false;
				isRead = false;
				isWrite = false;
				isDelete = false;
				break;
			}
			if(f == IPermFlag.ALL) {
				isCreate = true;
				isRead = true;
				isWrite = true;
				isExecute = true;
				isDelete = true;
				break;
			}
			isCreate = isCreate || (f == IPermFlag.CREATE);
			isRead = isRead || (f == IPermFlag.READ);
			isWrite = isWrite || (f == IPermFlag.WRITE);
			isExecute = isExecute || (f == IPermFlag.EXECUTE);
			isDelete = isDelete || (f == IPermFlag.DELETE);
		}
	}

	public boolean isCreate() {
		return isCreate;
	}

	public boolean isRead() {
		return isRead;
	}

	public boolean isWrite() {
		return isWrite;
	}

	public boolean isExecute() {
		return isExecute;
	}

	public boolean isDelete() {
		return isDelete;
	}

	/**
	 * Only read, write and execute appear; for example, read plus execute gives "r-x". Create and
	 * delete are not shown.
	 */
	public String getUnixMask() {
		return (isRead()?"r":"-") + (isWrite()?"w":"-") + (isExecute()?"x":"-");
	}
}
