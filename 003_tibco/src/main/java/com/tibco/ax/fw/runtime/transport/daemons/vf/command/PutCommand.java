/*
 * Handles a put event by resolving the target file in the virtual file system and reading the
 * protocol and operation names from the file's ancestor entries. It stores those names on the
 * inbound transport and message context, then passes the event to the runtime extension registered
 * for that protocol. The method returns one of two things. If an extension exists, it returns a
 * new service built by that extension, with the event as its business message. If no extension
 * exists, it returns the incoming service with a default sync reply of "401".
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;

/**
 * The put command.can only be used when use a list handler which write to
 * business runtime.
 *
 */
public class PutCommand extends DefaultCommand implements IConstants {

	protected IBMSHService process(IBMSHService svc, IVFSBuilder vfs,
			BcEvent event, BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {
		SyncReply sr = null;
		IBMSHService ret = svc;
		IFile file = (IFile) event.getParams();
		String id = event.getId();
		String path = file.getAbsolutePath();
		// A trailing slash names a directory rather than a file, so the path is rejected before it
		// is split.
		if (path.endsWith("/")) {
			throw new VFSException("Invalid path for put write file " + path);
		}
		// The path is split at its last slash, so "/a/b/f.txt" gives directory "/a/b" and file
		// "f.txt"; a path with no slash makes substring throw StringIndexOutOfBoundsException.
		String directoryPart = path.substring(0, path.lastIndexOf("/"));
		String filePart = path.substring(path.lastIndexOf("/") + 1);
		// The parent must resolve to a writable directory, otherwise the put fails with
		// VFSException.
		IEntry dirEntry = vfs.find(directoryPart);
		if (dirEntry == null || !dirEntry.isWritable() || !dirEntry.isDir())
			throw new VFSException("Can't write file under  " + directoryPart);

		// With AbstractVFSBuilder, a missing name under a writable directory is created by this
		// lookup rather than reported as missing.
		IEntry entry = vfs.find(dirEntry, filePart);
		FileImpl tmpFile = null;
		if (entry != null)
			tmpFile = (FileImpl) entry.getRawEntry();
		// A null entry, a null raw entry or a directory all end here as EntryNotFoundException.
		if (tmpFile == null || tmpFile.isDir())
			throw new EntryNotFoundException("can't find the file "
					+ file.getAbsolutePath());

		// The protocol uses the short name of the ENABLEPROTOCOL ancestor, while the operation ID
		// uses the full name of the OPERATION ancestor.
		String delegatedBusinessProtocol = entry.getParentEntryByName(
				"ENABLEPROTOCOL").getName();
		String operationID = entry.getParentEntryByName("OPERATION")
				.getFullName();
		// The same protocol name is set as both the delegated and the business protocol on the
		// transport.
		OmFileDaemonTransport transport = (OmFileDaemonTransport) svc.getMessageContext().getRuntimeTransport();
		transport.setDelegatedBusinessProtocol(delegatedBusinessProtocol);
		transport.setOperationID(operationID);
		transport.setBusinessProtocol(delegatedBusinessProtocol);
		svc.getMessageContext().setOperationID(operationID);
		RuntimeExtension ext = null;
		// A fetch failure is first passed to handleException and then rethrown wrapped in
		// VFSException.
		try {
			ext = RuntimeExtension.sFetchExtension(delegatedBusinessProtocol);
		} catch (GtwyException e) {
			handleException(e, svc, event, trace);
			throw new VFSException(e);
		}
		// With no extension, the default reply "401" is attached to the original service, which is
		// then returned unchanged.
		if (ext == null) {
			sr = svc.createDefaultSyncReply("401", null, trace);
		} else {
			ret = ext.createIBMSHService((IBMessageContext) svc.getMessageContext(), trace);
			// a size of -1 means the message is set by event id
			if(file.getSize() == -1)
				ret.getMessageContext().getBusinessMsg().getMessage().setMessage(id, event);
			else 
				ret.getMessageContext().getBusinessMsg().getMessage().setMessage(event);
		}
		if (sr != null)
			ret.setSyncReply(sr);
		return ret;
	}

}
