/*
 * Declares a store bound to an IRepository and an IConfigGrammar that locks items for edit or
 * delete, unlocks them, and reports whether it is writable and whether an item is locked.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.factory.IRepository;

public interface IStore {
	public IRepository getRepository();
	public IConfigGrammar getGrammar();
	public IContextItem lockForEdit(IContextItem item);
	public void lockForDelete(IContextItem item);
	public void unlock(IContextItem item);	
	public boolean isWritable();
	public boolean isReadOnly();
	public boolean isLocked(IContextItem item);
}
