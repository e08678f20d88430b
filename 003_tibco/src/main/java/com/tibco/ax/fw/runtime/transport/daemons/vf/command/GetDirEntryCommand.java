/*
 * Answers a directory-entry lookup. It takes the absolute path from the event parameters, resolves
 * it in the virtual file system and replies 200 with the entry, first refreshing a directory's
 * child list from a fresh listing.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IDirEntry;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirEntryImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.util.BCTrace;

public class GetDirEntryCommand extends DefaultCommand {

	@Override
	protected IBMSHService process(IBMSHService svc, IVFSBuilder vfs, BcEvent event, BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		SyncReply reply = svc.createDefaultSyncReply("200", "OK", trace);
		IDirEntry dirEntry = null;
		String absuloutPath = (String)event.getParams();

		// The false flag makes a directory always list its children.
		dirEntry = getDirEntry(absuloutPath, vfs , false);

		// getDirEntry throws EntryNotFoundException for an unresolved path, so the 404 branch is
		// reached only when the entry's raw object is null.
		if (dirEntry == null) {
			reply = svc.createDefaultSyncReply("404", null, trace);
		} else {
			MessageData msg = new MessageData();
			msg.setMessage(dirEntry);
			reply.setReplyMsg(msg);
		}
		svc.setSyncReply(reply);
		return svc;
	}

	/**
	 * A file, or any entry when wantsAttOnly is set, is returned unchanged. For a directory, the
	 * file list is replaced by the children's raw entries cast to DirEntryImpl, and a null listing
	 * leaves the existing list as it is.
	 */
	private IDirEntry getDirEntry(String path, IVFSBuilder vfs, boolean wantsAttOnly) throws EntryNotFoundException,
	VFSException, AccessDeniedException {		
		IEntry entry = vfs.find(path);
		if (entry == null) {
			throw new EntryNotFoundException("can't find entry for path " + path);
		}
		IDirEntry ret = entry.getRawEntry();

		if (!ret.isDir()) {
			return ret;
		}

		if (wantsAttOnly) {
			return ret;
		}

		IDirEntry[] entries = listFiles(entry);
		if (entries != null) {
			DirEntryImpl[] dirEntries = new DirEntryImpl[entries.length];
			for (int i = 0; i < entries.length; i++) {
				dirEntries[i] = (DirEntryImpl) entries[i];
			}
			((DirImpl) ret).updateFiles(dirEntries);
		}
		return ret;
	}

	
	private IDirEntry[] listFiles(IEntry entry) throws VFSException,
	EntryNotFoundException {
		// Returns null when the listing is null, and otherwise the children's raw entries in
		// listing order.
		IEntry[] entries = entry.list(0);
		
		if (entries == null) {
			return null;
		}

		IDirEntry[] ret = new IDirEntry[entries.length];
		for (int i = 0; i < entries.length; i++) {
			ret[i] = entries[i].getRawEntry();
		}
		return ret;
	}

}
