/*
 * Holds the field values of one queue row in the TransactionEntry base class, keyed by the
 * column-name constants at the end of the class. The string setters store a value only when it is
 * non-null, so passing null keeps whatever value was set before. The two boolean setters always
 * store a Boolean and overwrite any earlier value. QueueAccessImpl.queue reads the ID through
 * getQueueID and writes a generated one through setQueueID before it persists the entry.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

/** This is the Queue Transaction Entry class that
 * is populated and queued
 * It permits the setting (to be queued) and the getting (when being retrieved from the queue)
 */
public class QueueTransactionEntry extends TransactionEntry
{

    public QueueTransactionEntry() throws B2BException {
        // "queue" is the same key that QueueAccessImpl uses for its table and for its factory
        // registration.
        super("queue");
    }

    public String getQueueID(){
        // The stored value is cast to String, so a value of any other type kept under this key
        // would throw ClassCastException here.
        return (String) getFieldValue(QUEUE_ID);
    }

    public void setQueueID(String queueID) {
        // Because null is ignored, this setter cannot clear an ID that is already set.
        if (queueID != null) {
            setTransactionEntryField(QUEUE_ID, queueID);
        }
    }
    public void setOpenTime(String openTime) {
        if (openTime != null)
        {
            setTransactionEntryField(OPEN_TIME,openTime);
        }
    }

    public void setCloseTime(String closeTime) {
        if (closeTime != null)
        {
            setTransactionEntryField(CLOSE_TIME,closeTime);
        }
    }

    public void setProtocolName(String protocolName) {
        if (protocolName != null)
        {
            setTransactionEntryField(PROTOCOL_NAME,protocolName);
        }
    }

    public String getProtocolName() {
        return (String) getFieldValue(PROTOCOL_NAME);
    }

    public void setInstallationName(String installationName) {
        if (installationName != null)
        {
            setTransactionEntryField(INSTALLATION_NAME,installationName);
        }
    }

    public void setProtocolVersion(String protocolVersion) {
        if (protocolVersion != null)
        {
            setTransactionEntryField(PROTOCOL_VERSION,protocolVersion);
        }
    }

    public void setOperationID(String operationID) {
        if (operationID != null)
        {
            setTransactionEntryField(OPERATION_ID,operationID);
        }
    }

    public void setUserTransID(String transID) {
        if (transID != null)
        {
            setTransactionEntryField(USER_TRANS_ID,transID);
        }
    }

    public void setState(String state) {
        if (state != null)
        {
            setTransactionEntryField(STATE,state);
        }
    }

    public void setStatus(String status) {
        if (status != null)
        {
            setTransactionEntryField(STATUS,status);
        }
    }

    public void setDescription(String description) {
        if (description != null)
        {
            setTransactionEntryField(DESCRIPTION,description);
        }
    }

    public void setTPName(String tpName) {
        if (tpName != null)
        {
            setTransactionEntryField(TP_NAME,tpName);
        }
    }

    public void setTPDomain(String tpDomain) {
        if (tpDomain != null)
        {
            setTransactionEntryField(TP_DOMAIN,tpDomain);
        }
    }

    public void setTPID(String tpID) {
        if (tpID != null)
        {
            setTransactionEntryField(TP_ID,tpID);
        }
    }

    public void setHostName(String hostName) {
        if (hostName != null)
        {
            setTransactionEntryField(HOST_NAME,hostName);
        }
    }

    public void setHostDomain(String hostDomain){
        if (hostDomain != null)
        {
            setTransactionEntryField(HOST_DOMAIN,hostDomain);
        }
    }

    public void setHostID(String hostID){
        if (hostID != null)
        {
            setTransactionEntryField(HOST_ID,hostID);
        }
    }

    public void setHostInitates(boolean hostInitiates)
    {
        // Unlike the string setters, this always writes a value: false is stored as Boolean.FALSE
        // and is not skipped.
        setTransactionEntryField(HOST_INITIATES,new Boolean(hostInitiates));
    }

    public void setUsageMode(String usageMode)
    {
        if (usageMode != null)
        {
            setTransactionEntryField(USAGE_MODE,usageMode);
        }
    }

    /**
     * Setters exist only for AUX6 to AUX9; AUX1 to AUX5 are declared below as keys but have no
     * setter in this class.
     */
    public void setAux6(String value)
    {
        if (value != null)
        {
            setTransactionEntryField(AUX6,value);
        }
    }

    public void setAux7(String value)
    {
        if (value != null)
        {
            setTransactionEntryField(AUX7,value);
        }    
    }

    public void setAux8(String value)
    {
        if (value != null)
        {
            setTransactionEntryField(AUX8,value);
        }    
    }

    public void setAux9(String value)
    {
        if (value != null)
        {
            setTransactionEntryField(AUX9,value);
        }    
    }

    public void setReservedID(String reservedID){
        if (reservedID != null)
        {
            setTransactionEntryField(RESERVED_ID,reservedID);
        }
    }

    public void setIsRepairable(boolean isRepairable)
    {
        // This setter also always writes a value, like setHostInitates.
        setTransactionEntryField(IS_REPAIRABLE,new Boolean(isRepairable));
    }

    /** column name for the Status tracking capabilities */
    public static String QUEUE_ID = "BC_TRANS_ID";
    /**
     * Each constant is a column key passed to setTransactionEntryField or getFieldValue; these
     * fields are public and not final, so every key must stay equal to its column name for reads
     * and writes to meet.
     */
    public static String OPEN_TIME = "OPEN_TIME";
    public static String CLOSE_TIME = "CLOSE_TIME";
    public static String OPERATION_ID = "OPERATION_ID";
    public static String PROTOCOL_NAME = "PROTOCOL_NAME";
    public static String PROTOCOL_VERSION = "PROTOCOL_VERSION";
    public static String INSTALLATION_NAME = "INSTALLATION_NAME";
    public static String STATE = "STATE";
    public static String STATUS = "STATUS";
    public static String USER_TRANS_ID = "USER_TRANS_ID";
    public static String DESCRIPTION = "DESCRIPTION";
    public static String HOST_INITIATES = "HOST_INITIATES";
    public static String IS_REPAIRABLE = "IS_REPAIRABLE";
    public static String AUX1 = "AUX1";
    public static String AUX2 = "AUX2";
    public static String AUX3 = "AUX3";
    public static String AUX4 = "AUX4";
    public static String AUX5 = "AUX5";
    public static String AUX6 = "AUX6";
    public static String AUX7 = "AUX7";
    public static String AUX8 = "AUX8";
    public static String AUX9 = "AUX9";
    /**
     * The partner and host keys drop the underscore of their Java names. For example, TP_NAME maps
     * to "TPNAME" and HOST_ID maps to "HOSTID".
     */
    public static String TP_NAME = "TPNAME";
    public static String TP_DOMAIN = "TPDOMAIN";
    public static String TP_ID = "TPID";
    public static String HOST_NAME = "HOSTNAME";
    public static String HOST_DOMAIN = "HOSTDOMAIN";
    public static String HOST_ID = "HOSTID";
    public static String USAGE_MODE = "USAGE_MODE";
    public static String RESERVED_ID = "RESERVED_ID";


}
