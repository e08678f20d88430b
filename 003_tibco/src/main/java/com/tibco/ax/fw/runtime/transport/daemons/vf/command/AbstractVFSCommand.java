/*
 * Template for a VFS command. exectue runs preProcess, process and postProcess in that order, and
 * each step receives the service returned by the step before, so any step may replace it. An
 * exception caught as VFSException is passed to handleException and then rethrown. isAuthorized is
 * not called by exectue.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.command;

import com.tibco.ax.fw.runtime.impl.AuthorizationException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.transport.daemons.AccessDeniedException;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.util.BCTrace;

public abstract class AbstractVFSCommand {

	public final IBMSHService exectue(IBMSHService svc, IVFSBuilder vfs,
			BcEvent event, BCTrace trace) throws VFSException,
			EntryNotFoundException, AccessDeniedException {

		try {
			svc = preProcess(svc, vfs, event, trace);
			svc = process(svc, vfs, event, trace);
			svc = postProcess(svc, vfs, event, trace);
		} catch (VFSException e) {
			// svc here is whatever the last completed step returned; if preProcess threw, it is
			// still the caller's original argument.
			handleException(e, svc, event, trace);
			// Rethrowing means handleException only reacts to the failure and cannot suppress it.
			throw e;
		}

		return svc;
	}

	protected abstract void handleException(Exception e, IBMSHService svc,
			BcEvent event, BCTrace trace);

	protected abstract IBMSHService postProcess(IBMSHService svc,
			IVFSBuilder vfs, BcEvent event, BCTrace trace)
			throws VFSException;

	protected abstract IBMSHService process(IBMSHService svc,
			IVFSBuilder vfs, BcEvent event, BCTrace trace)
			throws VFSException, EntryNotFoundException, AccessDeniedException;

	protected abstract IBMSHService preProcess(IBMSHService svc,
			IVFSBuilder vfs, BcEvent event, BCTrace trace)
			throws VFSException;

	public abstract boolean isAuthorized(IBMSHService service, BcEvent event, MessageContext context, BCTrace trace) throws AuthorizationException;
}
