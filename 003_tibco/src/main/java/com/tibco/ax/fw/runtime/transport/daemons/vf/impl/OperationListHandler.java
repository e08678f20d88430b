/*
 * Lists and resolves the operations of the protocol named by the ENABLEPROTOCOL ancestor. The
 * sending participant is the profile named by the user's group, and the receiving one is the
 * profile named by the user's host. The runtime extension is fetched by protocol name, and its
 * operations are requested with flag false under "outbox" and true otherwise. Each operation name
 * is a "/"-separated path, and the handler turns the part at the requested sub-level into a
 * ComposedEntry created by EntryFactory.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf.impl;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.transport.daemons.EntryNotFoundException;
import com.tibco.ax.fw.runtime.transport.daemons.VFSException;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IEntry;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegment;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IPathSegmentHandler;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSBuilder;
import com.tibco.ax.fw.runtime.transport.daemons.vf.IVFSUser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * List handler that lists the operations of the enabled protocol as composed entries.
 */
public class OperationListHandler
	extends AbstractListHandler
{

	public OperationListHandler(String name)
	{
		super(name);
	}

	public IEntry[] list(int subLevel, IEntry entry,IVFSBuilder vfs)
			throws VFSException, EntryNotFoundException
	{
		IVFSUser user = vfs.getUser();
		IRepository repo = (IRepository) vfs.getStorage();
		// Keyed by the operation-name prefix up to the current part, so operations sharing that
		// prefix produce one entry.
		HashMap<String,IEntry> list = new HashMap<String,IEntry>();
		// get all operations for this protocol
		IEntry enabledProtocolEntry =
			entry.getParentEntryAtLevel(vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber());
	    IPathSegmentHandler pathSegmentHandler = vfs.getPathSegmentHandler(enabledProtocolEntry.getLevel());
	    IPathSegment pathSegment = vfs.getPathSegmentBySequenceNumber(enabledProtocolEntry.getLevel());
	    // The number of name parts comes from the segment handler of the protocol entry, not from
	    // the entry being listed.
	    int numofParts = pathSegment.getPathSegmentHandler().getNumberofParts(enabledProtocolEntry);
		IPProfileStore ppStore = repo.getPProfileStore();
		IParticipant fromParticipant = ppStore.getProfileByName(user.getGroup());
		IParticipant toParticipant = ppStore.getProfileByName(user.getHost());
		String protocolName = entry.getParentEntryAtLevel(
		    vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber()).getFullName();
		RuntimeExtension ext = null;
		try
		{
			ext = RuntimeExtension.sFetchExtension(protocolName);
		}
		catch (GtwyException e)
		{
			throw new VFSException(e);
		}
		if ( ext == null)
			throw new VFSException("failed to runtime Extension by name: " + protocolName );
		java.util.Map ops = null;
		// Throws EntryNotFoundException when no ancestor is at the INBOX-OUTBOX segment; only the
		// exact name "outbox" selects the false flag.
		if (entry.getParentEntryByName("INBOX-OUTBOX").getName().equals(
			"outbox"))
		{
			ops = ext.getOperations(fromParticipant, toParticipant, protocolName, false);
		}
		else
		{
			ops = ext.getOperations(fromParticipant, toParticipant, protocolName, true);
		}
		// A null map is an error, while an empty map yields an empty array.
		if (ops == null)
		{
			throw new EntryNotFoundException("no valide operations exists for " 
				+ fromParticipant + " and " + toParticipant );
		}
		Iterator o = ops.keySet().iterator();
		while (o.hasNext())
		{
			String opName = (String) o.next();
			String path = entry.getName();
			String temp = StringUtils.removeStart(opName, path);
			boolean nameMatched = false;
			// At the protocol entry itself every operation qualifies. Below it, the operation must
			// equal this entry's name or continue with "/", so "a" matches "a" and "a/b" but not
			// "ab".
			boolean enabledProtocolLevel =
				entry == entry.getParentEntryAtLevel(vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber());
			if (enabledProtocolLevel)
			{
				nameMatched = true;
			}
			else
			{
				nameMatched = (opName.startsWith(path) && (StringUtils.isEmpty(temp) || 
				(temp.startsWith("/") )));
			}
			if ( nameMatched && !pathSegmentHandler.isHiden(opName, entry, vfs))
			{
				// At the last part the whole name is the key; otherwise the key is the prefix
				// before the (subLevel+1)-th "/". For example, for "a/b/c" with 3 parts, subLevel
				// 0 gives "a", 1 gives "a/b" and 2 gives "a/b/c".
				String keyName = subLevel + 1 == numofParts ? 
					opName : opName.substring(0, StringUtils.ordinalIndexOf(opName, "/", subLevel + 1));
				// The first operation seen for a key wins, and a subLevel at or past the part
				// count adds nothing.
				if (! list.containsKey(keyName) && subLevel < numofParts)
					list.put(
						keyName,
						EntryFactory.getInstance().createComposedEntry(
							subLevel,
							opName,
							pathSegmentHandler.getShownName(opName, subLevel),
							entry,
							vfs));
			}
		}
		if ( list.size() == 0)
			return new IEntry[0];
		return list.values().toArray(new IEntry [0]);
	}
	/**
	 * Uses the same setup as list but matches the given name as a prefix of each operation. The
	 * last match in iteration order is returned, or null when none match.
	 */
	public IEntry getFile(String name, int level, IEntry entry, boolean attributesOnly, IVFSBuilder vfs)
	throws VFSException, EntryNotFoundException
	{
		IVFSUser user = vfs.getUser();
		IRepository repo = (IRepository) vfs.getStorage();
		// get all operations for this protocol
		IEntry enabledProtocolEntry =
			entry.getParentEntryAtLevel(vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber());
	    IPathSegmentHandler pathSegmentHandler = vfs.getPathSegmentHandler(enabledProtocolEntry.getLevel());
	    IPathSegment pathSegment = vfs.getPathSegmentBySequenceNumber(enabledProtocolEntry.getLevel());
	    pathSegment.getPathSegmentHandler().getNumberofParts(enabledProtocolEntry);
		IPProfileStore ppStore = repo.getPProfileStore();
		IParticipant fromParticipant = ppStore.getProfileByName(user.getGroup());
		IParticipant toParticipant = ppStore.getProfileByName(user.getHost());
		String protocolName = entry.getParentEntryAtLevel(
		    vfs.getPathSegmentByName("ENABLEPROTOCOL").getSequenceNumber()).getFullName();
		RuntimeExtension ext = null;
		try
		{
			ext = RuntimeExtension.sFetchExtension(protocolName);
		}
		catch (GtwyException e)
		{
			throw new VFSException(e);
		}
		if ( ext == null)
			throw new VFSException("failed to runtime Extension by name: " + protocolName );
		java.util.Map ops = null;
		if (entry.getParentEntryByName("INBOX-OUTBOX").getName().equals(
			"outbox"))
		{
			ops = ext.getOperations(fromParticipant, toParticipant, protocolName, false);
		}
		else
		{
			ops = ext.getOperations(fromParticipant, toParticipant, protocolName, true);
		}
		if (ops == null)
		{
			throw new EntryNotFoundException("no valide operations exists for " 
				+ fromParticipant + " and " + toParticipant );
		}
		IEntry returnEntry = null;
		Iterator o = ops.keySet().iterator();
		while (o.hasNext())
		{
			String opName = (String) o.next();
			String temp = StringUtils.removeStart(opName, name);
			// Same boundary rule as in list: the name must be the whole operation or be followed
			// by "/".
			if (opName.startsWith(name)
				&& (StringUtils.isEmpty(temp) || (temp.startsWith("/"))))
			{
				returnEntry =  EntryFactory.getInstance().createComposedEntry(level,
						opName, pathSegmentHandler.getShownName(opName, level), entry, vfs);
			}
		}
		
		return returnEntry;
	}
}
