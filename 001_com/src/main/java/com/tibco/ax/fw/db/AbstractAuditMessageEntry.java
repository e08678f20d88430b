package com.tibco.ax.fw.db;

import com.tibco.ax.fw.db.am.AuditMessage;
import com.tibco.ax.fw.db.am.AuditMessageEntry;

public abstract class AbstractAuditMessageEntry extends AuditMessageEntry {

	private static final long serialVersionUID = -4060871504270048980L;

	private String dbAccessName;
	private long index;
	private boolean compress;
	
	public AbstractAuditMessageEntry(AuditMessage message, String dbAccessName, long index, boolean compress) {
		super(message);
		
		this.dbAccessName = dbAccessName;
		this.index = index;
		this.compress = compress;
	}
	
	/**
	 * Returns the dbAccessName.
	 */
	public String getDbAccessName() {
		return dbAccessName;
	}

	/**
	 * @param dbAccessName sets dbAccessName
	 */
	public void setDbAccessName(String dbAccessName) {
		this.dbAccessName = dbAccessName;
	}

	/**
	 * Returns the index.
	 */
	public long getIndex() {
		return index;
	}

	/**
	 * @param index The index to set.
	 */
	public void setIndex(long index) {
		this.index = index;
	}

	/**
	 * Returns the compress.
	 */
	public boolean isCompress() {
		return compress;
	}

	/**
	 * @param compress sets compress
	 */
	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "{ dbAccessName: "+ dbAccessName+ ", index: "+ index+ ", compress:"+ compress+" }";
	}

}
