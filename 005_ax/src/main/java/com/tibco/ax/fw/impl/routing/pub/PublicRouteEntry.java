package com.tibco.ax.fw.impl.routing.pub;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.ICondition;
import com.tibco.ax.fw.cfg.routing.pub.IOperand;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry;
import com.tibco.ax.fw.cfg.routing.pub.Operator;
import com.tibco.ax.fw.impl.om.OmPublicSmartRouteClient;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * The main functional part of a routing entry
 */
public class PublicRouteEntry implements IPublicRouteEntry,Comparable {
    private ConditionImpl mCond;
    private String mID = "NO_ID";
    private static final String RULE_BEGIN = "[";
    private static final String RULE_END = "]";
    /**
     * Stored rule text is an optional transport prefix, then '[', a condition starting with a
     * digit, and a final ']'.
     */
    private static final String MATCHER = ".*\\[\\d.+\\]$";
    private OmPublicSmartRouteClient mClient; // for attribute look-up
    private int mSerial = -1;
    private boolean inUse = true;
    private BCTransportType mType;
    /**
     * Copied into each condition when it is created or set; changing it later does not reach a
     * condition already held.
     */
    private boolean mActiveCheck = false;

    /**
     * Creates an empty route entry.
     */
    public PublicRouteEntry(OmPublicSmartRouteClient client) {
        mClient = client;
    }

    /**
     * Reconstructs a route entry that has been read from storage, e.g. database
     * @param client the context client with which to resolve all attributes
     * @param ser the byte-serialized entry
     */
    public PublicRouteEntry(OmPublicSmartRouteClient client, byte[] ser) {
        mClient = client;
        // fromStore undoes the byte mask, then Base64, then UTF-8, the reverse of toStore.
        decode(fromStore(ser));
    }

    /**
     * Sets the externally relevant smart ID.
     * @param id String-id associated with this rule: This id must consist of alphanumeric characters and may contain the low dash or dot: '_','-' or '.'
     */
    public void setID(String id) {
        mID = id;
    }
    /**
     * Gets the id for this rule. All upper case.
     * @return id of this rule
     */
    public String getID() {
        // IDs are exported and checked upper-cased, so "cluster_1" and "CLUSTER_1" give the same
        // ID; setID stores the text unchanged.
        return mID.toUpperCase();
    }

    /**
     * Sets the condition for executing the action, linking two conditions
     * @param cond1 first condition operand for internal usage
     * @param operator boolean connector, AND or OR, joint to build a condition from cond1 and cond2
     * @param cond2 second condition operand for internal usage
     */
    public void setCondition(ICondition cond1, Operator operator, ICondition cond2) {
        // Both conditions must be ConditionImpl instances; the new condition takes the current
        // validation flag.
        mCond = new ConditionImpl((ConditionImpl)cond1, operator, (ConditionImpl)cond2, mClient, mActiveCheck);
    }

    /**
     * Sets the the condition for executing the action.
     * @param cond for internal usage
     */
    public void setCondition(ICondition cond) {
        mCond = (ConditionImpl)cond;
        // Overrides the condition's own validation flag with this entry's.
        mCond.setValidationDuringEdit(mActiveCheck);
    }

    /**
     * Sets the condition for executing the action. The type of the condition is determined by the operator, which in return is determined by the type of the attribute and the operand.
     * @param att Attribute
     * @param operator Operator for executing the action
     * @param operand Operand (value) for executing the action
     * @return condition for chaining
     */
    public ICondition setCondition(IAttribute att, Operator operator, IOperand operand) {
        mCond = (ConditionImpl)createCondition(att, operator, operand);
        mCond.setValidationDuringEdit(mActiveCheck);
        return mCond;
    }

    /**
     * Sets the condition for executing the action. The type of the condition is determined by the operator, which in return is determined by the type of the attribute and the operand.
     * @param att Attribute
     * @param operator Operator for executing the action
     * @param operands array of Operands (values) for executing the action
     * @return condition for chaining
     */
    public ICondition setCondition(IAttribute att, Operator operator, IOperand[] operands) {
        mCond = (ConditionImpl)createCondition(att, operator, operands);
        mCond.setValidationDuringEdit(mActiveCheck);
        return mCond;
    }

    /**
     * Creates (but does not set!) the condition for executing the action. The type of the condition is determined by the operator, which in return is determined by the type of the attribute and the operand.
     * @param att Attribute
     * @param operator Operator for executing the action
     * @param operand operand for executing the action, resulting in a single condition
     * @return condition for chaining
     */
    public ICondition createCondition(IAttribute att, Operator operator, IOperand operand) {
        return new ConditionImpl((AttributeImpl)att, operator, (OperandImpl)operand, mClient, mActiveCheck);
    }
    /**
     * Creates (but does not set!) the condition for executing the action. The type of the condition is determined by the operator, which in return is determined by the type of the attribute and the operand.
     * @param att Attribute
     * @param operator Operator for executing the action
     * @param operands array of operands for executing the action
     * @return condition for chaining
     */
    public ICondition createCondition(IAttribute att, Operator operator, IOperand[] operands) {
        return new ConditionImpl((AttributeImpl)att, operator, operands, mClient, mActiveCheck);
    }
    /**
     * Gets the overall condition of the entry.
     * @return condition or null if no condition has yet been set
     */
    public ICondition getCondition() {
        return mCond;
    }
    /**
     * Gets the attributes used in this entry
     * @return usedAttributes
     */
    public HashMap getUsedAttributes() {
        // Needs a condition to have been set first.
        return mCond.getUsedAttributes();
    }
    /**
     * Evaluates the condition against the given attributes.
     * @param attributes the set of attributes to be assessed
     * @return true if the passed attributes for the entry return with a match to the conditions
     */
    public boolean evaluate(Map attributes) {
        return mCond.evaluate(attributes);
    }
    /**
     * Sets the serial number for this entry
     * @param s serial number as given, e.g. from database
     */
    public void setSerial( int s ) {
        mSerial = s;
    }
    /**
     * Returns the serial number of the entry
     * @return the serial number as is has been determined by calling setSerial
     */
    public int getSerial() {
        return mSerial;
    }
    /**
     * Determines if the entry is enabled for consideration in a routing decision
     * @return flag to indicate whether this entry is "active" or "inactive"
     */
    public boolean isEnabled() {
        return inUse;
    }

    /**
     * Sets the state of the entry
     * @param enable to set an inactive rule to be active, and vice-versa.
     */
    public void setEnabled(boolean enable) {
        inUse = enable;
    }

    public IPublicRouteEntry cloneEntry() {
        return null;
    }

    private void decode(String ser) {
        Pattern ptrn = Pattern.compile( MATCHER );
        Matcher match = ptrn.matcher( ser );
        if( !match.find() )
            throw new BCRuntimeException("Rule deserialization failed: "+ser);
        // The first '[' ends the transport prefix, so a transport name must not contain '['.
        int startexp = ser.indexOf(RULE_BEGIN);
        String tr = ser.substring(0,startexp);
        
        // an empty prefix leaves the transport type unset
        if(!"".equals(tr))
        	mType = BCTransportType.fromString(tr);
        
        // Drops the bracket pair, leaving only the condition text for ConditionImpl.
        ser = ser.substring(startexp + 1, ser.length() - 1);
        mCond = new ConditionImpl(ser,mClient);
    }

    public String toString() {
        return toString(false);
    }
    
    public String toString(boolean finalize) {
        if(finalize) {
            // An entry with no condition, or a nested one with no expressions, cannot be
            // finalized.
            if(mCond == null || (mCond.isNested() && mCond.getExpression().size()==0))
                throw new BCRuntimeException("Error in finalizing route entry: Rule may not be empty");
            // Only finalized output checks the ID and validates the condition; plain toString
            // accepts any state.
            verifyClusterName(mID);
            mCond.validateForSave();
        }
        StringBuffer expr = new StringBuffer();

        // prefix with the transport type, if set
        if(mType != null)
        	expr.append( mType.toString() );        
        
        expr.append(RULE_BEGIN);
        // With no condition the output ends in "[]", which the decode pattern rejects because it
        // needs a digit after '['.
        if(mCond != null)
            expr.append(mCond.toString());
        else
            expr.append("");
        expr.append(RULE_END);
        return expr.toString();
        
    }

    /**
     * Orders by serial, ascending, so an unset serial of -1 sorts before any non-negative one;
     * other types throw ClassCastException.
     */
    public int compareTo(Object o) {
        int s1 = getSerial();
        int s2 = ((PublicRouteEntry)o).getSerial();
        return (s1 < s2 ? -1 : (s1 == s2 ? 0 : (s1 > s2 ? 1 : 0)));
    }

    /**
     * Produces the serialized form of the route entry.
     * @param finalize flag to force a condition validation
     * @return serialization of the entry
     */
    public byte[] toStore(boolean finalize) {
        String fin = toString(finalize);
        try {
            byte[] b = fin.getBytes("UTF-8");
            // The Base64 text is turned back into bytes so the mask works on bytes.
            b = Base64.encode(b).getBytes("UTF-8");
            for(int pos = 0; pos < b.length; pos++) {
                // Even positions are XORed with 0xAA and odd ones with 0x56; XOR is its own
                // inverse, so fromStore applies the same mask first.
                b[pos] = (pos % 2 == 0) ? (byte)(b[pos] ^ 0xAA) : (byte)(b[pos] ^ 0x56);
            }
            return b;
        }
        catch(Exception e) {
            // Any failure yields null, not an exception.
            return null;
        }
    }

    /**
     * Returns a human-readable form of the rule.
     */
    public String toHumanReadable() {
        return (mCond != null) ? mCond.toHumanReadable() : "<empty rule>";
    }
    
    public void setValidationDuringEdit(boolean validation) {
        mActiveCheck = validation;
    }

    public boolean isValidationDuringEdit() {
        return mActiveCheck;
    }

    public void setBCTransportType(BCTransportType transport) {
    	mType = transport;
    }

    public BCTransportType getBCTransportType() {
    	return mType;
    }

    private String fromStore(byte[] bytes) {
        try {
            // The caller's array is changed in place.
            for(int pos = 0; pos < bytes.length; pos++) {
                bytes[pos] = (pos % 2 == 0) ? (byte)(bytes[pos] ^ 0xAA) : (byte)(bytes[pos] ^ 0x56);
            }
            String b64 = new String(bytes, "UTF-8");
            return new String(Base64.decode(b64), "UTF-8");
        }
        catch(Exception e) {
            return null;
        }
    }

    private String verifyClusterName(String id) {
		if (id == null) throw new BCRuntimeException("Public Routing ID must not be null.");
		// The reserved ID is refused case-insensitively in both its spaced and underscored forms;
		// the spaced form would also fail the pattern below.
		if("NO MATCHING RULES".toUpperCase().equals(id.toUpperCase()))
			throw new BCRuntimeException("Illegal Routing ID '"+id+"': ID reserved.");
		if("NO MATCHING RULES".toUpperCase().replaceAll(" ","_").equals(id.toUpperCase()))
			throw new BCRuntimeException("Illegal Routing ID '"+id+"': ID reserved.");
		// "C001" and "A.b-c" pass; "_A" and "A B" fail.
		if (!id.matches("[a-zA-Z0-9][a-zA-Z0-9_\\-\\.]*")) throw new BCRuntimeException("The Public Routing ID must begin with an alphanumeric character and be followed by zero or more alphanumeric characters, the '_' (underscore), the '-' (hyphen) or the '.' (dot) sign. For example: CLUSTER_LARGE_MESSAGES, BC_CLUSTER_03, SERVER-POOL-19, C001. The value is case-insensitive: cluster_1 will be identical to Cluster_1 or CLUSTER_1.");
		return id.toUpperCase();
	}

    public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = Utils.getExportRoot(element, "Entry");
        rootElem.setAttribute("_id",Integer.toString(getSerial()));
        rootElem.setAttribute("isEnabled",isEnabled()?"true":"false");
        rootElem.setAttribute("smartid",getID());
        // toStore(true) finalizes, so an entry that fails validation throws here; the masked bytes
        // are Base64-encoded once more for the attribute.
        rootElem.setAttribute("pblrule",Base64.encode(toStore(true)));
        // With no parent element, the entry element is returned without being attached.
        if ( element != null ) {
        	element.appendChild(rootElem);
        } 
        return rootElem;
    }	
}
