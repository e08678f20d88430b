/*
 * Handles a no-op request by replying 200 "OK". It never reads the virtual file system or the
 * event, and it builds the reply through the overload that takes no trace.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.util.BCTrace;

public class NOOPComand extends DefaultCommand {

	@Override
	protected IBMSHService process(IBMSHService svc, IVFSBuilder vfs, BcEvent event, BCTrace trace)
			throws VFSException, EntryNotFoundException,
			AccessDeniedException {
		SyncReply sr = svc.createDefaultSyncReply("200", "OK");
		svc.setSyncReply(sr);
		return svc;
	}

}
