package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Provides the means for passing information on which to base a smart-routing decision.
 */
public class PublicRequest implements IPublicRequest {
    
    private Vector mAtts = new Vector();
    private HashMap mAttMap = new HashMap();
    /**
     * Set whenever mAtts changes; getNameAttributeMap then rebuilds mAttMap once and clears it.
     */
    private boolean updated = false;
    private String mTransactionID = null;
	private BCTrace mTrace;

    /**
     * Create an instance with a preset array of attributes.
     * Note that every attribute must have a value before being regarded in a routing request.
     * @param atts attributes to be presented to the evaluation
     */
    public PublicRequest(IAttribute[] atts) {
    	this(atts, null);
    }

    /**
     * Create an instance with a preset array of attributes.
     * Note that every attribute must have a value before being regarded in a routing request.
     * @param atts attributes to be presented to the evaluation
     * @param trace the trace interface
     */
    public PublicRequest(IAttribute[] atts, BCTrace trace) {
        for (int i=0; i<atts.length; i++) {
            // Each attribute needs a single value or a values array; addAttribute does not repeat
            // this check.
            if(atts[i].getValue() == null && atts[i].getValues()==null)
                throw new BCRuntimeException("Attribute '"+atts[i].getName()+"' must have a value in the routing request.");
            mAtts.add(atts[i]);
        }
       	mTrace = trace;
        // Forces the name map to be built on first use, even for an empty array.
        updated = true;
    }

    /**
     * Recall the array of attributes
     * @return routing attributes to operate with
     */
    public IAttribute[] getAttributes() {
        // Every element must be an AttributeImpl, or toArray throws ArrayStoreException.
        return (AttributeImpl[])mAtts.toArray(new AttributeImpl[0]);
    }

    /**
     * Optionally set a custom Transaction ID.
     * @param id the transaction ID to be set
     */
    public void setTransactionID(String id) {
        mTransactionID = id;
    }

    /**
     * Return the current transaction ID.
     * @return the current transaction ID
     */
    public String getTransactionID() {
        return mTransactionID;
    }

    /**
     * Return the trace object.
     */
    public BCTrace getTrace() {
    	return mTrace;
    }
    
    public Map getNameAttributeMap() {
        // All returned views wrap the same map, so a later rebuild also changes maps handed out
        // earlier.
        if (!updated) return Collections.unmodifiableMap(mAttMap);
        mAttMap.clear();
        Iterator it = mAtts.iterator();
        while (it.hasNext()) {
            AttributeImpl a = (AttributeImpl) it.next();
            // Attributes sharing a name collapse to the last one added.
            mAttMap.put(a.getName(), a);
        }
        updated = false;
        return Collections.unmodifiableMap(mAttMap);
    }

    /**
     * Add an attribute to the collection.
     * The attribute must have a value != null for it to be considered in a routing request.
     * @param att attribute to be added
     */
    public void addAttribute(IAttribute att) {
        mAtts.add(att);
        updated = true;
    }

    /**
     * Remove all elements from the attribute collection.
     */
    public void removeAllAttributes() {
        mAtts.clear();
        updated = true;
    }
}
