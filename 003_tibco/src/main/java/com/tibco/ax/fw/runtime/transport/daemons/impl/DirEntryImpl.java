/*
 * Base for entries in a directory tree. Each entry has a required name, a parent directory,
 * attributes and a fixed directory flag, plus transient fields that attach a processing thread and
 * its last event. The absolute path is either set explicitly or rebuilt on each call by walking
 * parent links up to the root.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IAttr;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;

import org.apache.commons.lang.StringUtils;

public abstract class DirEntryImpl implements IDirEntry {
	private String name;
	private String absolutePath;
	private DirImpl parent;
	private AttrImpl attr;
	private boolean isDir = false;
	private boolean isTunneled = false;
	/**
	 * Transient, so Java serialization skips the thread and the event.
	 */
	private transient Thread processor;
	private transient Object processedEvent;
	
	private static final long serialVersionUID = 4828838558820362173L;

	/**
	 * A null name is rejected with DaemonException; parent and attr may be null.
	 */
	public DirEntryImpl(String name, DirImpl parent, AttrImpl attr, boolean isDir) throws DaemonException {
		if(name==null) throw new DaemonException("No name provided");
		this.name = name;
		this.parent = parent;
		this.attr = attr;
		this.isDir = isDir;
	}

	public String getName() {
		return name;
	}

	public IDir getParent() {
		return parent;
	}
	/**
	 * Package-private, so only the directory code here can re-parent an entry; the argument must
	 * be a DirImpl or the cast fails.
	 */
	void setParent(IDir parent) {
	    this.parent = (DirImpl)parent;
	}
	
	public IAttr getAttr() {
		return attr;
	}

	public final boolean isDir() {
		return this.isDir;
	}
	public boolean isTunneled() {
		return isTunneled;
	}
	public void setTunneled(boolean isTunneled) {
		this.isTunneled = isTunneled;
	}
	
	public void onEvent(Object data) {
		processedEvent = data;
	}
	
	public Object getProcessedEvent() {
		return processedEvent;
	}

	public void setProcessor(Thread processor) {
		this.processor = processor;
	}
	
	public Thread getProcessor() {
		return processor;
	}

	public void setAbsolutePath(String p) {
		absolutePath = p;
	}
	/**
	 * A non-empty path that was set explicitly wins. Otherwise each ancestor's name is prefixed to
	 * this name, with a slash added only below non-root directories, so a root named "/" holding
	 * "a" holding "f" yields "/a/f". The built path is not stored.
	 */
	public String getAbsolutePath() {
	    if(!StringUtils.isEmpty(absolutePath)) return absolutePath;
		StringBuffer b = new StringBuffer();
		b.append(getName());
		DirImpl dir = (DirImpl)getParent();
		while(dir != null) {
		    if(!dir.isRoot()) b.insert(0,"/");
			b.insert(0,dir.getName());
			dir = (DirImpl)dir.getParent();
		}
		return b.toString();
	}

}
