/*
 * Represents a virtual-filesystem file whose name may encode a user transaction ID and a message
 * key as "ID#key", which parseName splits when the file is built from a name. It also guards work
 * on the file with a lock named after the file, taken from DefaultVFSBuilder's DBLock by
 * acquireLock and returned by releaseLock.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.io.TimeoutException;

import java.util.StringTokenizer;

public class SFFile extends FileImpl implements IConstants{
	
	private String	hiberKey;
	private String userTransactionID;
	/**
	 * Transient, so a deserialized instance has no lock and releaseLock then does nothing.
	 */
	private transient ILock	lock;
	static private final long serialVersionUID = 8829088695329332975L;
	
	public SFFile(String name, long size, DirImpl parent, AttrImpl attr)
	throws DaemonException
	{
		super(name, size, parent, attr);
		parseName(name);
	}
	
	/**
	 * Example: "ABC#" followed by a 27-character key gives ID "ABC" and that key; "ABC#XYZ" keeps
	 * all of "ABC#XYZ" as the ID with no key; "ABC" gives only the ID; an empty name leaves both
	 * null. Tokens after the second are ignored.
	 */
	private void parseName(String name) {
		StringTokenizer tk = new StringTokenizer(name, "#");
		if (tk.hasMoreTokens())
			userTransactionID = tk.nextToken();
		
		if (tk.hasMoreTokens())
			hiberKey = tk.nextToken();
		
		// check hiberkey length, we assume all hiberkeys have 27 chars; otherwise the whole name is the user transaction ID
		if (hiberKey!=null && hiberKey.length()!=27) {
			userTransactionID = name;
			hiberKey = null;
		}
	}

	/**
	 * Does not parse the name, so both keys stay null until the setters are called.
	 */
	public SFFile(String name, long size, DirImpl parent, 
				   AttrImpl attr, Object payload)
	throws DaemonException
	{
		super(name, size, parent, attr, payload);
	}
	
	public void setHiberKey(String hiberKey) {
		this.hiberKey = hiberKey;
	}

	public String getHiberKey() {
		return hiberKey;
	}

	public void setUserTransactionID(String userTransactionID) {
		this.userTransactionID = userTransactionID;
	}

	public String getUserTransactionID() {
		return userTransactionID;
	}

	public void acquireLock() throws B2BException, TimeoutException {
        DBLock dbLock = DefaultVFSBuilder.getDBLock();
        lock = dbLock.requestLock("SFFile-"+getName(), 3600000L, false);
    }
	
	public void releaseLock() throws B2BException {
		if (lock==null)
			return;
	    DBLock dbLock = DefaultVFSBuilder.getDBLock();
		dbLock.releaseLock(lock);
	}
}
