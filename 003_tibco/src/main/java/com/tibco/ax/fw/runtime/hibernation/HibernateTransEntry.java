/*
 * Typed view over a transaction-log entry of kind "Hibernate": each getter and setter reads or
 * writes one named field through the inherited getFieldValue and setTransactionEntryField, casting
 * to the expected Java type. Most getters do a plain cast. Status, expiry and stream size instead
 * fall back to defaults when the stored value cannot be read, and getTS returns a copy of the
 * timestamp.
 */
package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;

/**
 * The persistent object used for Hibernation in the transaction log database
 * table.
 */
public class HibernateTransEntry extends TransactionEntry implements
        IHiberConstants {
    static final long serialVersionUID = 8612351121845491517l;

    /**
    * Creates an instance to represent an entry in the transaction log for
    * hibernation.
    * 
    * @throws B2BException
    */
    public HibernateTransEntry() throws B2BException {
        // Every entry built here is tagged with the kind "Hibernate" in the parent.
        super("Hibernate");
    }

    /**
     * Plain casts: a stored value of another type throws ClassCastException, and a null stored
     * value is returned as null.
     */
    public String getHibernateID() {
        return (String) getFieldValue("HIBERKEY");
    }

    public void setHibernateID(String hibernateID) {
        setTransactionEntryField("HIBERKEY", hibernateID);
    }

    public String getOrigHibernateID() {
        return (String) getFieldValue("ORIGKEY");
    }

    public void setOrigHibernateID(String hibernateID) {
        setTransactionEntryField("ORIGKEY", hibernateID);
    }

    public String getProtocolName() {
        return (String) getFieldValue("PROTOCOL");
    }

    public void setProtocolname(String proto) {
        setTransactionEntryField("PROTOCOL", proto);
    }

    public void setGsState(String gsstate) {
        setTransactionEntryField("GSSTATE", gsstate);
    }

    public String getGsState() {
        return (String) getFieldValue("GSSTATE");
    }

    public void setGsType(String gstype) {
        setTransactionEntryField("GSTYPE", gstype);
    }

    public String getGsType() {
        return (String) getFieldValue("GSTYPE");
    }

    public String getGsUser() {
        return (String) getFieldValue("GSUSER");
    }

    public void setGsUser(String gsuser) {
        setTransactionEntryField("GSUSER", gsuser);
    }

    public String getOperationID() {
        return (String) getFieldValue("OPERATION_ID");
    }

    public void setOperationID(String opId) {
        setTransactionEntryField("OPERATION_ID", opId);
    }

    public String getTpName() {
        return (String) getFieldValue("TPNAME");
    }

    public void setTpName(String tpname) {
        setTransactionEntryField("TPNAME", tpname);
    }

    public String getHostName() {
        return (String) getFieldValue("HOSTNAME");
    }

    public void setHostName(String hostname) {
        setTransactionEntryField("HOSTNAME", hostname);
    }

    public String getUserTransID() {
        return (String) getFieldValue("USER_TRANS_ID");
    }

    public void setUserTransID(String usertransid) {
        setTransactionEntryField("USER_TRANS_ID", usertransid);
    }

    public String getAuditID() {
        return (String) getFieldValue("AUDITLOG_CONTEXT_ID");
    }

    public void setAuditID(String auditid) {
        setTransactionEntryField("AUDITLOG_CONTEXT_ID", auditid);
    }

    /**
     * Boxed as an Integer so getStatus can read it back with its Integer cast.
     */
    public void setStatus(int status) {
        setTransactionEntryField("STATUS", new Integer(status));
    }

    /**
     * Returns 64 when the field cannot be read as an Integer; a null value also lands here,
     * because unboxing it throws inside the try.
     */
    public int getStatus() {
        int s = 64;
        try {
            s = ((Integer) getFieldValue("STATUS")).intValue();
        }
        catch (Exception e) {
        }
        return s;
    }
    
    public void setExpiryTime(Long expiryTime) {
        setTransactionEntryField("EXPIRATION", expiryTime);
    }

    /**
     * Get expiration time
     * @return Long  expiration time
     */
    public Long getExpiryTime() {
        // The 0 default is kept only when the cast fails; a null field passes the cast, so null is
        // returned.
        Long exp = new Long(0);
        try {
            exp =  (Long)getFieldValue("EXPIRATION");
        }
        catch (Exception e) {}
        return exp;
    }

    public void setSFTransID(String sfID) {
        setTransactionEntryField("SF_TRANS_ID", sfID);
    }

    public String getSFTransID() {
        return (String) getFieldValue("SF_TRANS_ID");
    }

    /**
     * Accepts any Number: an Integer 512 becomes 512L, null yields 0, and a non-numeric value
     * prints a stack trace and yields 0.
     */
    public Long getStreamSize() {
        Long size = new Long(0);
        try {
            Number num = (Number) getFieldValue("STREAM_SIZE");
            if (num != null)
                size = num.longValue();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public void setStreamSize(Long size) {
        setTransactionEntryField("STREAM_SIZE", size);
    }

    /**
     * Field names AUX1 to AUX5 and TIMESTAMP come from IHiberConstants.
     */
    public String getAux1() {
        return (String) getFieldValue(AUX1);
    }

    public String getAux2() {
        return (String) getFieldValue(AUX2);
    }
    
    public String getAux3() {
        return (String) getFieldValue(AUX3);
    }
    
    public String getAux4() {
        return (String) getFieldValue(AUX4);
    }
    
    public String getAux5() {
        return (String) getFieldValue(AUX5);
    }

    /**
     * Returns a new Date so callers cannot change the stored one; a null field throws
     * NullPointerException.
     */
    public Date getTS() {
        Date dt = (Date) getFieldValue(TIMESTAMP);
        return new Date(dt.getTime());
    }

}
