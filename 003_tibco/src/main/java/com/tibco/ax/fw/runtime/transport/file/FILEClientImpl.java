/*
 * Keeps the values an outbound FILE script exchanges in one hash map, converting two keys as they
 * are put. setClientObject reads "hostName" and "tpName" from that map, so those values must be
 * put before it is called.
 */
package com.tibco.ax.fw.runtime.transport.file;

import com.tibco.ax.fw.runtime.transport.IClientObject;
import com.tibco.ax.fw.runtime.transport.IClientObjectImpl;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;
import java.util.Map;

/**
 * Key/value holder for the outbound FILE script. "deleteFileRef" is kept as a Boolean (true unless the script sets it otherwise) and "userStatusCode" as a String.
 */
public class FILEClientImpl implements FILEClient {

    private BCTrace mTrace;

    private Map<String, Object> mValues = new HashMap<String, Object>();

    private IClientObject mClientObject;

    public FILEClientImpl(BCTrace trace) {
        mTrace = trace;
        mValues.put("deleteFileRef", Boolean.TRUE);
    }

    public void put(String keyName, Object value) {
        // A null key or value is dropped, so putting null never clears a value that is already
        // set.
        if (keyName == null || value == null) {
            return;
        }
        if (keyName.equals("deleteFileRef") && value instanceof String) {
            // Boolean.valueOf is case-insensitive: "TRUE" gives true, while "yes" gives false.
            value = Boolean.valueOf((String) value);
        } else if (keyName.equals("userStatusCode") && !(value instanceof String)) {
            // An Integer 200 is stored as "200", so the String cast in getUserStatusCode holds.
            value = value.toString();
        }
        if (mTrace != null && mTrace.isDebug()) {
            mTrace.debug("FILEClient::put " + keyName);
        }
        mValues.put(keyName, value);
    }

    public Object get(String keyName) {
        return mValues.get(keyName);
    }

    public String getUserStatusCode() {
        return (String) mValues.get("userStatusCode");
    }

    public String getUserStatusMsg() {
        Object msg = mValues.get("userStatusMsg");
        return msg == null ? null : msg.toString();
    }

    /**
     * Missing host or partner values are filled in from this client.
     */
    public void setClientObject(IClientObject co) {
        if (co == null) {
            return;
        }
        mClientObject = co;
        // Only IClientObjectImpl has these setters; other implementations are kept but left
        // unchanged.
        if (co instanceof IClientObjectImpl) {
            if (co.getHost() == null) {
                ((IClientObjectImpl) co).setHost((String) get("hostName"));
            }
            if (co.getPartner() == null) {
                ((IClientObjectImpl) co).setPartner((String) get("tpName"));
            }
        }
    }
}
