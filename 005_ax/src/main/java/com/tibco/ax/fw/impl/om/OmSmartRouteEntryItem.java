/*
 * Stores one route entry as a named store item with flat string fields and converts both ways:
 * updateItem copies an IRouteEntry's protocol, parties, operation, enabled flag and specs into
 * field values, and makeEntry rebuilds a RouteEntry from those values on load and again before
 * each save. The item name is the entry's serial in decimal. Protocol specs are packed into one
 * field as Base64 key/value pairs, while routing specs use two plain fields.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.impl.routing.ProtocolSpecs;
import com.tibco.ax.fw.impl.routing.RouteEntry;
import com.tibco.ax.fw.impl.routing.RoutingSpecs;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.Base64;

import java.util.Iterator;
import java.util.StringTokenizer;

public final class OmSmartRouteEntryItem extends OmStoreItem {
    public static final String MONIKER = "SmartRouteItem";
    
    // field names
    protected static final String SRTYPE = "srtype";
    protected static final String PROTO = "proto";
    protected static final String FROM = "fromtp";
    protected static final String TO = "totp";
    protected static final String OPERATION = "op";
    protected static final String INITED = "init";
    protected static final String PROTSPEC = "protspec";
    protected static final String CMNAME = "cmname";
    protected static final String SMARTID = "smartid";
    protected static final String INUSE = "inUse";

    /**
     * Type marker that every updateItem call writes to SRTYPE.
     */
    protected static final String SRENTRY = "SRE"; 
    
    protected RouteEntry mRouteEntry;
    protected String mTypeID;

    public OmSmartRouteEntryItem() {
        super(OmSmartRouteEntryItem.getGlobalMoniker());
    }
    
    public OmSmartRouteEntryItem(IRouteEntry re, int serial) {
        super(OmSmartRouteEntryItem.getGlobalMoniker());
        updateItem(re, serial);
    }
    
    static public String getGlobalMoniker() {
        return MONIKER;
    }

    protected String getMoniker() {
        return MONIKER;
    }

    public void onLoad() {
        makeEntry();
        super.onLoad();
    }
    
    public void preSave(SOStore store) {
        // Rebuilds mRouteEntry from the current field values before the parent save step, so an
        // entry passed to setRouteEntry is replaced here.
        makeEntry();
        super.preSave(store);
    }

    public RouteEntry getRouteEntry() {
        return mRouteEntry;
    }

    public void setRouteEntry(RouteEntry re) {
        mRouteEntry = re;
    }

    protected void makeEntry() {
        RouteEntry re = new RouteEntry(
                (String)getValue(PROTO),
                (String)getValue(FROM),
                (String)getValue(TO),
                (String)getValue(INITED),
                (String)getValue(OPERATION)
        );
        // After trimming, only null, blank or "1" enable the entry; any other value, such as the
        // "0" that updateItem writes, disables it.
        boolean enabled = false;
        final String inuse = (String)getValue(INUSE);
        // if no value is set for INUSE, we treat it as enabled
        if (inuse == null || inuse.trim().equals("") || "1".equals(inuse.trim())) {
            enabled = true;
        }
        re.setEnabled(enabled);
        re.setProtocolSpecs(retrieveProtocolSpec((String)getValue(PROTSPEC)));
        re.setRoutingSpecs(retrieveRoutingSpec());
        // The item name must be a decimal integer, or this throws NumberFormatException; for
        // example, the name "12" gives serial 12.
        int serial = Integer.parseInt(getName());
        re.setSerial(serial);
        mRouteEntry = re;
    }

    public void updateItem(IRouteEntry re) {
        updateItem(re, new Integer(getName()).intValue());
    }
    
    public void updateItem(IRouteEntry re, int serial) {
        String name = String.valueOf(serial);
        setName(name);
        setValue(SRTYPE, SRENTRY);
        setValue(PROTO, re.getProt());
        setValue(FROM, re.getFrom());
        setValue(TO, re.getTo());
        setValue(OPERATION, re.getOp());
        setValue(INITED, re.getInited());
        // Enabled state is stored as "1" or "0", which is the form makeEntry reads back.
        setValue(INUSE, re.isEnabled() ? "1" : "0");
        IProtocolSpecs ps = re.getProtocolSpecs();
        // When the specs are null, no setValue runs, so any earlier PROTSPEC, CMNAME or SMARTID
        // values stay on the item.
        if (ps != null) {
            setValue(PROTSPEC, createProtocolSpecData(ps));
        }
        
        IRoutingSpecs rs = re.getRoutingSpec();
        if (rs != null) {
            String cm = rs.getCmName();
            String smartid = rs.getSmartID();
            setValue(CMNAME, cm);
            setValue(SMARTID, smartid);
        }
    }
    
    /**
     * Writes each pair as Base64(key), a space, Base64(value) and a closing ':', with a null value
     * treated as "". The cast means any IProtocolSpecs that is not a ProtocolSpecs throws
     * ClassCastException.
     */
    private String createProtocolSpecData(IProtocolSpecs ps) {
        Iterator it = ((ProtocolSpecs)ps).keySet().iterator();
        StringBuffer sb = new StringBuffer();
        while (it.hasNext()) {
            String key = (String)it.next();
            String val = ps.get(key);
            if (val == null)
                val = "";
            sb.append(Base64.encode(key.getBytes()) + " " + Base64.encode(val.getBytes()) + ":");
        }
        return sb.toString();
    }

    /**
     * Reverses createProtocolSpecData by splitting on ':' and then on a space, giving "" when a
     * pair has no second token. A null field yields null specs, and any parse or decode error is
     * rethrown as B2BRuntimeException.
     */
    private ProtocolSpecs retrieveProtocolSpec(String val) {
    	if (val == null)
    		return null;
        ProtocolSpecs ps = new ProtocolSpecs();
        try {
            String v1 = val;
            StringTokenizer st = new StringTokenizer(v1, ":");
            while (st.hasMoreTokens()) {
                StringTokenizer stinner = new StringTokenizer(st.nextToken(), " ");
                String field = new String(Base64.decode(stinner.nextToken()));
                String value = stinner.hasMoreTokens() ? new String(Base64.decode(stinner.nextToken())) : "";
                ps.put(field, value);
            }
        }
        catch (Exception e) {
            throw new B2BRuntimeException("Error in retrieving protocol specification: " + e.getMessage());
        }
        return ps;
    }

    /**
     * Always returns a RoutingSpecs, which is empty when neither field is set; the keys reuse the
     * field-name constants.
     */
    private RoutingSpecs retrieveRoutingSpec() {
        RoutingSpecs rs = new RoutingSpecs();
        String smartid = (String)getValue(SMARTID);
        String cmname = (String)getValue(CMNAME);
        if (smartid != null) rs.put(SMARTID, smartid);
        if (cmname != null) rs.put(CMNAME, cmname);
        return rs;
    }
}
