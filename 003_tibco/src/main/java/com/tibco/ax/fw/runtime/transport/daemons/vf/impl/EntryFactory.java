/*
 * Builds the wrapped entries of the virtual file system through one shared instance. File entries
 * wrap an SFFile whose attributes are owned by the current VFS user. System directories and
 * composed entries wrap a directory from ResourceFactory owned by the VFS system owner. Every
 * method wraps the raw entry in EntryImp or ComposedEntry, then writes the wrapper's computed
 * absolute path back onto the raw entry. A DaemonException from the resource layer is rethrown as
 * VFSException.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.IPermFlag;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class EntryFactory
	implements IConstants
{
	/**
	 * Shared instance, created lazily by getInstance and kept for the life of the class.
	 */
	private static EntryFactory instance;

	private EntryFactory()
		{}

	public static EntryFactory getInstance()
	{
		// Fast path once the instance exists, so later calls skip the lock.
		if (instance != null) { return instance; }

		synchronized (EntryFactory.class)
		{
			// Checked again inside the lock so that concurrent first callers create only one
			// instance.
			if (instance == null)
				instance = new EntryFactory();
		}

		return instance;
	}
	public IEntry createFileEntry(
		String name,
		String hiberKey,
		IEntry parent,
		IVFSBuilder vfs)
			throws VFSException
	{
		// One Date object is passed for created, accessed and modified, so all three timestamps
		// are equal; size -1 and a null payload are passed.
		Date d = new Date();
		return createFileEntry(name, hiberKey, parent, -1, null, d, d, d, vfs);
	}

	public IEntry createFileEntry(
		String name,
		String hiberKey,
		IEntry parent,
		long size,
		Object payload,
		Date created,
		Date accessed,
		Date modified,
		IVFSBuilder vfs)
			throws VFSException
	{
		try
		{

			// Owner gets READ, group READ, world nothing, so the file is read-only even for its
			// owner; owner and group are taken from the current VFS user.
			SFFile file =
				new SFFile(
					name,
					size,
					(DirImpl) parent.getRawEntry(),
					(AttrImpl) ResourceFactory.createEntryAttribute(
						new IPermFlag[] { IPermFlag.READ },
						new IPermFlag[] { IPermFlag.READ },
						new IPermFlag[] { IPermFlag.NONE },
						vfs.getUser().getUser(),
						vfs.getUser().getGroup(),
						created,
						accessed,
						modified),
					payload);
			file.setHiberKey(hiberKey);
			// The EntryImp constructor fills any null timestamps and picks the list handler for
			// the entry's level; it throws VFSException when that level has no segment or handler.
			IEntry entry = new EntryImp(file, parent, vfs);
			// The path is set only after wrapping, because getAbsolutePath walks the IEntry parent
			// chain, which the wrapper holds and the raw file does not.
			entry.getRawEntry().setAbsolutePath(entry.getAbsolutePath());
			return entry;
		}
		catch (DaemonException e)
		{

			throw new VFSException(e);
		}

	}
	/**
	 * Same as the full createFileEntry except that the owner also gets WRITE, so
	 * EntryImp.isWritable returns true for the owning user.
	 */
	public IEntry createNewFileEntry(
		String name,
		String hiberKey,
		IEntry parent,
		long size,
		Object payload,
		Date created,
		Date accessed,
		Date modified,
		IVFSBuilder vfs)
			throws VFSException
	{
		try
		{

			SFFile file =
				new SFFile(
					name,
					size,
					(DirImpl) parent.getRawEntry(),
					(AttrImpl) ResourceFactory.createEntryAttribute(
						new IPermFlag[] { IPermFlag.READ, IPermFlag.WRITE },
						new IPermFlag[] { IPermFlag.READ },
						new IPermFlag[] { IPermFlag.NONE },
						vfs.getUser().getUser(),
						vfs.getUser().getGroup(),
						created,
						accessed,
						modified),
					payload);
			file.setHiberKey(hiberKey);
			IEntry entry = new EntryImp(file, parent, vfs);
			entry.getRawEntry().setAbsolutePath(entry.getAbsolutePath());
			return entry;
		}
		catch (DaemonException e)
		{

			throw new VFSException(e);
		}

	}

	/**
	 * A null parent gives a directory with no raw parent, and the wrapper gets level 0. Owner gets
	 * ALL, group and world READ plus EXECUTE. Dates are null, so EntryImp sets them to the system
	 * creation date.
	 */
	public IEntry createSystemDirEntry(String name, IEntry parent, IVFSBuilder vfs) throws VFSException
	{
		try
		{

			IEntry entry =
				new EntryImp(
					ResourceFactory.createDir(
						name,
						parent == null ? null : (IDir) parent.getRawEntry(),
						ResourceFactory.createEntryAttribute(
							new IPermFlag[] { IPermFlag.ALL },
							new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
							new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
							vfs.getSystemOwner(),
							vfs.getSystemOwnerGroup(),
							null,
							null,
							null)),
					parent,
					vfs);
			entry.getRawEntry().setAbsolutePath(entry.getAbsolutePath());
			return entry;
		}
		catch (DaemonException e)
		{

			throw new VFSException(e);
		}

	}
	/**
	 * The operation count comes from the segment handler of the ENABLEPROTOCOL ancestor. Only
	 * under "outbox" and at the last part (subLevel == numofParts - 1) does the world also get
	 * WRITE. For example, with numofParts 3 under outbox, subLevel 2 gets world READ, WRITE and
	 * EXECUTE, while subLevel 0 or 1 gets only READ and EXECUTE.
	 */
	public IEntry createComposedEntry(int subLevel, String fullName, String name, IEntry parent, IVFSBuilder vfs)
	throws VFSException
{
try
{
	IEntry entry =  null;
	IEntry enabledProtocolEntry =
		parent.getParentEntryAtLevel(vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber());
	IPathSegment pathSegment = vfs.getPathSegmentBySequenceNumber(enabledProtocolEntry.getLevel());
	int numofParts = pathSegment.getPathSegmentHandler().getNumberofParts(enabledProtocolEntry);
	// getParentEntryByName throws EntryNotFoundException when no ancestor sits at the INBOX-OUTBOX
	// segment. The name test is case-sensitive.
	if ( StringUtils.equals(parent.getParentEntryByName("INBOX-OUTBOX").getName(),"outbox"))
	{
		if ( subLevel == numofParts -1)
		{
		 entry =
			new ComposedEntry(
				subLevel,
				fullName,
				ResourceFactory.createDir(
					name,
					(IDir) parent.getRawEntry(),
					ResourceFactory.createEntryAttribute(
						new IPermFlag[] { IPermFlag.ALL },
						new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
						new IPermFlag[] { IPermFlag.READ,IPermFlag.WRITE, IPermFlag.EXECUTE },
						vfs.getSystemOwner(),
						vfs.getSystemOwnerGroup(),
						null,
						null,
						null)),
				parent,
				vfs);
		} else
		{
			 entry =
				new ComposedEntry(
					subLevel,
					fullName,
					ResourceFactory.createDir(
						name,
						(IDir) parent.getRawEntry(),
						ResourceFactory.createEntryAttribute(
							new IPermFlag[] { IPermFlag.ALL },
							new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
							new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
							vfs.getSystemOwner(),
							vfs.getSystemOwnerGroup(),
							null,
							null,
							null)),
					parent,
					vfs);

		}
	} else
	{
		entry =
			new ComposedEntry(
				subLevel,
				fullName,
				ResourceFactory.createDir(
					name,
					(IDir) parent.getRawEntry(),
					ResourceFactory.createEntryAttribute(
						new IPermFlag[] { IPermFlag.ALL },
						new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
						new IPermFlag[] { IPermFlag.READ, IPermFlag.EXECUTE },
						vfs.getSystemOwner(),
						vfs.getSystemOwnerGroup(),
						null,
						null,
						null)),
				parent,
				vfs);
	}

	// As for files, the absolute path is stored on the raw directory after the wrapper exists.
	entry.getRawEntry().setAbsolutePath(entry.getAbsolutePath());
	return entry;
}
catch (DaemonException e)
{

	throw new VFSException(e);
}
}

}
