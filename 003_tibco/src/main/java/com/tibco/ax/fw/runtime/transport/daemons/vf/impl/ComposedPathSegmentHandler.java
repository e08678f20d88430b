/*
 * Supplies per-entry information for a path segment whose names are made of slash-separated parts,
 * such as "A/B/C". The number of parts comes from the runtime extension of the protocol named by
 * the entry's ENABLEPROTOCOL ancestor. The shown name at a sub level is one part of the composed
 * name. isHiden decides whether an operation entry is visible from the partner agreement between
 * the user's group and host profiles and the operation's type in that agreement's protocol
 * binding. getNumberofParts and isHiden both depend on an ENABLEPROTOCOL ancestor existing.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

public class ComposedPathSegmentHandler implements IPathSegmentHandler,IConstants{

	/**
	 * get the number of parts that the path segment of the entry can be splitted
	 * into sub path segment, as given by the runtime extension of the entry's protocol.
	 */
	public int getNumberofParts(IEntry entry) throws VFSException {
		try {
			IEntry protocolEntry = entry
					.getParentEntryByName("ENABLEPROTOCOL");
			// A null ancestor and EntryNotFoundException both end as VFSException, so callers
			// handle a single exception type.
			if(protocolEntry==null)
				throw new VFSException("can't find parent name with ENABLEPROTOCOL from Entry " + entry.getAbsolutePath());
			String protocol = protocolEntry.getFullName();
			RuntimeExtension ext = null;
			try {
				// A fetch failure is wrapped, and a missing extension also throws instead of
				// returning a default count.
				ext = RuntimeExtension.sFetchExtension(protocol);
			} catch (GtwyException e) {
				throw new VFSException(e);
			}
			if(ext==null)
				throw new VFSException("failed to runtime Extension by name: " + protocol);
			// The part count is the extension's operation level for the protocol's full name.
			return ext.getOperationLevel(protocol);
		} catch (EntryNotFoundException e) {
			throw new VFSException("Entry " + entry + "has no parent with " + "ENABLEPROTOCOL");			
		}
	}

	public String getShownName(String name, int subLevel) throws VFSException {
		// For "A/B/C", sub level 1 gives "B", and sub level 3 throws VFSException because only
		// three parts exist.
		if (subLevel < 0)
			throw new IllegalArgumentException(
					"subLeve of a path segment can't be less than 0");
		String[] namePart = name.split("/");
		if (namePart.length - 1 < subLevel)
			throw new VFSException("Composed name " + name + "doesn't have "
					+ subLevel + " parts");
		return namePart[subLevel];
	}

	/**
	 *This method is used when composed path segment handler is used in BC Runtime.
	 * unless notifications are allowed, an entry is hidden when its operation
	 * is not a notify operation.
	 */
	public boolean isHiden(String name, IEntry entry, IVFSBuilder vfs)
	throws VFSException, EntryNotFoundException {
            // Boolean.valueOf is true only for "true" in any case, so a missing or other value
            // falls through to the agreement check.
            if (Boolean.valueOf(vfs.getAttribute("isNotifyAllowed")))
                return false;
            IVFSUser user = vfs.getUser();
            IRepository repo = (IRepository)vfs.getStorage();
            IPProfileStore ppStore = repo.getPProfileStore();
            // The sending profile is named by the user's group and the receiving profile by the
            // user's host.
            IParticipant fromParticipant = ppStore.getProfileByName(
                    user.getGroup());
            IParticipant toParticipant = ppStore.getProfileByName(
                    user.getHost());
            IBizAgreement agr = repo
            .getPProfileStore()
            .getBizAgreementCatalog()
            .getAgreementByParticipants(fromParticipant, toParticipant);

            // Without an agreement between the two profiles, visibility cannot be decided, so
            // VFSException is thrown.
            if (agr == null)
                throw new VFSException(
                "agreement doens't exist for " + fromParticipant + " and "
                        + toParticipant);
            // The protocol name comes from the ancestor at the level of the ENABLEPROTOCOL
            // segment's sequence number.
            String protocolName = entry.getParentEntryAtLevel(
                    vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber()).getFullName();
            IProtocolBinding pb = agr.getBindingByName(protocolName);
            // The entry name is looked up as an operation path in the binding's grammar, and the
            // entry is hidden unless that operation's type is "notify".
            IOperationInfo op = pb.getGrammar().getOperationByPath(name);
            if (!"notify".equals(op.getOperationType()))
                    return true;
            return false;
}

}
