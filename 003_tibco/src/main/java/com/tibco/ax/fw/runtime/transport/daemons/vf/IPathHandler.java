package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

public interface IPathHandler {

	/**
	 * 获得下一个以分割符为标志的字符串。
	 * 
	 * @param parent 父条目
	 * @return 下一个子字符串
	 * @throws VFSException
	 */
	public abstract String next(IEntry parent) throws VFSException;

	/**
	 * 获得指定层的字符串。
	 * 
	 * @param index 字符串的层
	 * @return 指定层的字符串
	 */
	public abstract String getPart(int index);

	public abstract boolean hasNext();

	public abstract boolean skipTo(int level);

	public abstract int getCurrentLevel();

	public abstract int getCurrentSubLevel();

}
