package com.tibco.ax.fw.runtime.transport.daemons.vf;

public interface IPathSegment {

	/**
	 * @return the isComposed
	 */
	public abstract boolean isComposed();

	/**
	 * @return the mListHandler
	 */
	public abstract IListHandler getListHandler();

	/**
	 * @return the mSequenceNumber
	 */
	public abstract int getSequenceNumber();

	public abstract String getName();

	/**
	 * @return the mPathSegmentHandler
	 */
	public abstract IPathSegmentHandler getPathSegmentHandler();

}
