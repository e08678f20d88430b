package com.tibco.ax.fw.runtime.transport.daemons.vf;

import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;

import java.util.Date;

/**
 * Virtual File System Builder interface is used to obtain a per request virtual
 * file system according to user's access limitation. For example, user within a
 * certain host is allowed to access root directoreis within VFS, while user in
 * another host is not.
 * 
 * Therefore, management of directory access & visibility related configuration
 * is done through an IVFSBuilder.
 */
public interface IVFSBuilder {

	public IVFSUser getUser();

	public Date getSystemCreationDate(IEntry entry);

	public Date getSystemDate();

	public String getSystemOwner();

	public String getSystemOwnerGroup();

	boolean isComposedPathSplited();

	int getNumberOfTotalSegment();

	IPathSegment getPathSegmentBySequenceNumber(int sequenceNumber);

	IPathSegment getPathSegmentByName(String mName);

	Object getStorage();

	IEntry[] list(String path) throws VFSException, EntryNotFoundException,
			AccessDeniedException;

	IPathSegmentHandler getPathSegmentHandler(int sequenceNumber)
			throws VFSException;

	IEntry find(String fullNmae) throws VFSException, EntryNotFoundException,
			AccessDeniedException;

	boolean delete(String entryName) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	boolean exists(String entryName) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	IEntry getRoot();

	/**
	 * Find an entry specified by the relative name (within its parent).
	 * 
	 * @param parent
	 *            the parent entry
	 * @param name
	 *            the relative name
	 * @return the corresponding VFSEntry
	 * @throws AccessDeniedException
	 * @throws EntryNotFoundException
	 * @throws VFSException
	 */
	IEntry find(IEntry parent, String name) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	IEntry getFile(String fullName, boolean reloadCache) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	IEntry newFile(IEntry parent, IFile file) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	IEntry newFile(String fullName, IFile file) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	IEntry newFile(String fullName) throws VFSException,
			EntryNotFoundException, AccessDeniedException;

	public String getAttribute(String name);

	void setAttribute(String name, String value);

	IEntry getFile(IDirEntry dirEntry, boolean reloadCache)
			throws VFSException, EntryNotFoundException, AccessDeniedException;

}
