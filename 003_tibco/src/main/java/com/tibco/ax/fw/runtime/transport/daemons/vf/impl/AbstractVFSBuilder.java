/*
 * Resolves slash-separated paths in a virtual tree that starts at mRoot. Each step works on one
 * level: a subclass-supplied path handler yields the next name, and the segment registered under
 * the parent's level supplies the list handler that looks up or creates the child. Segments are
 * kept in two maps, by sequence number and by name, which are always added to and removed from
 * together. The find methods create a missing entry under a writable parent, while exists and the
 * path-based newFile methods walk with a non-creating lookup. Subclasses must set mRoot and mUser
 * and register segments before any lookup.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IListHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract Virtual Filesystem Builder
 */

public abstract class AbstractVFSBuilder implements IVFSBuilder, IConstants {

	/**
	 * Segments keyed by sequence number; every walk picks its list handler by matching this key
	 * against the parent entry's getLevel().
	 */
	private HashMap<Integer, IPathSegment> mSegmentSequenceMap = new HashMap<Integer, IPathSegment>();
	/**
	 * The same segments keyed by name, so a lookup such as "ENABLEPROTOCOL" finds the segment
	 * without knowing its level.
	 */
	private HashMap<String, IPathSegment> mSegmentNameMap = new HashMap<String, IPathSegment>();
	/**
	 * Free-form string settings read by handlers; for example, "isNotifyAllowed" is read by
	 * ComposedPathSegmentHandler.
	 */
	private HashMap<String,String> mAttributes = new HashMap<String,String>();
	protected IVFSUser mUser;
	/**
	 * Every path walk starts at this root, and nothing in this class assigns it.
	 */
	protected IEntry mRoot;

	/**
	 * add a path segment to the end of the segment list.
	 * 
	 * @param segment
	 */
	protected final boolean addPathSegement(IPathSegment segment) {
		// A valid segment must be non-null, have a sequence number of zero or more, and have a
		// non-empty name; anything else throws IllegalArgumentException.
		if (segment != null && segment.getSequenceNumber() >= 0
				&& !StringUtils.isEmpty(segment.getName())) {
			// A duplicate sequence number or a duplicate name returns false and changes neither
			// map, which keeps the two maps in step.
			if (mSegmentSequenceMap.containsKey(segment.getSequenceNumber())
					|| mSegmentNameMap.containsKey(segment.getName())) {
				return false;
			} else {
				mSegmentSequenceMap.put(segment.getSequenceNumber(), segment);
				mSegmentNameMap.put(segment.getName(), segment);
				return true;
			}
		} else
			throw new IllegalArgumentException(
					"segment is null, level should is less then 1 or name is empty");

	}

	public AbstractVFSBuilder() throws VFSException {

	}

	/**
	 * return the path segment at level.
	 * 
	 * @param level
	 *            the query level
	 */
	public final IPathSegment getPathSegmentBySequenceNumber(int level) {
		return mSegmentSequenceMap.get(level);
	}

	public final IPathSegment getPathSegmentByName(String name) {
		// String.valueOf turns a null name into the key "null" instead of passing a null key.
		return mSegmentNameMap.get(String.valueOf(name));
	}

	/**
	 * remove the path segment at level.
	 * 
	 * @param level
	 *            the level to remove
	 */
	protected final IPathSegment removePathSegment(int level) {
		// The name entry is removed only if the level was present; an unknown level returns null
		// and changes nothing.
		IPathSegment segment = mSegmentSequenceMap.remove(level);
		if (segment != null)
			mSegmentNameMap.remove(segment.getName());
		return segment;
	}

	/**
	 * Initiate the virtual file system builder.
	 */
	abstract public void init() throws VFSException;

	/**
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#find(java.lang.String)
	 */
	public IEntry find(String name) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		IEntry parentEntry = mRoot;
		IEntry entry = null;
		String path = name;
		IPathHandler pathhandler = getPathHandler(path);
		// An empty path resolves to the root itself.
		if (!pathhandler.hasNext())
			return mRoot;
		while (pathhandler.hasNext()) {
			path = pathhandler.next(parentEntry);
			IListHandler fileHandler = getPathSegmentBySequenceNumber(
					parentEntry.getLevel()).getListHandler();
			entry = fileHandler.getFile(path, pathhandler
					.getCurrentSubLevel(), parentEntry, true, this);
			// On a miss, a writable parent gets a new file for the current name, which is returned
			// at once even if more names remain; otherwise the lookup fails.
			if (entry != null)
				parentEntry = entry;
			else if (parentEntry.isWritable())
				return newFile(parentEntry, path);
			else
				throw new EntryNotFoundException(parentEntry
						.genEntryNotFoundMessage(path));
		}
		return entry;
	}

	/**
	 * get the path handler for the given path.
	 * 
	 * @param path
	 *            the path to be handled
	 */
	abstract protected IPathHandler getPathHandler(String path)
			throws VFSException;

	/**
	 * get a entry under name according to parent
	 * 
	 * @param parent
	 *            the given parent
	 * @param name
	 *            the name of entry
	 * @return the entry if exist
	 */
	public IEntry find(IEntry parent, String name) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		IEntry entry = parent;
		String path = name;
		StringBuffer buffer = new StringBuffer();
		// Parent and name are joined, so "/a" and "b" give "/a/b", and one call to next gives the
		// sub level passed to the list handler.
		buffer.append(parent.getAbsolutePath()).append("/").append(name);
		IPathHandler pathhandler = getPathHandler(buffer.toString());
		pathhandler.next(entry);
		IListHandler fileHandler = getPathSegmentBySequenceNumber(entry.getLevel()).getListHandler();
		IEntry retEntry = fileHandler.getFile(path, pathhandler.getCurrentSubLevel(), entry, true, this);
		// As in find(String), a miss under a writable parent creates the entry instead of failing.
		if (retEntry == null) {
			if (parent.isWritable()) {
				retEntry = newFile(parent, path);
			} else
				throw new EntryNotFoundException(parent.genEntryNotFoundMessage(path));
		}
		return retEntry;
	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#newFile(com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry,com.tibco.ax.fw.runtime.transport.daemons.IFile)
	 */
	public IEntry newFile(IEntry parent, IFile file)
			throws VFSException, EntryNotFoundException, AccessDeniedException {
		// The checks run in a fixed order (parent exists, is a directory, is writable, then file
		// is non-null) before the parent level's list handler creates the file;
		// AbstractListHandler's default newFile throws VFSException.
		if (!exists(parent.getAbsolutePath()))
			throw new EntryNotFoundException("File " + parent + " does not exist");
		if(!parent.isDir())
			throw new VFSException("File " + parent + " is not a direcotry");
		if(!parent.isWritable())
			throw new AccessDeniedException("user '"
					+ getUser().getUser()
					+ "' do not have write permission under "
					+ parent.getAbsolutePath());

		if(file == null)
			throw new IllegalArgumentException("input parameter file can not be null");
		IListHandler fileHandler = getPathSegmentBySequenceNumber(parent
				.getLevel()).getListHandler();
		return fileHandler.newFile(file, parent, this);
	}
	
	private IEntry newFile(IEntry parent, String name)
	throws VFSException, EntryNotFoundException, AccessDeniedException {
// This does the same checks as the IFile overload, but rejects an empty name instead of a null
// file.
if (!exists(parent.getAbsolutePath()))
	throw new EntryNotFoundException("File " + parent + " does not exist");
if(!parent.isDir())
	throw new VFSException("File " + parent + " is not a direcotry");
if(!parent.isWritable())
	throw new AccessDeniedException("user '"
			+ getUser().getUser()
			+ "' do not have write permission under "
			+ parent.getAbsolutePath());

if(StringUtils.isEmpty(name))
	throw new IllegalArgumentException("input parameter name can not be empty");
IListHandler fileHandler = getPathSegmentBySequenceNumber(parent
		.getLevel()).getListHandler();
return fileHandler.newFile(name, parent, this);
}

	/**
	 * Looks up name under parent without creating it.
	 */
	private IEntry findExisting(IEntry parent, String name)
			throws VFSException, EntryNotFoundException, AccessDeniedException {
		// This follows the same lookup steps as find(IEntry, String) but throws instead of
		// creating, so callers can tell a missing entry apart from a new one.
		IPathHandler pathhandler = getPathHandler(parent.getAbsolutePath() + "/" + name);
		pathhandler.next(parent);
		IListHandler fileHandler = getPathSegmentBySequenceNumber(parent.getLevel()).getListHandler();
		IEntry entry = fileHandler.getFile(name, pathhandler.getCurrentSubLevel(), parent, true, this);
		if (entry == null)
			throw new EntryNotFoundException(parent.genEntryNotFoundMessage(name));
		return entry;
	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#newFile(java.lang.String)
	 */
	public IEntry newFile(String absolutePath) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		// Existing names are followed. Only a missing last name under a writable parent is
		// created. Example: for "/a/b/new" with a and b present, new is created under b, while
		// "/a/x/new" with x missing fails.
		IPathHandler pathHandler = getPathHandler(absolutePath);
		IEntry parent = mRoot;
		IEntry previous = null;
		String name = null;
		while (pathHandler.hasNext() && parent != null && parent.isDir()) {
			name = pathHandler.next(parent);
			previous = parent;
			try {
				parent = findExisting(parent, name);
			} catch (EntryNotFoundException e) {
				if (previous.isWritable()) {
					if (StringUtils.isEmpty(name))
						throw new VFSException(
								"failed to create file with name: "
										+ absolutePath);
					if (pathHandler.hasNext())
						throw new EntryNotFoundException(
								"failed to create file under path: "
										+ absolutePath);
					return newFile(previous, name);
				}
				throw e;
			}
		}
		// This is reached when every name already exists or the walk stops at a non-directory.
		throw new VFSException("failed to create new file by path: "
				+ absolutePath);

	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#newFile(java.lang.String,com.tibco.ax.fw.runtime.transport.daemons.IFile)
	 */
	public IEntry newFile(String absolutePath, IFile file)
			throws VFSException, EntryNotFoundException,
			AccessDeniedException {
		// This walks like newFile(String), but creation uses the given file, so the last path name
		// is only checked for being non-empty.
		IPathHandler pathHandler = getPathHandler(absolutePath);
		IEntry parent = mRoot;
		IEntry previous = null;
		String name = null;
		while (pathHandler.hasNext() && parent != null && parent.isDir()) {
			name = pathHandler.next(parent);
			previous = parent;
			try {
				parent = findExisting(parent, name);
			} catch (EntryNotFoundException e) {
				if (previous.isWritable()) {
					if (StringUtils.isEmpty(name))
						throw new VFSException(
								"failed to create file with name: "
										+ absolutePath);
					if (pathHandler.hasNext())
						throw new EntryNotFoundException(
								"failed to create file under path: "
										+ absolutePath);
					return newFile(previous, file);
				}
				throw e;
			}
		}
		throw new VFSException("failed to create new file by path: "
				+ absolutePath);
	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getFile(java.lang.String,
	 *      boolean)
	 */
	public IEntry getFile(String absolutePath, boolean attributesOnly)
			throws VFSException, EntryNotFoundException, AccessDeniedException {
		IEntry entry = mRoot;
		IPathHandler pathhandler = getPathHandler(absolutePath);
		// All names except the last are resolved with find, which can create a missing
		// intermediate entry under a writable parent.
		while (pathhandler.hasNext()) {
			String path = pathhandler.next(entry);
			if (!pathhandler.hasNext())
				break;
			entry = find(entry, path);
		}
		IEntry parentEntry = entry;
		IListHandler fileHandler = getPathSegmentBySequenceNumber(
				parentEntry.getLevel()).getListHandler();
		// A fresh path handler supplies the name and sub level for the final lookup, which honours
		// attributesOnly.
		IPathHandler pathHandler = getPathHandler(absolutePath);
		return fileHandler.getFile(pathHandler.next(parentEntry), pathHandler
				.getCurrentSubLevel(), parentEntry, attributesOnly, this);
	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder#getFile(com.tibco.ax.fw.runtime.transport.daemons.IDirEntry,
	 *      boolean)
	 */
	public IEntry getFile(IDirEntry inEntry, boolean attributesOnly)
			throws VFSException, EntryNotFoundException, AccessDeniedException {
		// The walk is the same as for a path, but the final lookup receives inEntry itself;
		// AbstractListHandler resolves it by inEntry.getName().
		if (inEntry == null)
			throw new VFSException("get Entry can't be null");
		String absolutePath = inEntry.getAbsolutePath();
		IEntry entry = mRoot;
		IPathHandler pathhandler = getPathHandler(absolutePath);
		while (pathhandler.hasNext()) {
			String path = pathhandler.next(entry);
			if (!pathhandler.hasNext())
				break;
			entry = find(entry, path);
		}
		IEntry parentEntry = entry;
		IListHandler fileHandler = getPathSegmentBySequenceNumber(
				parentEntry.getLevel()).getListHandler();
		IPathHandler pathHandler = getPathHandler(absolutePath);
		return fileHandler
				.getFile(inEntry, pathHandler.getCurrentSubLevel(),
						parentEntry, attributesOnly, this);
	}



	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry#exists()
	 */
	public boolean exists(String absolutPath) throws VFSException,
			EntryNotFoundException, AccessDeniedException {

		// This uses only the non-creating lookup: any missing name returns false, and an empty
		// path returns true for the root; other exceptions propagate.
		IPathHandler pathHandler = getPathHandler(absolutPath);
		IEntry entry = mRoot;
		try {
			while (pathHandler.hasNext())
				entry = findExisting(entry, pathHandler.next(entry));
		} catch (EntryNotFoundException e) {
			return false;
		}
		return true;

	}

	/**
	 * 
	 * @see com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry#delete()
	 */
	public boolean delete(String path) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		// Resolution goes through find, so a missing last name under a writable parent is created
		// before deletion is attempted.
		IEntry entry = find(path);
		if (entry == null)
			return false;
		if (entry.isDir()) {
			// if user don't have write access under this directory, then return
			// false.
			if (!entry.isWritable()) {
				return false;
			}
			// The directory is not empty, then return false.
			if (entry.list(0) != null) {
				return false;
			}
			return entry.delete();
		} else {
			// if user don't have write access under this directory, then return
			// false.
			if (!entry.isWritable()) {
				return false;
			}
			return entry.delete();
		}
	}

	public IVFSUser getUser() {
		return mUser;
	}

	public int getNumberOfTotalSegment() {
		return mSegmentSequenceMap.size();
	}

	
	
	/**
	 * Returns null for a name that was never set.
	 */
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	
	
	/**
	 * Setting an existing name replaces its earlier value.
	 */
	public void setAttribute(String name, String value) {
		mAttributes.put(name,value);
	}

}
