/*
 * Session-scoped view of a remote file tree addressed by entry names. Lookups return directory,
 * file and attribute objects, while put, remove and rename change the tree; init and cleanup
 * bracket its use.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;

public interface IFileSystem {
	void init() throws DaemonException;

	void cleanup() throws DaemonException;

	IDir getRoot() throws DaemonException;

	/**
	 * Unlike the other operations, entryExists and isDir declare no DaemonException.
	 */
	boolean entryExists(String dirEntryName);

	boolean isDir(IDirEntry e);

	IDirEntry getEntryAttr(String dirEntryName) throws DaemonException;

	IDir getDirectory(String dirEntryName) throws DaemonException;

	IFile getFile(String fileEntryName) throws DaemonException;

	IFile getFile(String fileEntryName, FileMode[] fileModes)
			throws DaemonException;

	void putFile(IFile file) throws DaemonException;

	void removeEntry(String dirEntryName) throws DaemonException;

	void renameEntry(String oldDirEntryName, String newDirEntryName)
			throws DaemonException;
}
