/*
 * Indexes enabled public route entries by transport type and attribute name, and answers a routing
 * request from those indexes. addEntry fills the indexes and reset empties them. getRoute reads
 * only the transport-and-name index: it gathers every entry filed under the request's attribute
 * pairs, tries them in the TreeSet's sort order, and wraps the first entry whose evaluate accepts
 * the request in a PublicDecision. Debug lines go to the request's own trace when it has one,
 * otherwise to the default tracer.
 */
package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.routing.pub.IPublicSmartTable;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class PublicSmartTableImpl implements IPublicSmartTable {
    /**
     * Keyed by serial number, so a later entry with the same serial replaces the earlier one here.
     */
    private Map mEntryMap = new HashMap();
    /**
     * Sorted by PublicRouteEntry's own ordering, and entries that compare as equal are kept only
     * once.
     */
    private TreeSet mEntrySeq = new TreeSet();
    private Map mEntryByTransport = new Hashtable();
    /**
     * Two-level index from transport type to attribute name to the sorted set of entries that use
     * that attribute on that transport.
     */
    private Map mAttsByTransport = new HashMap();
    private Map mEntryByAtts = new Hashtable();
    private BCTrace mLog = TracerFactory.dft();

    @Override
    public IPublicDecision getRoute(IPublicRequest req) {
	IAttribute[] attarray = req.getAttributes();
	// Using a TreeSet means candidates are tried in entry order, and an entry reached through
	// several attributes is tried only once.
	TreeSet usingEntries = new TreeSet();
	for (int i=0; i<attarray.length; i++) {
	    // An attribute whose transport or name no entry uses adds no candidates. With no
	    // candidates at all, the loop below does nothing and the method returns null.
	    Map attnames = (Map)mAttsByTransport.get(attarray[i].getTransport());
	    Set list = (attnames == null ? null : 
		(Set)attnames.get(attarray[i].getName()));
	    if (list != null) {
	        usingEntries.addAll(list);
	    }
	}

	String tid = req.getTransactionID();
	BCTrace trace = req.getTrace();
	BCTrace log = (trace != null ? trace : mLog);
	// The request's hash code only ties this request's debug lines together; different requests
	// may get the same number.
	String rid = req.hashCode() + "";
	if (log.isDebug()) {
	    log.debug("Smart Routing: [#" + rid + 
	        "] Public routing request received: " + formatAtts(attarray));
	}
 	// The first candidate that evaluates true wins, and later candidates are never evaluated.
 	Iterator candidates = usingEntries.iterator();
	while (candidates.hasNext()) {
	    PublicRouteEntry evaled = (PublicRouteEntry)candidates.next();
	    if (evaled.evaluate(makeAttMap(attarray))) {
		if (log.isDebug()) {
		    log.debug("Smart Routing: [#" + rid + 
			"] Public message is being routed on entry [" + 
			evaled.getSerial() + "] with Smart ID '" + 
			evaled.getID() + "'" + (tid == null ? "." : 
			    ", request ID '" + tid + "'."));
		}
		return new PublicDecision(evaled);
	    }
	}
	if (log.isDebug()) {
	    log.debug("Smart Routing: [#" + rid + 
	        "] No public smart route configured for request" 
	        + (tid == null ? "." : " with request ID '" + tid + "'."));
	}
	// A null result means no enabled entry matched.
	return null;
    }

    /**
     * Builds a debug string such as "A: 1;B: x,y" from each attribute's friendly name and its
     * single value or comma-joined values. An attribute with neither a value nor a values array is
     * left out.
     */
    private String formatAtts(IAttribute[] atts) {
	StringBuffer sb = new StringBuffer();
	for (int idx = 0; idx < atts.length; idx++) {
	    String vstr = null;
	    IAttribute att = atts[idx];
	    Object v = att.getValue();
	    if (v == null) {
		Object[] vs = att.getValues();
		if (vs == null) continue;
		StringBuffer sbs = new StringBuffer();
		for (int x=0; x<vs.length; x++) {
		    sbs.append(vs[x].toString() + (x == vs.length-1?"":","));
		}
		vstr = sbs.toString();
	    } else {
		vstr = v.toString();
	    }
	    if (vstr != null) sb.append(att.getFriendlyName() + 
	        ": " + vstr + (idx==atts.length-1 ? "" : ";"));
	}
	return sb.toString();
    }

    /**
     * A disabled entry is only logged, so getRoute can never return it. An enabled entry is filed
     * by serial, in the sequence, and under each transport key of getUsedAttributes and each
     * attribute name in that transport's map.
     */
    public void addEntry(PublicRouteEntry re) {
	if (!re.isEnabled()) {
	    if (mLog.isDebug()) mLog.debug(
		"Smart Routing: Public Rule [" + re.getSerial() 
		+ "] disabled and ignored.");
	} else {
	    mEntryMap.put(new Integer(re.getSerial()), re);
	    mEntrySeq.add(re);
	    Map usedAtts = re.getUsedAttributes();
	    Iterator keys = usedAtts.keySet().iterator();
	    while (keys.hasNext()) {
		BCTransportType tt = (BCTransportType)keys.next();
		TreeSet entries = (TreeSet)mEntryByTransport.get(tt);
		if (entries == null) {
		    mEntryByTransport.put(tt, entries = new TreeSet());
		}
		entries.add(re);
		Map atthash = (Map)mAttsByTransport.get(tt);
		// The transport's name map is created even when the entry lists no names for it, in which
		// case it stays empty.
		if (atthash == null) {
		    mAttsByTransport.put(tt, atthash = new HashMap());
		}
		Map attnames = (Map)usedAtts.get(tt);
		if (attnames != null) {
		    Iterator it = attnames.keySet().iterator();
		    while (it.hasNext()) {
			String attname = (String)it.next();
			TreeSet attentries = (TreeSet)atthash.get(attname);
			if (attentries == null) {
			    atthash.put(attname, attentries = new TreeSet());
			}
			attentries.add(re);
		    }
		}
		// Only the first add of an entry stores its used-attribute map, as judged by the entry's
		// equals and hashCode.
		Map entryatts = (Map)mEntryByAtts.get(re);
		if (entryatts == null) {
		    mEntryByAtts.put(re, re.getUsedAttributes());
		}
	    }
	}
    }

    /**
     * Regroups the request's attributes as transport to name to attribute. If two attributes share
     * a transport and a name, the later one replaces the earlier.
     */
    private Map makeAttMap(IAttribute[] atts) {
	Map attmap = new HashMap();
	for (int i=0; i<atts.length; i++) {
	    Map attnames = (Map)attmap.get(atts[i].getTransport());
	    if (attnames == null) {
		attmap.put(atts[i].getTransport(), attnames = new HashMap());
	    }
	    attnames.put(atts[i].getName(), atts[i]);
	}
	return attmap;
    }

    /**
     * Clears all five indexes so the table can be refilled through addEntry. The tracer is kept.
     */
    public void reset() {
	mEntryMap.clear();
	mEntrySeq.clear();
	mEntryByTransport.clear();
	mAttsByTransport.clear();
	mEntryByAtts.clear();
    }
}
