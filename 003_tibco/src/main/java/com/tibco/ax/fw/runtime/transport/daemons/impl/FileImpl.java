/*
 * File entry carrying an optional in-memory payload, a declared size, its own open-mode array, a
 * display name and a handle made on first use. Custom serialization writes the payload after the
 * default fields only when it is a byte array; reading restores it or leaves it null.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

public class FileImpl extends DirEntryImpl implements IFile {
	/**
	 * Transient, so default serialization skips it; writeObject and readObject handle it by hand.
	 */
	private transient Object payload;
	private long size = 0;
	private FileMode[] mode;
	private String handle;
	private String displayName;

	private static final long serialVersionUID = -5253377875081352706L;

	public FileImpl(String name, long size, DirImpl parent, AttrImpl attr) throws DaemonException {
		this(name,size,parent,attr,null);
	}

	public FileImpl(String name, long size, DirImpl parent, AttrImpl attr, Object payload) throws DaemonException {
		super(name,parent,attr,false);
		this.payload = payload;
		this.size = size;
	}
	
	public Object getPayload() {
		return payload;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}

	/**
	 * A byte-array payload's length overrides the stored size; for example, a size of 10 with a
	 * 4-byte payload reports 4.
	 */
	public long getSize() {
		if(payload instanceof byte[]) return ((byte[])payload).length;
		return size;
	}
	
	public void setSize(long size) {
		this.size = size;
	}

	public FileMode[] getOpenMode() {
		return mode;
	}

	public void setMode(FileMode[] mode) {
		this.mode = mode;
	}

	/**
	 * Built once from the nano clock and a fresh object's hash code, then cached, so later calls
	 * return the same text.
	 */
	public String getHandle() {
		if(handle == null) {
			handle = Long.toString(System.nanoTime()) + (new Object()).hashCode();
		}
		return handle;
	}
	
	/**
	 * Must mirror writeObject: default fields first, then the optional payload. When no payload
	 * was written, the read throws an ObjectStreamException and the payload becomes null.
	 */
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		input.defaultReadObject();
		try {
			payload = input.readObject(); 
			System.out.println("finished");
		}
		catch(ObjectStreamException x) {
			payload = null;
		}
	}
	
	/**
	 * Other payload types are not written, so they come back as null after deserialization.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException, ClassNotFoundException {
		out.defaultWriteObject();
		if(payload instanceof byte[]) {
			out.writeObject(payload);
		}
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
}
